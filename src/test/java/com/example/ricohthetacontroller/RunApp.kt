/*
 * Runs the app under Robolectric as a scripted session: main packs its arguments into a system
 * property and runs AppSession through JUnitCore. AppSession stores the pref: entries before
 * MainActivity starts and plays the other words in order as actions through Host, draining idle
 * work and service starts after each one. It then always prints the screen's texts, the latest
 * toast and the request log. Host keeps the services it builds on first use, so every push, token
 * and wait goes through it.
 */
package com.example.ricohthetacontroller

import android.app.Application
import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.ThetaCamera

/**
 * Starts the app under Robolectric, its host here, from a command line (not a test: surefire's
 * default includes skip it). tools/run-app.sh passes the arguments:
 *   [--png FILE] [pref:KEY=VALUE | type:LABEL:TEXT | click:TEXT | wait:TEXT | push:K=V,K=V… | token:T]…
 */
object RunApp {
    @JvmStatic fun main(args: Array<String>) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        // Screenshots need native graphics, which exist on x86 only.
        if ("--png" in args) System.setProperty("robolectric.graphicsMode", "NATIVE")
        // JUnit passes no arguments to a test, so they travel in a property. NUL joins them
        // because it can't occur inside a process argument, while commas, colons and spaces can.
        // With no arguments the property is empty, and AppSession.run drops the one empty word
        // that this gives.
        System.setProperty("runapp.args", args.joinToString("\u0000"))
        // JUnitCore.run adds no listener that prints, so without this a failure would show only
        // FAILED and no trace.
        val r = JUnitCore().apply { addListener(object : org.junit.runner.notification.RunListener() {
            override fun testFailure(f: org.junit.runner.notification.Failure) { System.err.println(f.trace) }
        }) }.run(AppSession::class.java)
        println(if (r.wasSuccessful()) "RunApp: ok (${r.runTime} ms)" else "RunApp: FAILED")
        System.exit(if (r.wasSuccessful()) 0 else 1)
    }
}

/** Does Android's part for a run or a test: preferences, the start, pushes and service starts. */
class Host(private val compose: ComposeTestRule) {
    val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Built on first use and then reused, so any state the service keeps carries over from one
     * push to the next.
     */
    private val service by lazy { Robolectric.buildService(ForegroundService::class.java).create().get() }
    private val messaging by lazy { Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get() }

    fun launch(vararg prefs: Pair<String, String>): ActivityScenario<MainActivity> {
        // commit writes before MainActivity starts and reads these values; with a repeated key the
        // later pair wins, as each putString replaces the earlier one.
        app.cameraPrefs.edit().apply { prefs.forEach { (key, value) -> putString(key, value) } }.commit()
        return ActivityScenario.launch(MainActivity::class.java).also { compose.waitForIdle() }
    }

    /** Runs every service start that the app asked for, in the one ForegroundService that Android keeps. */
    fun runStartedServices() {
        // nextStartedService takes the oldest queued start and gives null when none is left, which
        // ends the loop; starts queued while one runs are taken in the same loop.
        while (true) service.onStartCommand(shadowOf(app).nextStartedService ?: return, 0, 1)
    }

    /**
     * Draining here makes the work that the message queued happen before push returns.
     */
    fun push(data: Map<String, String>) = messaging.onMessageReceived(RemoteMessage(data)).also { runStartedServices() }

    fun newToken(token: String) = messaging.onNewToken(token).also { runStartedServices() }

    /** Scrolls the screen to the node first, as a user would, where it scrolls. */
    private fun node(text: String) = compose.onNodeWithText(text, substring = true).apply { runCatching { performScrollTo() } }

    fun click(text: String) = node(text).performClick()

    fun type(label: String, text: String) = node(label).performTextInput(text)

    /** Runs the block with the camera stand-in on port 80 of the address, user THETA. */
    fun <T> withCamera(address: String, password: String = "secret", block: () -> T): T {
        val camera = ThetaCamera.start(address, "THETA", password)
        // stop(0) in finally frees the port even when the block throws, so a later run can bind it
        // again.
        try { return block() } finally { camera.stop(0) }
    }

    fun log() = app.cameraPrefs.getStringSet("requestStatuses", emptySet()).orEmpty().sorted()

    fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Waits until the text is on screen or in the request log, letting the main looper run. */
    fun waitFor(text: String, seconds: Long = 60) = compose.waitUntil(seconds * 1000) {
        runStartedServices()
        shows(text) || log().any { text in it }
    }
}

@RunWith(RobolectricTestRunner::class)
class AppSession {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun run() {
        val args = System.getProperty("runapp.args", "").split('\u0000').filter { it.isNotEmpty() }
        val host = Host(compose)
        // Each pref:KEY=VALUE splits at its first '=', so pref:k=a=b stores k as a=b.
        val scenario = host.launch(*args.filter { it.startsWith("pref:") }
            .map { it.removePrefix("pref:").substringBefore('=') to it.substringAfter('=') }.toTypedArray())
        val png = args.indexOf("--png").takeIf { it >= 0 }?.let { args[it + 1] }
        // Drops --png, the file name after it and the prefs, so [--png, out.png, pref:a=b,
        // click:OK] leaves only click:OK.
        val actions = args.filterIndexed { i, a -> a != "--png" && args.getOrNull(i - 1) != "--png" && !a.startsWith("pref:") }
        try {
            for (a in actions) {
                val rest = a.substringAfter(':')
                when (a.substringBefore(':')) {
                    "click" -> host.click(rest)
                    "type" -> host.type(rest.substringBefore(':'), rest.substringAfter(':'))
                    "wait" -> host.waitFor(rest)
                    "push" -> host.push(rest.split(',').associate { it.substringBefore('=') to it.substringAfter('=') })
                    "token" -> host.newToken(rest)
                    else -> error("unknown action $a")
                }
                compose.waitForIdle()
                host.runStartedServices()
                println("> $a")
            }
        } finally {
            // Runs in finally, so a failed action still shows the screen and log where it stopped.
            show(host)
        }
        png?.let { f ->
            scenario.onActivity { activity ->
                val b = activity.window.decorView.drawToBitmap()
                File(f).outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot ${b.width}x${b.height} -> $f")
            }
        }
    }

    private fun show(host: Host) {
        // print what is on screen: every text in the semantics tree
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
            fun walk(n: SemanticsNode, d: Int) {
                val t = (n.config.getOrNull(SemanticsProperties.Text)?.joinToString() ?: "") +
                        (n.config.getOrNull(SemanticsProperties.EditableText)?.let { " [$it]" } ?: "")
                if (t.isNotBlank()) println("  ".repeat(d) + t)
                n.children.forEach { walk(it, d + 1) }
            }
            walk(root, 0)
        }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        println("request log:")
        host.log().forEach { println("  $it") }
    }
}
