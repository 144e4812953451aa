/*
 * Shows a full-screen panel with a clock, the current weather and the latest MQTT text, plus a
 * button that opens LightActivity. onCreate sets things up in a fixed order: first the weather
 * client, then the MQTT client and its connection, and last two self-rescheduling runnables on one
 * main-thread Handler. One runnable updates the clock and the other fetches weather for
 * drawWeather. The MQTT message listeners write into textDebug, and onDestroy disconnects MQTT and
 * removes both runnables.
 */
package com.example.mqtt_t3

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.example.mqtt_t3.databinding.ActivityMainBinding
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator
import com.luckycatlabs.sunrisesunset.dto.Location
import info.mqtt.android.service.MqttAndroidClient
import info.mqtt.android.service.QoS
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage

class MainActivity : ComponentActivity() {

    companion object {

        /**
         * This is a getter, so the "mqtt.server" system property is read on every access, with the
         * default broker URI used when the property is unset.
         */
        private val SERVER_URI get() = System.getProperty("mqtt.server", "tcp://192.168.88.96:1883")
        private const val SUBSCRIPTION_TOPIC = "terminal/counter"

        /**
         * initMQTT appends the current time in milliseconds to this base id, and as a companion
         * field it is shared by every instance of the activity.
         */
        private var clientId = "BasicSample"
    }
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var updateTimeRunnable: Runnable
    private lateinit var updateWeatherRunnable: Runnable
    private lateinit var binding: ActivityMainBinding
    private lateinit var mqttAndroidClient: MqttAndroidClient
    private lateinit var weatherForecast: WeatherForecastNW

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        WindowCompat.setDecorFitsSystemWindows(window, false)
        val windowInsetsController = WindowInsetsControllerCompat(window, view)
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        binding.btnLight.setOnClickListener {
            val intent = Intent(this, LightActivity::class.java)
            startActivity(intent)
        }

        // initWeather must run before the first weather runnable, because getCurrent uses the
        // Retrofit service it creates.
        weatherForecast = WeatherForecastNW()
        weatherForecast.initWeather()

        initMQTT()
        connectMQTT()


        // The clock is reformatted every 1000 ms even though only hours and minutes are shown, so
        // a minute change appears within a second, for example "09:41" turning into "09:42".
        updateTimeRunnable = Runnable {
            val calendar = Calendar.getInstance()
            val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
            val formattedTime = timeFormat.format(calendar.time)

            // Обновляем текст в TextView на экране
            binding.textTime.text = formattedTime

            // Планируем следующее обновление через 1 секунду
            handler.postDelayed(updateTimeRunnable, 1000)
        }

        // Запускаем обновление времени
        handler.post(updateTimeRunnable)


        // The fetch is asynchronous, so the runnable reschedules itself after 15 × 60 × 1000 =
        // 900000 ms whether or not a response has come. drawWeather runs later, on the main
        // thread, only when the fetch succeeded.
        updateWeatherRunnable = Runnable {
            weatherForecast.getCurrent { temperature, feelTemp, code ->
                drawWeather(temperature, feelTemp, code)
            }
            handler.postDelayed(updateWeatherRunnable, 15 * 60 * 1000) // 15 минут в миллисекундах
        }

