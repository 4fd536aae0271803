/*
 * Checks the classic layout, started in portrait, where the host ViewPager2 holds three pages: the
 * negative screen, the main page and the applications center. The tests check which fragments each
 * page holds and how the main page's mode buttons and app id choose the header bar and browser.
 * They also check the side panel's all-apps toggle, the image-digit clock in 24- and 12-hour
 * format, and the apps grid. Each test keeps its ActivityController so that teardown can take the
 * activity through pause, stop and destroy.
 */
package com.valdetra.launcher8

import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import android.text.format.DateFormat
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.valdetra.launcher.media.MediaController
import com.valdetra.launcher8.apps.ApplicationsCenter
import com.valdetra.launcher8.base.DateTimeCard
import com.valdetra.launcher8.base.EmptyFragment
import com.valdetra.launcher8.base.Host
import com.valdetra.launcher8.base.MainFragment
import com.valdetra.launcher8.base.SideFragment
import com.valdetra.launcher8.bt.BtAvControlBar
import com.valdetra.launcher8.music.MusicBrowser
import com.valdetra.launcher8.music.MusicControlBar
import com.valdetra.launcher8.style.NegativeScreen
import com.valdetra.launcher8.views.TimeView
import com.valdetra.manger.AutoManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone

/** The classic UI (port configuration): Host pages, main page, side panel, clock and apps grid. */
@RunWith(RobolectricTestRunner::class)
class ClassicHostTest {
    /**
     * Set by start() and read by finish(); null means teardown has nothing to destroy.
     */
    private var controller: ActivityController<MainActivity>? = null

    /**
     * port = true is what picks this classic layout.
     */
    private fun start(): MainActivity = Launch.controller(port = true).also { controller = it }.get()

    /** The classic bars and browsers are shared instances; a finished activity lets them go. */
    @After
    fun finish() {
        // Safe calls, so a test that never started an activity tears down without error.
        controller?.pause()?.stop()?.destroy()
        Launch.settle()
    }

    /**
     * Host.mFragments holds one fragment per pager page, indexed as the pager is: 0 negative
     * screen, 1 main page, 2 applications center.
     */
    private fun host(a: MainActivity) = a.supportFragmentManager.findFragmentById(R.id.host_fragment) as Host
    /**
     * The main page's fragment holds a MainFragment and a SideFragment as children; single() fails
     * if either is missing or appears twice.
     */
    private fun mainPage(a: MainActivity): Fragment = host(a).mFragments[1]
    private fun mainFragment(a: MainActivity) =
        mainPage(a).childFragmentManager.fragments.filterIsInstance<MainFragment>().single()
    private fun sideFragment(a: MainActivity) =
        mainPage(a).childFragmentManager.fragments.filterIsInstance<SideFragment>().single()

    @Test
    fun hostOpensOnMainPageBesideNegativeScreenAndHomeIntentPagesToAppsCenter() {
        val activity = start()
        val pager = activity.findViewById<ViewPager2>(R.id.viewpage)
        // Three pages, opening on the middle one.
        assertEquals(3, pager.adapter!!.itemCount)
        assertEquals(1, pager.currentItem)
        assertTrue(mainFragment(activity).requireView().isShown)
        assertTrue(sideFragment(activity).requireView().isShown)

        // one swipe back: the negative screen
        pager.currentItem = 0
        Launch.settle()
        // The negative screen is the one child of page 0's fragment.
        val negative = host(activity).mFragments[0].childFragmentManager.fragments.single()
        assertTrue(negative is NegativeScreen && negative.isResumed && negative.requireView().isShown)

        // the launcher's own "com.valdetra.home" intent pages to the apps center
        controller!!.newIntent(Intent("com.valdetra.home"))
        // onNewIntent must run through the settle before the pager moves to page 2.
        Launch.settle()
        assertEquals(2, pager.currentItem)
        val apps = host(activity).mFragments[2]
        assertTrue(apps is ApplicationsCenter && apps.isResumed && apps.requireView().isShown)
    }

