/*
 * Builds and starts the Volley request queue on the first use of App.requestQueue, caching
 * responses on disk.
 */
package app.auth

import android.os.Build
import com.android.volley.RequestQueue
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.DiskBasedCache
import com.android.volley.toolbox.HurlStack
import java.io.File

internal object VolleyQueueProvider : () -> RequestQueue {

    override fun invoke(): RequestQueue {
        // Requires App.setApplication to have been called with a non-null value first.
        val context = App.getApplicationOrNull()!!
        val network =
                when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ->
                        BasicNetwork(HurlStack())
                    else ->
                        null
                }
        // The cache lives in a volley folder under the app's cache directory.
        val cache = DiskBasedCache(File(context.cacheDir, "volley"))
        return RequestQueue(cache, network).also { queue ->
            queue.start()
        }
    }
}
