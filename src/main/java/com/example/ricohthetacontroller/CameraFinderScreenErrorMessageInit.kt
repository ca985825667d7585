/*
 * Produces a fresh nullable string state starting at null, with a separate holder on every call.
 */
package com.example.ricohthetacontroller

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class CameraFinderScreenErrorMessageInit : Function0<MutableState<String?>> {
    override operator fun invoke(): MutableState<String?> {
        return mutableStateOf<String?>(null)
    }
}
