/*
 * Produces a new Boolean state that starts as true, unlike the other Boolean factories here.
 */
package com.example.ricohthetacontroller

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class CameraFinderScreenIsLoadingInit : Function0<MutableState<Boolean>> {
    override operator fun invoke(): MutableState<Boolean> {
        return mutableStateOf<Boolean>(true)
    }
}
