/*
 * Produces a new string state starting as the empty string, with a separate holder per invocation.
 */
package com.example.ricohthetacontroller

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class CameraFinderScreenInputCodeInit : Function0<MutableState<String>> {
    override operator fun invoke(): MutableState<String> {
        return mutableStateOf<String>("")
    }
}
