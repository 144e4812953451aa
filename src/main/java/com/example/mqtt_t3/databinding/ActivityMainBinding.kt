/*
 * Wraps the inflated main screen layout and looks up its light button, clock, weather texts,
 * weather icon and debug text once, at construction; a missing id fails through !! inside inflate.
 */
package com.example.mqtt_t3.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.example.mqtt_t3.R

/** The view binding of res/layout/activity_main.xml, as view binding would generate it. */
class ActivityMainBinding private constructor(val root: LinearLayout) {
    val btnLight: Button = root.findViewById(R.id.btnLight)!!
    val textTime: TextView = root.findViewById(R.id.textTime)!!
    val textWeather: TextView = root.findViewById(R.id.textWeather)!!
    val textWeatherFeel: TextView = root.findViewById(R.id.textWeatherFeel)!!
    val weatherIcon: ImageView = root.findViewById(R.id.weatherIcon)!!
    val textDebug: TextView = root.findViewById(R.id.textDebug)!!

    companion object {
        /**
         * The cast throws unless activity_main.xml has a LinearLayout root; inflating with no
         * parent leaves that root without parent layout params.
         */
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null) as LinearLayout)
    }
}
