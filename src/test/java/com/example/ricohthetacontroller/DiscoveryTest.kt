package com.example.ricohthetacontroller

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val host = Host(compose)
    private val loopback = arrayOf("scan_subnet" to "127.0.0.", "username" to "THETA", "password" to "secret")

    @Test fun aScanFindsTheCameraAmongRefusingAddressesAndRemembersIt() = host.withCamera("127.0.0.30") {
        val scenario = host.launch(*loopback)
        host.click("Ieškoti kamerų")
        host.waitFor("Skenavimas baigtas")
        assertTrue(host.shows("THETA stand-in") && host.shows("IP: 127.0.0.30") && host.shows("IP: 127.0.0.254"))
        host.click("Prisijungti")
        // The next start shows the camera that this one remembered.
        scenario.close()
        host.launch()
        assertTrue(host.shows("Įsiminta kamera: THETA stand-in (IP: 127.0.0.30)"))
    }

    @Test fun aWrongPasswordListsNothing() = host.withCamera("127.0.0.31", password = "other") {
        host.launch(*loopback)
        host.click("Ieškoti kamerų")
        host.waitFor("Įrenginių nerasta")
        assertTrue(host.shows("Kol kas kamerų nerasta."))
    }

    @Test fun stopEndsTheScan() {
        host.launch(*loopback)
        host.click("Ieškoti kamerų")
        host.click("Stop")
        host.waitFor("Skenavimas sustabdytas")
        assertFalse(host.shows("IP: 127.0.0.254"))
    }
}
