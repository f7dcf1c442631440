/*
 * Reads the ScanConfiguration stored under the "Scan" key of the app configuration.
 */
package app.devices

import app.auth.AppConfigLoader

object ConfigProvider : () -> ScanConfiguration {
	override fun invoke(): ScanConfiguration {
		return AppConfigLoader.readConfigValue("Scan", ScanConfiguration::class.java)
	}
}
