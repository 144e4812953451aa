/*
 * Shows a screen of light buttons and sends each tap to a device as an MQTT command. Each light is
 * one bit in light_state. A tap flips that bit, updates the button background, packs a 5-byte
 * payload in triggerLight and passes it to publishMessage. onCreate opens the client connection
 * asynchronously, and only a successful connect turns on the offline buffer that publishMessage
 * relies on. onDestroy disconnects the client.
 */
package com.example.mqtt_t3

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ImageButton
import androidx.activity.ComponentActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.example.mqtt_t3.databinding.ActivityLightBinding
import info.mqtt.android.service.MqttAndroidClient
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage

class LightActivity : ComponentActivity() {
    private lateinit var binding: ActivityLightBinding

    private lateinit var mqttAndroidClient: MqttAndroidClient
    /**
     * Has 12 entries, so valid light numbers are 0 to 11, and a null entry just skips the
     * background change.
     */
    private lateinit var buttons: List<ImageButton?>
    /**
     * Holds the app's own record of which lights are on and starts at 0, so the first tap on any
     * light sends it as on.
     */
    private var light_state = 0
    /**
     * Becomes true only in the connect success callback and is never reset.
     */
    private var bufferEnabled = false

    companion object {
        private var clientId = "BasicSample"
        /**
         * Reads the system property on every access and falls back to the default when it is not
         * set.
         */
        private val SERVER_URI get() = System.getProperty("mqtt.server", "tcp://192.168.88.96:1883")
        private var TOPIC_FIRST_LEVEL = "98D863844D6F/down"
        private const val SUBSCRIPTION_TOPIC = "terminal/counter"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLightBinding.inflate(layoutInflater)

        val root = binding.root
        setContentView(root)

        // Index in the list is the light's bit number; unused bits have no button
        buttons = listOf(null, binding.btnLightCM1, binding.btnLightCM2,
            null, null, binding.btnLightGR,
            null, binding.btnLightBL, binding.btnLightBTH,
            null, binding.btnLightKCH, binding.btnLightHLL)

        // Lets the layout draw behind the system bars that are hidden just below.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        val controller = WindowInsetsControllerCompat(window, root)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        binding.btnBack.setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            // Returns to the main screen under this one instead of stacking a new one
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        }

        // Each number passed to triggerLight matches that button's index in buttons.
        binding.btnLightGR.setOnClickListener {
            triggerLight(5)
        }
        binding.btnLightBL.setOnClickListener {
            triggerLight(7)
        }
        binding.btnLightCM1.setOnClickListener {
            triggerLight(1)
        }
        binding.btnLightCM2.setOnClickListener {
            triggerLight(2)
        }
        binding.btnLightHLL.setOnClickListener {
            triggerLight(11)
        }
        binding.btnLightKCH.setOnClickListener {
            triggerLight(10)
        }
        binding.btnLightBTH.setOnClickListener {
            triggerLight(8)
        }

        // Adds a timestamp so each creation connects under a different client id, and therefore a
        // different broker session.
        clientId = clientId + System.currentTimeMillis()

        mqttAndroidClient = MqttAndroidClient(applicationContext, SERVER_URI, clientId)

        val mqttConnectOptions = MqttConnectOptions().apply {
            // With clean session off, the broker keeps subscriptions and queued messages for this
            // client id across reconnects.
            isAutomaticReconnect = true
            isCleanSession = false
        }

        mqttAndroidClient.connect(mqttConnectOptions, null, object: IMqttActionListener{
            override fun onSuccess(asyncActionToken: IMqttToken) {
                // Holds up to 100 messages in memory while disconnected. They are not kept across
                // restarts, and when the buffer is full new messages are refused instead of
                // dropping the oldest.
                val disconnectedBufferOptions = DisconnectedBufferOptions()
                disconnectedBufferOptions.isBufferEnabled = true
                disconnectedBufferOptions.bufferSize = 100
                disconnectedBufferOptions.isPersistBuffer = false
                disconnectedBufferOptions.isDeleteOldestMessages = false
                mqttAndroidClient.setBufferOpts(disconnectedBufferOptions)
                bufferEnabled = true
            }

            override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                Log.w("Debug", "Failed to connect")
            }
        })
    }

    override fun onDestroy() {
        Log.w("Debug", "onDestroy")
        mqttAndroidClient.disconnect()
        super.onDestroy()
    }

    private fun triggerLight(light :Int) {
        // Example: light 5 from state 0 gives mask 32 and state 32, and a second tap returns the
        // state to 0.
        light_state = light_state xor (1 shl light)

        if (light_state and (1 shl light) != 0) { // Бит включен
            buttons[light]?.setBackgroundResource(R.drawable.round_button_on)
        } else { // Бит выключен
            buttons[light]?.setBackgroundResource(R.drawable.round_button_off)
        }

        // Example: light 10 alone gives mask 1024, so byte1=0, byte2=4, byte3=0, byte4=4. Only the
        // low 16 bits of each value are sent.
        val byte1 = (((1 shl light) and 0xFF).toByte())
        val byte2 = ((((1 shl light) shr 8) and 0xFF).toByte())
        val byte3 = (light_state and 0xFF).toByte()
        val byte4 = ((light_state shr 8) and 0xFF).toByte()

        // Command 0xA0, then the changed-bit mask and the full state, both little-endian
        val array_send = byteArrayOf(0xa0.toByte(), byte1, byte2, byte3, byte4)

        Log.w("setLight", "${1 shl light}, $light_state")
        publishMessage(TOPIC_FIRST_LEVEL, array_send)


    }

    private fun publishMessage(topic: String, message: ByteArray) {
        // The message keeps MqttMessage's default QoS and retain settings.
        val mqtt_message = MqttMessage().apply {
            payload = message
        }

        // While reconnecting, the offline buffer holds the command. Before the first connect there
        // is no buffer, so the command is dropped, but light_state and the button background have
        // already changed.
        if (mqttAndroidClient.isConnected || bufferEnabled) {
            // The returned token is not awaited, so "Message sent" means queued or handed to the
            // client, not delivered.
            mqttAndroidClient.publish(topic, mqtt_message)
            Log.w("NetOk", "Message sent")
        } else {
            Log.w("NetError", "Can't send message")
        }
    }
}
