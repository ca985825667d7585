/*
 * Sets the shared current-screen state to "settings", so readers of that state recompose.
 */
package com.example.ricohthetacontroller

import androidx.compose.runtime.MutableState

internal class MainScreenSettingsNav(
    private val currentScreenState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        currentScreenState.value = "settings"
    }
}
