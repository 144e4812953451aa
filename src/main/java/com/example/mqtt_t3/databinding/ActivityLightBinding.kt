/*
 * Wraps the inflated light screen layout and looks up its back button and seven light buttons
 * once, at construction. Each lookup ends in !!, so a layout missing any of these ids fails with a
 * NullPointerException inside inflate rather than later.
 */
package com.example.mqtt_t3.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import com.example.mqtt_t3.R

/** The view binding of res/layout/activity_light.xml, as view binding would generate it. */
class ActivityLightBinding private constructor(val root: LinearLayout) {
    val btnBack: Button = root.findViewById(R.id.btnBack)!!
    val btnLightCM1: ImageButton = root.findViewById(R.id.btnLightCM1)!!
    val btnLightCM2: ImageButton = root.findViewById(R.id.btnLightCM2)!!
    val btnLightGR: ImageButton = root.findViewById(R.id.btnLightGR)!!
    val btnLightBL: ImageButton = root.findViewById(R.id.btnLightBL)!!
    val btnLightBTH: ImageButton = root.findViewById(R.id.btnLightBTH)!!
    val btnLightKCH: ImageButton = root.findViewById(R.id.btnLightKCH)!!
    val btnLightHLL: ImageButton = root.findViewById(R.id.btnLightHLL)!!

    companion object {
        /**
         * With a null parent the root gets no layout params from a parent, and the cast throws if
         * the layout's root is not a LinearLayout.
         */
        fun inflate(inflater: LayoutInflater) =
            ActivityLightBinding(inflater.inflate(R.layout.activity_light, null) as LinearLayout)
    }
}
