/*
 * Checks an IP with the activity's camera verification. On success it adds the IP and name to the
 * found list, saves the IP and sends a heartbeat.
 */
package com.example.ricohthetacontroller

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

class CameraFinderVerifyIp(private val activity: MainActivity, private val prefs: SharedPreferences, private val foundDevices: MutableState<List<Pair<String, String>>>) : (String) -> Unit {
    override fun invoke(ip: String) {
        // Only the IP is persisted, not the name; a failed verification changes nothing.
        activity.verifyRicohCamera(ip) { success, name -> if (success) { foundDevices.value = foundDevices.value + (ip to name); prefs.edit().putString("camera_ip", ip).apply(); activity.sendHeartbeat(true) } }
    }
}
