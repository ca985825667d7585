/*
 * Lays out a single vertically scrolling screen of four cards: code pairing, a settings entry,
 * network discovery and a request log. Each card's body comes from its own section composable. The
 * class keeps no state beyond its constructor arguments. The caller creates every MutableState,
 * list and preference store, and this class passes them on unchanged. The sections receive the
 * state holders themselves rather than their current values, so any writes they make are seen by
 * the caller and by every other section given the same holder.
 */
package com.example.ricohthetacontroller

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each parameter is kept only to be handed to the sections below. Context and activity reach three
 * sections, and prefs reaches two.
 */
internal class CameraFinderScreenContent(
    private val scrollState: ScrollState,
    private val inputCode: MutableState<String>,
    private val isCodeValidated: MutableState<Boolean>,
    private val successMessage: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val context: Context,
    private val fcmToken: MutableState<String?>,
    private val activity: MainActivity,
    private val errorMessage: MutableState<String?>,
    private val onNavigateToSettings: () -> Unit,
    private val status: MutableState<String>,
    private val rememberedCamera: MutableState<Pair<String, String>?>,
    private val scannedIPs: MutableState<List<String>>,
    private val foundDevices: MutableState<List<Pair<String, String>>>,
    private val stopScanning: MutableState<Boolean>,
    private val scanning: MutableState<Boolean>,
    private val prefs: SharedPreferences,
    private val requestStatuses: SnapshotStateList<String>
) {
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // Modifier order matters here. innerPadding is applied outside the scroll container, so
        // content never scrolls into that reserved area. The trailing 16.dp padding sits inside
        // the container and scrolls with the cards.
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // Card 1: code entry and validation
            Card(modifier = Modifier.fillMaxWidth(), elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)) {
                // Gets both context and activity. The discovery and log sections also get them.
                CameraFinderScreenPairingSection(
                    inputCode,
                    isCodeValidated,
                    successMessage,
                    isLoading,
                    context,
                    fcmToken,
                    activity,
                    errorMessage
                )
            }

            // These 16.dp spacers are the only gaps between cards, because Arrangement.Top adds no
            // spacing of its own.
            Spacer(modifier = Modifier.height(16.dp))

            // Card 2: settings
            Card(modifier = Modifier.fillMaxWidth(), elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)) {
                CameraFinderScreenSettingsSection(
                    onNavigateToSettings
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Card 3: Network Discovery
            Card(modifier = Modifier.fillMaxWidth(), elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)) {
                // The discovery section gets the same prefs instance as the log section.
                CameraFinderScreenDiscoverySection(
                    status,
                    rememberedCamera,
                    scannedIPs,
                    foundDevices,
                    stopScanning,
                    scanning,
                    prefs,
                    context,
                    activity
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Card 4: Log View
            val isLogExpanded = rememberSaveable { mutableStateOf(false) }
            // isLogExpanded is created here with rememberSaveable rather than passed in, so its
            // false default and any later toggle survive activity recreation. This card also uses
            // 2.dp elevation, lower than the other three.
            Card(modifier = Modifier.fillMaxWidth(), elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)) {
                CameraFinderScreenLogSection(
                    requestStatuses,
                    isLogExpanded,
                    prefs,
                    context,
                    activity
                )
            }
        }
    }
}
