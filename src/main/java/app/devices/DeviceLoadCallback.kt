/*
 * Redraws the fragment's key/value list once the device's info load completes.
 */
package app.devices

import org.jdeferred2.DoneCallback

class DeviceLoadCallback(private val fragment: DeviceFragment) : DoneCallback<Unit> {
    override fun onDone(result: Unit?) {
        fragment.refresh()
    }

}
