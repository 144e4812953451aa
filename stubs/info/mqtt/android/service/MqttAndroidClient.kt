// Stand-in for MqttAndroidClient of info.mqtt.android.service, which no registry here serves: only
// the members the activities call. It hands the work to Paho's MqttAsyncClient and, like the
// library, calls the activities back on the main thread.
package info.mqtt.android.service

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttMessageListener
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

class MqttAndroidClient(context: Context, serverURI: String, clientId: String) {
    /**
     * The context argument is never used: Paho's client runs in this process with memory
     * persistence, unlike the library, whose client works through its MqttService bound with that
     * context.
     */
    private val client = MqttAsyncClient(serverURI, clientId, MemoryPersistence())
    private val main = Handler(Looper.getMainLooper())

    val isConnected: Boolean get() = client.isConnected

    fun setCallback(callback: MqttCallbackExtended) {
        client.setCallback(object : MqttCallbackExtended {
            override fun connectComplete(reconnect: Boolean, serverURI: String) {
                main.post { callback.connectComplete(reconnect, serverURI) }
            }

            override fun connectionLost(cause: Throwable?) {
                main.post { callback.connectionLost(cause) }
            }

            override fun messageArrived(topic: String, message: MqttMessage) {
                main.post { callback.messageArrived(topic, message) }
            }

            override fun deliveryComplete(token: IMqttDeliveryToken) {
                main.post { callback.deliveryComplete(token) }
            }
        })
    }

    fun connect(options: MqttConnectOptions, userContext: Any?, listener: IMqttActionListener): IMqttToken =
        client.connect(options, userContext, onMain(listener))

    fun setBufferOpts(options: DisconnectedBufferOptions) = client.setBufferOpts(options)

    fun subscribe(topic: String, qos: Int, userContext: Any?, listener: IMqttActionListener): IMqttToken =
        client.subscribe(topic, qos, userContext, onMain(listener))

    fun subscribe(topic: String, qos: Int, messageListener: IMqttMessageListener): IMqttToken =
        client.subscribe(topic, qos) { t, message -> main.post { messageListener.messageArrived(t, message) } }

    fun publish(topic: String, message: MqttMessage): IMqttDeliveryToken = client.publish(topic, message)

    /** On a client that is not connected it does not throw: both activities call it in onDestroy. */
    fun disconnect() {
        try {
            client.disconnect()
        } catch (e: MqttException) {
        }
    }

    private fun onMain(listener: IMqttActionListener) = object : IMqttActionListener {
        override fun onSuccess(asyncActionToken: IMqttToken) {
            main.post { listener.onSuccess(asyncActionToken) }
        }

        override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
            main.post { listener.onFailure(asyncActionToken, exception) }
        }
    }
}
