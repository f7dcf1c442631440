/*
 * Runs after the storage permission is granted: it inserts the active impression's bitmap into the
 * media store and offers the returned URI in a share chooser.
 */
package app.impression

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import org.jdeferred.DoneCallback

class ShareCallback(private val fragment: ImpressionFragment) : DoneCallback<Unit> {

    override fun onDone(result: Unit?) {

        // Nothing happens if no impression bitmap is loaded or the insert returns null.
        fragment.gallery.activeImpressionView?.bitmap?.let {

            MediaStore.Images.Media.insertImage(fragment.context!!.contentResolver, it, null, null)?.let {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "image/*"
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(it))
                val shareIntent = Intent.createChooser(intent, "Share")

                fragment.startActivity(shareIntent)
            }
        }
    }
}
