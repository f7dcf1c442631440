package app.ble.cache

/**
 * Completion hook that only reads the manager's log tag; the result is ignored.
 */
class ResetCallback<D>(private val gattManager: BleDevice):
        g.a.i<Unit>
{
    override fun onDone(result: Unit?)
    {
        gattManager.logTag
    }
}
