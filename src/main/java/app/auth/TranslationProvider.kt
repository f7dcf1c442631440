/*
 * Builds the Translation held by Translation's lazy instance.
 */
package app.auth

object TranslationProvider {

    fun create(): Translation = Translation()

}
