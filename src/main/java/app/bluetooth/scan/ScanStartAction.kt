package app.bluetooth.scan

import app.auth.TaskScope
import g.a.DonePipe
import g.a.Promise

class ScanStartAction<D, D_OUT, F_OUT, P_OUT>(
    private val scanner: SensorDevice,
    private val path: TaskScope,
    private val types: Set<ComputedIlluminant>
) : DonePipe<D, D_OUT, F_OUT, P_OUT> {
    override fun pipeDone(result: D?): Promise<D_OUT, F_OUT, P_OUT> {
        // The previous result is ignored; the chained promise is the new scan's.
        return scanner.scanWithIlluminantsOf(path, types, true)
    }
}
