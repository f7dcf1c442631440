/*
 * Fail step of a connect chain: records a Sentry breadcrumb naming the device and error, counts
 * the failure on the scanner when the flow asks for it, and rejects with DeviceError.Unreachable
 * whatever the driver reported. ConnectSuccess resets the same counter to zero.
 */
package app.scan.device

import io.sentry.Sentry
import io.sentry.event.BreadcrumbBuilder
import io.sentry.event.Event
import io.sentry.event.EventBuilder
import org.jdeferred2.Deferred
import org.jdeferred2.FailPipe
import org.jdeferred2.Promise
import org.jdeferred2.impl.DeferredObject

class ConnectFailure(
    private val flow: ConnectFlow
) : FailPipe<DeviceError, Unit, DeviceError, Unit> {
    override fun pipeFail(error: DeviceError): Promise<Unit, DeviceError, Unit> {
        Sentry.getContext().recordBreadcrumb(
            BreadcrumbBuilder()
                .setMessage("connect failed: ${flow.device}: $error")
                .setCategory("scan")
                .build()
        )

        // Only flows with countFailure add to the failure counter.
        if (flow.countFailure) {
            flow.scanner.failedConnects += 1

            // Equality rather than >=, so the warning goes out once per run of failures: the
            // fourth counted failure sends it, and the fifth and later do not until a success
            // resets the count.
            if (flow.scanner.failedConnects == 4) {
                val event = EventBuilder()
                    .withFingerprint("sensor-connect")
                    .withMessage("Unable to connect to sensor device")
                    .withLevel(Event.Level.WARNING)
                    .build()
                // With no stored Sentry client, nothing is sent.
                Sentry.getStoredClient()?.sendEvent(event)
            }
        }

        val deferred: Deferred<Unit, DeviceError, Unit> = DeferredObject()
        // The driver's own error survives only in the breadcrumb.
        deferred.reject(DeviceError.Unreachable)
        return deferred
    }
}
