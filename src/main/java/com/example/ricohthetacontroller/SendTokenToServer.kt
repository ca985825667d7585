/*
 * Posts the given JSON payload to url and reports the outcome through onResult on the main
 * dispatcher. On a 2xx reply it stores token and inputCode in prefs and starts the controller
 * service before the success callback. A 400 reply gives a fixed retry message, other codes carry
 * the status and body, and an exception passes on its message.
 */
package com.example.ricohthetacontroller

import android.content.Context
import android.content.SharedPreferences

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun sendTokenToServer(
    jsonPayload: String,
    url: String,
    activity: MainActivity,
    prefs: SharedPreferences,
    token: String,
    inputCode: String,
    context: Context,
    onResult: (Boolean, String) -> Unit
) {
    try {
        val body = jsonPayload.toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url(url)
            .post(body)
            .addHeader("Accept", "application/json")
            .build()

        val response = activity.client.newCall(request).execute()
        // The body is read before switching to Main so that network I/O stays off the main thread.
        val responseBody = response.body?.string() ?: "No response body"

        withContext(Dispatchers.Main) {
            if (response.isSuccessful) {
                // Save last successful token and code
                prefs.edit()
                    .putString("last_fcm_token", token)
                    .putString("last_pair_code", inputCode)
                    .apply()
                // The preferences are written with apply, which saves in the background, and this
                // happens before the service starts.
                activity.startControllerService(context)
                onResult(true, "Token sėkmingai išsiųstas!")
            } else {
                // For example, code 500 yields "Failed to send token. Code: 500, Response: "
                // followed by the body text.
                val errorMessage = if (response.code == 400) {
                    "Neteisingas arba nebegaliojantis kodas. Bandykite dar kartą."
                } else {
                    "Failed to send token. Code: ${response.code}, Response: $responseBody"
                }
                onResult(false, errorMessage)
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            onResult(false, "Klaida: ${e.message}")
        }
    }
}
