/*
 * Polls the OSC commands/status endpoint for one command id until it reports "done", then returns
 * the unescaped fileUrl, or null on failure or timeout. A 401 reply stores the WWW-Authenticate
 * challenge so later polls carry a Digest header. Any other error, or "done" without a fileUrl,
 * stops polling at once.
 */
package com.example.ricohthetacontroller

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun ForegroundService.thetaWaitForFileUrl(ip: String, photoId: String): String? = withContext(Dispatchers.IO) {
    val url = "http://$ip/osc/commands/status"
    val body = """{"id":"$photoId"}"""
        .toRequestBody("application/json".toMediaType())

    // Kept across iterations, so one challenge is reused for every later poll until another 401
    // replaces it.
    var wwwAuth: String? = null

    // The 401 round also uses up one of the 90 tries and waits the full 2 s before retrying.
    repeat(90) { // 90 * 2s = 3 min
        val rb = Request.Builder().url(url).post(body)
        if (wwwAuth != null) {
            val auth = generateDigestHeader(wwwAuth!!, "POST", "/osc/commands/status")
            rb.header("Authorization", auth)
        }
        val resp = client.newCall(rb.build()).execute()

        resp.use {
            val text = resp.body?.string()
            if (resp.code == 401) {
                // If the header is absent this sets null again and the next poll goes out
                // unauthenticated.
                wwwAuth = resp.header("WWW-Authenticate")
                addRequestStatus("status 401 -> got WWW-Authenticate")
            } else if (!resp.isSuccessful) {
                addRequestStatus("status FAIL code=${resp.code} body=$text")
                return@withContext null
            } else {
                // Any state other than "done" falls through to the delay and another poll.
                val state = extractJsonValue(text, "state")
                if (state == "done") {
                    val rawUrl = extractJsonValue(text, "fileUrl")
                    if (rawUrl.isNullOrBlank()) {
                        addRequestStatus("status DONE but fileUrl missing")
                        return@withContext null
                    }
                    val fileUrl = unescapeUrl(rawUrl)
                    addRequestStatus("status DONE fileUrl=$fileUrl")
                    return@withContext fileUrl
                }
            }
        }
        delay(2000)
    }

    // Reached after 90 polls without "done", about 3 minutes of delay plus request time.
    addRequestStatus("status TIMEOUT")
    null
}