    @Test
    fun modeButtonsOpenTheAppAndTheAppIdSwapsControlBarAndBrowser() {
        val activity = start()
        val main = mainFragment(activity)
        val view = main.requireView()
        // appId is the main model's value; the mode buttons change it, and so does
        // AutoManager.openAppId below.
        val appId = LauncherApplication.me.mainModel.appId
        fun header() = main.childFragmentManager.findFragmentById(R.id.widget_header)
        fun browser() = main.childFragmentManager.findFragmentById(R.id.widget_main)
        // checkedRadioButtonId shows which mode button the app id maps to.
        val modes = view.findViewById<RadioGroup>(R.id.widget_modes)
        // R.id.widget_main is both the browser's container and the panel that slides; its
        // visibility says whether the panel is open.
        val slide = view.findViewById<View>(R.id.widget_main)

        // the car starts on local music
        assertSame(MusicControlBar.me, header())
        assertSame(MusicBrowser.me, browser())
        assertEquals(R.id.mode_music, modes.checkedRadioButtonId)
        assertEquals(View.GONE, slide.visibility)

        // the control bar's panel switch slides the browser open
        MusicControlBar.me.requireView().findViewById<CheckBox>(R.id.music_ctr_panel).performClick()
        Launch.settle()
        assertEquals(View.VISIBLE, slide.visibility)

        // BT music: the BT bar, no browser, the panel closes
        view.findViewById<RadioButton>(R.id.mode_btav).performClick()
        Launch.settle()
        // Each button sets its app id: BT music 3, the third-party mode 10, local music 8.
        assertEquals(3, appId.value)
        assertTrue(header() is BtAvControlBar)
        assertSame(EmptyFragment.me, browser())
        assertEquals(R.id.mode_btav, modes.checkedRadioButtonId)
        assertEquals(View.GONE, slide.visibility)

        view.findViewById<RadioButton>(R.id.mode_third).performClick()
        Launch.settle()
        assertEquals(10, appId.value)
        assertSame(MediaController.me, header())
        assertEquals(R.id.mode_third, modes.checkedRadioButtonId)

        view.findViewById<RadioButton>(R.id.mode_music).performClick()
        Launch.settle()
        assertEquals(8, appId.value)
        assertSame(MusicControlBar.me, header())
        assertSame(MusicBrowser.me, browser())

        // an app without a mode button (7, online radio) shows the music bars with no mode checked
        AutoManager.requestInstance().openAppId(7)
        // openAppId changes the app id from outside the buttons; the UI follows the id, not the
        // last button pressed.
        Launch.settle()
        assertSame(MusicControlBar.me, header())
        assertSame(MusicBrowser.me, browser())
        // -1 is RadioGroup's value when no button is checked.
        assertEquals(-1, modes.checkedRadioButtonId)
        assertEquals(7, appId.value)
    }

    @Test
    fun sidePanelToggleShowsAndHidesTheAllAppsGrid() {
        val activity = start()
        val side = sideFragment(activity)
        val toggle = side.requireView().findViewById<CheckBox>(R.id.all_apps_panel)
        val allApps = side.requireView().findViewById<View>(R.id.all_apps)
        assertEquals(View.GONE, allApps.visibility)
        assertFalse(toggle.isChecked)

        // The first click checks the toggle and shows the grid; the ApplicationsCenter must then
        // be attached inside it.
        toggle.performClick()
        Launch.settle()
        assertEquals(View.VISIBLE, allApps.visibility)
        assertTrue(side.childFragmentManager.findFragmentById(R.id.all_apps) is ApplicationsCenter)

        toggle.performClick()
        Launch.settle()
        assertEquals(View.GONE, allApps.visibility)
    }

