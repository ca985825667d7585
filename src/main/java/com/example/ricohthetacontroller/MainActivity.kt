package com.example.ricohthetacontroller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    val client = OkHttpClient()
    private val prefs by lazy { cameraPrefs }

    /** The camera checks of a scan run here, so that the scan can wait for them to end. */
    private val verifications = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context: Context = this
        setContent {
            val currentScreen = remember { mutableStateOf("main") }
            val inputCode = remember { CameraFinderScreenInputCodeInit()() }
            val isCodeValidated = remember { CameraFinderScreenIsCodeValidatedInit()() }
            val successMessage = remember { mutableStateOf("") }
            val isLoading = remember { CameraFinderScreenIsLoadingInit()() }
            val fcmToken = remember { CameraFinderScreenFcmTokenInit()() }
            val errorMessage = remember { CameraFinderScreenErrorMessageInit()() }
            val rememberedCamera = remember { CameraFinderScreenRememberedCameraInit()() }
            val scannedIPs = remember { CameraFinderScreenScannedIPsInit()() }
            val foundDevices = remember { CameraFinderScreenFoundDevicesInit()() }
            val isScanningActive = remember { CameraFinderScreenIsScanningActiveInit()() }
            val status = remember { CameraFinderStatusState() }
            val stopScanning = remember { CameraFinderStopScanningState() }
            val scanning = remember { CameraFinderScanningState() }
            val requestStatuses = remember { mutableStateListOf<String>() }
            val scrollState = rememberScrollState()
            val scope = rememberCoroutineScope()

            LaunchedEffect(Unit) {
                CameraFinderFcmToken(prefs, this@MainActivity, context, fcmToken, errorMessage, isLoading)(this)
                CameraFinderSavedCamera(prefs, rememberedCamera)(this)
                CameraFinderLoadRequests(prefs, requestStatuses)(this)
            }
            DisposableEffect(Unit) { CameraFinderPrefsListener(prefs, requestStatuses).invoke(this) }
            // The walk runs in its own coroutine, so that Stop, which sets scanning false, does not
            // cancel it: it sees the stop flag and ends with its status.
            LaunchedEffect(scanning.value) {
                if (!scanning.value || isScanningActive.value) return@LaunchedEffect
                isScanningActive.value = true
                scope.launch(Dispatchers.IO) {
                    val prefix = prefs.getString("scan_subnet", null) ?: "192.168.43."
                    val isStopped = CameraFinderIsStopped(stopScanning)
                    val addScannedIp = CameraFinderAddScannedIp(scannedIPs)
                    val verifyIp = CameraFinderVerifyIp(this@MainActivity, prefs, foundDevices)
                    for (i in 1..254) {
                        if (isStopped()) break
                        status.value = "Skenuojama: $prefix$i"
                        addScannedIp("$prefix$i")
                        verifyIp("$prefix$i")
                        delay(10)
                    }
                    verifications.coroutineContext.job.children.forEach { it.join() }
                    CameraFinderStatusUpdater(stopScanning, foundDevices, status, scanning, isScanningActive)()
                }
            }

            MaterialTheme {
                Scaffold(topBar = { TopAppBar(title = { Text("Kameros valdiklis") }) }) { innerPadding ->
                    if (currentScreen.value == "settings") {
                        val username = remember { CameraSettingsUsernameState(prefs)() }
                        val password = remember { CameraSettingsPasswordState(prefs)() }
                        CameraSettingsContent(username, password, MainScreenMainNav(currentScreen), prefs, context)(innerPadding)
                    } else {
                        CameraFinderScreenContent(
                            scrollState, inputCode, isCodeValidated, successMessage, isLoading, context, fcmToken,
                            this@MainActivity, errorMessage, MainScreenSettingsNav(currentScreen), status,
                            rememberedCamera, scannedIPs, foundDevices, stopScanning, scanning, prefs, requestStatuses
                        )(innerPadding)
                    }
                }
            }
        }
    }

    /** Pairs this device's push token with the server by the code that the user typed. */
    fun sendTokenToServer(token: String, code: String, context: Context, onResult: (Boolean, String) -> Unit) {
        val payload = pairingPayload(token, code).toString()
        lifecycleScope.launch(Dispatchers.IO) {
            sendTokenToServer(payload, serverUrl() + PAIRING_PATH, this@MainActivity, prefs, token, code, context, onResult)
        }
    }

    fun startControllerService(context: Context) {
        val intent = Intent(context, ForegroundService::class.java).setAction("com.example.ricohthetacontroller.action.START")
        ContextCompat.startForegroundService(context, intent)
    }

    fun verifyRicohCamera(ip: String, onResult: (Boolean, String) -> Unit) {
        verifications.launch { verifyRicohCamera(ip, this@MainActivity, onResult) }
    }

    /** Tells the server whether a camera is reachable; a failure is left for the next one. */
    fun sendHeartbeat(connected: Boolean) {
        val json = JSONObject().put("fcm_token", prefs.getString("last_fcm_token", null))
            .put("camera_connected", connected).put("camera_ip", prefs.getString("camera_ip", null))
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching { client.newCall(serverRequest("/api/device/heartbeat", json.toRequestBody())).execute().close() }
        }
    }
}
