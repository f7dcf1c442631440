/*
 * Holds the app's configuration as Gson reads it from the "App" section, loaded once through the
 * lazy companion instance. authorize() reads the "Core" preferences and, when the cached check has
 * expired, asks the authorization endpoint over Volley. AuthorizeCallback or AuthErrorCallback
 * then updates the cached keys and settles the returned promise.
 */
package app.auth

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.net.Uri
import com.android.volley.Request
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.Date
import org.jdeferred.impl.DeferredObject
import org.jdeferred.Promise

class AppConfiguration(
	@SerializedName("Production") @Expose var production: Boolean = false,
	@SerializedName("SourceBundle") @Expose private var sourceBundleField: String? = null,
	@SerializedName("ExtSensorName") @Expose var extSensorName: String? = null,
	@SerializedName("Languages") @Expose val languages: List<String> = emptyList(),
	@SerializedName("Info") @Expose val info: Map<String, Any>  = emptyMap(),
	@SerializedName("DisclaimerText") @Expose val disclaimerText: String       = "",
	@SerializedName("DisclaimerActionTitle") @Expose val disclaimerActionTitle: String = "",
	@SerializedName("DisclaimerActionURL") @Expose val disclaimerActionUrl: String = "") {

	/**
	 * Falls back to the running app's package name when the configuration gives no SourceBundle.
	 */
	val sourceBundle: String
		get() {
			return sourceBundleField ?: (App.requireApplication().applicationContext).packageName
		}

	fun authorize(): Promise<Unit, Unit, Unit> {
		val deferred = DeferredObject<Unit, Unit, Unit>()
		val context = App.requireApplication().applicationContext
		val prefs = getPreferences(context)
		// This flag is set by a recorded rejection and cleared by a success; it is passed on so
		// the error callback can tell the two cases apart.
		val authorized = prefs.getBoolean("b", false)
		// A missing timestamp reads as 0, so the first call, or one after a rejection removed the
		// key, always goes to the server; the window is 604,800,000 ms.
		val check = prefs.getLong("la", 0)
		val now = Date().time
		// the server is asked again once the last successful check is a week old or lies in the future
		if (check + 7 * 86400 * 1000 <= now || check > now) {
			val package_ = context.packageName ?: ""
			val packageInfo: PackageInfo = context.packageManager.getPackageInfo(package_, 0)
			val url2 = Uri.parse("https://dashboard.app-vendor.example/api/authorize-build").buildUpon()
					.appendQueryParameter("b", package_)
					.appendQueryParameter("v", packageInfo.versionCode.toString())
					.build().toString()
			// Both callbacks get the same keys and deferred; only AuthorizeCallback stores now as
			// the new check time.
			val request: GsonRequest<Void> = GsonRequest(Request.Method.GET, url2, null, Void::class.java,
											AuthorizeCallback<Void>(prefs, "b", "la", now, deferred),
											AuthErrorCallback(authorized, prefs, "b", "la", deferred))
			App.requestQueue.add(request)
		} else {
			deferred.resolve(Unit)
		}
		return deferred

	}

	companion object {
		/**
		 * The lazy initializer runs once under synchronization, so config.json is parsed and the
		 * section converted only on first access.
		 */
		private val config: Lazy<AppConfiguration> = lazy(AppConfigGetter)

		val instance: AppConfiguration
			get() = config.value as AppConfiguration

		fun getPreferences(context: Context): SharedPreferences {
			return context.getSharedPreferences("Core", Context.MODE_PRIVATE)
		}

		/**
		 * The app's node under the database root: its source bundle, with the dots a database
		 * key can't hold made underscores.
		 */
		fun appID(): String = instance.sourceBundle.replace('.', '_')

	}

}
