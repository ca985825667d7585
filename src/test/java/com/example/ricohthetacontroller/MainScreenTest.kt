package com.example.ricohthetacontroller

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.Headers.Companion.headersOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val host = Host(compose)

    @Test fun startShowsTheFourCardsAndTheRememberedCamera() {
        host.launch("camera_ip" to "192.168.43.7", "camera_name" to "Kamera A")
        listOf("Laikinas kodas", "Nustatymai", "Kameros paieška", "Užklausų žurnalas", "Įsiminta kamera: Kamera A (IP: 192.168.43.7)")
            .forEach { assertTrue(it, host.shows(it)) }
    }

    @Test fun pairingIsRefusedWith400ThenAccepted() = MockWebServer().use { server ->
        server.start()
        server.enqueue(MockResponse(400, body = "{}"))
        server.enqueue(MockResponse(200, body = "{}"))
        host.launch("server_url" to server.url("").toString().trimEnd('/'))
        host.type("Laikinas kodas", "C1")
        host.click("Patvirtinti kodą")
        host.waitFor("Neteisingas arba nebegaliojantis kodas", 10)
        host.click("Patvirtinti kodą")
        host.waitFor("Token sėkmingai išsiųstas!", 10)
        val token = FirebaseMessaging.getInstance().token.result
        server.takeRequest()
        val register = server.takeRequest()
        assertEquals("/api/device/register", register.url.encodedPath)
        assertEquals("{\"fcm_token\":\"$token\",\"code\":\"C1\"}", register.body!!.utf8())
        assertEquals("C1", host.app.cameraPrefs.getString("last_pair_code", null))
        assertEquals("com.example.ricohthetacontroller.action.START", shadowOf(host.app).nextStartedService.action)
    }

    @Test fun aBlankCodeOrAMissingTokenSendsNothing() {
        val token = FirebaseMessaging.getInstance().token
        FirebaseMessaging.getInstance().token = Tasks.forException(IllegalStateException("Nėra Google Play paslaugų"))
        try {
            host.launch()
            host.click("Patvirtinti kodą")
            assertEquals("Įveskite laikiną kodą.", ShadowToast.getTextOfLatestToast())
            host.type("Laikinas kodas", "C1")
            host.click("Patvirtinti kodą")
            assertEquals("Token dar negautas. Palaukite kelias sekundes.", ShadowToast.getTextOfLatestToast())
            assertTrue(host.shows("Nėra Google Play paslaugų"))
        } finally {
            FirebaseMessaging.getInstance().token = token
        }
    }

    @Test fun settingsAreSavedAndBackReturnsToTheMainScreen() {
        host.launch()
        host.click("Nustatymai")
        host.type("Vartotojo vardas", "THETA")
        host.type("Slaptažodis", "secret")
        host.click("Išsaugoti")
        assertEquals("Prisijungimo duomenys išsaugoti", ShadowToast.getTextOfLatestToast())
        assertEquals("THETA", host.app.cameraPrefs.getString("username", null))
        assertEquals("secret", host.app.cameraPrefs.getString("password", null))
        host.click("Atgal")
        assertTrue(host.shows("Kameros paieška"))
    }

    @Test fun aStatusWrittenWhileTheScreenIsOpenShowsInTheLog() {
        host.launch()
        host.app.addRequestStatus("upload OK P7")
        host.click("Užklausų žurnalas (1)")
        assertTrue(host.shows("upload OK P7"))
    }

    @Test fun theTestPictureAnswersTheCamerasDigestChallenge() = host.withCamera("127.0.0.20") {
        host.launch("camera_ip" to "127.0.0.20", "username" to "THETA", "password" to "secret")
        host.click("Bandomoji nuotrauka")
        host.waitFor("Nuotrauka (127.0.0.20)", 10)
        assertTrue(host.log().single().endsWith("\"state\":\"inProgress\",\"id\":\"1\"}"))
    }

    @Test fun theTestPictureReusesTheConnectionThatTheChallengeCameOn() = MockWebServer().use { server ->
        server.start()
        server.enqueue(MockResponse(401, headersOf("WWW-Authenticate", "Digest realm=\"r\", nonce=\"n\", qop=\"auth\""), "Unauthorized"))
        server.enqueue(MockResponse(200, body = "{}"))
        host.launch("camera_ip" to "${server.hostName}:${server.port}")
        host.click("Bandomoji nuotrauka")
        host.waitFor("Nuotrauka (", 10)
        server.takeRequest()
        assertEquals(1, server.takeRequest().exchangeIndex)
    }
}
