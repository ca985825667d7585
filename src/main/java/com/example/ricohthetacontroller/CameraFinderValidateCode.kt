/*
 * Sends the entered code together with the messaging token through the activity, then updates
 * loading, validation, success and error state from the callback. A blank code or a missing token
 * only shows a short toast, and nothing is sent.
 */
package com.example.ricohthetacontroller

import android.widget.Toast
import androidx.compose.runtime.MutableState

class CameraFinderValidateCode(private val context: android.content.Context, private val inputCode: MutableState<String>, private val fcmToken: MutableState<String?>, private val activity: MainActivity, private val isLoading: MutableState<Boolean>, private val isCodeValidated: MutableState<Boolean>, private val successMessage: MutableState<String>, private val errorMessage: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        // On failure only the error message is set, so the validated flag and any earlier success
        // message keep their values. The loading flag is set before sending and cleared in the
        // callback in either case.
        if (inputCode.value.isNotBlank()) { fcmToken.value?.let { token -> isLoading.value = true; activity.sendTokenToServer(token, inputCode.value, context) { success, message -> isLoading.value = false; if (success) { isCodeValidated.value = true; successMessage.value = message; errorMessage.value = null } else errorMessage.value = message } } ?: Toast.makeText(context, "Token dar negautas. Palaukite kelias sekundes.", Toast.LENGTH_SHORT).show() } else Toast.makeText(context, "Įveskite laikiną kodą.", Toast.LENGTH_SHORT).show()
    }
}
