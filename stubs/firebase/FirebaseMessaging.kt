// Stand-in for Firebase Cloud Messaging, whose tokens and messages need Google Play services and
// Google's servers: only the members that the app calls. The host (tools/run-app.sh, tests) hands
// messages and new tokens to the app's FirebaseMessagingService itself.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    open fun onMessageReceived(remoteMessage: RemoteMessage) {}
    open fun onNewToken(token: String) {}
}

/**
 * Made from a map here; the library builds RemoteMessage from a Bundle or RemoteMessage.Builder.
 */
class RemoteMessage(val data: Map<String, String>)

class FirebaseMessaging private constructor() {
    /** A random token, made once per process. */
    var token: Task<String> = Tasks.forResult(UUID.randomUUID().toString())

    companion object {
        private val instance = FirebaseMessaging()
        @JvmStatic fun getInstance() = instance
    }
}
