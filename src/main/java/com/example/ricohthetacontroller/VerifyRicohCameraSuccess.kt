/*
 * On a 2xx reply this reports the JSON model field, or a default label, and on any other reply a
 * not-found failure.
 */
package com.example.ricohthetacontroller

import okhttp3.Response

import org.json.JSONObject

suspend fun verifyRicohCameraSuccess(
    finalResponse: Response,
    responseString: String,
    onResult: (Boolean, String) -> Unit
) {
    if (finalResponse.isSuccessful) {
        // JSONObject throws if the body is not a JSON object.
        val json = JSONObject(responseString)
        val cameraInfo = json.optString("model", "Nežinoma kamera")
        onResult(true, cameraInfo)
    } else {
        onResult(false, "Nerasta")
    }
}
