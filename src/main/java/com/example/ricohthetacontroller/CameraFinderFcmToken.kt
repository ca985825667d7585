/*
 * Requests the Firebase Messaging token asynchronously. When that request completes, it stores
 * either the token or an error message in shared state and clears the loading flag. Separately, if
 * a non-blank token was saved in preferences earlier, it starts the controller service at once,
 * without waiting for the new token.
 */
package com.example.ricohthetacontroller

import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.MutableState
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope

class CameraFinderFcmToken(private val prefs: SharedPreferences, private val activity: MainActivity, private val context: android.content.Context, private val fcmToken: MutableState<String?>, private val errorMessage: MutableState<String?>, private val isLoading: MutableState<Boolean>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The listener runs later, so invoke returns before the token arrives and the service
        // check below runs first.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) { fcmToken.value = task.result; Log.d("FCM", "Token generated: ${fcmToken.value}") } else { errorMessage.value = task.exception?.localizedMessage ?: "Unknown error occurred"; Log.e("FCM", "Failed to generate token", task.exception) }
            // The loading flag is cleared on both success and failure, so completion always ends
            // the loading state.
            isLoading.value = false
        }
        // A previously stored token means the device is already registered
        prefs.getString("last_fcm_token", null)?.let { if (it.isNotBlank()) activity.startControllerService(context) }
    }
}
