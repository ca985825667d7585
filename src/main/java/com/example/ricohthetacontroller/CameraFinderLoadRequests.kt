/*
 * Loads the saved request statuses from preferences into the observed list, replacing its
 * contents; a missing key gives an empty list.
 */
package com.example.ricohthetacontroller

import android.content.SharedPreferences
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

class CameraFinderLoadRequests(private val prefs: SharedPreferences, private val requestStatuses: SnapshotStateList<String>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val savedRequests = prefs.getStringSet("requestStatuses", emptySet()) ?: emptySet()
        // Clearing first prevents duplicates when this runs again; the order of the stored set is
        // unspecified.
        requestStatuses.clear()
        requestStatuses.addAll(savedRequests)
    }
}
