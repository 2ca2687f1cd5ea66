/*
 * Lets coroutines await AppsFlyer's conversion result: a null map arrives as empty, and a failure
 * is rethrown as IllegalStateException.
 */
package attribution

import com.appsflyer.AppsFlyerConversionListener
import kotlinx.coroutines.CompletableDeferred

/** 伴生对象即应用启动时注册给 AppsFlyer SDK 的转化监听器。 */
class AppsFlyerAttributionSource {
    suspend fun awaitConversionData(): Map<String, Any?> = conversionData.await()

    companion object : AppsFlyerConversionListener {
        // Shared by every instance; only the first callback settles it, and later ones are
        // dropped.
        private val conversionData = CompletableDeferred<Map<String, Any?>>()

        override fun onConversionDataSuccess(data: Map<String, Any>?) {
            conversionData.complete(data.orEmpty())
        }

        override fun onConversionDataFail(error: String?) {
            conversionData.completeExceptionally(IllegalStateException(error))
        }
    }
}
