/*
 * Produces a new state for a nullable pair of strings, starting at null until a pair is assigned.
 */
package com.example.ricohthetacontroller

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class CameraFinderScreenRememberedCameraInit : Function0<MutableState<Pair<String, String>?>> {
    override operator fun invoke(): MutableState<Pair<String, String>?> {
        return mutableStateOf<Pair<String, String>?>(null)
    }
}
