/*
 * Top-level helpers shared with the other test files of this package, followed by Robolectric
 * tests of the main screen: the clock, the light button, the counter shown from MQTT, and a failed
 * connect. waitFor is the common way to let background threads and the main looper make progress
 * until a condition holds. withoutBroker swaps mqtt.server for one run, so a test can build an
 * activity whose connect is refused.
 */
package com.example.mqtt_t3

import android.os.Looper
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Runs the main looper until the condition holds, for at most ten seconds. */
fun waitFor(condition: () -> Boolean) {
    // The condition is checked before any sleep, so one that already holds returns at once;
    // otherwise the loop gives up once ten seconds have passed.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        // Sleeping lets network threads run, and idling the main looper then delivers whatever
        // they posted to it.
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * Matches whole messages exactly, not substrings.
 */
fun logged(tag: String, text: String) = ShadowLog.getLogsForTag(tag).any { it.msg == text }

/** Runs the block with mqtt.server at a port where no broker listens, then sets it back. */
fun withoutBroker(block: () -> Unit) {
    val server = System.getProperty("mqtt.server")
    // Port 1 on loopback normally has no listener, so a connect is refused quickly instead of
    // timing out.
    System.setProperty("mqtt.server", "tcp://127.0.0.1:1")
    try {
        // The property is restored in finally, so it is set back even when an assertion inside the
        // block fails and later tests reach the broker again.
        block()
    } finally {
        System.setProperty("mqtt.server", server)
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id)!!.text.toString()

    @Test
    fun clockShowsTheTimeAndIsRefreshedEverySecond() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val format = SimpleDateFormat("HH:mm", Locale.getDefault())
        val before = format.format(Date())
        shadowOf(Looper.getMainLooper()).idle()
        // The minute can change between taking before and this check, so either formatted value is
        // accepted.
        assertTrue(text(activity, R.id.textTime) in listOf(before, format.format(Date())))

        // Clearing the text and advancing the looper one second shows the screen rewrites the
        // clock on a timer, not only at start.
        activity.findViewById<TextView>(R.id.textTime)!!.text = ""
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertTrue(text(activity, R.id.textTime).matches(Regex("\\d\\d:\\d\\d")))
        controller.destroy()
    }

    @Test
    fun lightButtonOpensTheLightScreen() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<TextView>(R.id.btnLight)!!.performClick()
        assertEquals(LightActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)
        controller.destroy()
    }

    @Test
    fun counterShowsEachPayloadFromTheBroker() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Waiting for this log keeps the publish below from going out before the screen's
        // subscription exists.
        waitFor { logged("Debug", "Subscribed! terminal/counter") }
        val device = MqttClient(System.getProperty("mqtt.server"), "counter-test", MemoryPersistence())
        device.connect()
        // Each payload is awaited before the next is sent, so the debug text must follow every
        // message, not just the last one.
        for (payload in listOf("41", "42")) {
            device.publish("terminal/counter", payload.toByteArray(), 0, false)
            waitFor { text(controller.get(), R.id.textDebug) == payload }
        }
        device.disconnect()
        controller.destroy()
    }

    @Test
    fun failedConnectIsLoggedAndTheScreenStillRuns() {
        withoutBroker {
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            waitFor { logged("Debug", "Failed to connect: tcp://127.0.0.1:1") }
            // After the failed connect is logged, another second of looper time must still leave a
            // clock on screen.
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
            assertTrue(text(controller.get(), R.id.textTime).isNotEmpty())
            controller.destroy()
        }
    }
}
