package com.example.mqtt_t3

/**
 * WMO weather code, as Open-Meteo gives it, to its icon. Keys 100 to 102 are the night icons that
 * drawWeather reads for codes 0 to 2 between sunset and sunrise.
 */
val weatherMapNW = mapOf(
    0 to R.drawable.weather_clear_day,
    1 to R.drawable.weather_partly_cloudy_day,
    2 to R.drawable.weather_partly_cloudy_day,
    3 to R.drawable.weather_overcast,
    45 to R.drawable.weather_fog, 48 to R.drawable.weather_fog,
    51 to R.drawable.weather_drizzle, 53 to R.drawable.weather_drizzle, 55 to R.drawable.weather_drizzle,
    56 to R.drawable.weather_drizzle, 57 to R.drawable.weather_drizzle,
    61 to R.drawable.weather_rain, 63 to R.drawable.weather_rain, 65 to R.drawable.weather_rain,
    66 to R.drawable.weather_rain, 67 to R.drawable.weather_rain,
    71 to R.drawable.weather_snow, 73 to R.drawable.weather_snow, 75 to R.drawable.weather_snow,
    77 to R.drawable.weather_snow,
    80 to R.drawable.weather_rain, 81 to R.drawable.weather_rain, 82 to R.drawable.weather_rain,
    85 to R.drawable.weather_snow, 86 to R.drawable.weather_snow,
    95 to R.drawable.weather_thunderstorm, 96 to R.drawable.weather_thunderstorm,
    99 to R.drawable.weather_thunderstorm,
    100 to R.drawable.weather_clear_night,
    101 to R.drawable.weather_partly_cloudy_night,
    102 to R.drawable.weather_partly_cloudy_night
)
