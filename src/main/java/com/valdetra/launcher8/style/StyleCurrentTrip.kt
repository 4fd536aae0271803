/*
 * Shows the current trip's figures by listening to TripManager, where each callback writes one
 * value into its TextView. The listener is registered in onResume and removed in onPause, so its
 * requireView calls only run while the view exists. Views are looked up on every callback and
 * skipped when they are missing or are not TextViews.
 */
package com.valdetra.launcher8.style

import android.view.View
import android.widget.TextView
import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.R
import com.valdetra.manger.TripManager
import syu.base.BaseFragment
import java.util.Locale

/**
 * StyleInfo's first page: mileage, driving time and average speed of the current trip.
 */
class StyleCurrentTrip : BaseFragment(R.layout.auto_style_host_trip) {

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
        // unit 1 selects the mile and mi/h labels; any other value selects the kilometre ones.
        override fun onUnitChanged(unit: Int) {
            (requireView().findViewById<View>(R.id.style_negative_mileage_unit) as? TextView)?.text =
                getText(if (unit == 1) R.string.trip_unit_mi else R.string.trip_unit_km)
            (requireView().findViewById<View>(R.id.style_negative_average_unit) as? TextView)?.text =
                getText(if (unit == 1) R.string.speed_unit_mi_h else R.string.speed_unit_km_h)
        }

        override fun onMileageChanged(mileage: Float) {
            (requireView().findViewById<View>(R.id.style_negative_mileage) as? TextView)?.text =
                String.format(Locale.US, "%.2f", mileage)
        }

        override fun onDurationChanged(duration: Long) {
            // Whole minutes, shown as hours and minutes: 5,400,000 ms is "01" and "30".
            val minutes = duration / 60000
            (requireView().findViewById<View>(R.id.style_negative_mileage_duration) as? TextView)?.text =
                String.format(Locale.US, "%02d", minutes / 60)
            (requireView().findViewById<View>(R.id.style_negative_mileage_duration_min) as? TextView)?.text =
                String.format(Locale.US, "%02d", minutes % 60)
        }

        override fun onAverageSpeedChanged(speed: Int) {
            (requireView().findViewById<View>(R.id.style_negative_average) as? TextView)?.text = "$speed"
        }
    }
}
