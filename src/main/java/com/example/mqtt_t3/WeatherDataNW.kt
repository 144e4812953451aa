package com.example.mqtt_t3

/** The parts of Open-Meteo's /v1/forecast answer that WeatherForecastNW reads. */
data class WeatherDataNW(val current: CurrentNW, val hourly: HourlyNW)

data class CurrentNW(
    val temperature_2m: Double,
    val apparent_temperature: Double,
    val weather_code: Int,
    val wind_speed_10m: Double
)

/** Each list holds one value per hour, in the order of time. */
data class HourlyNW(
    val time: List<String>,
    val temperature_2m: List<Double>,
    val apparent_temperature: List<Double>,
    val wind_speed_10m: List<Double>
)
