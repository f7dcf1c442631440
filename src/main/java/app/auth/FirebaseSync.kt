/*
 * Holds one Firebase app, its offline-persistent database and a sign-in promise that keeps
 * retrying network failures. Construction initialises Firebase and starts sign-in at once. retry
 * runs an action and passes success through ResultPipe. Failure goes to RetryOnFailurePipe, which
 * waits on the main-thread handler via createDelayPromise and then calls retry again with double
 * the delay. The companion also converts Gson trees to plain maps, lists and scalars.
 */
package app.auth

import android.os.Handler
import android.os.Looper
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import org.jdeferred.DonePipe
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

class FirebaseSync {
    companion object {
        /**
         * Kotlin's default lazy is synchronized, so even with concurrent first access the app is
         * initialised at most once.
         */
        val instance by lazy(
            FirebaseFactory
        )

        var legacyAuth: Boolean = false
            private set

        /**
         * True while the sign-in of the instance is still running (its retries included).
         */
        fun isActive() = instance.authPromise.isPending

        /**
         * Recurses through objects and arrays; JsonNull becomes null, primitives become Boolean,
         * Number or String, and any other element type throws. Example: {"a":[1,null]} gives a
         * HashMap mapping a to a list holding a Number and null.
         */
        fun toNative(elem: JsonElement): Any? {
            if (elem is JsonObject) {
                val map = HashMap<String, Any?>()
                for (param in elem.entrySet()) {
                    map[param.key] = toNative(param.value)
                }
                return map
            }
            if (elem is JsonArray) {
                val arrayList = arrayListOf<Any?>()
                for (item in elem) {
                    arrayList.add(toNative(item))
                }
                return arrayList
            }
            if (elem is JsonNull) {
                return null
            }
            if (elem is JsonPrimitive) {
                return when {
                    elem.isBoolean -> elem.asBoolean
                    elem.isNumber -> elem.asNumber
                    else -> elem.asString
                }
            }
            throw Throwable("unexpected JsonElement type")
        }
    }

    private val app: FirebaseApp
    private val database: FirebaseDatabase
    val authPromise: Promise<FirebaseUser, Exception, Unit>
    private val handler = Handler(Looper.getMainLooper())

    val configReference: DatabaseReference
        get() {
            return database.reference.child(AppConfiguration.appID())
        }

    init {
        // The !! throws if initializeApp returns null; persistence is switched on before any
        // reference is taken from the database.
        app = FirebaseApp.initializeApp(App.requireApplication())!!
        val firebaseDatabase = FirebaseDatabase.getInstance(
            app
        )
        firebaseDatabase.setPersistenceEnabled(true)
        database = firebaseDatabase
        val auth = FirebaseAuth.getInstance(
            app
        )
        // Sign-in starts here with a 500 ms first retry delay, so constructing the instance
        // already fires the request.
        authPromise = if (legacyAuth) {
            retry(
                TokenRequestAction(auth),
                500
            )
        } else {
            retry(
                SignInAction(auth),
                500
            )
        }
    }

    // Runs the action; on a retryable failure waits and runs it again with a doubled delay.
    @Suppress("UNCHECKED_CAST")
    fun <T> retry(fn: () -> Promise<T, Exception, Unit>, delay: Long): Promise<T, Exception, Unit> {
        val promise = fn()
        val passResult = ResultPipe as DonePipe<T, T, Exception, Unit>
        val retryOnFailure = RetryOnFailurePipe(this, delay, fn)
        return promise.then(passResult, retryOnFailure)
    }

    /**
     * Never rejects; the deferred resolves on the main thread once the delay elapses.
     */
    fun createDelayPromise(delay: Long): Promise<Unit, Exception, Unit> {
        val deferred = DeferredObject<Unit, Exception, Unit>()
        handler.postDelayed( ResolveRunnable(deferred), delay )
        return deferred
    }
}
