package com.example.ricohthetacontroller

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Card 1: pairing with the server by a temporary code. */
@Composable
internal fun CameraFinderScreenPairingSection(
    inputCode: MutableState<String>,
    isCodeValidated: MutableState<Boolean>,
    successMessage: MutableState<String>,
    isLoading: MutableState<Boolean>,
    context: Context,
    fcmToken: MutableState<String?>,
    activity: MainActivity,
    errorMessage: MutableState<String?>
) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(text = "Susiejimas su serveriu", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
        OutlinedTextField(
            value = inputCode.value,
            onValueChange = { CameraFinderInputChanged(inputCode).invoke(it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Laikinas kodas") },
            singleLine = true
        )
        Button(
            onClick = { CameraFinderValidateCode(context, inputCode, fcmToken, activity, isLoading, isCodeValidated, successMessage, errorMessage).invoke() },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Patvirtinti kodą") }
        if (isLoading.value) CircularProgressIndicator()
        if (isCodeValidated.value) Text(text = successMessage.value, color = MaterialTheme.colorScheme.primary)
        errorMessage.value?.let { Text(text = it, color = MaterialTheme.colorScheme.error) }
    }
}
