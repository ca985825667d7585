/*
 * Appends each scanned IP by assigning a new list, so state readers see the change; duplicate IPs
 * are kept.
 */
package com.example.ricohthetacontroller

import androidx.compose.runtime.MutableState

class CameraFinderAddScannedIp(private val scannedIPs: MutableState<List<String>>) : (String) -> Unit {
    override fun invoke(ip: String) {
        scannedIPs.value = scannedIPs.value + ip }
}
