/*
 * Holds scan feature settings that Gson maps from the app configuration by their serialized names.
 * Any field missing from the data keeps the default shown here.
 */
package app.devices

import app.impression.DisplayConfig
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ScanConfiguration {
	@SerializedName("DisplayConfig")
	@Expose
	var displayConfig: DisplayConfig? = null

	@SerializedName("CameraEnabled")
	@Expose
	var cameraEnabled: Boolean = false

	@SerializedName("FandecksEnabled")
	@Expose
	var fandecksEnabled: Boolean = false

	@SerializedName("ScanEnabled")
	@Expose
	var scanEnabled: Boolean = false

	@SerializedName("LimitScan")
	@Expose
	var limitScan: Int = 0

	@SerializedName("LimitDeviceTypes")
	@Expose
	var limitDeviceTypes: List<Int>? = null

	@SerializedName("NoLocation")
	@Expose
	var noLocation = false

	@SerializedName("NixSDKEnabled")
	@Expose
	var nixSdkEnabled = false

	@SerializedName("DemoDeviceEnabled")
	@Expose
	val demoDeviceEnabled = true

	companion object {
		/**
		 * Loaded once through ConfigProvider on first access and then reused; lazy's default mode
		 * synchronizes that first load.
		 */
		val instance: ScanConfiguration by lazy(ConfigProvider)
	}
}
