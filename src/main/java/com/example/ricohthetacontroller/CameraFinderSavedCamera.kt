/*
 * Restores a remembered camera from preferences as an IP and name pair. It does so only when both
 * keys are present; otherwise the state is left unchanged.
 */
package com.example.ricohthetacontroller

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class CameraFinderSavedCamera(private val prefs: SharedPreferences, private val rememberedCamera: MutableState<Pair<String, String>?>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val savedIP = prefs.getString("camera_ip", null)
        val savedName = prefs.getString("camera_name", null)
        // If only one of the two keys is present, nothing is set.
        if (savedIP != null && savedName != null) rememberedCamera.value = savedIP to savedName
    }
}
