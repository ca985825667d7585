/*
 * Reports failure to onResult with a fixed not-found message.
 */
package com.example.ricohthetacontroller

suspend fun verifyRicohCameraNotFound(onResult: (Boolean, String) -> Unit) {
    onResult(false, "Nerasta")
}
