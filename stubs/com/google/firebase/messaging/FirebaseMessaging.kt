// Stand-in for Firebase Cloud Messaging (Google's push service): a real Task holding a token it makes itself.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    /**
     * Complete at once; Firebase fetches tokens asynchronously.
     */
    val token = Tasks.forResult("fcm-" + UUID.randomUUID())

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
