/*
 * Shows the current radio station on a launcher card: frequency, band label, unit, station title,
 * cover and favourite state. Prev and next clicks or long presses go to the radio controller.
 * Changes to frequency or city both schedule one delayed title lookup through RadioRes, which
 * fills title, cover and favourite in its callback. The expand button toggles the shared
 * picture-in-picture flag, ignores repeat clicks within a second, and stops being clickable during
 * a call. onResume registers this card for radio icon updates and onPause removes it, so the two
 * must stay paired.
 */
package com.valdetra.launcher8.style.media

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.R
import com.valdetra.launcher8.style.CardFragment
import com.valdetra.launcher8.style.StyleModel
import com.valdetra.launcher8.utils.RadioRes
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.radio.RadioController
import com.valdetra.manger.module.radio.RadioModel
import com.valdetra.manger.module.radio.RadioUtils
import com.valdetra.utils.ActivityUtils

class StyleRadioWidget : CardFragment(R.layout.auto_style_host_radio), View.OnClickListener,
    View.OnLongClickListener, LauncherApplication.UpdateIcon {

    override val bindId: Int = 1
    /**
     * Resolved lazily on first use, from the application's provider rather than this fragment's.
     */
    private val radioModel: RadioModel by lazy {
        LauncherApplication.getMe().getViewModelProvider()
            .get(RadioModel::class.java)
    }
    private var radioPrev: ImageView? = null
    private var radioNext: ImageView? = null
    private var radioFreq: TextView? = null
    private var radioUnit: TextView? = null
    private var radioTitle: TextView? = null
    private var radioCover: ImageView? = null
    private var favorite: Button? = null
    private var mBandTitle: TextView? = null
    var expand: ImageView? = null
    var mFreqIcon: Bitmap? = null
    private var lastClickTime: Long = 0
    private val DOUBLE_CLICK_TIME: Long = 1000

    /**
     * Nullable: with no controller, every prev, next and seek call below silently does nothing.
     */
    private val radioCtr: RadioController? by lazy {
        AutoManager.requestInstance().radioController
    }
    val mHandler by lazy {
        Handler(Looper.getMainLooper())
    }
    /**
     * Looks up the station for the current frequency and city, passing "DEF" when the city is
     * null. A callback with no station clears the title and unselects favourite.
     */
    private val updateTitle = Runnable {
        RadioRes.require()
            .handleRadio(radioModel.mFreq.value, mainModel.city.value ?: "DEF") { station, bitmap ->
                radioTitle?.text = station?.title ?: ""
                radioCover?.setImageBitmap(bitmap)
                favorite?.isSelected = station?.favorite ?: false
            }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        radioPrev = requireView().findViewById(R.id.style_radio_prev)
        radioNext = requireView().findViewById(R.id.style_radio_next)
        radioFreq = requireView().findViewById(R.id.style_radio_freq)
        radioUnit = requireView().findViewById(R.id.style_radio_unit)
        mBandTitle = requireView().findViewById(R.id.style_radio_band_name)
        radioTitle = requireView().findViewById(R.id.style_radio_title)
        radioCover = view.findViewById(R.id.style_radio_cover)
        view.findViewById<View>(R.id.style_radio_search)?.setOnClickListener {
            AutoManager.requestInstance().radioController?.searchStation()
        }

        radioPrev?.setOnClickListener(this)
        radioPrev?.setOnLongClickListener(this)
        radioNext?.setOnClickListener(this)
        radioNext?.setOnLongClickListener(this)
        radioCover?.setOnClickListener {
            ActivityUtils.startActivitySafely(
                requireContext(),
                Intent("com.valdetra.radio").setPackage("com.valdetra.media")
            )
        }
        // freq2Text force-unwraps the band, so a frequency arriving before any band value throws.
        radioModel.mFreq.observe(viewLifecycleOwner) {
            radioFreq?.let { freq ->
                freq.text = RadioUtils.freq2Text(it, radioModel.mBand.value!!)
            }
            val isFM = RadioUtils.isFmFreq(it)
            mBandTitle?.text = if (isFM) "FM" else "AM"
            radioUnit?.text = RadioUtils.unitOfFreq(it)
            // Removing before posting debounces: frequency changes at 0, 100 and 200 ms run only
            // one lookup, at 350 ms.
            mHandler.removeCallbacks(updateTitle)
            mHandler.postDelayed(updateTitle, 150)
        }
        // Shares the same runnable as the frequency observer, so a city change and a frequency
        // change close together still cause a single lookup.
        mainModel.city.observe(viewLifecycleOwner) {
            Log.e("radio", "------------->>>  mainModel.city.observe :  " + it)
            mHandler.removeCallbacks(updateTitle)
            mHandler.postDelayed(updateTitle, 150)
        }
        // This registers before expand is assigned below; the view lifecycle has not started yet,
        // so the first value reaches the observer only after expand exists.
        StyleModel.pipWindowShowing.observe(viewLifecycleOwner) {
            if (it) {
                expand?.background =
                    resources.getDrawable(R.drawable.icon_style_media_expand, null)
            } else {
                expand?.background =
                    resources.getDrawable(R.drawable.icon_style_media_close, null)
            }
        }

        expand = view.findViewById<ImageView?>(R.id.media_expand)?.also {
            it.setOnClickListener {
                // Clicks within DOUBLE_CLICK_TIME of the last accepted one are ignored
                val currentTime = System.currentTimeMillis()
                // lastClickTime starts at 0, so the first click passes. Clicks at 5000 and 6100 ms
                // pass; one at 5800 ms is dropped without updating lastClickTime.
                if (currentTime - lastClickTime > DOUBLE_CLICK_TIME) {
                    lastClickTime = currentTime
                    // Posts true only when the current value is false; both true and null post
                    // false.
                    StyleModel.pipWindowShowing.postValue(StyleModel.pipWindowShowing.value == false)
                }
            }
        }

        // While a call is active the expand button cannot be clicked.
        bluetoothModel.isCalling().observe(viewLifecycleOwner) {
            expand?.isClickable = !it
        }

        favorite = view.findViewById(R.id.favor)
    }

    /**
     * Views are matched by identity; clicks from any other view are ignored.
     */
    override fun onClick(v: View) {
        if (v == radioPrev) {
            radioCtr?.prevStation()
        } else if (v == radioNext) {
            radioCtr?.nextStation()
        }
    }

    /**
     * Returning true consumes the long press, so the matching onClick does not also fire; other
     * views return false.
     */
    override fun onLongClick(v: View): Boolean {
        if (v == radioPrev) {
            radioCtr?.seekPrevStation()
            return true
        }
        if (v == radioNext) {
            radioCtr?.seekNextStation()
            return true
        }
        return false
    }

    /**
     * Only stores the icon; nothing in this card redraws from it.
     */
    override fun onUpdate(icon: Bitmap) {
        mFreqIcon = icon
    }

    override fun onResume() {
        RadioRes.require().addUpdateRadioIconHandler(this)
        // Runs the lookup at once on resume instead of waiting for an observer to post it.
        updateTitle.run()
        super.onResume()
    }

    override fun onPause() {
        RadioRes.require().removeUpdateRadioIconHandler(this)
        super.onPause()
    }
}
