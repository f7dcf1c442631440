package app.devices

import g.a.i

class DeviceLoadCallback(private val fragment: DeviceFragment) : i<Unit> {
    override fun onDone(result: Unit?) {
        // Redraws the property list from the device's current properties.
        fragment.refresh()
    }

}
