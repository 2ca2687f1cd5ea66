// Stand-in for the AppsFlyer SDK (ad attribution): start delivers the click link appsflyer.click as conversion data.
package com.appsflyer

import android.content.Context
import android.net.Uri
import java.util.UUID

class AppsFlyerLib private constructor() {
    private var listener: AppsFlyerConversionListener? = null

    fun init(devKey: String, listener: AppsFlyerConversionListener?, context: Context) = apply { this.listener = listener }

    /**
     * Reports conversion data at once from a system property; the real SDK fetches it from its
     * servers asynchronously.
     */
    fun start(context: Context) {
        val click = System.getProperty("appsflyer.click")?.let(Uri::parse)
        val data = mutableMapOf<String, Any>("af_status" to if (click == null) "Organic" else "Non-organic")
        click?.queryParameterNames?.forEach { data[it] = click.getQueryParameter(it).orEmpty() }
        listener?.onConversionDataSuccess(data)
    }

    fun getAppsFlyerUID(context: Context): String? {
        val prefs = context.getSharedPreferences("appsflyer", Context.MODE_PRIVATE)
        return prefs.getString("uid", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("uid", it).apply() }
    }

    companion object {
        private val instance = AppsFlyerLib()

        @JvmStatic
        fun getInstance() = instance
    }
}
