/*
 * Robolectric tests of the light screen against a live MQTT broker whose URI comes from the
 * mqtt.server system property. A separate Paho client plays the device: it subscribes to
 * 98D863844D6F/down and queues every payload, so tests can check the bytes each click publishes,
 * in order. Tests that check payloads call openConnected before clicking, so that the device
 * subscription and the activity's connection both exist. The last test swaps in an unreachable
 * broker through withoutBroker.
 */
package com.example.mqtt_t3

import android.content.Intent
import android.view.View
import info.mqtt.android.service.MqttAndroidClient
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class LightActivityTest {
    /**
     * Filled on Paho's callback thread and read with poll timeouts, so the test thread waits for
     * each publish instead of racing it.
     */
    private val received = LinkedBlockingQueue<ByteArray>()
    /**
     * JUnit builds a new test instance per test method, so each test gets its own device client;
     * only tests that go through openConnected connect it.
     */
    private val device = MqttClient(System.getProperty("mqtt.server"), "light-test", MemoryPersistence())

    /** Subscribes the device to the light commands, then opens the screen and waits for its connection. */
    private fun openConnected(): Pair<ActivityController<LightActivity>, MqttAndroidClient> {
        device.connect()
        // The subscription exists before any click, so every command the screen publishes reaches
        // the queue.
        device.subscribe("98D863844D6F/down", 0) { _, message -> received.add(message.payload) }
        val controller = Robolectric.buildActivity(LightActivity::class.java).setup()
        // mqttAndroidClient is private, so reflection reads it from the built activity; waitFor
        // then runs the main looper until the asynchronous connect completes.
        val client = LightActivity::class.java.getDeclaredField("mqttAndroidClient")
            .apply { isAccessible = true }.get(controller.get()) as MqttAndroidClient
        waitFor { client.isConnected }
        return controller to client
    }

    /**
     * createdFromResId gives the drawable resource the view's background was loaded from, so tests
     * can compare it with round_button_on and round_button_off.
     */
    private fun background(activity: LightActivity, id: Int) =
        shadowOf(activity.findViewById<View>(id)!!.background).createdFromResId

    @Test
    fun backButtonOpensTheMainScreen() {
        val controller = Robolectric.buildActivity(LightActivity::class.java).setup()
        controller.get().findViewById<View>(R.id.btnBack)!!.performClick()
        // nextStartedActivity returns the recorded intent without starting anything, so its target
        // and flags can be checked directly.
        val intent = shadowOf(controller.get()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // The main screen under this one comes back; no new one is stacked
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.flags)
        controller.destroy()
    }

    @Test
    fun lightButtonsFlipTheirBitAndPublishTheCommand() {
        val controller = openConnected().first
        val activity = controller.get()

        activity.findViewById<View>(R.id.btnLightGR)!!.performClick()
        assertEquals(R.drawable.round_button_on, background(activity, R.id.btnLightGR))
        activity.findViewById<View>(R.id.btnLightGR)!!.performClick()
        activity.findViewById<View>(R.id.btnLightKCH)!!.performClick()
        assertEquals(R.drawable.round_button_off, background(activity, R.id.btnLightGR))
        assertEquals(R.drawable.round_button_on, background(activity, R.id.btnLightKCH))
        // One payload per click, in click order: GR on, GR off, KCH on. -0x60 is the byte 0xA0
        // written as a signed Kotlin Byte, and after GR's second click the later payloads carry
        // zeros where the first had 0x20.
        for (expected in listOf(byteArrayOf(-0x60, 0x20, 0, 0x20, 0), byteArrayOf(-0x60, 0x20, 0, 0, 0),
                byteArrayOf(-0x60, 0, 4, 0, 4))) {
            // poll gives null if nothing arrives within ten seconds, which fails the comparison
            // instead of hanging the test.
            assertArrayEquals(expected, received.poll(10, TimeUnit.SECONDS))
        }
        device.disconnect()
        controller.destroy()
    }

    @Test
    fun aCommandGivenWhileReconnectingIsSentOnceReconnected() {
        val (controller, client) = openConnected()
        val activity = controller.get()

        // The broker drops the activity's connection when another client connects with its id
        val clientId = LightActivity::class.java.getDeclaredField("clientId").apply { isAccessible = true }.get(null)
        MqttClient(System.getProperty("mqtt.server"), clientId as String, MemoryPersistence()).connect()
        waitFor { !client.isConnected }
        // The click comes while the activity is disconnected; the test passes only if that command
        // is still published once the connection returns, within the ten-second poll.
        activity.findViewById<View>(R.id.btnLightHLL)!!.performClick()
        assertArrayEquals(byteArrayOf(-0x60, 0, 8, 0, 8), received.poll(10, TimeUnit.SECONDS))
        device.disconnect()
        controller.destroy()
    }

    @Test
    fun whenNotConnectedAClickChangesTheStateAndSendsNothing() {
        // Connecting fails here, yet the click must still turn the button on; the test then waits
        // for the NetError log instead of a payload.
        withoutBroker {
            val controller = Robolectric.buildActivity(LightActivity::class.java).setup()
            controller.get().findViewById<View>(R.id.btnLightBL)!!.performClick()
            assertEquals(R.drawable.round_button_on, background(controller.get(), R.id.btnLightBL))
            waitFor { logged("NetError", "Can't send message") }
            controller.destroy()
        }
    }
}
