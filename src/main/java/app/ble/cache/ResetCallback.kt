/*
 * Done callback for a Unit promise that only reads gattManager's logTag.
 */
package app.ble.cache

import org.jdeferred2.DoneCallback

class ResetCallback(private val gattManager: BleDevice):
        DoneCallback<Unit>
{
    override fun onDone(result: Unit?)
    {
        gattManager.logTag
    }
}
