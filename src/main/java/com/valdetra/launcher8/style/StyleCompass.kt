/*
 * Shows a compass screen with a dial and a title giving the current direction name and bearing in
 * degrees. It also has one button that opens a settings fragment, one that starts an activity by
 * package name, and optional latitude and longitude fields in degrees, minutes and seconds.
 * Bearing updates come from the trip manager through a listener attached in onResume and detached
 * in onPause, and each update redraws the dial and rewrites the title. Location comes from a
 * shared view model, observed with the view lifecycle only when a coordinate text view is set at
 * view creation.
 */
package com.valdetra.launcher8.style

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.R
import com.valdetra.launcher8.views.CompassView
import com.valdetra.manger.TripManager
import com.valdetra.manger.module.main.MainModel
import com.valdetra.utils.ActivityUtils
import syu.base.BaseFragment

class StyleCompass : BaseFragment(R.layout.auto_style_host_compass) {

    val mBearingName: Array<String> by lazy {
        resources.getStringArray(R.array.direction)
    }
    /**
     * Created once together with this fragment, with its fragment field pointing back here, so
     * every click on the settings button reuses the same instance.
     */
    val settingsFragent = StyleSettings().apply { fragment = this@StyleCompass }
    var mLatitudeTv: TextView? = null
    var mLongitudeTv: TextView? = null
    val mainModel: MainModel by lazy {
        LauncherApplication.me.getViewModelProvider().get(MainModel::class.java)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Until a bearing arrives, the title shows the first direction name at 0 degrees.
        requireView().findViewById<TextView>(R.id.compass_bearing_title).text =
            "${mBearingName[0]}    0\u00B0"

        view.findViewById<View?>(R.id.trip_settings_btn)?.setOnClickListener {
            startFragmentWithAnimator(
                this,
                settingsFragent,
                R.anim.fade_enter,
                R.anim.fade_exit
            )
        }
        view.findViewById<View?>(R.id.trip_record_btn)?.setOnClickListener {
            ActivityUtils.startActivitySafely(
                requireContext(),
                "com.valdetra.vehiclehistory"
            )
        }

        // The observer is attached only if a coordinate view has been set before the view is
        // created; otherwise location is not shown.
        if (mLatitudeTv != null || mLongitudeTv != null) {
            mainModel.mLocation.observe(viewLifecycleOwner) {
                // Convert decimal degrees to degrees, minutes and seconds
                val gpsFloat = it
                // Index 0 is longitude and index 1 latitude. For 113.5678: degrees 113, 0.5678 ×
                // 60 ≈ 34.07 gives 34 minutes, and 0.07 × 60 ≈ 4 gives 4 seconds, shown as
                // 113°34'4″.
                val lon = gpsFloat[0]
                val lon_du = lon.toInt()
                val lon_fen_tem = (lon - lon_du) * 60f
                val lon_fen = lon_fen_tem.toInt()
                val lon_miao = (lon_fen_tem - lon_fen) * 60
                mLongitudeTv?.also { tv ->
                    tv.text = getString(R.string.trip_longitude_title) + ":" +
                            lon_du.toString() + "\u00B0" + lon_fen.toString() + "'" + "${lon_miao.toInt()}" + "\u2033"
                }
                val lat = gpsFloat[1]
                val lat_du = lat.toInt()
                val lat_fen_tem = (lat - lat_du) * 60f
                val lat_fen = lat_fen_tem.toInt()
                val lat_miao = (lat_fen_tem - lat_fen) * 60f
                mLatitudeTv?.also { tv ->
                    tv.text = getString(R.string.trip_latitude_title) + ":" +
                            lat_du.toString() + "\u00B0" + lat_fen.toString() + "'" + "${lat_miao.toInt()}" + "\u2033"
                }
            }
        }
    }

    override fun onResume() {
        // The listener calls requireView, so it is attached only while resumed, when the view
        // exists.
        LauncherApplication.me.mTripManager.addOnTripListener(mListener)
        super.onResume()
    }

    override fun onPause() {
        LauncherApplication.me.mTripManager.removeOnTripListener(mListener)
        super.onPause()
    }

    val mListener: TripManager.SimpleTripListener = object : TripManager.SimpleTripListener() {
        override fun onBearingChanged(bearing: Int) {
            requireView().findViewById<CompassView>(R.id.compass_info)
                .setBearing(bearing)
            var bearing = bearing
            // Brings a bearing that is one turn out of range into 0 to 359, so 370 becomes 10 and
            // -10 becomes 350; the dial above still gets the raw value.
            if (bearing >= 360) bearing -= 360 else if (bearing < 0) bearing += 360
            // Map the bearing to one of the 8 compass sectors of 45 degrees
            val index = ((bearing + 22.5) / 45f).toInt()
            requireView().findViewById<TextView>(R.id.compass_bearing_title).text =
                "${mBearingName[index % mBearingName.size]}    ${bearing}\u00B0"
        }
    }
}
