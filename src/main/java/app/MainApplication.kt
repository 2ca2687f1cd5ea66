/*
 * Opens the preferences store first, because later code reads store.prefs. Then it starts
 * AppsFlyer with AppsFlyerAttributionSource's companion as the conversion listener.
 */
package app

import android.app.Application
import attribution.AppsFlyerAttributionSource
import com.appsflyer.AppsFlyerLib
import storage.store

class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        store.init(this)
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, AppsFlyerAttributionSource, this).start(this)
    }

    companion object {
        private const val AF_DEV_KEY = "AF_DEV_KEY"
    }
}
