/*
 * Provides the launcher's home screen, a fragment that wires the PiP toggle, a volume slider,
 * weather, shortcut tiles and an optional 3D vehicle widget. Shared state comes from view models
 * held by LauncherApplication's provider and from StyleModel's two LiveData flags. Together these
 * decide whether the PiP apps button shows and which skin drawable it gets. Views are looked up
 * and observers bound in onViewCreated, and the skin attribute is registered with the skin core
 * only after that. Each resume adds the weather listener and replays the vehicle widget, and each
 * pause removes the listener.
 */
package com.valdetra.launcher8.style

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.valdetra.launcher8.AppViewModel
import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.MainActivity
import com.valdetra.launcher8.PipAccessibility
import com.valdetra.launcher8.R
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.main.MainModel
import com.valdetra.manger.module.sound.SoundModel
import com.valdetra.utils.Utils
import com.valdetra.weather.WeatherManager
import java.util.Calendar
import qin.skin.SkinCore
import qin.skin.item.attr.base.DrawableSkinAttr
import syu.base.BaseFragment

class StyleHome : BaseFragment(R.layout.auto_style_host_home) {

    /**
     * Created once per fragment instance and handed to replayContent on every resume, so the same
     * widget object is reused.
     */
    private val styleVehicle: StyleWebHmi by lazy {
        StyleWebHmi()
    }

    /**
     * Assigned in onViewCreated and written by weatherListener; null before the view exists.
     */
    var weatherIcon: View? = null
    var weatherTemp: TextView? = null
    var weatherName: TextView? = null

    /**
     * Fetched from the application-wide provider rather than the fragment's scope, so other
     * screens using that provider see the same instances.
     */
    val mainModel: MainModel by lazy {
        LauncherApplication.me.getViewModelProvider()[MainModel::class.java]
    }
    val appModel: AppViewModel by lazy {
        LauncherApplication.me.getViewModelProvider()[AppViewModel::class.java]
    }
    val soundModel: SoundModel by lazy {
        LauncherApplication.me.getViewModelProvider()[SoundModel::class.java]
    }

