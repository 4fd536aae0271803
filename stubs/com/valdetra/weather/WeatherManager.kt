// Stand-in for the weather service client (com.valdetra.weather). There is no weather source
// here: the report is taken from a fixed table by day of the year, and update() is the service's
// part for a run or a test.
//
// Icon codes given (the launcher shows drawable "w<code>"):
//   0 sunny (w0), 1 cloudy (w1), 2 overcast (w2), 3 rain (w3).
package com.valdetra.weather

import android.content.Context
import android.os.Handler
import java.util.Calendar

class WeatherManager private constructor(private val context: Context) {

    /** [icon] is one of the codes above, [curTem] the temperature in °C. */
    data class Weather(val icon: Int, val curTem: String, val weather: String)

    fun interface OnWeatherChangedListener {
        fun onWeatherChanged(weather: Weather?)
    }

    companion object {
        const val SUNNY = 0
        const val CLOUDY = 1
        const val OVERCAST = 2
        const val RAIN = 3

        private val TABLE = listOf(
            Weather(SUNNY, "26", "Sunny"),
            Weather(CLOUDY, "23", "Cloudy"),
            Weather(OVERCAST, "20", "Overcast"),
            Weather(RAIN, "17", "Rain"),
        )

        private var instance: WeatherManager? = null

        /** One manager per running application. */
        @JvmStatic
        @Synchronized
        fun initialize(context: Context): WeatherManager =
            instance?.takeIf { it.context == context.applicationContext }
                ?: WeatherManager(context.applicationContext).also { instance = it }
    }

    private val handler = Handler(context.mainLooper)
    private val listeners = mutableListOf<OnWeatherChangedListener>()

    var current: Weather? = TABLE[Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % TABLE.size]
        private set

    /** The listener hears the current report at once, then every change. */
    fun addOnWeatherChangedListener(listener: OnWeatherChangedListener) {
        listeners.add(listener)
        listener.onWeatherChanged(current)
    }

    fun removeOnWeatherChangedListener(listener: OnWeatherChangedListener) {
        listeners.remove(listener)
    }

    /** The service's part: a new report, told to the listeners on the main thread. */
    fun update(weather: Weather?) {
        handler.post {
            current = weather
            listeners.toList().forEach { it.onWeatherChanged(weather) }
        }
    }
}
