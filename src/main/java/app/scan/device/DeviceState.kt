/*
 * Connection states of a device, each mapped to a translated label; the when is exhaustive, so a
 * new state will not compile until it gets its own translation key.
 */
package app.scan.device

import app.auth.Translation

enum class DeviceState {
    Disconnected,
    Connecting,
    Locked,
    Ready;

    val label: String
        get() = when (this) {
            Disconnected -> Translation.translate("Scan_DeviceState_NotConnected")
            Connecting -> Translation.translate("Scan_DeviceState_Connecting")
            Locked -> Translation.translate("Scan_DeviceState_Unauthorized")
            Ready -> Translation.translate("Scan_DeviceState_Ready")
        }
}
