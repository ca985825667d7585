/*
 * Produces a new state holding an empty list of string pairs, with an independent holder on every
 * call.
 */
package com.example.ricohthetacontroller

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class CameraFinderScreenFoundDevicesInit : Function0<MutableState<List<Pair<String, String>>>> {
    override operator fun invoke(): MutableState<List<Pair<String, String>>> {
        return mutableStateOf<List<Pair<String, String>>>(emptyList<Pair<String, String>>())
    }
}
