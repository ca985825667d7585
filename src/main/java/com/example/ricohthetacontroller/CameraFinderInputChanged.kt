/*
 * Stores each edited code in shared state, replacing the previous value entirely.
 */
package com.example.ricohthetacontroller

import androidx.compose.runtime.MutableState

class CameraFinderInputChanged(private val inputCode: MutableState<String>) : (String) -> Unit {
    override fun invoke(code: String) {
        inputCode.value = code }
}
