package com.example.ricohthetacontroller

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Response

/** Card 4: the request log, and a test picture with the remembered camera. */
@Composable
internal fun CameraFinderScreenLogSection(
    requestStatuses: SnapshotStateList<String>,
    isLogExpanded: MutableState<Boolean>,
    prefs: SharedPreferences,
    context: Context,
    activity: MainActivity
) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        TextButton(onClick = { isLogExpanded.value = !isLogExpanded.value }) {
            Text("${if (isLogExpanded.value) "▼" else "▶"} Užklausų žurnalas (${requestStatuses.size})")
        }
        if (isLogExpanded.value) requestStatuses.sorted().forEach { Text(text = it, style = MaterialTheme.typography.bodySmall) }
        Button(onClick = {
            val ip = prefs.getString("camera_ip", null)
            if (ip == null) Toast.makeText(context, "Kamera neįsiminta.", Toast.LENGTH_SHORT).show()
            else activity.lifecycleScope.launch(Dispatchers.IO) { sendDigestAuthRequest(ip, activity) { context.addRequestStatus(it) } }
        }, modifier = Modifier.fillMaxWidth()) { Text("Bandomoji nuotrauka") }
    }
}

/** The response text for a 2xx answer, else the status code and body. */
fun handleDigestResponse(response: Response, ip: String, responseString: String, activity: MainActivity, onResult: (String) -> Unit) =
    onResult(if (response.isSuccessful) "Nuotrauka ($ip): $responseString" else "Nuotraukos klaida ($ip): ${response.code} $responseString")

fun handleInitialResponse(response: Response, ip: String, responseString: String, activity: MainActivity, onResult: (String) -> Unit) =
    handleDigestResponse(response, ip, responseString, activity, onResult)

fun handleDigestError(ip: String, e: Exception, activity: MainActivity, onResult: (String) -> Unit) =
    onResult("Nuotraukos klaida ($ip): ${e.message}")
