/*
 * A fragment showing a compact radio bar with the frequency, unit, band icon, station title and
 * cover. Taps on prev/next step through stations and long presses seek, via the shared radio
 * controller. Frequency and city changes from app-wide view models both schedule the same delayed
 * title lookup on a main-thread handler. That lookup queries the radio provider off the main
 * thread and then updates the title and cover on the main thread. A checkbox is kept in two-way
 * sync with the parent fragment's slide state.
 */
package com.valdetra.launcher8.radio

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.R
import com.valdetra.launcher8.base.MainFragment
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.main.MainModel
import com.valdetra.manger.module.radio.RadioController
import com.valdetra.manger.module.radio.RadioModel
import com.valdetra.manger.module.radio.RadioUtils
import com.valdetra.radio.provider.RadioProviderUtils
import com.valdetra.utils.BitmapUtils
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import syu.base.BaseFragment

class RadioControlBar : BaseFragment(R.layout.radio_ctrl_bar), View.OnClickListener, View.OnLongClickListener {

    /**
     * Taken from the application-wide provider, so this instance is shared with other screens
     * rather than scoped to this fragment.
     */
    private val radioModel: RadioModel by lazy {
        LauncherApplication.me.viewModelProvider[RadioModel::class.java]
    }
    /**
     * Nullable, so every call below goes through ?. and a tap does nothing while no controller is
     * available.
     */
    private val radioCtr: RadioController? by lazy {
        AutoManager.requestInstance().radioController
    }
    private val mainModel: MainModel by lazy {
        LauncherApplication.me.viewModelProvider[MainModel::class.java]
    }

    private var pannelSwitch: CheckBox? = null
    private var radioPrev: ImageView? = null
    private var radioNext: ImageView? = null
    private var radioFreq: TextView? = null
    private var radioUnit: TextView? = null
    private var radioType: ImageView? = null
    private var radioTitle: TextView? = null
    var radioCover: ImageView? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pannelSwitch = view.findViewById(R.id.radio_ctr_pannel_switch)
        radioPrev = view.findViewById(R.id.radio_ctr_prev)
        radioNext = view.findViewById(R.id.radio_ctr_next)
        radioFreq = view.findViewById(R.id.radio_ctr_freq)
        radioUnit = view.findViewById(R.id.radio_ctr_unit)
        radioTitle = view.findViewById(R.id.radio_ctr_channel_title)
        radioType = view.findViewById(R.id.radio_ctr_band_name)
        radioCover = view.findViewById(R.id.radio_ctr_cover)
        // Both buttons share one click and one long-click listener; onClick and onLongClick tell
        // them apart by comparing the view reference.
        radioPrev?.setOnClickListener(this)
        radioPrev?.setOnLongClickListener(this)
        radioNext?.setOnClickListener(this)
        radioNext?.setOnLongClickListener(this)