    private var pipAppsBtn: ImageView? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pipBtn = view.findViewById<Button>(R.id.pip_btn)
        // A value of 1 selects the PiP button and hides the apps button; for example, 0 leaves the
        // button unselected and the apps button visible.
        appModel.showCarSpeed.observe(viewLifecycleOwner) {
            pipBtn.isSelected = it == 1
            pipAppsBtn?.isVisible = it != 1
        }
        // Flips the state: 1 (or unset) shows PiP and posts 0, while 0 or a negative value hides PiP and
        // posts 1.
        pipBtn.setOnClickListener {
            // postValue delivers later, so the second read in the postValue argument sees the same
            // value as this first check and both choices stay consistent.
            val showCarSpeed = appModel.showCarSpeed
            if (showCarSpeed.value == null || showCarSpeed.value != 0) {
                if ((showCarSpeed.value ?: 0) >= 0) {
                    PipAccessibility.showPip()
                } else {
                    PipAccessibility.hidePip()
                }
            } else {
                PipAccessibility.hidePip()
            }
            showCarSpeed.postValue(
                if (showCarSpeed.value == null || showCarSpeed.value != 0) {
                    if ((showCarSpeed.value ?: 0) >= 0) {
                        0
                    } else {
                        1
                    }
                } else {
                    1
                }
            )

        }
        weatherIcon = view.findViewById(R.id.weather_bg)
        weatherTemp = view.findViewById(R.id.weather_temp)
        weatherName = view.findViewById(R.id.weather)
        val volText = view.findViewById<TextView>(R.id.vol)
        val volRange: SeekBar = view.findViewById(R.id.vol_progressbar)
        // onProgressChanged does not check fromUser, so progress set here is also sent back to the
        // sound controller.
        soundModel.mCurrentVol.observe(viewLifecycleOwner) {
            volText?.text = it.toString()
            volRange.progress = it
        }
        volRange.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // When soundController is null the change is dropped.
                AutoManager.requestInstance().soundController?.volume(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })

        // Each tile is looked up with a safe call, so a layout without it just skips the listener.
        view.findViewById<View>(R.id.home_app)?.setOnClickListener {
            appModel.showApp.postValue(true)
        }

        view.findViewById<View>(R.id.home_music)?.setOnClickListener {
            val intent = Intent("com.valdetra.music")
            intent.setPackage("com.valdetra.media")
            startActivity(intent)
        }

        view.findViewById<View>(R.id.home_bt)?.setOnClickListener {
            AutoManager.requestInstance().mainController.sendOnClick(515)
        }


        view.findViewById<View>(R.id.home_settings)?.setOnClickListener {
            AutoManager.requestInstance().mainController.sendOnClick(557)
        }

        view.findViewById<View>(R.id.home_navi)?.setOnClickListener {
            AutoManager.requestInstance().mainController.navi()
        }

        // Layouts without a sidebar get top padding read from a system property, with 60 passed as
        // the fallback.
        if (!resources.getBoolean(R.bool.host_has_sidebar)) {
            view.setPadding(
                view.paddingLeft,
                Utils.getPropForInt("sys.lsec.status_bar_height", 60),
                view.paddingRight,
                view.paddingBottom
            )
        }

        pipAppsBtn = view.findViewById(R.id.pip_apps_button)
        // When the window flag is false, the first tap opens the window; otherwise taps flip the
        // overlay. A null window flag takes the flip branch, so a null overlay becomes true.
        pipAppsBtn?.setOnClickListener {
            if (StyleModel.pipWindowShowing.value == false) {
                StyleModel.pipWindowShowing.postValue(true)
            } else {
                StyleModel.pipOverlayShowing.postValue(
                    StyleModel.pipOverlayShowing.value != true
                )
            }
        }
        // Visibility is only managed while showCarSpeed is not 1; at 1 the apps button keeps the
        // hidden state set by the showCarSpeed observer.
        StyleModel.pipWindowShowing.observe(viewLifecycleOwner) {
            pipBtn?.isClickable = it
            if (appModel.showCarSpeed.value == null || appModel.showCarSpeed.value != 1) {
                if (it) {
                    pipAppsBtn?.visibility = View.VISIBLE
                    if (StyleModel.pipOverlayShowing.value == true) {
                        // The shared skin attribute is re-pointed at the expanded or plain icon
                        // and then applied at once through the skin delegate.
                        mSkinAttr.setAttr(
                            "icon_style_pip_apps_expanded", R.drawable.icon_style_pip_apps_expanded
                        )
                    } else {
                        mSkinAttr.setAttr("icon_style_pip_apps", R.drawable.icon_style_pip_apps)
                    }
                    pipAppsBtn?.let { mSkinAttr.apply(it, mSkinCore.skinDelegate) }
                } else {
                    pipAppsBtn?.visibility = View.GONE
                }
            }
        }
        // Icon updates are skipped while the window is not showing, so the icon is re-picked from
        // the overlay flag when the window observer fires again.
        StyleModel.pipOverlayShowing.observe(viewLifecycleOwner) {
            if (StyleModel.pipWindowShowing.value == true) {
                if (it) {
                    mSkinAttr.setAttr(
                        "icon_style_pip_apps_expanded", R.drawable.icon_style_pip_apps_expanded
                    )
                } else {
                    mSkinAttr.setAttr("icon_style_pip_apps", R.drawable.icon_style_pip_apps)
                }
                pipAppsBtn?.let { mSkinAttr.apply(it, mSkinCore.skinDelegate) }
            }
        }
        // The long press is consumed even when the host is not MainActivity, in which case nothing
        // happens.
        view.setOnLongClickListener {
            when (val activity = requireActivity()) {
                is MainActivity -> {
                    activity.startWallpaperActivity()
                }

                else -> {

                }
            }
            true
        }
        pipAppsBtn?.let { mSkinCore.addSkinAttr(it, mSkinAttr) }
    }

    val mSkinCore: SkinCore by lazy {
        SkinCore.skinCore()
    }

    /**
     * Sets the background rather than the image source, and ignores views that are not ImageViews.
     * Both PiP observers share this one object, so the last setAttr call decides the drawable.
     */
    val mSkinAttr: DrawableSkinAttr = object :
        DrawableSkinAttr("icon_style_pip_apps", R.drawable.icon_style_pip_apps) {
        override fun apply(view: View, newDrawable: Drawable) {
            if (view is ImageView) view.background = newDrawable
        }
    }

    override fun onResume() {
        // launchWhenStarted holds the replay until the view lifecycle is started. The replay runs
        // on every resume, not only the first.
        if (resources.getBoolean(R.bool.vehicle_in_home)) {
            viewLifecycleOwner.lifecycleScope.launchWhenStarted {
                replayContent(R.id.model_3d_widget, styleVehicle)
            }
        }
        WeatherManager.initialize(requireActivity()).addOnWeatherChangedListener(weatherListener)
        super.onResume()
    }

    override fun onPause() {
        // Added again on resume, which also shows the current weather at once.
        WeatherManager.initialize(requireActivity()).removeOnWeatherChangedListener(weatherListener)
        super.onPause()
    }

    /**
     * Null weather is ignored. The icon is looked up by name, so an icon value of 3 resolves the
     * drawable w3 in this package, and that name must exist as a drawable.
     */
    private val weatherListener = WeatherManager.OnWeatherChangedListener {
            if (it != null) {
                weatherTemp?.text = it.curTem + "°"
                weatherName?.text = it.weather
                Log.e("ttag", "OnWeatherChangedListener" + it.icon)
                weatherIcon?.background = resources.getDrawable(
                    resources.getIdentifier(
                        "w" + it.icon, "drawable", requireActivity().packageName
                    ), null
                )
            }

        }

    // Moves the system clock ten minutes ahead and reschedules itself every ten seconds.
    var fixTime: Runnable = object : Runnable {
        override fun run() {
            val instance = Calendar.getInstance()
            // Calendar rolls over hours and days, so 23:55 becomes 00:05 on the next day.
            instance.add(Calendar.MINUTE, 10)
            Log.e("Jme3", " =====>>>> set Time !!!")
            (requireContext().getSystemService(Context.ALARM_SERVICE) as AlarmManager).setTime(
                instance.time.time
            )
            mh?.removeCallbacks(this)
            mh?.postDelayed(this, 10000)
        }

    }
}
