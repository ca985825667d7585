/*
 * Reports failure to onResult and passes on only the exception's message.
 */
package com.example.ricohthetacontroller

suspend fun verifyRicohCameraError(e: Exception, onResult: (Boolean, String) -> Unit) {
    onResult(false, "Klaida: ${e.message}")
}
