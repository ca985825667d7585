/*
 * Receives FCM data messages and turns the "command" value into an Intent for ForegroundService,
 * started as a foreground service on Android O and later. Capture commands take the camera IP from
 * the "CameraPrefs" preferences and send START before TAKE_PICTURE, and the BIM capture can first
 * store an anchor position there. Auto-walk commands forward parsed parameters with defaults. A
 * refreshed token is saved and passed on for registration, and unknown commands are only logged.
 */
package com.example.ricohthetacontroller

import android.content.Intent
import android.os.Build
import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Lazy, so the preferences are opened on first use, after the service has its Context. The
     * same file holds camera_ip, the BIM anchor and the last token.
     */
    private val prefs by lazy {
        getSharedPreferences("CameraPrefs", MODE_PRIVATE)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        // A message without "command" gives null and lands in the else branch.
        val cmd = data["command"]

        when (cmd) {
            "takePicture" -> {
                // 2D kelias
                startCapture(jobType = "2d", pointId = data["point_id"], uploadToken = data["upload_token"])
            }

            "takePictureBim" -> {
                // jei atėjo recenter=1, įsimenam anchor
                val recenter = (data["recenter"] == "1")
                // Only the exact string "1" turns recenter on. The anchor is written only when all
                // four values are non-blank; otherwise the stored anchor stays as it was, and the
                // capture starts either way.
                if (recenter) {
                    val ax = data["anchor_x"]
                    val ay = data["anchor_y"]
                    val az = data["anchor_z"]
                    val insp = data["inspection_id"]

                    if (!ax.isNullOrBlank() && !ay.isNullOrBlank() && !az.isNullOrBlank() && !insp.isNullOrBlank()) {
                        prefs.edit()
                            .putString("bim_anchor_x", ax)
                            .putString("bim_anchor_y", ay)
                            .putString("bim_anchor_z", az)
                            .putString("bim_anchor_inspection_id", insp)
                            .putLong("bim_anchor_ts", System.currentTimeMillis())
                            .apply()
                    }
                }

                // The BIM path reads its point from "bim_point_id", not "point_id".
                startCapture(
                    jobType = "bim",
                    pointId = data["bim_point_id"],
                    uploadToken = data["upload_token"]
                )
            }

            "startAutoWalkBim" -> {
                val insp = data["inspection_id"] ?: ""
                // A missing key uses the default string, and an unparsable one falls back too, so
                // "abc" and absence both give 5000.
                val intervalMs = (data["interval_ms"] ?: "5000").toLongOrNull() ?: 5000L
                val stepLengthM = (data["step_length_m"] ?: "0.75").toDoubleOrNull() ?: 0.75
                val yawOffsetDeg = (data["yaw_offset_deg"] ?: "0").toDoubleOrNull() ?: 0.0

                // Missing or unparsable start coordinates become NaN, so the service always gets
                // all three extras.
                val sx = (data["start_x"] ?: "NaN").toDoubleOrNull() ?: Double.NaN
                val sy = (data["start_y"] ?: "NaN").toDoubleOrNull() ?: Double.NaN
                val sz = (data["start_z"] ?: "NaN").toDoubleOrNull() ?: Double.NaN

                val i = Intent(this, ForegroundService::class.java).apply {
                    action = "com.example.ricohthetacontroller.action.AUTO_WALK_START"
                    putExtra("inspection_id", insp)
                    // These extras are put as Long and Double, so the service must read them with
                    // the matching typed getters.
                    putExtra("interval_ms", intervalMs)
                    putExtra("step_length_m", stepLengthM)
                    putExtra("yaw_offset_deg", yawOffsetDeg)
                    putExtra("start_x", sx)
                    putExtra("start_y", sy)
                    putExtra("start_z", sz)
                }
                startForegroundCompat(i)
            }

            "stopAutoWalkBim" -> {
                val i = Intent(this, ForegroundService::class.java).apply {
                    action = "com.example.ricohthetacontroller.action.AUTO_WALK_STOP"
                }
                startForegroundCompat(i)
            }

            else -> {
                Log.w("FCM", "Nežinoma komanda: $cmd")
            }
        }
    }



    // Bendras starteris
    private fun startCapture(jobType: String, pointId: String?, uploadToken: String?) {
        val cameraIp = prefs.getString("camera_ip", null)

        // Any missing value drops the command with only an error log. Only the first 6 characters
        // of the token are logged.
        if (cameraIp.isNullOrBlank() || pointId.isNullOrBlank() || uploadToken.isNullOrBlank()) {
            Log.e("FCM", "Trūksta duomenų: ip=$cameraIp pointId=$pointId token=${uploadToken?.take(6)}")
            return
        }

        // 1) užtikrinam foreground
        val startIntent = Intent(this, ForegroundService::class.java).apply {
            action = "com.example.ricohthetacontroller.action.START"
        }
        // START is sent before TAKE_PICTURE.
        startForegroundCompat(startIntent)

        // 2) perduodam pointId į foreground service, kuris paims foto
        val takeIntent = Intent(this, ForegroundService::class.java).apply {
            action = "com.example.ricohthetacontroller.action.TAKE_PICTURE"
            putExtra("job_type", jobType)

            putExtra("camera_ip", cameraIp)
            putExtra("point_id", pointId)
            putExtra("upload_token", uploadToken)
        }
        startForegroundCompat(takeIntent)
    }

    private fun startForegroundCompat(intent: Intent) {
        // On O and later, a service started this way must call startForeground shortly after
        // starting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent) else startService(intent)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The token is saved before the REGISTER_TOKEN intent is sent, so it is kept even if
        // registration does not happen. apply() writes in the background.
        prefs.edit().putString("last_fcm_token", token).apply()
        Log.d("FCM", "Naujas FCM token išsaugotas, registruojam į serverį...")

        val i = Intent(this, ForegroundService::class.java).apply {
            action = "com.example.ricohthetacontroller.action.REGISTER_TOKEN"
            putExtra("fcm_token", token)
        }

        startForegroundCompat(i)
    }
}
