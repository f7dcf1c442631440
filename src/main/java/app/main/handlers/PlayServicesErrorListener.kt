/*
 * Fail callback for the Google Play services check: for a FirebaseApiNotAvailableException it
 * reports to Sentry and shows a one-button "Device Not Supported" dialog.
 */
package app.main.handlers

import android.app.AlertDialog
import com.bratavan.prisma.MainActivity
import com.google.firebase.FirebaseApiNotAvailableException
import io.sentry.Sentry
import org.jdeferred2.FailCallback

class PlayServicesErrorListener<F>(private val activity: MainActivity) : FailCallback<F>
{
    override fun onFail(result: F)
    {
        // The cast requires an Exception; only FirebaseApiNotAvailableException gets a dialog, other failures
        // pass silently.
        val exception = result as Exception
        if (exception is FirebaseApiNotAvailableException)
        {
            Sentry.capture("Google Play services not supported")
            // The OK button has no listener, so tapping it only dismisses the dialog.
            AlertDialog.Builder(activity)
                .setTitle("Device Not Supported")
                .setMessage("This app requires Google Play Services to be available on your Android device.")
                .setPositiveButton("OK", null)
                .create().show()
        }
    }
}
