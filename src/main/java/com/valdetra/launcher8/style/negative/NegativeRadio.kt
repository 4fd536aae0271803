/*
 * Shows the current radio frequency, band and station cover, and its buttons drive the radio
 * controller. Changes to RadioModel's frequency and to MainModel's city both reschedule one shared
 * runnable on a main-looper handler. Taps on prev/next step through stations, long presses seek,
 * and tapping the cover starts an external radio activity. Between onResume and onPause the
 * fragment is registered with RadioRes for icon updates, and onResume also refreshes the cover at
 * once.
 */
package com.valdetra.launcher8.style.negative

import android.graphics.Bitmap
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.R
import com.valdetra.launcher8.utils.RadioRes
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.main.MainModel
import com.valdetra.manger.module.radio.RadioModel
import com.valdetra.manger.module.radio.RadioUtils
import com.valdetra.utils.ActivityUtils
import syu.base.BaseFragment

class NegativeRadio : BaseFragment(R.layout.style_negative_radio), View.OnClickListener,
    View.OnLongClickListener, LauncherApplication.UpdateIcon {

    private val radioModel by lazy {
        LauncherApplication.me.viewModelProvider.get(RadioModel::class.java)
    }

    private val radioCtr by lazy {
        AutoManager.requestInstance().radioController
    }


    private var radioPrev: ImageView? = null
    private var radioNext: ImageView? = null
    private var radioFreq: TextView? = null
    private var radioUnit: TextView? = null

    var mFreqIcon: Bitmap? = null

    private var mBandTitle: TextView? = null

    private val mainModel by lazy {
        LauncherApplication.me.viewModelProvider.get(MainModel::class.java)
    }

    var radioCover: ImageView? = null

    val mHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Looks up the cover for the current frequency, passing "DEF" when no city is known, and draws
     * the returned bitmap into radioCover; the callback's first argument is ignored.
     */
    private val updateTitle = Runnable {
        RadioRes.require().handleRadio(
            radioModel.mFreq.value,
            mainModel.city.value ?: "DEF"
        ) { _, bitmap ->
            radioCover?.setImageBitmap(bitmap)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        radioPrev = requireView().findViewById(R.id.style_radio_prev)
        radioNext = requireView().findViewById(R.id.style_radio_next)
        radioFreq = requireView().findViewById(R.id.style_radio_freq)
        radioUnit = requireView().findViewById(R.id.style_radio_unit)
        mBandTitle = requireView().findViewById(R.id.style_radio_band_name)
        radioCover = view.findViewById(R.id.style_radio_cover)

        radioPrev?.setOnClickListener(this)
        radioPrev?.setOnLongClickListener(this)
        radioNext?.setOnClickListener(this)
        radioNext?.setOnLongClickListener(this)

        radioCover?.setOnClickListener {
            ActivityUtils.startActivitySafely(requireContext(), Intent("com.valdetra.radio").apply {
                setPackage("com.valdetra.media")
            })
        }


        radioModel.mFreq.observe(viewLifecycleOwner) {
            // The band value is force-unwrapped, so mBand must already hold a value when any
            // frequency arrives.
            radioFreq?.text = RadioUtils.freq2Text(it, radioModel.mBand.value!!)
            // The FM/AM label is derived from the frequency itself, not from mBand.
            val isFm = RadioUtils.isFmFreq(it)
            mBandTitle?.text  = if (isFm) "FM" else  "AM"
            radioUnit?.text = RadioUtils.unitOfFreq(it)


            // Debounce the station title/cover refresh
            mHandler.removeCallbacks(updateTitle)
            // Removing before posting keeps at most one refresh pending; for example, three
            // tunings 50 ms apart produce a single lookup 150 ms after the last.
            mHandler.postDelayed(updateTitle, 150)
        }

        mainModel.city.observe(viewLifecycleOwner) {
            Log.e("radio", "------------->>>  mainModel.city.observe :  $it")
            mHandler.removeCallbacks(updateTitle)
            mHandler.postDelayed(updateTitle, 150)
        }
    }

    override fun onClick(v: View) {
        if (v == radioPrev) {
            radioCtr?.prevStation()
        } else if (v == radioNext) {
            radioCtr?.nextStation()
        }
    }


    override fun onLongClick(v: View): Boolean {
        // Returning true consumes the long press so no click follows, while other views return
        // false and keep default handling.
        return when (v) {
            radioPrev -> {
                radioCtr?.seekPrevStation()
                true
            }

            radioNext -> {
                radioCtr?.seekNextStation()
                true
            }

            else -> false
        }
    }

    override fun onUpdate(icon: Bitmap) {
        // The icon is only stored here; nothing in this class redraws a view from it.
        this.mFreqIcon = icon
    }

    override fun onResume() {
        RadioRes.require().addUpdateRadioIconHandler(this)
        updateTitle.run()
        super.onResume()
    }

    override fun onPause() {
        RadioRes.require().removeUpdateRadioIconHandler(this)
        super.onPause()
    }

    companion object {
        /**
         * A single shared instance is created when the companion object is first loaded.
         */
        val me: NegativeRadio = NegativeRadio()
    }
}
