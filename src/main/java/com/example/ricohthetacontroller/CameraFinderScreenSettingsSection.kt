package com.example.ricohthetacontroller

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Card 2: the way to the camera's login settings. */
@Composable
internal fun CameraFinderScreenSettingsSection(onNavigateToSettings: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        Text(text = "Kameros nustatymai", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
        Button(onClick = onNavigateToSettings, modifier = Modifier.fillMaxWidth()) { Text("Nustatymai") }
    }
}
