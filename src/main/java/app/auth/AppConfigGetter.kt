/*
 * Reads the "App" configuration section as AppConfiguration; serves as the lazy initializer.
 */
package app.auth

object AppConfigGetter: () -> AppConfiguration {

	override fun invoke(): AppConfiguration {
		return AppConfigLoader.readConfigValue("App", AppConfiguration::class.java)
	}

}
