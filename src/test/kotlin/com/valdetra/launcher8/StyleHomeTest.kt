/*
 * Robolectric tests of the home screen: StyleHome's weather, volume, shortcuts, PiP buttons and 3D
 * HMI slot, StyleInfo's trip pages, StyleCompass's bearing, and StyleSettings with its colour
 * picker. Each test starts MainActivity through Launch and finds the single StyleHome among the
 * activity's fragments. Its parts are found in the home's child fragment manager. The test then
 * changes shared state (WeatherManager, SoundModel, TripManager, AppViewModel, StyleModel) and
 * settles before reading the views. startedIntents drains the shadow's queue of started
 * activities, so right after start it discards the launch-time intents, and after a tap it returns
 * only what that tap started.
 */
package com.valdetra.launcher8

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.flask.colorpicker.ColorPickerView
import com.valdetra.launcher8.style.ColorPicker
import com.valdetra.launcher8.style.StyleCompass
import com.valdetra.launcher8.style.StyleHome
import com.valdetra.launcher8.style.StyleInfo
import com.valdetra.launcher8.style.StyleModel
import com.valdetra.launcher8.style.StyleSettings
import com.valdetra.launcher8.style.StyleWebHmi
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.sound.SoundModel
import com.valdetra.weather.WeatherManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class StyleHomeTest {

    /**
     * Looked up on every access from the application's provider rather than stored in a field.
     */
    private val appModel get() = LauncherApplication.me.getViewModelProvider()[AppViewModel::class.java]

    /**
     * single() fails if StyleHome is absent or appears twice at the activity's top level.
     */
    private fun home(activity: MainActivity) =
        activity.supportFragmentManager.fragments.filterIsInstance<StyleHome>().single()

    /**
     * generateSequence stops at the first null, so this removes every queued intent and returns
     * them in start order.
     */
    private fun startedIntents(activity: MainActivity): List<Intent> =
        generateSequence { shadowOf(activity).nextStartedActivity }.toList()

    /**
     * Registers pkg/pkg.Main with a MAIN/LAUNCHER filter so launcher queries find it; the BT and
     * vehicle-history shortcuts start such an activity.
     */
    private fun installLauncherApp(pkg: String) {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val component = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    // Weather, volume, the dock shortcuts, the PiP buttons and the 3D vehicle HMI.
    @Test
    fun styleHomeStatusShortcutsAndHmi() {
        installLauncherApp("com.valdetra.bt")
        val activity = Launch.start()
        // Discards what start-up launched so each single() below sees only its own tap.
        startedIntents(activity)
        val homeFragment = home(activity)
        val view = homeFragment.requireView()

        // weather from the WeatherManager, and its changes
        val weather = WeatherManager.initialize(activity).current!!
        // The temperature text is curTem with a degree sign appended.
        assertEquals("${weather.curTem}°", text(view, R.id.weather_temp))
        assertEquals(weather.weather, text(view, R.id.weather))
        WeatherManager.initialize(activity).update(WeatherManager.Weather(WeatherManager.RAIN, "9", "Rain"))
        Launch.settle()
        assertEquals("9°", text(view, R.id.weather_temp))
        assertEquals("Rain", text(view, R.id.weather))
        // RAIN selects drawable w3 as the background; createdFromResId tells which resource the
        // drawable came from.
        assertEquals(R.drawable.w3, shadowOf(view.findViewById<View>(R.id.weather_bg).background).createdFromResId)

        // volume follows SoundModel; the slider sets it through the sound controller
        val sound = LauncherApplication.me.getViewModelProvider()[SoundModel::class.java]
        val slider = view.findViewById<SeekBar>(R.id.vol_progressbar)
        assertEquals(sound.mCurrentVol.value.toString(), text(view, R.id.vol))
        // Setting the volume through the controller reaches SoundModel and from there both the
        // text and the slider.
        AutoManager.requestInstance().soundController.volume(22)
        Launch.settle()
        assertEquals("22", text(view, R.id.vol))
        assertEquals(22, slider.progress)
        // setProgress calls the change listener with fromUser false, and the value still reaches
        // SoundModel and the text.
        slider.progress = 31
        Launch.settle()
        assertEquals(31, sound.mCurrentVol.value)
        assertEquals("31", text(view, R.id.vol))

        // shortcuts
        view.findViewById<View>(R.id.home_music).performClick()
        startedIntents(activity).single().let {
            assertEquals("com.valdetra.music", it.action)
            assertEquals("com.valdetra.media", it.`package`)
        }
        view.findViewById<View>(R.id.home_bt).performClick()       // sendOnClick(515): the BT app
        assertEquals("com.valdetra.bt", startedIntents(activity).single().component?.packageName)
        view.findViewById<View>(R.id.home_settings).performClick() // sendOnClick(557): settings
        assertEquals(Settings.ACTION_SETTINGS, startedIntents(activity).single().action)
        view.findViewById<View>(R.id.home_navi).performClick()     // navi(): the maps app
        // The maps category is on the intent's selector, so it is read there rather than on the
        // intent.
        assertTrue(startedIntents(activity).single().selector!!.hasCategory(Intent.CATEGORY_APP_MAPS))
        view.findViewById<View>(R.id.home_app).performClick()
        Launch.settle()
        // The apps button works through appModel.showApp, which the host fragment turns into its
        // apps view being visible.
        assertEquals(true, appModel.showApp.value)
        val hostView = activity.supportFragmentManager.findFragmentById(R.id.host_fragment)!!.requireView()
        assertEquals(View.VISIBLE, hostView.findViewById<View>(R.id.apps).visibility)
        // Reset so the open grid does not stay set in the shared model.
        appModel.showApp.value = false

        // 3D vehicle HMI in its slot (vehicle_in_home is true)
        assertTrue(homeFragment.childFragmentManager.findFragmentById(R.id.model_3d_widget) is StyleWebHmi)
    }

    // The PiP button flips showCarSpeed 0 <-> 1 (selected and the PiP-apps button hidden at
    // 1); the PiP-apps button opens a closed PiP window, else toggles the app overlay.
    @Test
    fun pipButtons() {
        // StyleModel is process-wide, so its PiP state is set here and restored in finally for the
        // tests that follow.
        StyleModel.pipWindowShowing.value = true
        StyleModel.pipOverlayShowing.value = false
        try {
            val view = home(Launch.start()).requireView()
            val pipBtn = view.findViewById<Button>(R.id.pip_btn)
            val pipApps = view.findViewById<View>(R.id.pip_apps_button)
            assertEquals(0, appModel.showCarSpeed.value)
            assertEquals(View.VISIBLE, pipApps.visibility)

            pipBtn.performClick()
            Launch.settle()
            assertEquals(1, appModel.showCarSpeed.value)
            assertTrue(pipBtn.isSelected)
            assertEquals(View.GONE, pipApps.visibility)
            pipBtn.performClick()
            Launch.settle()
            assertEquals(0, appModel.showCarSpeed.value)
            assertFalse(pipBtn.isSelected)
            assertEquals(View.VISIBLE, pipApps.visibility)

            pipApps.performClick()
            Launch.settle()
            assertEquals(true, StyleModel.pipOverlayShowing.value)
            pipApps.performClick()
            Launch.settle()
            assertEquals(false, StyleModel.pipOverlayShowing.value)

            // With the window closed the PiP-apps button is hidden, yet performClick still reaches
            // it; the click reopens the window and leaves the overlay closed.
            StyleModel.pipWindowShowing.value = false
            Launch.settle()
            assertEquals(View.GONE, pipApps.visibility)
            pipApps.performClick()
            Launch.settle()
            assertEquals(true, StyleModel.pipWindowShowing.value)
            assertEquals(false, StyleModel.pipOverlayShowing.value)
            assertEquals(View.VISIBLE, pipApps.visibility)
        } finally {
            StyleModel.pipWindowShowing.value = true
            StyleModel.pipOverlayShowing.value = false
        }
    }

    // The weather listener lives from resume to pause; an update after the home is
    // gone (the activity destroyed) reaches no listener of it.
    @Test
    fun weatherAfterPausesAndAfterTheHomeIsGone() {
        val controller = Launch.controller()
        val view = home(controller.get()).requireView()
        val weather = WeatherManager.initialize(controller.get())
        // Two pause/resume rounds check that the listener is registered again after each resume,
        // so the update below still reaches the view.
        repeat(2) { controller.pause().resume() }
        weather.update(WeatherManager.Weather(WeatherManager.RAIN, "9", "Rain"))
        Launch.settle()
        assertEquals("9°", text(view, R.id.weather_temp))
        // After destroy the update must run without throwing, though no listener of this home
        // remains; nothing is asserted after it.
        controller.pause().stop().destroy()
        weather.update(WeatherManager.Weather(WeatherManager.SUNNY, "30", "Sunny"))
        Launch.settle()
    }

    // Trip changes while StyleInfo's view is gone (detached, fragment kept) are not
    // written anywhere; the view made again shows the totals.
    @Test
    fun styleInfoTotalsAfterItsViewIsMadeAgain() {
        val home = home(Launch.start())
        val info = home.childFragmentManager.fragments.filterIsInstance<StyleInfo>().single()
        home.childFragmentManager.beginTransaction().detach(info).commitNow()
        // 60 × 3 725 000 ms / 3 600 000 = 62.08, which the view shows truncated as 62.
        LauncherApplication.me.mTripManager.update(60, 0, 3_725_000L)
        Launch.settle()
        home.childFragmentManager.beginTransaction().attach(info).commitNow()
        Launch.settle()
        // The detached fragment saw no updates, so the total must come from TripManager when the
        // view is made again.
        assertEquals("62", text(info.requireView(), R.id.style_speed_trip_value))
    }

    // Three trip pages with their indicator, paging by themselves every 5 s and bouncing
    // back at the last page; total mileage (truncated), unit and total time from the TripManager.
    @Test
    fun styleInfoPagesAndTotals() {
        val activity = Launch.start()
        val info = home(activity).childFragmentManager.fragments.filterIsInstance<StyleInfo>().single()
        val view = info.requireView()
        val pager = view.findViewById<ViewPager2>(R.id.viewPager)
        assertEquals(3, pager.adapter!!.itemCount)
        // A positive width shows the indicator was laid out.
        assertTrue(view.findViewById<View>(R.id.indicator).width > 0)
        assertEquals(0, pager.currentItem)
        // Each settle advances 5 s, one paging step: 0 → 1 → 2, then back 2 → 1 → 0 after bouncing
        // off the last page.
        val pages = listOf(1, 2, 1, 0).map {
            Launch.settle(5000)
            pager.currentItem
        }
        assertEquals(listOf(1, 2, 1, 0), pages)

        val trip = LauncherApplication.me.mTripManager
        trip.update(60, 0, 3_725_000L)      // 62.08 km in 1 h 2 min 5 s
        trip.unit = 0
        Launch.settle()
        assertEquals("62", text(view, R.id.style_speed_trip_value))
        // Hours:minutes of 3 725 s = 1 h 2 min; the 5 s are not shown.
        assertEquals("1:2", text(view, R.id.style_speed_trip_time))
        // 0 days, since the trip time is under a day.
        assertEquals("0 " + activity.getString(R.string.home_day), text(view, R.id.style_speed_trip_day))
        // Changing unit to 1 switches the average-speed unit text to the mi/h string.
        trip.unit = 1
        Launch.settle()
        assertEquals(activity.getString(R.string.speed_unit_mi_h), text(view, R.id.style_speed_average_unit))
    }

    // The bearing's name and degrees follow the TripManager; trip settings opens
    // StyleSettings in the compass' place; trip record opens the vehicle history app.
    @Test
    fun styleCompassBearingSettingsAndRecord() {
        installLauncherApp("com.valdetra.vehiclehistory")
        val activity = Launch.start()
        startedIntents(activity)
        val home = home(activity)
        val compass = home.childFragmentManager.findFragmentById(R.id.style_compass) as StyleCompass
        val view = compass.requireView()
        // The title is the sector name, four spaces, then the degrees.
        assertEquals("N    0°", text(view, R.id.compass_bearing_title))
        // The second argument sets the bearing: 200 falls in the S sector.
        LauncherApplication.me.mTripManager.update(0, 200, 1000)
        Launch.settle()
        assertEquals("S    200°", text(view, R.id.compass_bearing_title))

        view.findViewById<View>(R.id.trip_record_btn).performClick()
        assertEquals("com.valdetra.vehiclehistory", startedIntents(activity).single().component?.packageName)

        // Settings replaces the compass in the same container, so style_compass now yields
        // StyleSettings.
        view.findViewById<View>(R.id.trip_settings_btn).performClick()
        Launch.settle()
        assertTrue(home.childFragmentManager.findFragmentById(R.id.style_compass) is StyleSettings)
    }

    // The eight sectors are 45 degrees wide, centred on the names; 338 and up is north
    // again, and a bearing of 360 or below 0 is wrapped once.
    @Test
    fun compassSectorEdges() {
        val activity = Launch.start()
        val compass = home(activity).childFragmentManager.findFragmentById(R.id.style_compass) as StyleCompass
        val title = compass.requireView().findViewById<TextView>(R.id.compass_bearing_title)
        val trip = LauncherApplication.me.mTripManager
        // North spans 0 ± 22.5, so 338..359 and 0..22 read N; 360 − 360 = 0 and −10 + 360 = 350.
        val shown = listOf(22, 23, 337, 338, 360, -10).map {
            trip.update(0, it, 1000)
            Launch.settle()
            title.text.toString()
        }
        assertEquals(listOf("N    22°", "NE    23°", "NW    337°", "N    338°", "N    0°", "N    350°"), shown)
    }

    // In StyleSettings the auto-pager toggle turns the trip pages' paging off, and the colour
    // picked in the ColorPicker dialog is kept in AppViewModel.mVehicleColor and shown on the button.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun settingsAutoPagerAndVehicleColour() {
        // Native graphics mode is needed so the colour wheel really draws and the swatch bitmap
        // holds real pixels for getPixel below.
        val activity = Launch.start()
        val home = home(activity)
        home.childFragmentManager.findFragmentById(R.id.style_compass)!!.requireView()
            .findViewById<View>(R.id.trip_settings_btn).performClick()
        Launch.settle()
        val settings = home.childFragmentManager.findFragmentById(R.id.style_compass) as StyleSettings
        val auto = settings.requireView().findViewById<View>(R.id.style_settings_auto)
        // Auto paging starts on.
        assertTrue(auto.isSelected)
        auto.performClick()
        Launch.settle()
        assertFalse(auto.isSelected)
        assertEquals(false, appModel.mTripAutoPager.value)
        val info = home.childFragmentManager.fragments.filterIsInstance<StyleInfo>().single()
        // Past one 5 s step the pager stays on page 0, because mTripAutoPager is now false.
        Launch.settle(6000)
        assertEquals(0, info.requireView().findViewById<ViewPager2>(R.id.viewPager).currentItem)

        settings.requireView().findViewById<View>(R.id.vehicle_color_tv).performClick()
        Launch.settle()
        // The ColorPicker is shown under the tag "Confirm".
        val dialog = activity.supportFragmentManager.findFragmentByTag("Confirm") as ColorPicker
        val wheel = dialog.requireView().findViewById<ColorPickerView>(R.id.color_picker_view)
        assertTrue(wheel.width > 0)
        // a tap just right of the wheel's rim, level with its centre: hue 0, full saturation = red
        val radius = minOf(wheel.width, wheel.height) / 2f - 8 * wheel.resources.displayMetrics.density
        val x = wheel.width / 2f + radius + 2
        val y = wheel.height / 2f
        val t = SystemClock.uptimeMillis()
        // DOWN and UP at the same point, 50 ms apart, make a tap.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        Launch.settle()
        assertEquals(Color.RED, appModel.mVehicleColor.value)
        // The button's background is a BitmapDrawable filled with the picked colour, so its centre
        // pixel is red.
        val swatch = settings.requireView().findViewById<View>(R.id.vehicle_color_tv).background as BitmapDrawable
        val bmp = swatch.bitmap
        assertNotNull(bmp)
        assertEquals(Color.RED, bmp.getPixel(bmp.width / 2, bmp.height / 2))

        // the title goes back to the compass
        settings.requireView().findViewById<View>(R.id.style_settings_title).performClick()
        Launch.settle()
        assertTrue(home.childFragmentManager.findFragmentById(R.id.style_compass) is StyleCompass)
    }
}
