// Stand-in for the AppsFlyer SDK's conversion listener.
package com.appsflyer

/**
 * Declares only the two conversion callbacks; the AppsFlyer SDK's interface also requires
 * onAppOpenAttribution and onAttributionFailure.
 */
interface AppsFlyerConversionListener {
    fun onConversionDataSuccess(data: Map<String, Any>?)

    fun onConversionDataFail(error: String?)
}
