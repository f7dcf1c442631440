package app.scan.device

import android.os.Handler
import android.os.Message
import com.bratavan.scan.device.DeviceScanner

class MessageHandler(private val scanner: DeviceScanner) : Handler.Callback {
    override fun handleMessage(msg: Message): Boolean {
        // Only staleCheckMessage is consumed; other messages go on to the Handler.
        return when (msg.what) {
            scanner.staleCheckMessage -> {
                scanner.removeStaleDevices()

                true
            }
            else -> false
        }
    }
}
