/*
 * Sends the OSC camera.takePicture command to the camera at the given IP on the IO dispatcher and
 * returns the command id from the JSON reply, or null when the HTTP call fails. If the camera
 * answers 401, a Digest Authorization header is built from its WWW-Authenticate challenge and the
 * same request is sent once more. Each outcome is logged through addRequestStatus.
 */
package com.example.ricohthetacontroller

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun ForegroundService.thetaTakePicture(ip: String): String? = withContext(Dispatchers.IO) {
    val url = "http://$ip/osc/commands/execute"
    val body = """{"name":"camera.takePicture"}"""
        .toRequestBody("application/json".toMediaType())

    val first = client.newCall(
        Request.Builder().url(url).post(body).build()
    ).execute()

    // The first response stays open until the authenticated retry is done
    first.use { firstResp ->
        if (firstResp.code == 401) {
            // A 401 without the header still goes on, passing an empty challenge to
            // generateDigestHeader.
            val wwwAuth = firstResp.header("WWW-Authenticate").orEmpty()

            val authHeader = generateDigestHeader(wwwAuth, "POST", "/osc/commands/execute")
            val resp2 = client.newCall(
                Request.Builder().url(url).header("Authorization", authHeader).post(body).build()
            ).execute()

            // This return leaves the whole function, so the code below only handles a first reply
            // that was not 401.
            return@withContext resp2.use {
                val b = it.body?.string()
                if (!it.isSuccessful) {
                    addRequestStatus("takePicture FAIL code=${it.code} body=$b")
                    null
                } else {
                    // The id can still be null on success if the reply has no "id" key.
                    extractJsonValue(b, "id").also { id -> addRequestStatus("takePicture OK id=$id") }
                }
            }
        }

        val b = firstResp.body?.string()
        if (!firstResp.isSuccessful) {
            addRequestStatus("takePicture FAIL code=${firstResp.code} body=$b")
            null
        } else {
            extractJsonValue(b, "id").also { id -> addRequestStatus("takePicture OK id=$id") }
        }
    }
}
