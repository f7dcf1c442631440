/*
 * Holds the Deck configuration, loaded once through DeckInstanceFactory, and opens the private
 * "Deck" shared preferences.
 */
package app.impression

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.Collections

class Prefs() {
    companion object {
        /**
         * The first access runs the config read, and later accesses reuse that result.
         */
        val instance : Prefs by lazy(DeckInstanceFactory)

        fun getPreferences(context: Context) : SharedPreferences {
            return context.getSharedPreferences("Deck", Context.MODE_PRIVATE)
        }
    }

    @field:Expose
    @field:SerializedName("DisplayConfigDefault")
    val displayConfig = DisplayConfig()

    /**
     * When the key is missing, this is an empty list.
     */
    @field:Expose
    @field:SerializedName("DefaultCollections")
    val defaultCollections: List<String> = Collections.emptyList()

}
