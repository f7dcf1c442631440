/*
 * A usage entry that Gson serializes under the given names, pairing a user and type with the
 * source bundle and InstallStat.installTime; building one loads the configuration if it is not yet
 * loaded.
 */
package app.auth

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UsageRecord(user: String, type: String) {

	@SerializedName("bundle") @Expose val bundle: String
	@SerializedName("type") @Expose val type: String
	@SerializedName("itime") @Expose val itime: Long
	@SerializedName("user") @Expose val user: String

	init {
		bundle = AppConfiguration.instance.sourceBundle
		this.type = type
		itime = InstallStat.installTime
		this.user = user
	}

}
