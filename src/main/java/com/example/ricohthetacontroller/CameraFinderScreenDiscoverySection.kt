package com.example.ricohthetacontroller

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Card 3: finding a camera on the phone's hotspot. */
@Composable
internal fun ColumnScope.CameraFinderScreenDiscoverySection(
    status: MutableState<String>,
    rememberedCamera: MutableState<Pair<String, String>?>,
    scannedIPs: MutableState<List<String>>,
    foundDevices: MutableState<List<Pair<String, String>>>,
    stopScanning: MutableState<Boolean>,
    scanning: MutableState<Boolean>,
    prefs: SharedPreferences,
    context: Context,
    activity: MainActivity
) {
    CameraFinderColumnContent(status, rememberedCamera, scannedIPs, foundDevices, stopScanning, scanning, prefs, context, activity).Content(this)
}
