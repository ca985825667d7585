/*
 * Produces a new state holding an empty list of strings, with an independent holder on every call.
 */
package com.example.ricohthetacontroller

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class CameraFinderScreenScannedIPsInit : Function0<MutableState<List<String>>> {
    override operator fun invoke(): MutableState<List<String>> {
        return mutableStateOf<List<String>>(emptyList<String>())
    }
}
