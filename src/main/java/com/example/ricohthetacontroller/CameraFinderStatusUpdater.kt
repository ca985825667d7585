/*
 * Sets the final scan status text and clears both scanning flags once a scan ends.
 */
package com.example.ricohthetacontroller

import androidx.compose.runtime.MutableState

class CameraFinderStatusUpdater(private val stopScanning: MutableState<Boolean>, private val foundDevices: MutableState<List<Pair<String, String>>>, private val status: MutableState<String>, private val scanning: MutableState<Boolean>, private val isScanningActive: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // The stop request takes priority: its text is chosen even when devices were found. The
        // long hint text appears only when the found list is empty.
        status.value = if (stopScanning.value) { "Skenavimas sustabdytas" } else if (foundDevices.value.isEmpty()) { "Įrenginių nerasta. Patikrinkite ar prijungta kamera prie telefono „interneto prieigos taško“ (hotspot) ir teisingai įvedėte kameros prisijungimo duomenis." } else { "Skenavimas baigtas" }; scanning.value = false; isScanningActive.value = false
    }
}
