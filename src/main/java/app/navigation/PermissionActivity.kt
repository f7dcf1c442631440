package app.navigation

import android.content.pm.PackageManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.auth.Translation
import org.jdeferred.Deferred
import org.jdeferred.Promise
import org.jdeferred.android.AndroidDeferredObject
import java.util.HashSet

/**
 * Turns runtime permission requests into promises and routes Back presses to registered listeners.
 */
open class PermissionActivity : AppCompatActivity(), BackPressedListenerHost {
    /**
     * Only one system request is tracked at a time. A newer request replaces the older one.
     */
    private var pendingCallback: Deferred<Unit, Unit, Unit>? = null
    private val listeners = HashSet<BackPressedListener>()

    // Request code of the permission requests started by this activity
    private val requestCode = 1001

    // Permission request
    fun requestPermission(permission: String, rationale: String?): Promise<Unit, Unit, Unit> {
        // Check if permission was already granted
        val deferred = AndroidDeferredObject<Unit, Unit, Unit>()
        // If the permission is already granted, the promise comes back resolved and nothing is
        // shown.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return deferred.resolve(Unit).promise()
        }

        // The dialog appears only when a rationale key is given and the system asks for an
        // explanation. Its Continue button asks again.
        if (rationale != null && ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            // Show an explanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response! After the user
            // sees the explanation, try again to request the permission.
            val builder = AlertDialog.Builder(this)
            builder.setTitle(Translation.translate("Android_Permission_Title"))
            // rationale is a translation key, not display text.
            builder.setMessage(Translation.translate(rationale))
            builder.setPositiveButton(
                Translation.translate("General_Continue"),
                PermissionRationaleClickListener(this, permission, deferred)
            )
            // Dismissed with Back or a tap outside: refused.
            builder.setOnCancelListener { deferred.reject(Unit) }

            builder.create().show()
        } else {
            // Stored before asking, since the result arrives later in onRequestPermissionsResult.
            this.pendingCallback = deferred

            ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
        }

        return deferred.promise()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == this.requestCode) {
            // One permission is requested at a time, so only the first result counts. An empty
            // array, as from an interrupted request, counts as denied.
            val grantResult = grantResults.firstOrNull()
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                pendingCallback?.resolve(Unit)
            } else {
                pendingCallback?.reject(Unit)
            }

            // Cleared so a later result with the same code cannot settle this promise again.
            this.pendingCallback = null
        }
    }

    override fun onBackPressed() {
        if (supportFragmentManager.popBackStackImmediate()) {
            return
        }

        // Listeners are asked in FragmentOrderComparator's order, highest priority first; the
        // first that handles Back ends the search. Default handling runs only if none does. Every
        // listener must be a NavigationFragment, or the sort throws.
        for (listener in listeners.sortedWith(FragmentOrderComparator())) {
            if (listener.handleBackPressed()) {
                return
            }
        }

        super.onBackPressed()
    }

    override fun addListener(listener: BackPressedListener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: BackPressedListener) {
        listeners.remove(listener)
    }
}
