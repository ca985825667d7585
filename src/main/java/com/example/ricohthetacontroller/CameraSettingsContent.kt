/*
 * Renders a settings form for a username and password held in Compose states supplied by the
 * caller, and saves them to SharedPreferences when asked. Typing changes only those in-memory
 * states. Nothing is written to preferences until the save button runs. Leaving the screen is
 * handed to the supplied callback and does not save anything.
 */
package com.example.ricohthetacontroller

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Implements a composable function type, so an instance can be passed wherever content that takes
 * PaddingValues is expected.
 */
internal class CameraSettingsContent(
    private val usernameState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val onNavigateBack: () -> Unit,
    private val prefs: SharedPreferences,
    private val context: Context
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(innerPadding: PaddingValues) {
      // The caller's padding is applied first and a fixed 16 dp inset second, so the form stays
      // clear of any space the caller reserved.
      Column(
          modifier = Modifier.padding(innerPadding).padding(all = 16.dp).fillMaxSize(),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.CenterHorizontally
      ) {
        Text(text = "Įveskite RICOH THETA kameros serijos numerius:", style = MaterialTheme.typography.bodyLarge)
        Spacer(modifier = Modifier.height(16.dp))
        // Each keystroke writes straight into the shared state, so the field and every other
        // reader of usernameState stay in step.
        OutlinedTextField(
            value = usernameState.value,
            onValueChange = { usernameState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Vartotojo vardas") },
            singleLine = true
        )
        Spacer(modifier = Modifier.height(8.dp))
        OutlinedTextField(
            value = passwordState.value,
            onValueChange = { passwordState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Slaptažodis") },
            singleLine = true
        )
        Spacer(modifier = Modifier.height(16.dp))
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // The keys must match those read by CameraSettingsUsernameState and
        // CameraSettingsPasswordState.
        Button(
            onClick = {
              prefs.edit()
                  .putString("username", usernameState.value)
                  .putString("password", passwordState.value)
                  .apply()
              Toast.makeText(context, "Prisijungimo duomenys išsaugoti", Toast.LENGTH_SHORT).show()
            },
            modifier = Modifier.fillMaxWidth(),
            content = { Text("Išsaugoti") }
        )
        Spacer(modifier = Modifier.height(16.dp))
        // Leaves without saving: edits stay in the caller's states but reach preferences only if
        // Save was pressed first.
        OutlinedButton(
            onClick = { onNavigateBack() },
            modifier = Modifier.fillMaxWidth(),
            content = { Text("Atgal") }
        )
      }
    }

}
