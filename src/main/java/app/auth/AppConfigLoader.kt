/*
 * Loads the bundled config.json once, when the object is first used, and hands out its top-level
 * sections converted by Gson to the requested types.
 */
package app.auth

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.InputStreamReader

object AppConfigLoader {

	private val gson =  Gson()

	private val data: JsonObject

	init {
		val readStream = AssetLoader.openAsset("config.json")
		data = JsonParser().parse(InputStreamReader(readStream, "UTF-8")) as JsonObject
		readStream.close()
	}

	fun <T> readConfigValue(key: String, classOfT: Class<T>): T {
		// a missing key is read as an empty object
		val element = (if (data.has(key)) {
					data.get(key)
				} else {
					JsonObject()
})
		return gson.fromJson(element, classOfT)
	}

	/**
	 * Returns the third dot-separated part of the package name, so "org.sample.demo" gives "demo";
	 * a name with fewer than three parts, such as "a.b", comes back whole.
	 */
	fun getBundleSuffix(): String {
		val application = App.getApplicationOrNull()
		val bundle =  application!!.packageName!!
		val values = bundle.split(".")
		if (values.size >= 3) {
			return values.get(2)
		}
		return bundle
	}

}
