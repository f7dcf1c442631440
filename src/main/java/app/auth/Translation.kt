/*
 * On the first translate call, loads a JSON object from the asset named by the app_translation
 * string, then looks keys up in it.
 */
package app.auth

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.InputStreamReader

class Translation {

    private val translations: JsonObject

    init {
        // The asset path is Translation/ followed by that string resource's value.
        val stream = AssetLoader.openAsset("Translation/" + App.requireApplication().resources.getString(R.string.app_translation))
        translations = JsonParser().parse(InputStreamReader(stream, "UTF-8")) as JsonObject
        stream.close()
    }

    companion object {
        private val instance: Translation by lazy(TranslationProvider::create)

        private fun translate(translation: Translation, key: String): String {
            // A key with no entry is returned unchanged.
            return translation.translations[key]?.asString ?: key
        }

        fun translate(id: String): String {
            return translate(instance, id)
        }
    }
}
