/*
 * Shows the current speed and a line chart of recent speeds, both fed by TripManager callbacks.
 * onViewCreated configures the chart once as a bare, non-interactive line with a zero floor. The
 * listener is attached in onResume and removed in onPause. It writes the unit and speed text into
 * their views and replaces the chart's whole data set on each onSpeedListChanged.
 */
package com.valdetra.launcher8.style

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.R
import com.valdetra.manger.TripManager
import syu.base.BaseFragment

/**
 * StyleInfo's second page: the current speed and the line of recent speeds.
 */
class StyleHistoryTrip : BaseFragment(R.layout.auto_style_host_speed) {

    /**
     * Null until onViewCreated finds the chart; without it, onSpeedListChanged does nothing.
     */
    private var mLineChart: LineChart? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mLineChart = view.findViewById(R.id.style_speed_linechat)
        mLineChart?.run {
            setBackgroundColor(Color.TRANSPARENT)
            description?.isEnabled = false
            legend?.isEnabled = false
            setScaleEnabled(false)
            setTouchEnabled(false)
            axisRight?.isEnabled = false
            // Pins the axis floor at zero, so low speeds are drawn against zero and not against
            // the smallest sample.
            axisLeft?.axisMinimum = 0f
        }
    }

    override fun onResume() {
        // The listener calls requireView, so it is attached only while resumed.
        LauncherApplication.me.mTripManager.addOnTripListener(mListener)
        super.onResume()
    }

    override fun onPause() {
        LauncherApplication.me.mTripManager.removeOnTripListener(mListener)
        super.onPause()
    }

    val mListener: TripManager.SimpleTripListener = object : TripManager.SimpleTripListener() {
        override fun onUnitChanged(unit: Int) {
            (requireView().findViewById<View>(R.id.car_speed_unit) as? TextView)?.text =
                getText(if (unit == 1) R.string.speed_unit_mi_h else R.string.speed_unit_km_h)
        }

        override fun onSpeedChanged(speed: Int) {
            (requireView().findViewById<View>(R.id.car_speed) as? TextView)?.text = "$speed"
        }

        override fun onSpeedListChanged(list: ArrayList<Int>) {
            mLineChart?.let {
                // The newest sample comes first in the list and is drawn on the right.
                val entries = list.reversed().mapIndexed { index, value ->
                    Entry(index.toFloat(), value.toFloat())
                }
                // A new data set is built on every update; its label is never drawn because the
                // legend is off.
                val dataSet = LineDataSet(entries, "D0")
                dataSet.setMode(LineDataSet.Mode.LINEAR)
                dataSet.setDrawValues(false)
                dataSet.setDrawCircleHole(false)
                // Circles and value labels are off, so only the plain line is drawn.
                dataSet.setDrawCircles(false)
                it.data = LineData(dataSet)
                // postInvalidate requests the redraw through the view's message queue.
                it.postInvalidate()
            }
        }
    }
}
