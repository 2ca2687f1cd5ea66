/*
 * Reads this install's AppsFlyer id from the SDK singleton.
 */
package platform

import android.content.Context
import com.appsflyer.AppsFlyerLib

object AppsFlyerHelper {
    fun getAppsFlyerUid(context: Context): String? = AppsFlyerLib.getInstance().getAppsFlyerUID(context)
}