    @Test
    fun dateTimeCardShowsTheTimeInImageDigits() {
        val activity = start()
        val card = sideFragment(activity).childFragmentManager.findFragmentById(R.id.widgets_layout)
        assertTrue(card is DateTimeCard)
        // The card's first child is the TimeView; its first five children are hour tens, hour
        // units, separator, minute tens, minute units.
        val time = (card!!.requireView() as ViewGroup).getChildAt(0) as TimeView
        val digits = (0 until 5).map { time.getChildAt(it) as ImageView }

        // Computes the digit list the clock should show now; index 10 stands for the separator
        // image.
        fun expected(): List<Int> {
            val now = Calendar.getInstance()
            // in 12-hour format noon and midnight show as 12
            val h = if (DateFormat.is24HourFormat(activity)) now[Calendar.HOUR_OF_DAY] else (now[Calendar.HOUR] + 11) % 12 + 1
            val m = now[Calendar.MINUTE]
            return listOf(h / 10, h % 10, 10, m / 10, m % 10)
        }
        // Maps each image to the first resource index 0 to 10 it was created from; first() throws
        // if an image matches none.
        fun shown() = digits.map { img -> (0..10).first { sameImage(img, it) } }

        // the clock refreshes every second; a minute may turn between reading and comparing
        var want = expected()
        // One retry after a second settle, so a minute that turns between reading and comparing
        // does not fail the test.
        if (shown() != want) {
            Launch.settle(1000)
            want = expected()
        }
        assertEquals(want, shown())

        // 12-hour format at half past noon and half past midnight: the zone is set to give that hour now
        Settings.System.putString(activity.contentResolver, Settings.System.TIME_12_24, "12")
        // The default zone is saved so that finally can restore it; other tests in the same JVM
        // read it.
        val zone = TimeZone.getDefault()
        try {
            for (hour in listOf(12, 0)) {
                val day = 86_400_000L
                // Offset that makes local time hour:30:30 now: 1,830,000 ms is 30 min 30 s, and
                // the double modulo keeps the result in [0, day). For example, at 10:00:00 UTC
                // with hour 12, 43,200,000 + 1,830,000 - 36,000,000 = 9,030,000, which is 2 h 30
                // min 30 s ahead.
                val offset = ((hour * 3_600_000L + 1_830_000L - System.currentTimeMillis() % day) % day + day) % day
                // Offsets over half a day become negative, so the zone stays within ±12 h of UTC.
                TimeZone.setDefault(SimpleTimeZone((if (offset > day / 2) offset - day else offset).toInt(), "test"))
                // The 30 seconds of margin leave room for this one-second refresh without the
                // minute turning.
                Launch.settle(1000)
                // In 12-hour format both 12:30 and 00:30 read "12", then the separator, then "30".
                assertEquals(listOf(1, 2, 10, 3, 0), shown())
            }
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    /** The digit images are time_0..time_9, the separator time_10. */
    private fun sameImage(img: ImageView, digit: Int): Boolean {
        // Looks up the drawable id by its name, then compares it with the resource the shadowed
        // drawable was created from; an image with no drawable never matches.
        val id = img.resources.getIdentifier("time_$digit", "drawable", img.context.packageName)
        return img.drawable != null && shadowOf(img.drawable).createdFromResId == id
    }

    @Test
    fun applicationsCenterShowsInstalledLaunchableAppsAlphabeticallyAndTapLaunches() {
        // package names in the other order than the labels
        Launch.install("com.example.a", "Zulu Maps")
        // Label order is the reverse of package order, so the shown order proves the sort is by
        // label.
        Launch.install("com.example.z", "Alpha Radio")
        val activity = start()
        // The home intent moves the pager to the applications center.
        controller!!.newIntent(Intent("com.valdetra.home"))
        Launch.settle()

        val center = host(activity).mFragments[2] as ApplicationsCenter
        val list = center.requireView().findViewById<RecyclerView>(R.id.all_apps_list)
        // Reads the texts of each grid cell and joins them into one list.
        val names = (0 until list.childCount).flatMap { Launch.visibleTexts(list.getChildAt(it)) }
        // Other entries, such as the launcher itself, are filtered out; only the relative order of
        // these two apps is checked.
        assertEquals(listOf("Alpha Radio", "Zulu Maps"), names.filter { it == "Alpha Radio" || it == "Zulu Maps" })

        // as many columns as app_item_size fits across
        val itemSize = activity.resources.getDimensionPixelSize(R.dimen.app_item_size)
        // Integer division floored at one column; for example, a width of 1000 px and an item size
        // of 150 px give 6 columns.
        assertEquals(maxOf(1, list.width / itemSize), (list.layoutManager as GridLayoutManager).spanCount)

        // Drops the starts recorded while starting up, so the next read is the tap's.
        shadowOf(activity).clearNextStartedActivities()
        val zulu = (0 until list.childCount).map { list.getChildAt(it) }.first { "Zulu Maps" in Launch.visibleTexts(it) }
        zulu.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ComponentName("com.example.a", "com.example.a.Main"), started.component)
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER))
    }

}
