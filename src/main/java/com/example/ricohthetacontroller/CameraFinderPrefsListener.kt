/*
 * Registers a preferences listener that reloads the observed request list whenever the stored
 * statuses key changes. It returns a disposal result that unregisters the same listener. Used as a
 * disposable effect body, this ties the subscription to the effect's lifetime.
 */
package com.example.ricohthetacontroller

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.snapshots.SnapshotStateList

class CameraFinderPrefsListener(private val prefs: SharedPreferences, private val requestStatuses: SnapshotStateList<String>) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // Keeps the list in sync when another component updates the stored statuses
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
            when (key) {
                "requestStatuses" -> {
                    // Reads through the instance passed to the callback; a removed key yields an
                    // empty set, which empties the list.
                    val currentRequests = sharedPreferences.getStringSet("requestStatuses", emptySet()) ?: emptySet()
                    requestStatuses.clear()
                    requestStatuses.addAll(currentRequests)
                }
            }
        }
        // SharedPreferences holds listeners weakly, so the reference captured by the dispose
        // object keeps this one alive while it is registered.
        prefs.registerOnSharedPreferenceChangeListener(listener)
        return object : DisposableEffectResult { override fun dispose() { prefs.unregisterOnSharedPreferenceChangeListener(listener) } }
    }
}
