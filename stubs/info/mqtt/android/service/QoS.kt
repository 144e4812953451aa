// Stand-in for QoS of info.mqtt.android.service, which no registry here serves: the level the
// activities use, with its MQTT number.
package info.mqtt.android.service

enum class QoS(val value: Int) {
    AtMostOnce(0)
}
