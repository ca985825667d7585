/*
 * Checks the push-driven work end to end. Each test starts MainActivity with prefs aimed at a
 * MockWebServer that stands for the control server and hands messages or tokens to the messaging
 * service through Host. It then reads what reached that server, the request log and the sensor
 * listeners. The camera is the ThetaCamera stub or a scripted MockWebServer, each on its own
 * loopback address on port 80, so tests never share one.
 */
package com.example.ricohthetacontroller

import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.google.firebase.messaging.RemoteMessage
import java.net.InetAddress
import java.util.concurrent.TimeUnit.SECONDS
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val host = Host(compose)
    private val server = MockWebServer().apply { start() }

    @After fun close() = server.close()

    /** Starts the app, so that waits can also look at its screen. */
    private fun prefs(vararg values: Pair<String, String>) =
        host.launch(*values, "server_url" to server.url("").toString().trimEnd('/'), "username" to "THETA", "password" to "secret")

    /** The fields of the next upload that reaches the server, with a "file" only when it is a JPEG. */
    private fun upload(): Map<String, String> {
        // takeRequest gives null after 30 s without a request, and !! then fails the test.
        val request = server.takeRequest(30, SECONDS)!!
        assertEquals("/api/photos", request.url.encodedPath)
        // ISO-8859-1 maps each byte to one char, so the bytes of the file part survive as text.
        val body = request.body!!.string(Charsets.ISO_8859_1)
        // For each part, name="X" is followed lazily to the first blank line, and the value is
        // taken up to the next CR, so a point_id part with body P7 gives point_id to P7. A file
        // value stops at its first CR byte, which still keeps the two leading bytes that the JPEG
        // check needs.
        return Regex("name=\"(\\w+)\".*?\r\n\r\n([^\r]*)", RegexOption.DOT_MATCHES_ALL).findAll(body)
            .associate { it.groupValues[1] to it.groupValues[2] }.filter { it.key != "file" || it.value.startsWith("\u00ff\u00d8") }
    }

    @Test fun takePictureUploadsThePhotoWithItsPointAndToken() = host.withCamera("127.0.0.40") {
        prefs("camera_ip" to "127.0.0.40")
        server.enqueue(MockResponse(200, body = "{}"))
        host.push(mapOf("command" to "takePicture", "point_id" to "P7", "upload_token" to "U1"))
        assertEquals(setOf("file", "job_type", "point_id", "upload_token"), upload().keys)
        // The request reaches the server before the app logs its result, so the log line is
        // awaited.
        host.waitFor("upload OK", 10)
        val steps = listOf("takePicture OK id=1", "status DONE fileUrl=http://127.0.0.40/files/1.JPG", "download OK", "upload OK")
        // Each log line loses its first 24 chars, lines that start with no step are dropped and
        // the rest are cut to their step. Since host.log() is sorted, this checks the four steps
        // in this order, once each. Id 1 comes from the stub counting pictures from 1.
        assertEquals(steps, host.log().map { it.substring(24) }.filter { line -> steps.any { line.startsWith(it) } }.map { line -> steps.first { line.startsWith(it) } })
    }

    @Test fun takePictureWithoutAStoredCameraStartsNothing() {
        prefs()
        // Called directly, not through host.push, which would drain the queue, so null below shows
        // that no service start was asked for.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(mapOf("command" to "takePicture", "point_id" to "P7", "upload_token" to "U1")))
        assertNull(shadowOf(host.app).nextStartedService)
    }

    @Test fun takePictureBimWithRecenterStoresTheAnchorAndUploadsIt() = host.withCamera("127.0.0.41") {
        prefs("camera_ip" to "127.0.0.41")
        server.enqueue(MockResponse(200, body = "{}"))
        host.push(mapOf("command" to "takePictureBim", "recenter" to "1", "anchor_x" to "1.5", "anchor_y" to "2", "anchor_z" to "0",
            "inspection_id" to "I9", "bim_point_id" to "B1", "upload_token" to "U2"))
        assertEquals("1.5", host.app.cameraPrefs.getString("bim_anchor_x", null))
        val fields = upload()
        assertEquals(listOf("bim", "B1", "1.5", "2", "0", "I9"), listOf("job_type", "point_id", "anchor_x", "anchor_y", "anchor_z", "inspection_id").map { fields[it] })
    }

    @Test fun aFailingStatusPollEndsTheJobWithItsLine() = MockWebServer().use { camera ->
        camera.start(InetAddress.getByName("127.0.0.42"), 80)
        camera.enqueue(MockResponse(200, body = "{\"name\":\"camera.takePicture\",\"state\":\"inProgress\",\"id\":\"9\"}"))
        camera.enqueue(MockResponse(503, body = "busy"))
        prefs("camera_ip" to "127.0.0.42")
        host.push(mapOf("command" to "takePicture", "point_id" to "P7", "upload_token" to "U1"))
        host.waitFor("status FAIL code=503 body=busy", 10)
        // Only two requests: after the failed poll the app polls no more and fetches no file.
        assertEquals(2, camera.requestCount)
    }

    @Test fun autoWalkUploadsPositionsThatMoveWithEachStepUntilStopped() = host.withCamera("127.0.0.43") {
        prefs("camera_ip" to "127.0.0.43", "last_fcm_token" to "T1")
        val sensors = shadowOf(host.app.getSystemService(SensorManager::class.java))
        val step = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR).also { sensors.addSensor(it) }
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR).also { sensors.addSensor(it) }
        repeat(2) { server.enqueue(MockResponse(200, body = "{}")) }
        host.push(mapOf("command" to "startAutoWalkBim", "inspection_id" to "I9", "interval_ms" to "100", "step_length_m" to "0.5",
            "yaw_offset_deg" to "90", "start_x" to "1", "start_y" to "2", "start_z" to "3"))
        host.waitFor("autoWalk capture", 10)
        // Facing east (azimuth 90°) with a yaw offset of 90°: each step goes south, along -y.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation).setValues(floatArrayOf(0f, 0f, -0.70710677f)).build())
        // Two steps of 0.5 m along -y from the start (1, 2, 3) move y from 2 to 1 and leave x at
        // 1, which the second upload checks; the first upload still carries the start.
        repeat(2) { sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(step).setValues(floatArrayOf(1f)).build()) }
        val first = upload()
        assertEquals(listOf("auto_walk", "I9", "T1", "1.0", "2.0", "3.0"), listOf("job_type", "inspection_id", "fcm_token", "x", "y", "z").map { first[it] })
        val second = upload()
        assertEquals(1.0, second["x"]!!.toDouble(), 1e-6)
        assertEquals(1.0, second["y"]!!.toDouble(), 1e-6)
        host.push(mapOf("command" to "stopAutoWalkBim"))
        // The 300 ms, three intervals of 100 ms, let the walk see the stop before the checks.
        Thread.sleep(300)
        assertEquals("autoWalk STOP", host.log().last { "autoWalk" in it }.substring(24))
        assertTrue(sensors.listeners.isEmpty())
    }

    @Test fun aNewTokenIsRegisteredWithTheStoredPairingCode() {
        prefs("last_pair_code" to "C1")
        server.enqueue(MockResponse(200, body = "{}"))
        host.newToken("NEW")
        assertEquals("{\"fcm_token\":\"NEW\",\"code\":\"C1\"}", server.takeRequest(10, SECONDS)!!.body!!.utf8())
        host.waitFor("register token OK", 10)
    }
}
