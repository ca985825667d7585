/*
 * Returns the current stop-scanning flag, read fresh from shared state on every call.
 */
package com.example.ricohthetacontroller

import androidx.compose.runtime.MutableState

class CameraFinderIsStopped(private val stopScanning: MutableState<Boolean>) : () -> Boolean {
    override fun invoke(): Boolean {
        return stopScanning.value }
}
