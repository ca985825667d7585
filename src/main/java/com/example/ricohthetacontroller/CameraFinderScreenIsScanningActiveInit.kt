/*
 * Produces a new Boolean state starting at false, and each call returns a distinct holder.
 */
package com.example.ricohthetacontroller

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class CameraFinderScreenIsScanningActiveInit : Function0<MutableState<Boolean>> {
    override operator fun invoke(): MutableState<Boolean> {
        return mutableStateOf<Boolean>(false)
    }
}
