/*
 * Checks whether a device at the given address answers the OSC info endpoint, retries once with a
 * digest Authorization header after a 401, and reports each outcome to onResult on the main
 * dispatcher.
 */
package com.example.ricohthetacontroller

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun verifyRicohCamera(
    ip: String,
    activity: MainActivity,
    onResult: (Boolean, String) -> Unit
) {
    try {
        val testUrl = "http://$ip/osc/info"
        val initialRequest = Request.Builder().url(testUrl).get().build()
        // execute() blocks the calling thread, and nothing here switches dispatcher before it.
        val initialResponse = activity.client.newCall(initialRequest).execute()
        // Only its code and challenge header are used, so its connection is released at once.
        initialResponse.close()

        // Any status other than 401 goes to the not-found path.
        if (initialResponse.code == 401) {
            // The camera asks for digest authentication; repeat the request with credentials
            val digestHeader = activity.generateDigestHeader(
                initialResponse.header("WWW-Authenticate").orEmpty(),
                "GET",
                "/osc/info"
            )

            val authedRequest = Request.Builder()
                .url(testUrl)
                .header("Authorization", digestHeader)
                .get()
                .build()

            val authedResponse = activity.client.newCall(authedRequest).execute()
            // The body is read before switching to Main, so this I/O stays on the current thread;
            // a missing body becomes an empty string.
            val responseBody = authedResponse.body?.string().orEmpty()
            withContext(Dispatchers.Main) {
                verifyRicohCameraSuccess(authedResponse, responseBody, onResult)
            }
        } else {
            withContext(Dispatchers.Main) {
                verifyRicohCameraNotFound(onResult)
            }
        }
    } catch (e: Exception) {
        // Exceptions from either request or from building the digest header end up here.
        withContext(Dispatchers.Main) {
            verifyRicohCameraError(e, onResult)
        }
    }
}
