/*
 * Wires the dialog's positive and neutral buttons to DisclaimerClickListener, passing index 0 or 1
 * and this listener, which exposes the activity and dialog as public fields.
 */
package app.main.handlers

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.Button
import com.bratavan.prisma.MainActivity

/// Installs the button click listeners once the dialog is shown.
class DialogShowListener(
    @JvmField
    val activity: MainActivity,
    @JvmField
    val dialog: AlertDialog
) : DialogInterface.OnShowListener
{
    override fun onShow(di: DialogInterface?)
    {
        // Safe calls skip any button the dialog does not have.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener(
            DisclaimerClickListener(0, this))
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.setOnClickListener(
            DisclaimerClickListener(1, this))
    }
}
