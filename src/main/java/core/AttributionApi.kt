/*
 * Posts each attribution call as JSON to <base>/api/<name> on the IO dispatcher. Every reply, bind
 * calls included, is parsed as ApiResponse<ChannelConfirmRes>.
 */
package core

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.openvision.come.model.ApiResponse
import com.openvision.come.model.ChannelConfirmRes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import platform.DomainManager
import java.net.HttpURLConnection
import java.net.URL

/**
 * 归因后端接口：JSON over HTTP，地址取系统属性 attribution.api.url，默认当前域名。
 */
object AttributionApi {
    private val gson = Gson()
    /**
     * The TypeToken subclass keeps the generic arguments that erasure drops, so Gson builds a
     * ChannelConfirmRes inside data.
     */
    private val responseType = object : TypeToken<ApiResponse<ChannelConfirmRes>>() {}.type

    suspend fun bindFcmToken(token: String) =
        post("bindFcmToken", mapOf("device_id" to AppSession.deviceId(), "fcm_token" to token))

    suspend fun bindAfId(deviceId: String, afId: String) = post("bindAfId", mapOf("device_id" to deviceId, "af_id" to afId))

    suspend fun reportChannel(fbKey: String) = post("reportChannel", mapOf("fb_key" to fbKey))

    suspend fun reportChannel11(params: Map<String, Any?>) = post("reportChannel11", params)

    suspend fun reportAppsFlyer(params: Map<String, Any?>) = post("reportAppsFlyer", params)

    private suspend fun post(path: String, body: Map<String, Any?>): ApiResponse<ChannelConfirmRes> =
        withContext(Dispatchers.IO) {
            // Read on each call, so a changed property, as in the tests, applies to the next
            // request.
            val baseUrl = System.getProperty("attribution.api.url") ?: "https://${DomainManager.currentDomain}"
            val connection = URL("$baseUrl/api/$path").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // Closing the writer sends the whole body before the reply is read.
            connection.outputStream.bufferedWriter().use { it.write(gson.toJson(body)) }
            // An HTTP error status makes inputStream throw IOException, which reaches the caller.
            connection.inputStream.bufferedReader().use { gson.fromJson(it, responseType) }
        }
}
