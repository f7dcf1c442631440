/*
 * Links the bound scanner service to a DeviceFragment: on connect it hands the fragment the
 * scanner from the local binder and registers it as listener; on loss it clears the reference.
 */
package app.devices

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import com.bratavan.scan.device.DeviceScanner

class DeviceServiceConnection(val fragment: DeviceFragment) : ServiceConnection {

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        fragment.scanner = (binder as DeviceScanner.LocalBinder).scanner
        fragment.scanner?.addListener(fragment)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        fragment.scanner = null
    }
}
