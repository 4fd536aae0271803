// Stand-in for the car MCU service's trip computer. The car's part (speed, heading, distance
// unit) is fed through update() and unit; the trip computer sums distance and time and tells the
// listeners on the main thread.
package com.valdetra.manger

import android.content.Context
import android.os.Handler
import android.os.Looper

class TripManager(context: Context) {

    interface OnTripListener {
        fun onSpeedChanged(speed: Int)
        /** 0 km and km/h, 1 mi and mi/h. */
        fun onUnitChanged(unit: Int)
        /** Heading in degrees, 0 north, clockwise. */
        fun onBearingChanged(bearing: Int)
        /** This trip's distance. */
        fun onMileageChanged(mileage: Float)
        /** This trip's time in milliseconds. */
        fun onDurationChanged(duration: Long)
        fun onAverageSpeedChanged(speed: Int)
        /** The distance of all trips. */
        fun onTotalMileageChanged(mileage: Float)
        /** The time of all trips in milliseconds. */
        fun onTotalDurationChanged(duration: Long)
        /** The last SPEED_SAMPLES speeds, newest first. */
        fun onSpeedListChanged(list: ArrayList<Int>)
    }

    open class SimpleTripListener : OnTripListener {
        override fun onSpeedChanged(speed: Int) {}
        override fun onUnitChanged(unit: Int) {}
        override fun onBearingChanged(bearing: Int) {}
        override fun onMileageChanged(mileage: Float) {}
        override fun onDurationChanged(duration: Long) {}
        override fun onAverageSpeedChanged(speed: Int) {}
        override fun onTotalMileageChanged(mileage: Float) {}
        override fun onTotalDurationChanged(duration: Long) {}
        override fun onSpeedListChanged(list: ArrayList<Int>) {}
    }

    companion object {
        const val SPEED_SAMPLES = 30
    }

    private val handler = Handler(context.mainLooper)
    private val listeners = mutableListOf<OnTripListener>()

    var speed = 0
        private set
    var bearing = 0
        private set
    var mileage = 0f
        private set
    var duration = 0L
        private set
    var averageSpeed = 0
        private set
    var totalMileage = 0f
        private set
    var totalDuration = 0L
        private set
    private val speeds = ArrayList<Int>()

    /** Speeds and distances are in this unit; setting it tells the listeners. */
    var unit = 0
        set(value) {
            field = value
            onMain { listeners.toList().forEach { it.onUnitChanged(value) } }
        }

    /** A listener hears the current values at once, then every change. */
    fun addOnTripListener(listener: OnTripListener) {
        if (listeners.contains(listener)) return
        listeners.add(listener)
        listener.onUnitChanged(unit)
        notify(listener)
    }

    fun removeOnTripListener(listener: OnTripListener) {
        listeners.remove(listener)
    }

    /** The car reports [speed] and [bearing], driven at that speed for the last [elapsedMillis]. */
    fun update(speed: Int, bearing: Int, elapsedMillis: Long) = onMain {
        this.speed = speed
        this.bearing = bearing
        val distance = speed * elapsedMillis / 3_600_000f
        mileage += distance
        totalMileage += distance
        duration += elapsedMillis
        totalDuration += elapsedMillis
        averageSpeed = if (duration > 0) (mileage * 3_600_000f / duration).toInt() else 0
        speeds.add(0, speed)
        if (speeds.size > SPEED_SAMPLES) speeds.removeAt(speeds.size - 1)
        listeners.toList().forEach { notify(it) }
    }

    private fun notify(listener: OnTripListener) {
        listener.onSpeedChanged(speed)
        listener.onBearingChanged(bearing)
        listener.onMileageChanged(mileage)
        listener.onDurationChanged(duration)
        listener.onAverageSpeedChanged(averageSpeed)
        listener.onTotalMileageChanged(totalMileage)
        listener.onTotalDurationChanged(totalDuration)
        listener.onSpeedListChanged(ArrayList(speeds))
    }

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == handler.looper) block() else handler.post(block)
    }
}
