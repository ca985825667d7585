/*
 * Each call creates a string state seeded from the stored password; a missing or null entry yields
 * an empty string.
 */
package com.example.ricohthetacontroller

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class CameraSettingsPasswordState(
    private val prefs: SharedPreferences
) : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf(
        value = prefs.getString("password", "") ?: ""
    )
}
