/*
 * Runs the app's startup attribution and holds the human verification outcome for the UI. On
 * creation, a single coroutine fetches the FCM token with backoff, then binds it and the AppsFlyer
 * id, and then sends three channel reports in turn. Each report that succeeds goes through
 * applyChannelResponse, which may rewrite startUrl and store an attribution parent. Verification
 * failures change uiState separately, counting attempts until the user is retried or released.
 */
package app.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import attribution.AppsFlyerAttributionSource
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.openvision.come.model.ApiResponse
import com.openvision.come.model.Channel
import com.openvision.come.model.ChannelConfirmRes
import core.AppSession
import core.AttributionApi
import core.ChallengeOutcomeType
import core.HumanVerificationState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import platform.AppsFlyerHelper
import platform.DomainManager
import storage.store
import java.util.Locale

class MainViewModel(
    application: Application
) : AndroidViewModel(application) {
    /**
     * Always replaced with a new UiState rather than copied, so earlier fields of the state are
     * dropped on each change.
     */
    private val uiState = MutableStateFlow(UiState())
    val uiStateFlow: StateFlow<UiState> = uiState.asStateFlow()
    /**
     * Only ever incremented in the shown code, so the count carries across every failure in the
     * lifetime of this ViewModel.
     */
    private var verificationAttempts: Int = 0
    private var attributionReady = false
    /**
     * 归因结果解析出的目标页完整 URL，供 UI 层的 WebView 消费。
     */
    val startUrl = MutableStateFlow("")

    init {
        // The steps run one after another, and each catches its own exceptions, so a failed step
        // does not stop the ones after it. Because all three reports can set startUrl, the last
        // one that succeeds decides the final URL.
        viewModelScope.launch {
            val token = fetchFcmToken()
            if (token.isNotEmpty()) {
                bindFcmToken(token)
            }
            bindAfId()
            reportChannel()
            reportChannel11()
            reportAppsFlyerAttribution()
        }
    }

    /**
     * 人机验证失败：未达到上限时提示重试，否则降级放行。
     */
    fun onHumanVerificationFailed(reason: String) {
        HumanVerificationState.lastChallengeType = ChallengeOutcomeType.Unknown
        // With a limit of 3, the first two ordinary failures give VerificationFailed and the third
        // gives FallbackRelease.
        verificationAttempts++
        val attempt = verificationAttempts
        Log.w(TAG, "human verification failed: $reason attempt=$attempt")
        val normalizedReason = reason.lowercase(Locale.US)
        val missingSiteKey = normalizedReason.startsWith("human_verification_missing_site_key")
        val timeoutDueToMisconfig = normalizedReason.startsWith("human_verification_turnstile_error_400020")
        // These two reason prefixes release the user on the first failure and ignore the retry
        // count.
        val shouldFallbackNow = missingSiteKey || timeoutDueToMisconfig
        if (shouldFallbackNow || attempt >= HUMAN_VERIFICATION_MAX_RETRY) {
            Log.w(
                TAG,
                "human verification fallback release reason=$reason attempt=$attempt max=$HUMAN_VERIFICATION_MAX_RETRY",
            )
            // 只保留字母、数字、下划线和连字符，其余替换为下划线
            val sanitizedReason = reason.take(80)
                .map { if (it.isLetterOrDigit() || it == '_' || it == '-') it else '_' }
                .joinToString("")
                .trim('_')
            // A reason made only of symbols trims down to empty, so it is reported as "unknown".
            val fallbackReason = if (sanitizedReason.isBlank()) "unknown" else sanitizedReason
            uiState.value = UiState(
                step = LoadingStep.FallbackRelease(
                    fallbackReason = "human_verification_fallback_$fallbackReason",
                ),
            )
            return
        }

        // The failure reason is shown as received, without the sanitizing used for the fallback.
        uiState.value = UiState(step = LoadingStep.VerificationFailed(attempt, reason))
    }

    /**
     * 将 FCM token 绑定到服务端。
     */
    suspend fun bindFcmToken(token: String) {
        // Failures are only logged, so the startup sequence goes on to bindAfId.
        try {
            AttributionApi.bindFcmToken(token)

        } catch (e: Exception) {
            e.printStackTrace()
            Log.d(TAG, "failed to bind FCM token ${e.message}")
        }
    }

    /**
     * 绑定 AppsFlyer 的设备标识。
     */
    suspend fun bindAfId() {
        try {
            val afId = AppsFlyerHelper.getAppsFlyerUid(getApplication())
            // A null AppsFlyer uid is sent as an empty string rather than skipping the call.
            AttributionApi.bindAfId(AppSession.deviceId(), afId.orEmpty())
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d(TAG, "failed to bind AfId ${e.message}")
        }
    }

    /**
     * 读取 channel.json，存在 fb_key 时上报渠道信息。
     */
    suspend fun reportChannel() {
        try {
            val channelJson =
                getApplication<Application>().assets.open("channel.json").bufferedReader().use { it.readText() }
            val channel = Gson().fromJson(channelJson, Channel::class.java)
            val fbKey = channel.fb_key.orEmpty()
            Log.d(TAG, "fbKey: $fbKey")
            // Without fb_key, no request is sent and startUrl stays as it is.
            if (fbKey.isNotEmpty()) {
                val res = AttributionApi.reportChannel(fbKey)
                applyChannelResponse(res)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d(TAG, "failed to report channel ${e.message}")
        }
    }

    /**
     * 读取本地 channel11.json 并上报。
     */
    suspend fun reportChannel11() {
        try {
            val paramsJson =
                getApplication<Application>().assets.open("channel11.json").bufferedReader().use { it.readText() }
            // Every key in channel11.json is forwarded as it stands, with no check on its fields.
            val params = Gson().fromJson<Map<String, Any?>>(
                paramsJson,
                object : TypeToken<Map<String, Any?>>() {}.type
            )
            Log.i(TAG, "reportChannel11 params=$params")
            // Unlike reportChannel, this request is always sent when the file parses.
            val res = AttributionApi.reportChannel11(params)
            Log.i(TAG, "reportChannel11 response code=${res.code} activity=${res.data.activity} routePath=${res.data.routePath}")
            applyChannelResponse(res)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d(TAG, "failed to report channel ${e.message}")
        }
    }

    /**
     * 等待 AppsFlyer 的归因数据并上报。
     */
    suspend fun reportAppsFlyerAttribution() {
        try {
            // Suspends until the conversion data arrives, so this last startup step may finish
            // well after the others.
            val data = AppsFlyerAttributionSource().awaitConversionData()
            Log.d("AppsFlyer", "data: $data")
            val res = AttributionApi.reportAppsFlyer(
                buildAppsFlyerParams(data),
            )
            applyChannelResponse(res)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d(TAG, "failed to report AppsFlyer attribution ${e.message}")
        }
    }

    /**
     * 构造上报给后端的 appsflyer 上报参数体。
     */
    private fun buildAppsFlyerParams(raw: Map<String, Any?>): Map<String, Any?> {
        // Renames AppsFlyer's af_sub and deep-link fields to the backend's names; missing keys
        // become null values and the full raw map is also sent.
        return mapOf(
            "pixel_id" to raw["deep_link_value"],
            "fbclid" to raw["af_sub1"],
            "fbc" to raw["af_sub3"],
            "fbp" to raw["af_sub4"],
            "ua" to raw["af_sub5"],
            "utm_ad" to raw["af_ad"],
            "link_str" to raw["af_keywords"],
            "type" to "appsflyer",
            "raw" to raw,
        )
    }

    /**
     * 带有重试机制和指数退避，只要成功就返回。
     */
    suspend fun fetchFcmToken(maxRetry: Int = 5): String {
        // With the default maxRetry of 5, the waits are 1000, 2000, 4000 and 8000 ms; the 16000 ms
        // cap only applies with more attempts.
        var initialDelay = 1000L
        repeat(maxRetry) { attempt ->
            try {
                Log.d(TAG, "Fetching FCM Token... Attempt: ${attempt + 1}")
                val token = FirebaseMessaging.getInstance().token.await()
                if (!token.isNullOrEmpty()) {
                    Log.i(TAG, "FCM Token fetched successfully")
                    AppSession.fcmToken = token
                    // Launched on the session scope, so this bind is not tied to the ViewModel's
                    // lifetime.
                    AppSession.scope.launch { AttributionApi.bindFcmToken(token) }
                    return token
                }
                Log.w(TAG, "FCM Token is null or empty")
            } catch (e: Exception) {
                Log.w(TAG, "Get token failed on attempt ${attempt + 1}: ${e.message}")
            }
            // No wait after the last attempt, so failure returns at once.
            if (attempt < maxRetry - 1) {
                Log.d(TAG, "Waiting ${initialDelay}ms before next retry...")
                delay(initialDelay)
                initialDelay *= 2
                val maxDelay = 16000L
                if (initialDelay > maxDelay) {
                    initialDelay = maxDelay
                }
            }
        }
        Log.e(TAG, "Failed to get FCM Token after $maxRetry attempts")
        // An empty string means failure, and the init block skips bindFcmToken in that case.
        return ""
    }

    private suspend fun applyChannelResponse(response: ApiResponse<ChannelConfirmRes>) {
        // Any non-zero code leaves both startUrl and the stored parent untouched.
        if (response.code != 0) {
            Log.w(
                TAG,
                "skip attribution route update: code=${response.code} msg=${response.msg}",
            )
            return
        }

        val activity = response.data.activity
        // A blank routePath counts as null, which lets applyChannelRoute fall back to the activity
        // map.
        val routePath = response.data.routePath?.takeIf { it.isNotBlank() }
        applyChannelRoute(routePath = routePath, activity = activity)
        applyChannelParent(response.data.attributionParent)
    }

    private suspend fun applyChannelParent(parent: String?) {
        if (!parent.isNullOrBlank()) {
            // Only non-blank parents are written, so an empty response never clears a value stored
            // earlier.
            store.putString(KEY_FB_PARENT, parent)
        }
    }

    /**
     * 根据 activity 或 routePath 计算目标页，并拼接当前域名。
     */
    private fun applyChannelRoute(routePath: String?, activity: String? = null) {
        val normalizedActivity = activity?.takeIf { it.isNotBlank() }
        // A non-blank activity takes precedence over routePath only for the "g" and "t" tags or
        // when routePath is null.
        val resolvedRoute = when {
            normalizedActivity != null -> {
                // E.g. "g_12_USD" becomes "/casino/games/play/12?currency=USD"; if parts are
                // missing, the literal text "null" ends up in the path.
                val parts = normalizedActivity.split("_")
                val tag = parts.getOrNull(0)
                when {
                    tag == "g" -> {
                        val providerId = parts.getOrNull(1)
                        val gameId = parts.getOrNull(2)
                        "/casino/games/play/$providerId?currency=$gameId"
                    }
                    tag == "t" -> "/casino/${parts.getOrNull(1)}"
                    // Entries not in activityRouteMap give null, and the method returns early.
                    routePath == null -> activityRouteMap[normalizedActivity]
                    else -> routePath
                }
            }
            else -> routePath
        }

        if (resolvedRoute == null) {
            return
        }

        val currentHost = DomainManager.currentDomain
        val resolvedUrl = when {
            resolvedRoute.startsWith("http://", ignoreCase = true) ||
                resolvedRoute.startsWith("https://", ignoreCase = true) -> resolvedRoute
            resolvedRoute.startsWith("/") -> "https://$currentHost$resolvedRoute"
            else -> "https://$currentHost/$resolvedRoute"
        }

        Log.i(TAG, "updateStartUrl source=$resolvedRoute target=$resolvedUrl")
        startUrl.value = resolvedUrl
    }

    companion object {
        private const val TAG = "MainViewModel"

        private const val KEY_FB_PARENT = "fb_channel_params"

        /**
         * Applies only to failures that are not released at once because of a matching reason
         * prefix.
         */
        private const val HUMAN_VERIFICATION_MAX_RETRY = 3
    }
}
