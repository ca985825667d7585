/*
 * Each call returns a new Compose string state holding the fixed initial status text.
 */
package com.example.ricohthetacontroller

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object CameraFinderStatusState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf(value = "Pasiruošęs skenuoti")
}
