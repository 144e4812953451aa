/*
 * Robolectric tests of the weather display and of WeatherForecastNW, with a MockWebServer
 * answering in place of the weather service through the weather.url system property. Queued
 * answers are served in order, one per request, so a test lines up its answers before building the
 * activity. The tests check current weather and its icon, keeping old values after an error, the
 * day/night icon choice, the hourly log rows, and the condition text lookup.
 */
package com.example.mqtt_t3

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator
import com.luckycatlabs.sunrisesunset.dto.Location
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WeatherForecastNWTest {
    private val server = MockWebServer()

    @Before
    fun startServer() {
        server.start()
        // Each test gets a fresh server on a new port, so the property is set in @Before, before
        // any activity or forecaster is created.
        System.setProperty("weather.url", server.url("/v1/").toString())
    }

    @After
    fun stopServer() {
        // Afterwards the property points at port 1 on loopback, where nothing listens, rather than
        // at this server once it has stopped.
        System.setProperty("weather.url", "http://127.0.0.1:1/v1/")
        server.shutdown()
    }

    /**
     * Only the current block is sent; wind is fixed at 3.0 because the screen checks here cover
     * only temperature, felt temperature and icon.
     */
    private fun current(temp: Double, feel: Double, code: Int) = MockResponse().setBody(
        """{"current":{"temperature_2m":$temp,"apparent_temperature":$feel,"weather_code":$code,"wind_speed_10m":3.0}}""")

    private fun icon(activity: MainActivity) = shadowOf(activity.findViewById<View>(R.id.weatherIcon)!!.background).createdFromResId

    @Test
    fun mainScreenShowsTheCurrentWeatherAndKeepsItOnAFailedAnswer() {
        // The first load gets this weather, and the next request gets the 500.
        server.enqueue(current(-5.5, -9.1, 3))
        server.enqueue(MockResponse().setResponseCode(500))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val weather = activity.findViewById<TextView>(R.id.textWeather)!!
        waitFor { weather.text.isNotEmpty() }
        assertEquals("-5.5", weather.text.toString())
        assertEquals("-9.1", activity.findViewById<TextView>(R.id.textWeatherFeel)!!.text.toString())
        assertEquals(R.drawable.weather_overcast, icon(activity))
        // takeRequest gives the first recorded request; its current= list must ask for
        // weather_code, because that code picks the icon.
        assertTrue(server.takeRequest().requestUrl!!.queryParameter("current")!!.split(",").contains("weather_code"))

        // Fifteen minutes of looper time must trigger exactly one more fetch: requestCount goes
        // from 1 to 2. The 500 must then be logged as bad weather while -5.5 stays on screen.
        shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.MINUTES)
        waitFor { logged("Debug", "bad weather") }
        assertEquals(2, server.requestCount)
        assertEquals("-5.5", weather.text.toString())
        controller.destroy()
    }

    @Test
    fun clearSkyCodesReadTheNightIconBetweenSunsetAndSunrise() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The expected icon is worked out from the real clock with the same library and
        // coordinates, so the test holds by day and by night.
        val calculator = SunriseSunsetCalculator(Location("56.83333", "60.583332"), TimeZone.getDefault())
        val now = Calendar.getInstance()
        val night = now.before(calculator.getOfficialSunriseCalendarForDate(now)) ||
            now.after(calculator.getOfficialSunsetCalendarForDate(now))
        // Code 1 lies in the 0 to 2 range that has night icons, while 45 has none, so fog shows at
        // any hour.
        activity.drawWeather(1.0, 1.0, 1)
        assertEquals(if (night) R.drawable.weather_partly_cloudy_night else R.drawable.weather_partly_cloudy_day, icon(activity))
        activity.drawWeather(1.0, 1.0, 45)
        assertEquals(R.drawable.weather_fog, icon(activity))
    }

    @Test
    fun forecastLogsOneRowPerHour() {
        // Two hourly rows; checking the second log line shows that one index is applied across all
        // four lists.
        server.enqueue(MockResponse().setBody("""{"hourly":{"time":["2026-12-16T00:00","2026-12-16T01:00"],""" +
            """"temperature_2m":[-5.0,-6.0],"apparent_temperature":[-9.0,-10.0],"wind_speed_10m":[3.0,4.0]}}"""))
        val forecast = WeatherForecastNW()
        // The forecaster is used here without an activity: initWeather, then getForecast, with
        // each hour logged under WeatherInfo.
        forecast.initWeather()
        forecast.getForecast()
        waitFor { ShadowLog.getLogsForTag("WeatherInfo").size == 2 }
        assertEquals("Time: 2026-12-16T01:00, Temp: -6.0, FeelTemp: -10.0, Wind: 4.0",
            ShadowLog.getLogsForTag("WeatherInfo")[1].msg)
    }

    @Test
    fun conditionTextForAKnownAndAnUnknownKey() {
        assertEquals("ясно", WeatherForecastNW().getWeatherCondition("clear"))
        // An unknown key such as sunny falls back to a default text instead of throwing or giving
        // null.
        assertEquals("Неизвестно", WeatherForecastNW().getWeatherCondition("sunny"))
    }
}