        // Opens the radio app's activity in a new task; any exception from starting it is caught
        // and the tap has no further effect.
        radioCover?.setOnClickListener {
            try {
                val activity = requireActivity()
                val intent = Intent("com.valdetra.radio").apply {
                    setPackage("com.valdetra.radio")
                    addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED or Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                activity.startActivity(intent)
            } catch (e: Exception) {
            }
        }

        radioModel.mFreq.observe(viewLifecycleOwner) { freq ->
            radioFreq?.let {
                it.text = RadioUtils.freq2Text(freq, radioModel.mBand.value!!)  //频率文本
            }
            val isFm = RadioUtils.isFmFreq(freq)
            radioType?.let {
                it.setImageResource(if (isFm) R.drawable.radio_ctr_fm else R.drawable.radio_ctr_am)  //频率波段
            }
            radioUnit?.let {
                it.text = RadioUtils.unitOfFreq(freq)  //频率单位
            }
            // Debounce: each change cancels the pending lookup and reschedules it, so changes at
            // 0, 100 and 200 ms during a seek give one lookup at 500 ms.
            mHandler.removeCallbacks(updateTitle)
            mHandler.postDelayed(updateTitle, 300)
        }

        // Null when the parent is not a MainFragment, in which case the switch neither publishes
        // nor receives slide state.
        val mainFragment = parentFragment as? MainFragment
        // Two-way sync: a user toggle is posted to the parent's state, whose observer writes it
        // back; CompoundButton only notifies on an actual state change, so the echo does not loop.
        pannelSwitch?.setOnCheckedChangeListener {_, isChecked ->
            mainFragment?.mSlideState?.postValue(isChecked)
        }
        mainFragment?.mSlideState?.observe(viewLifecycleOwner) {
            pannelSwitch?.isChecked = it
        }

        // A city change needs the same lookup, because stations are matched by city as well as
        // frequency.
        mainModel.city.observe(viewLifecycleOwner) { city ->
            Log.e("radio", "------------->>>  mainModel.city.observe :  $city")
            mHandler.removeCallbacks(updateTitle)
            mHandler.postDelayed(updateTitle, 300)
        }
    }

    override fun onClick(v: View) {
        when (v) {
            radioPrev -> { radioCtr?.prevStation() }
            radioNext -> { radioCtr?.nextStation() }
        }
    }

    /**
     * Returning true consumes the long press, so no short click follows the seek; other views
     * return false.
     */
    override fun onLongClick(v: View): Boolean = when (v) {
        radioPrev -> { radioCtr?.seekPrevStation(); true }
        radioNext -> { radioCtr?.seekNextStation(); true }
        else -> false
    }

    override fun onDestroyView() {
        // A lookup still pending would run after the view (and maybe the fragment) is gone.
        mHandler.removeCallbacks(updateTitle)
        super.onDestroyView()
    }

    /**
     * Bound to the main looper, so updateTitle runs on the UI thread and its fallback branch can
     * touch views directly.
     */
    val mHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    // Looks up the station for the current city and frequency, then shows its title and cover
    val updateTitle = Runnable {
        // Values are read when the runnable runs, not when it was posted, so the lookup uses the
        // latest frequency and city.
        val freq = radioModel.mFreq.value
        val city = mainModel.city.value
        if (city != null && freq != null) {
            // The provider query runs on the IO dispatcher, and the result is applied to the views
            // on the Main dispatcher; the query is dropped when the view is destroyed before it starts.
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                val resolver = requireContext().contentResolver
                val stationList = RadioProviderUtils.findRadioByCityAndFreq(resolver, city, freq)
                // When no station matches, the title is cleared and the default icon is shown.
                if (stationList.isNotEmpty()) {
                    // Only the first matching station is shown.
                    val station = stationList[0]
                    // The stored cover value gets ".png" appended to form the file path; a null
                    // cover, or a bitmap that fails to load, falls back to the default icon.
                    val cover: Bitmap? = station?.cover?.let {
                        Log.e("radio", "-------------cover: ${it}.png  ${File("${it}.png").exists()}")
                        BitmapUtils.loadBitmap("${it}.png")
                    }
                    Log.e("radio", "-------------cover bitmap: ${cover}")
                    CoroutineScope(Dispatchers.Main).launch {
                        radioTitle?.text = station?.title ?: ""
                        if (cover != null) {
                            radioCover?.setImageBitmap(cover)
                        } else {
                            radioCover?.setImageResource(R.drawable.radio_station_icon)
                        }
                    }
                } else CoroutineScope(Dispatchers.Main).launch {
                    radioTitle?.text = ""
                    radioCover?.setImageResource(R.drawable.radio_station_icon)
                }
            }
        } else {
            radioTitle?.text = ""
            radioCover?.setImageResource(R.drawable.radio_station_icon)
        }
    }

    companion object {
        /**
         * Created lazily on first access, after which every caller of me gets this same instance.
         */
        val me by lazy { RadioControlBar() }
    }

}
