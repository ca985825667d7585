/*
 * Each call returns a new Compose boolean state that starts as false.
 */
package com.example.ricohthetacontroller

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object CameraFinderScanningState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(value = false)
}
