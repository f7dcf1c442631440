/*
 * Done callback that shows the activity's disclaimer once its promise resolves and ignores the
 * result.
 */
package app.main.handlers

import com.bratavan.prisma.MainActivity
import org.jdeferred2.DoneCallback

class ServicesReadyListener<D>(private val activity: MainActivity) : DoneCallback<D>
{
    override fun onDone(result: D)
    {
        activity.showDisclaimer()
    }
}
