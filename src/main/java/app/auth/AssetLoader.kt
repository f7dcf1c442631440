/*
 * Opens files from the app's assets under the "Custom/" folder, either as a raw stream or decoded
 * into a bitmap drawable; this needs the application to be available.
 */
package app.auth

import android.content.res.Resources
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import java.io.InputStream

object AssetLoader {

	fun openAsset(path: String): InputStream {
		return (App.requireApplication().applicationContext).getAssets().open("Custom/" + path)
	}

	fun loadDrawable(resources: Resources, path: String): Drawable {
		return BitmapDrawable(resources, openAsset(path))
	}

}
