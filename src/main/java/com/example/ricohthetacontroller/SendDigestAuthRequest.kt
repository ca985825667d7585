/*
 * Sends a camera.takePicture command to the Open Spherical Camera execute endpoint at the given IP
 * and retries once with a digest Authorization header if the camera answers 401. Each response
 * body is read before switching to the main dispatcher, where handleInitialResponse or
 * handleDigestResponse receives the result. Any exception goes to handleDigestError instead.
 */
package com.example.ricohthetacontroller

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun sendDigestAuthRequest(ip: String, activity: MainActivity, onResult: (String) -> Unit) {
    try {
        val url = "http://$ip/osc/commands/execute"
        val jsonPayload = """{
    "name": "camera.takePicture"
}"""

        val initialRequest = Request.Builder()
            .url(url)
            .post(jsonPayload.toRequestBody("application/json".toMediaType()))
            .build()

        // execute blocks the current thread, and this suspend function does not switch dispatcher
        // before calling it.
        val initialResponse = activity.client.newCall(initialRequest).execute()

        // Camera asks for digest auth: repeat the request with a computed Authorization header
        if (initialResponse.code == 401) {
            // A missing challenge header becomes an empty string, which is passed to
            // generateDigestHeader as is.
            val authHeader = initialResponse.header("WWW-Authenticate") ?: ""
            // The challenge response is closed before the retry so that its connection is
            // released.
            initialResponse.close()
            // Method and path must match the retried request, since the digest is computed over
            // both.
            val digestHeader = activity.generateDigestHeader(authHeader, "POST", "/osc/commands/execute")

            val authenticatedRequest = Request.Builder()
                .url(url)
                .header("Authorization", digestHeader)
                .post(jsonPayload.toRequestBody("application/json".toMediaType()))
                .build()

            val finalResponse = activity.client.newCall(authenticatedRequest).execute()
            // Reading the body is network I/O, so it is done here before moving to the main
            // dispatcher.
            val responseString = finalResponse.body?.string() ?: "No response body"

            withContext(Dispatchers.Main) {
                handleDigestResponse(finalResponse, ip, responseString, activity, onResult)
            }
        } else {
            val responseString = initialResponse.body?.string() ?: "No response body"
            withContext(Dispatchers.Main) {
                handleInitialResponse(initialResponse, ip, responseString, activity, onResult)
            }
        }

    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            handleDigestError(ip, e, activity, onResult)
        }
    }
}