        // Запускаем первый вызов
        handler.post(updateWeatherRunnable)

    }

    private fun initMQTT()
    {
        clientId = clientId + System.currentTimeMillis()

        mqttAndroidClient = MqttAndroidClient(applicationContext, SERVER_URI, clientId)
        mqttAndroidClient.setCallback(object : MqttCallbackExtended {
            override fun connectComplete(reconnect: Boolean, serverURI: String) {
                // The first connection subscribes from connectMQTT's onSuccess, and only automatic
                // reconnects subscribe again here.
                if (reconnect) {
                    Log.w("Debug", "MQTT Reconnected")
                    // Subscribe again after reconnecting
                    subscribeToTopic()
                } else {
                    Log.w("Debug", "MQTT Connected")
                }
            }

            override fun connectionLost(cause: Throwable?) {
                Log.w("Debug", "MQTT Connection lost")
            }

            @Throws(Exception::class)
            override fun messageArrived(topic: String, message: MqttMessage) {
                binding.textDebug.text = String(message.payload)
            }

            override fun deliveryComplete(token: IMqttDeliveryToken) {

            }
        })
    }

    private fun connectMQTT()
    {
        // Automatic reconnect retries after connectionLost and ends in connectComplete with
        // reconnect set to true, while a non-clean session asks the broker to keep session state
        // for this client id.
        val mqttConnectOptions = MqttConnectOptions()
        mqttConnectOptions.apply {
            isAutomaticReconnect = true
            isCleanSession = false
        }

        mqttAndroidClient.connect(mqttConnectOptions, null, object : IMqttActionListener {
            override fun onSuccess(asyncActionToken: IMqttToken) {
                // While disconnected, up to 100 published messages are held in memory only, and
                // with oldest-deletion off a publish beyond that limit is refused instead of
                // evicting the oldest.
                val disconnectedBufferOptions = DisconnectedBufferOptions()
                disconnectedBufferOptions.isBufferEnabled = true
                        disconnectedBufferOptions.bufferSize = 100
                        disconnectedBufferOptions.isPersistBuffer = false
                        disconnectedBufferOptions.isDeleteOldestMessages = false
                        mqttAndroidClient.setBufferOpts(disconnectedBufferOptions)
                subscribeToTopic()
            }

            override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                Log.w("Debug", "Failed to connect: $SERVER_URI")
            }
        })
    }

   fun drawWeather(temp: Double, feel: Double, code: Int)
    {
        binding.textWeather.text = temp.toString()
        binding.textWeatherFeel.text = feel.toString()

        var resCode: Int = code

        // Only codes 0, 1 and 2 get a night variant, which adds 100 before today's official
        // sunrise or after today's official sunset, so code 2 at night becomes 102. Sunrise and
        // sunset come from the fixed latitude and longitude below, in the device's default time
        // zone.
        if(code in listOf(0,1,2)) // определить день или ночь
        {
            val location = Location("56.83333", "60.583332")
            val calculator = SunriseSunsetCalculator(location, java.util.TimeZone.getDefault())
            val now = Calendar.getInstance()
            val sunset = calculator.getOfficialSunsetCalendarForDate(now)
            val sunrise = calculator.getOfficialSunriseCalendarForDate(now)
            val isSunsetPassed = now.after(sunset)
            val isSunrisePassed = now.after(sunrise)
            if (!isSunrisePassed || isSunsetPassed) {
                resCode += 100
            }
        }

        // If the map has no entry for resCode, the icon stays as it was.
        val iconName = weatherMapNW[resCode]
        iconName?.let {
            binding.weatherIcon.setBackgroundResource(it)
        }
    }

    override fun onDestroy() {
        Log.w("Debug", "onDestroy")
        // Removing both callbacks stops the runnables from rescheduling themselves and writing to
        // the views after the activity is gone.
        mqttAndroidClient.disconnect()
        handler.removeCallbacks(updateWeatherRunnable)
        handler.removeCallbacks(updateTimeRunnable)
        super.onDestroy()
    }

    /**
     * Subscribes at QoS 0 (at most once), so messages sent while the client was offline are not
     * redelivered after a reconnect.
     */
    fun subscribeToTopic() {
        mqttAndroidClient.subscribe(SUBSCRIPTION_TOPIC, QoS.AtMostOnce.value, null, object : IMqttActionListener {
            override fun onSuccess(asyncActionToken: IMqttToken) {
                Log.w("Debug", "Subscribed! $SUBSCRIPTION_TOPIC")
            }

            override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                Log.w("Debug", "Failed to subscribe $exception")
            }
        })

        // This overload attaches a listener for the topic that logs each message and shows its
        // text in textDebug.
        mqttAndroidClient.subscribe(SUBSCRIPTION_TOPIC, QoS.AtMostOnce.value) { topic, message ->
            // message Arrived!
            Log.w("Debug", "Message arrived $message")
            binding.textDebug.text = message.toString()
        }
    }


}
