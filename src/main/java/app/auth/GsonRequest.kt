/*
 * A Volley request that sends an optional Gson-serialized JSON body and parses the response into
 * the requested type. Volley calls parseNetworkResponse off the main thread and then
 * deliverResponse or deliverError. Every error, parse failures included, reaches the Kotlin error
 * function wrapped in ApiError.
 */
package app.auth

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.io.StringReader

class GsonRequest<T>(method: Int, url: String, private val body: Any?,
		private val responseType: Class<T>, private val listener: Response.Listener<T>,
		private val errorListener: (GsonRequest.ApiError) -> Unit, private val  gson: Gson = Gson()): Request<T>(method, url, null) {

	override fun  deliverResponse(response:  T)  {
		listener.onResponse(response)
	}

	override fun  getHeaders(): Map<String, String> {
		return mapOf(
				Pair("Accept", "application/json"),
				Pair("Content-Type", "application/json")
			)
	}

	override fun  parseNetworkResponse(response: NetworkResponse): Response<T> {
		try {
			// Decodes with the charset named in Content-Type, or with ISO-8859-1 when none is
			// given, before Gson reads the text.
			val  json = String(
					response.data,
					Charset.forName(HttpHeaderParser.parseCharset(response.headers, "ISO-8859-1")))
			return Response.success(gson.fromJson(json, responseType), HttpHeaderParser.parseCacheHeaders(response))
		} catch (e: UnsupportedEncodingException) {
			return Response.error(ParseError(e))
		} catch (e: JsonSyntaxException) {
			return Response.error(ParseError(e))
		}

	}

	override fun deliverError(error: VolleyError) {
		errorListener.invoke(GsonRequest.ApiError(error))
	}

	override fun getBody(): ByteArray? {
		// no body is sent when none was given
		return body?.let { b -> gson.toJson(b).toByteArray(Charset.forName("utf-8")) }
	}

	override fun  getBodyContentType(): String {
		return "application/json"
	}

	class ApiError(val error: VolleyError) {
		var message: String? = null

		/**
		 * message stays null unless the error response declares a JSON content type and its root
		 * is an object; then the "message" field is read, so {"message":"not authorized"} gives
		 * that text.
		 */
		init {
			val response = error.networkResponse
			if (response != null) {
				val data = response.data
				val contentType: String? = response.headers?.get("Content-Type")
				if (contentType != null
						&& contentType.startsWith("application/json", true)) {
					val json = String(data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "ISO-8859-1")))
					val root = JsonParser().parse(StringReader(json))
					if (root is JsonObject) {
						val message = root.asJsonObject["message"]
						this.message = message.asString
					}

				}

			}

		}

	}

}
