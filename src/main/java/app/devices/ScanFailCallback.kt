/*
 * Handles a rejected scan, acting only when the first joined promise (index 0, the observation)
 * rejected: plays the second tone, stores the error and clears the shown color. Rejections at
 * other indexes do nothing.
 */
package app.devices

import androidx.appcompat.app.AlertDialog
import app.auth.Translation
import app.scan.device.DeviceError
import org.jdeferred2.FailCallback
import org.jdeferred2.multiple.OneReject

class ScanFailCallback(
    private val fragment: ScanFragment
) : FailCallback<OneReject<*>> {
    override fun onFail(reject: OneReject<*>) {
        when (reject.index) {
            0 -> {
                fragment.secondTonePlayer?.start()

                // The cast holds only if that promise rejects with a DeviceError; any other reject
                // value throws ClassCastException.
                fragment.scanError = reject.reject as DeviceError
                fragment.scannedColor = null
                fragment.setScannedColor(null, true)

                // Only InternetRequired opens a dialog; other errors are just stored.
                if (fragment.scanError == DeviceError.InternetRequired) {
                    // context!! throws if the fragment has no context.
                    AlertDialog.Builder(fragment.context!!)
                        .setMessage(Translation.translate("Scan_Scan_InternetRequired_Notification"))
                        .setPositiveButton(Translation.translate("General_Continue"), null)
                        .create()
                        .show()
                }
            }
        }
    }
}
