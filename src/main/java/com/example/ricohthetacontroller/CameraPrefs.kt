package com.example.ricohthetacontroller

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** The one preferences file that every part of the app uses. */
val Context.cameraPrefs get() = getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE)

/** The control server's base URL, unless the preference server_url names another. */
fun Context.serverUrl() = cameraPrefs.getString("server_url", null) ?: "http://localhost:8080"

fun Context.serverRequest(path: String, body: RequestBody) = Request.Builder().url(serverUrl() + path).post(body).build()

/** The pairing request's path and body: the device's push token and the code that pairs it. */
const val PAIRING_PATH = "/api/device/register"

fun pairingPayload(token: String, code: String) = JSONObject().put("fcm_token", token).put("code", code)

fun JSONObject.toRequestBody() = toString().toRequestBody("application/json".toMediaType())

private val statusLock = Any()

/**
 * Adds a line with its time to the preference set requestStatuses, the log that the main screen
 * mirrors; the time first, so that sorted lines stand in the order that they were written.
 */
fun Context.addRequestStatus(text: String) = synchronized(statusLock) {
    val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
    val lines = cameraPrefs.getStringSet("requestStatuses", emptySet()).orEmpty() + "$time $text"
    cameraPrefs.edit().putStringSet("requestStatuses", lines).apply()
}
