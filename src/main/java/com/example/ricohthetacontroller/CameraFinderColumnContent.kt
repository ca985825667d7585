/*
 * Shows a Compose panel for finding a camera on the network. All of its state lives in
 * MutableState holders passed in from outside, and reading them while composing redraws the panel
 * whenever they change. The scan button clears the IP and device lists and raises the scanning
 * flag. Stop raises stopScanning and lowers scanning, so code elsewhere must watch these flags and
 * fill scannedIPs and foundDevices. Choosing a found device saves its IP and name to
 * SharedPreferences and to rememberedCamera, which the panel then displays.
 */
package com.example.ricohthetacontroller

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.edit

/**
 * Each Pair here holds the IP first and the name second, as the text below shows and the saved
 * keys follow.
 */
internal class CameraFinderColumnContent(
    private val status: MutableState<String>,
    private val rememberedCamera: MutableState<Pair<String, String>?>,
    private val scannedIPs: MutableState<List<String>>,
    private val foundDevices: MutableState<List<Pair<String, String>>>,
    private val stopScanning: MutableState<Boolean>,
    private val scanning: MutableState<Boolean>,
    private val prefs: SharedPreferences,
    private val context: Context,
    private val activity: MainActivity
) {
    @Composable
    fun Content(column: ColumnScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Kameros paieška",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
            )
            Text(
                text = status.value,
                modifier = Modifier.padding(bottom = 8.dp),
                style = MaterialTheme.typography.bodyMedium
            )
            // This line is drawn only while a camera is remembered. A null value hides it.
            rememberedCamera.value?.let { remembered ->
                Text(
                    text = "Įsiminta kamera: ${remembered.second} (IP: ${remembered.first})",
                    modifier = Modifier.padding(bottom = 8.dp),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // Both lists are cleared before scanning is set, so results from an earlier run
                // don't mix with new ones. stopScanning is reset to false, because a Stop from the
                // previous run would otherwise still be set when the new scan starts.
                Button(
                    onClick = {
                        scannedIPs.value = emptyList()
                        foundDevices.value = emptyList()
                        stopScanning.value = false
                        scanning.value = true
                    },
                    enabled = !scanning.value
                ) {
                    // The button is disabled while scanning, so the label only shows progress and
                    // can't start a second run.
                    Text(if (scanning.value) "Ieškoma…" else "Ieškoti kamerų")
                }
                if (scanning.value) {
                    Spacer(Modifier.width(8.dp))
                    // Clearing scanning as well as setting stopScanning hides this button and
                    // enables the scan button again right away.
                    OutlinedButton(onClick = {
                        stopScanning.value = true
                        scanning.value = false
                    }) { Text("Stop") }
                }
            }
            Spacer(Modifier.height(12.dp))
            Text(
                text = "Rasti įrenginiai:",
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold)
            )
            // An empty list shows a placeholder line instead of cards.
            if (foundDevices.value.isEmpty()) {
                Text(
                    text = "Kol kas kamerų nerasta.",
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.bodySmall
                )
            } else {
                // Destructuring follows Pair order, so ip is first and name is second.
                foundDevices.value.forEach { (ip, name) ->
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 6.dp),
                        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            // weight(1f) gives the text column the leftover width, which keeps the
                            // button at the right edge even for long names.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(text = name, style = MaterialTheme.typography.titleSmall)
                                Text(
                                    text = "IP: $ip",
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                            // The edit extension applies the change asynchronously by default.
                            // Saving again overwrites both keys, so only one camera is remembered
                            // at a time.
                            Button(onClick = {
                                prefs.edit {
                                    putString("camera_ip", ip)
                                    putString("camera_name", name)
                                }
                                rememberedCamera.value = Pair(ip, name)
                                Toast.makeText(context, "Išsaugota: $name ($ip)", Toast.LENGTH_SHORT).show()
                            }) { Text("Prisijungti") }
                        }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            Text(
                text = "Tikrinami IP adresai (paskutiniai 10):",
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold)
            )
            // takeLast keeps the panel short. With 25 scanned addresses it shows entries 16 to 25,
            // with fewer than 10 it shows them all, and with an empty list it shows nothing.
            scannedIPs.value.takeLast(10).forEach { ip ->
                Text(text = "IP: $ip", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
