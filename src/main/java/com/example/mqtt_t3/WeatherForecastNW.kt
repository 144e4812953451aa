/*
 * Fetches weather from a forecast HTTP API through Retrofit and Gson, using the "weather.url"
 * system property as the base URL or the Open-Meteo default. initWeather must run first, since
 * getCurrent and getForecast both use the lateinit service it creates. getCurrent passes
 * temperature, apparent temperature and weather code to the caller's callback on the main thread.
 * getForecast only logs hourly values, and getWeatherCondition maps condition keys to Russian
 * labels.
 */
package com.example.mqtt_t3

import android.os.Handler
import android.os.Looper
import android.util.Log
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

class WeatherForecastNW {

    companion object {
        /**
         * Read on each access, but used only once, in initWeather.
         */
        private val APIURL get() = System.getProperty("weather.url", "https://api.open-meteo.com/v1/")
        private const val HOURLY = "temperature_2m,apparent_temperature,wind_speed_10m"
        /**
         * CURRENT adds weather_code to the HOURLY fields, and drawWeather needs that code to
         * choose an icon.
         */
        private const val CURRENT = "temperature_2m,apparent_temperature,wind_speed_10m,weather_code"
        /**
         * Limits getForecast to one day of hourly entries.
         */
        private const val FORECAST_DAYS = 1
    }

    /**
     * Both endpoints are GET "forecast" with query parameters and both decode into WeatherDataNW,
     * differing only in whether they ask for current or hourly fields.
     */
    interface ApiService {
        @GET("forecast")
        fun getForecast(
            @Query("latitude") latitude: Double,
            @Query("longitude") longitude: Double,
            @Query("hourly") hourly: String,
            @Query("forecast_days") fdays: Int
        ): Call<WeatherDataNW>
        @GET("forecast")
        fun getCurrent(
            @Query("latitude") latitude: Double,
            @Query("longitude") longitude: Double,
            @Query("current") current: String
        ): Call<WeatherDataNW>
    }
    private lateinit var apiService: ApiService

    fun initWeather() {

        val retrofit = Retrofit.Builder()
            .baseUrl(APIURL)
            .addConverterFactory(GsonConverterFactory.create())
            // Calls back on the main thread, as Retrofit does on a device
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .build()

        apiService = retrofit.create(ApiService::class.java)
    }

    fun getCurrent(callback: (Double, Double, Int) -> Unit) {

        // The latitude and longitude are fixed and are the same values used in
        // MainActivity.drawWeather.
        apiService.getCurrent(56.83333, 60.583332, CURRENT).enqueue(object : Callback<WeatherDataNW> {
            override fun onResponse(call: Call<WeatherDataNW>, response: Response<WeatherDataNW>) {
            // The callback runs only for a 2xx response with a non-null body. On an HTTP error, a
            // null body or a network failure it is never called, so the caller keeps its previous
            // values.
            if (response.isSuccessful) {
                response.body()?.let { weatherData ->
                    Log.d("WeatherInfo", "Temp: ${weatherData.current.temperature_2m}, FeelTemp: ${weatherData.current.apparent_temperature}, Code: ${weatherData.current.weather_code}, Wind: ${weatherData.current.wind_speed_10m}")

                    callback(
                        weatherData.current.temperature_2m,
                        weatherData.current.apparent_temperature,
                        weatherData.current.weather_code)
                }
            }
            else
            {
                Log.w("Debug", "bad weather")
            }
        }

        override fun onFailure(call: Call<WeatherDataNW>, t: Throwable) {
            Log.w("Debug", "bad weather request")
        }
        })
    }

    fun getForecast() {

        apiService.getForecast(56.83333, 60.583332, HOURLY, FORECAST_DAYS).enqueue(object : Callback<WeatherDataNW> {

            override fun onResponse(call: Call<WeatherDataNW>, response: Response<WeatherDataNW>) {
                if (response.isSuccessful) {
                    response.body()?.let { weatherData ->
                        weatherData.hourly.run {
                            // Each hourly list is read at the index of the matching time entry, so
                            // all three lists must be at least as long as time.
                            time.forEachIndexed { index, timestamp ->
                                val temperature2m = temperature_2m[index]
                                val apparentTemperature = apparent_temperature[index]
                                val windSpeed10m = wind_speed_10m[index]

                                Log.d("WeatherInfo", "Time: $timestamp, Temp: $temperature2m, FeelTemp: $apparentTemperature, Wind: $windSpeed10m")
                            }
                        }
                    }
                }
                else
                {
                    Log.w("Debug", "bad weather")
                }
            }

            override fun onFailure(call: Call<WeatherDataNW>, t: Throwable) {
                Log.w("Debug", "bad weather request")
            }
        })
    }

    fun getWeatherCondition(condition: String): String {
        // Matching is exact and case-sensitive, and any key not listed returns "Неизвестно"
        // (unknown).
        return when (condition) {
            "thunderstorm" -> "гроза"
            "cloudy" -> "облачно с прояснениями"
            "partly-cloudy" -> "малооблачно"
            "light-rain" -> "небольшой дождь"
            "light-snow" -> "небольшой снег"
            "wet-snow" -> "дождь со снегом"
            "hail" -> "град"
            "rain" -> "дождь"
            "snow" -> "снег"
            "snow-showers" -> "снегопад"
            "clear" -> "ясно"
            "overcast" -> "пасмурно"
            "heavy-rain" -> "сильный дождь"
            "thunderstorm-with-hail" -> "гроза с градом"
            "thunderstorm-with-rain" -> "дождь с грозой"
            "showers" -> "ливень"
            else -> "Неизвестно"
        }
    }
}
