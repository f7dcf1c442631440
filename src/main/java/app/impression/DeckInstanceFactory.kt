/*
 * Lambda that reads the "Deck" config value as a Prefs object.
 */
package app.impression

import app.auth.AppConfigLoader

val DeckInstanceFactory = { AppConfigLoader.readConfigValue("Deck", Prefs::class.java) }
