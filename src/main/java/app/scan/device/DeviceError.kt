/*
 * Reasons a device promise can reject; ScanFailCallback opens a dialog only for InternetRequired.
 */
package app.scan.device

enum class DeviceError {
    Unreachable,
    UnauthorizedDevice,
    AlreadyConnected,

    NotConnected,

    InternetRequired,
    AmbientLight,

    ProtocolError,
    Timeout,

    IlluminantNotSupported,
    NotSupported
}
