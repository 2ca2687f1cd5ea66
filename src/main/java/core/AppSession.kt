/*
 * Process-wide session state. The SupervisorJob keeps one failed IO job from cancelling its
 * siblings, and deviceId's lock stops concurrent first calls from storing different ids.
 */
package core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import storage.store
import java.util.UUID

object AppSession {
    var fcmToken = ""
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 安装内固定的设备标识。 */
    @Synchronized
    fun deviceId(): String = store.prefs.getString("device_id", null)
        ?: UUID.randomUUID().toString().also { store.prefs.edit().putString("device_id", it).apply() }
}
