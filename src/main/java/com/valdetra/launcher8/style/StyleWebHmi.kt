/*
 * Hosts a web page from the app assets and feeds it vehicle state as named string messages over
 * the web view bridge. The page drives the setup through engine_state events. onLoad subscribes to
 * the vehicle color. onStart subscribes to both front doors, adds the trip listener for speed and
 * unit, and pushes the current color. onDestroy removes the trip listener. Every message is sent
 * only while mWebView is non-null. Destroying the fragment also removes the listener and
 * unregisters the receiver.
 */
package com.valdetra.launcher8.style

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.lifecycle.Observer
import com.valdetra.hmi.BaseHmiWindow
import com.valdetra.hmi.Info
import com.valdetra.hmi.InfoManager
import com.valdetra.launcher8.AppViewModel
import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.R
import com.valdetra.manger.TripManager
import com.valdetra.manger.module.main.MainModel
import com.valdetra.manger.module.vehicle.VehicleModel

class StyleWebHmi : BaseHmiWindow() {
    private val appModel: AppViewModel by lazy {
        LauncherApplication.me.getViewModelProvider().get(
            AppViewModel::class.java
        )
    }

    private val vehicleModel: VehicleModel by lazy {
        LauncherApplication.me.getViewModelProvider().get(
            VehicleModel::class.java)
    }

    val mainModel: MainModel by lazy {
        LauncherApplication.me.getViewModelProvider().get(
            MainModel::class.java)
    }

    var cnt = 0

    private val infoManager: InfoManager by lazy {
        InfoManager.getManager()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        mWebView?.let {
            it.loadData("file:///android_asset/hmi/index.html")
            infoManager.registerJsInfoReceiver(it, this)
        }
    }

    /**
     * Each run sends cnt times 10 as the speed and, after the page replies, posts itself again
     * 1000 ms later, so the speeds cycle 0, 10, ... 170 and back to 0.
     */
    val test: Runnable = object : Runnable {
        override fun run() {
            mWebView?.let {
                val v = (cnt * 10).toString();
                it.sendMessage2JsScript("vehicle_speed", v) { v ->
                    Log.e("Hmi", "====>> " + v)
                    mh?.postDelayed(this, 1000)
                    cnt++;
                    cnt %= 18
                }
            }
        }
    }

    private val mListener: TripManager.SimpleTripListener =
        object : TripManager.SimpleTripListener() {
            var sUnit: String = ""

            override fun onSpeedChanged(speed: Int) {
                mWebView?.let {
                    it.sendMessage2JsScript("vehicle_speed", speed.toString())
                }
            }

            override fun onUnitChanged(unit: Int) {
                // Unit 1 selects the miles-per-hour label; any other value falls back to the km/h
                // label.
                sUnit = resources.getString(if (unit == 1) R.string.speed_unit_mi_h else R.string.speed_unit_km_h)
                sUnit.also {
                    mWebView?.let {
                        it.sendMessage2JsScript("vehicle_speed_unit", sUnit)
                    }
                }
            }
        }

    private val mDoorFl: Observer<Boolean> =
        Observer { isOn ->
            mWebView?.let {
                // Both doors share one vehicle_door message whose value names the action and the
                // door, for example true gives open_fl.
                it.sendMessage2JsScript("vehicle_door", if (isOn) "open_fl" else "close_fl")
            }
        }

    private val mDoorFr: Observer<Boolean> =
        Observer { isOn ->
            mWebView?.let {
                it.sendMessage2JsScript("vehicle_door", if (isOn) "open_fr" else "close_fr")
            }
        }

    private val mColorHandler: Observer<Int?> =
        Observer { color -> fixColor(color!!) }

    override fun onDestroy() {
        // Removed here as well, so speed updates stop even if the page never sent its onDestroy
        // event.
        LauncherApplication.me.mTripManager.removeOnTripListener(mListener)
        mWebView?.let {
            infoManager.unregisterJsInfoReceiver(it, this)
        }
        super.onDestroy()
    }

    override fun onResume() {
        Log.e("Hmi", "====>> onResume " + mWebView)
        super.onResume()
    }

    override fun onPause() {
        Log.e("Hmi", "====>> onPause " + mWebView)
        super.onPause()
    }

    override fun onDetach() {
        Log.e("Hmi", "====>> onDetach ")
        super.onDetach()
    }

    override fun onDestroyView() {
        Log.e("Hmi", "====>> onDestroyView")
        super.onDestroyView()
    }

    // ARGB int to "#RRGGBBAA"
    private fun fixColor(color: Int) {
        // Example: 0xFF3366CC splits into a=FF, r=33, g=66, b=CC and is sent as #3366CCFF; masking
        // with 0xff keeps each channel in 0..255 even though the int is negative.
        val a = color shr 24 and 0xff
        val r = color shr 16 and 0xff
        val g = color shr 8 and 0xff
        val b = color and 0xff
        mWebView?.let {
            val string = String.format("#%02X%02X%02X%02X", r, g, b, a)
            it.sendMessage2JsScript("vehicle_color", string)
        }
    }

    override fun onReceive(info: Info) {
        Log.e("Hmi", "====>> onReceive info: " + info + " ")
        // Only engine_state events are handled; other events and a null value are ignored, and
        // onEnable and onDisable do nothing.
        if (info.event == "engine_state") {
            var state = info.value
            state?.let {
                when (state) {
                    "onLoad" -> {
                        // Tied to the view lifecycle, so the page gets the current color once the
                        // owner is active and again on every change.
                        appModel.mVehicleColor.observe(viewLifecycleOwner, mColorHandler)
                    }
                    "onStart" -> {
                        vehicleModel.mDoorLf.observe(getViewLifecycleOwner(), mDoorFl)
                        vehicleModel.mDoorRf.observe(getViewLifecycleOwner(), mDoorFr)

                        LauncherApplication.me.mTripManager
                            .addOnTripListener(mListener)

                        // Sends the stored color at once, so the page shows it without waiting for
                        // a change.
                        var color = appModel.mVehicleColor.value
                        color?.let {
                            fixColor(color)
                        }
                    }
                    "onEnable" -> {

                    }
                    "onDisable" -> {

                    }
                    "onDestroy" -> {
                        // Only the trip listener is removed here; the door and color observers
                        // stay until the view lifecycle ends.
                        LauncherApplication.me.mTripManager
                            .removeOnTripListener(mListener)
                    }
                }
            }
        }
    }

}
