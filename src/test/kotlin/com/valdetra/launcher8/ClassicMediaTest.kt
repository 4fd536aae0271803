/*
 * Checks the classic layout's media side through the live models that feed it. The covered views
 * are the negative screen's trip gauges, volume, spectrum, Bluetooth icon and per-source media
 * card, the music and radio browsers, and the control bars of each source. Tests change the models
 * directly (trip manager, sound, Bluetooth, radio, media manager) or through AutoManager, then
 * settle or wait and read views, drawables and private meter state. Shared control-bar and browser
 * instances outlive an activity, so teardown destroys the activity. The radio tests also rebind
 * those instances' lazy models to the current application. Several tests only require that closing
 * the launcher while background work runs raises nothing.
 */
package com.valdetra.launcher8

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.LevelListDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.github.mikephil.charting.charts.LineChart
import com.valdetra.launcher.media.Id3
import com.valdetra.launcher.media.MediaApp
import com.valdetra.launcher.media.MediaController
import com.valdetra.launcher.media.MediaManager
import com.valdetra.launcher8.base.Host
import com.valdetra.launcher8.base.MainFragment
import com.valdetra.launcher8.bt.BtAvControlBar
import com.valdetra.launcher8.music.MusicBrowser
import com.valdetra.launcher8.music.MusicControlBar
import com.valdetra.launcher8.radio.RadioBrowser
import com.valdetra.launcher8.radio.RadioControlBar
import com.valdetra.launcher8.style.NegativeScreen
import com.valdetra.launcher8.style.negative.NegativeBtMusic
import com.valdetra.launcher8.style.negative.NegativeMedia
import com.valdetra.launcher8.style.negative.NegativeMusic
import com.valdetra.launcher8.style.negative.NegativeOnline
import com.valdetra.launcher8.style.negative.NegativeRadio
import com.valdetra.launcher8.views.VisualzerView
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.bt.BluetoothModel
import com.valdetra.manger.module.radio.RadioController
import com.valdetra.manger.module.radio.RadioUtils
import com.valdetra.manger.module.sound.SoundModel
import com.valdetra.media.MediaFiles
import com.valdetra.media.provider.MediaProvider
import com.valdetra.radio.provider.RadioProvider
import com.valdetra.utils.Utils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowContentResolver
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.GraphicsMode
import qin.widgets.meter.Meter
import java.io.File

/** The classic UI (port configuration): negative screen, music and radio browsers, control bars. */
@RunWith(RobolectricTestRunner::class)
class ClassicMediaTest {
    /**
     * Set by start() and read by finish(); a test that destroys the activity itself sets it to
     * null so teardown does not destroy it twice.
     */
    private var controller: ActivityController<MainActivity>? = null

    /**
     * port = true picks the classic layout.
     */
    private fun start(): MainActivity = Launch.controller(port = true).also { controller = it }.get()

    /** The classic bars and browsers are shared instances; a finished activity lets them go. */
    @After
    fun finish() {
        // Safe calls, so tests that already destroyed the activity and cleared the controller tear
        // down quietly.
        controller?.pause()?.stop()?.destroy()
        Launch.settle()
    }

    private fun host(a: MainActivity) = a.supportFragmentManager.findFragmentById(R.id.host_fragment) as Host
    private fun mainFragment(a: MainActivity) =
        host(a).mFragments[1].childFragmentManager.fragments.filterIsInstance<MainFragment>().single()
    private fun header(a: MainActivity) = mainFragment(a).childFragmentManager.findFragmentById(R.id.widget_header)

    /** Swipes to the negative screen and waits out its start-up sweep and the loading of its animation. */
    private fun negativeScreen(a: MainActivity): NegativeScreen {
        // Page 0 of the host pager is the negative screen.
        a.findViewById<ViewPager2>(R.id.viewpage).currentItem = 0
        // Two seconds of settle time cover the screen's start-up sweep before any reading.
        Launch.settle(2000)
        val negative = host(a).mFragments[0].childFragmentManager.fragments.single() as NegativeScreen
        val anim = negative.requireView().findViewById<ImageView>(R.id.style_negative_animation)
        // Polls until the animation's drawable exists, since its frames arrive from background
        // work.
        Launch.waitFor("animation frames") { anim.drawable != null }
        return negative
    }

    /** Lists and animation frames load on background threads. */
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /**
     * Compares the resource id looked up by name with the one the shadowed drawable was created
     * from; an empty image never matches.
     */
    private fun shows(img: ImageView, drawableName: String): Boolean {
        val id = img.resources.getIdentifier(drawableName, "drawable", img.context.packageName)
        return img.drawable != null && shadowOf(img.drawable).createdFromResId == id
    }

    /**
     * Only the rows that exist as children, in child order.
     */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }

    /**
     * Inserts one audio row with path /music/<name>.mp3 and returns the new row's id, the last
     * segment of the URI the provider hands back.
     */
    private fun insertAudio(name: String, artist: String, duration: Int, favorite: Boolean = false): Long {
        val uri = LauncherApplication.me.contentResolver.insert(MediaProvider.AUDIO_URI, ContentValues().apply {
            put(MediaProvider.PATH, "/music/$name.mp3")
            put(MediaProvider.DISPLAY_NAME, name)
            put(MediaProvider.ARTIST, artist)
            put(MediaProvider.DURATION, duration)
            put(MediaProvider.FAVORITE, if (favorite) 1 else 0)
        })!!
        // Throws if the provider returns no URI or a non-numeric last segment.
        return uri.lastPathSegment!!.toLong()
    }

    /**
     * Each id is inserted into the music play list in argument order, which becomes the order the
     * play list shows.
     */
    private fun addToPlayList(vararg ids: Long) = ids.forEach {
        LauncherApplication.me.contentResolver.insert(
            MediaProvider.listUri(MediaProvider.LIST_MUSIC),
            ContentValues().apply { put(MediaProvider.SOURCE_ID, it) })
    }

    @Test
    fun negativeScreenShowsTripSoundAndBluetoothState() {
        val activity = start()
        val v = negativeScreen(activity).requireView()
        // The models come from the application's provider, the same instances the screen observes.
        val models = LauncherApplication.me.getViewModelProvider()
        val sound = models[SoundModel::class.java]
        val trip = LauncherApplication.me.mTripManager

        // 95 km/h for 1.5 h, heading 350 degrees
        trip.update(95, 350, 5_400_000)
        // Half a second lets the gauges and texts update.
        Launch.settle(500)
        assertEquals(View.GONE, v.findViewById<View>(R.id.speed_value_h).visibility)
        assertTrue(shows(v.findViewById(R.id.speed_value_m), "speed_number_9"))
        assertTrue(shows(v.findViewById(R.id.speed_value_l), "speed_number_5"))
        // Meter has no public getter for tick, so the private field is read by reflection; at 95
        // km/h it holds 95_000.
        assertEquals(95_000, tick(v.findViewById(R.id.style_speed_level)))
        assertEquals(95_000, tick(v.findViewById(R.id.style_speed_pointer)))
        // The mileage is 95 km/h for 1.5 h, which is 142.50; the duration reads "01" hours and
        // "30" minutes.
        assertEquals("142.50", text(v, R.id.style_negative_mileage))
        assertEquals("01", text(v, R.id.style_negative_mileage_duration))
        assertEquals("30", text(v, R.id.style_negative_mileage_duration_min))
        assertEquals("95", text(v, R.id.style_negative_average))
        // 350 degrees is within the north sector
        assertEquals("N    350°", text(v, R.id.compass_bearing_title))

        // moving: the level animation runs through the level-list frames
        val anim = v.findViewById<ImageView>(R.id.style_negative_animation)
        assertTrue(anim.drawable is LevelListDrawable)
        // Two level readings 200 ms apart must differ while the vehicle moves.
        val level = anim.drawable.level
        Launch.settle(200)
        assertNotEquals(level, anim.drawable.level)

        // stopping stops it; the chart shows the speeds oldest first, its scale grown to the peak
        trip.update(0, 350, 1000)
        // The settle lets the stop reach the animation before its level is read.
        Launch.settle(100)
        val stopped = anim.drawable.level
        Launch.settle(200)
        assertEquals(stopped, anim.drawable.level)
        val chart = v.findViewById<LineChart>(R.id.style_speed_linechat)
        // The speed of 0 appends a second point after 95.
        assertEquals(listOf(95f, 0f), chart.data!!.dataSets[0].entries.map { it.y })
        // 105 is above the 95 peak; after the 0 update the maximum stays there.
        assertEquals(105f, chart.axisLeft.mAxisMaximum)

        // unit 1 switches the unit label to miles per hour.
        trip.unit = 1
        Launch.settle()
        assertEquals(activity.getString(R.string.speed_unit_mi_h), text(v, R.id.style_negative_speed_unit))

        // volume: 27 is 9 of 18 steps from green to red; mute shows 00 in red
        AutoManager.requestInstance().soundController.volume(27)
        // The set volume passes through the sound controller and needs a settle to reach the view.
        Launch.settle()
        assertEquals("27", text(v, R.id.style_negative_vol))
        assertEquals(Utils.blendColor(Color.GREEN, Color.RED, 9, 18),
            (v.findViewById<View>(R.id.style_negative_vol_color).background as ColorDrawable).color)
        // Set on the main thread, LiveData notifies its active observers at once, so these checks
        // need no settle.
        sound.isMute.value = true
        assertEquals("00", text(v, R.id.style_negative_vol))
        assertEquals(Color.RED, v.findViewById<TextView>(R.id.style_negative_vol).currentTextColor)

        // spectrum bars rise with the samples
        val bars = v.findViewById<VisualzerView>(R.id.style_test)
        // With no samples yet, no bar is drawn above zero height.
        assertEquals(0f, tallestBar(bars), 0.01f)
        // Eight equal samples; the tallest bar must then fill the view's height within one pixel.
        sound.spectrumData.value = IntArray(8) { 8388607 / 50 }
        assertEquals(bars.height.toFloat(), tallestBar(bars), 1f)

        // BT icon: disconnected (0) and 6 show the "n" icon, connected the "p" icon
        val bt = models[BluetoothModel::class.java].bluetoothState
        val btIcon = v.findViewById<ImageView>(R.id.style_negative_bt_status)
        assertTrue(shows(btIcon, "style_negative_bt_n"))
        // Each value is set on the main thread, so the icon changes before the next check.
        bt.value = 2
        assertTrue(shows(btIcon, "style_negative_bt_p"))
        bt.value = 6
        assertTrue(shows(btIcon, "style_negative_bt_n"))
    }

    @Test
    fun negativeScreenFollowsEverySpeedWhileMoving() {
        val v = negativeScreen(start()).requireView()
        // a return to the speed at which moving began is shown too
        for (speed in listOf(87, 132, 87)) {
            LauncherApplication.me.mTripManager.update(speed, 0, 1000)
            Launch.settle(500)
        }
        // 87 has two digits, so the hundreds digit stays hidden; the readings are those of the
        // final 87.
        assertEquals(View.GONE, v.findViewById<View>(R.id.speed_value_h).visibility)
        assertTrue(shows(v.findViewById(R.id.speed_value_m), "speed_number_8"))
        assertTrue(shows(v.findViewById(R.id.speed_value_l), "speed_number_7"))
        assertEquals(87_000, tick(v.findViewById(R.id.style_speed_level)))
    }

    /**
     * Leaving page 0 stops the animation; returning while still moving starts it again after the
     * start-up sweep.
     */
    @Test
    fun negativeScreenAnimationStopsWhileAwayAndRunsAgainOnReturn() {
        val activity = start()
        val anim = negativeScreen(activity).requireView().findViewById<ImageView>(R.id.style_negative_animation)
        LauncherApplication.me.mTripManager.update(60, 0, 1000)
        Launch.settle(500)
        val pager = activity.findViewById<ViewPager2>(R.id.viewpage)
        // Moves to the main page while speed 60 is still reported.
        pager.currentItem = 1
        Launch.settle(500)
        // Two readings 200 ms apart are equal while the screen is away.
        val away = anim.drawable.level
        Launch.settle(200)
        assertEquals(away, anim.drawable.level)
        // still moving: after the start-up sweep the animation runs again
        pager.currentItem = 0
        // Two seconds cover the start-up sweep on return.
        Launch.settle(2000)
        val back = anim.drawable.level
        Launch.settle(200)
        assertNotEquals(back, anim.drawable.level)
    }

    /**
     * This test asserts nothing: it passes if the trip update after the activity is gone throws
     * nothing.
     */
    @Test
    fun negativeScreenLeftDuringItsStartUpSweepTakesNoTripUpdatesOnceGone() {
        val pager = start().findViewById<ViewPager2>(R.id.viewpage)
        // Half a second on the screen falls within its start-up sweep; the pager then moves away.
        pager.currentItem = 0
        Launch.settle(500)
        pager.currentItem = 1
        Launch.settle(2000)
        // The controller is cleared after destroying, so teardown does not destroy it again.
        controller!!.pause().stop().destroy()
        controller = null
        Launch.settle()
        // The update reaches the trip manager after every view of the negative screen is gone.
        LauncherApplication.me.mTripManager.update(50, 90, 1000)
    }

    @Test
    fun negativeScreenLeftWhileItsFramesLoadCrashesNothing() {
        // Launch.crashesDuring returns the Throwables raised while the block runs; the list must
        // be empty.
        assertEquals(emptyList<Throwable>(), Launch.crashesDuring {
            start().findViewById<ViewPager2>(R.id.viewpage).currentItem = 0
            // Only 50 ms on the screen, so the frames are still loading when the activity is
            // destroyed.
            Launch.settle(50)
            controller!!.pause().stop().destroy()
            controller = null
            // Sleeping and settling ten times gives background loading about a second to finish
            // and post its result after destroy.
            repeat(10) { Thread.sleep(100); Launch.settle(100) }
        })
    }

    /**
     * Reflection on Meter's private tick field; the gauge tests compare it with the speed times
     * 1000.
     */
    private fun tick(meter: Meter): Int =
        Meter::class.java.getDeclaredField("tick").apply { isAccessible = true }.getInt(meter)

    /** Height of the tallest bar the view draws. */
    private fun tallestBar(view: View): Float {
        // A Canvas with no bitmap; this override records every round rect the view draws, and all
        // other calls do what a plain Canvas does.
        var tallest = 0f
        view.draw(object : Canvas() {
            // Only round rects are counted, so the result is the height of the tallest such shape
            // the view's draw produces.
            override fun drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) {
                tallest = maxOf(tallest, rect.height())
            }
        })
        return tallest
    }

    /**
     * Cycles through the app ids, each of which must show its own card type in the media_widget
     * slot.
     */
    @Test
    fun negativeScreenMediaCardFollowsTheAppId() {
        val activity = start()
        val negative = negativeScreen(activity)
        fun card() = negative.childFragmentManager.findFragmentById(R.id.media_widget)
        assertTrue(card() is NegativeMusic)
        // Pairs of app id and card type: 1 radio, 3 BT music, 10 third-party media, 7 online, and
        // back to 8 local music.
        val cards = listOf(1 to NegativeRadio::class.java, 3 to NegativeBtMusic::class.java,
            10 to NegativeMedia::class.java, 7 to NegativeOnline::class.java, 8 to NegativeMusic::class.java)
        for ((appId, type) in cards) {
            AutoManager.requestInstance().openAppId(appId)
            // 600 ms lets the card swap and the new card's view attach before isShown is read.
            Launch.settle(600)
            // The message names the card actually found, to help when the assertion fails.
            assertTrue("app $appId shows ${card()}", type.isInstance(card()) && card()!!.requireView().isShown)
            if (appId == 1) {
                val radio = card()!!.requireView()
                assertEquals("88.00", text(radio, R.id.style_radio_freq))
                assertEquals("FM", text(radio, R.id.style_radio_band_name))
            }
        }
    }

    @Test
    fun musicBrowserListsPlayListAllAndFavouritesAndMarksThePlayingRow() {
        val activity = start()
        val alpha = insertAudio("Alpha", "Ann", 185_000, favorite = true)
        insertAudio("Bravo", MediaFiles.UNKNOWN, 120_000)
        val charlie = insertAudio("Charlie", "Cid", 90_000)
        // Charlie is added before Alpha, so the play list shows Charlie first.
        addToPlayList(charlie, alpha)

        // the music bar's panel switch slides the browser open
        MusicControlBar.me.requireView().findViewById<CheckBox>(R.id.music_ctr_panel).performClick()
        Launch.settle()
        val browser = MusicBrowser.me.requireView()
        val list = browser.findViewById<RecyclerView>(R.id.songs_list)
        fun titles() = rows(list).map { text(it, R.id.music_item_title) }

        browser.findViewById<RadioButton>(R.id.list_all).performClick()
        // The list loads off the main thread, so the test polls instead of settling once.
        Launch.waitFor("all audios") { titles() == listOf("Alpha", "Bravo", "Charlie") }
        // Bravo's artist is MediaFiles.UNKNOWN, which shows as the artist_unknown string.
        assertEquals(listOf("Ann", activity.getString(R.string.artist_unknown), "Cid"),
            rows(list).map { text(it, R.id.music_item_artist) })

        browser.findViewById<RadioButton>(R.id.list_favorites).performClick()
        Launch.waitFor("favourites") { titles() == listOf("Alpha") }

        // the first tab, the play list
        browser.findViewById<RadioGroup>(R.id.list_group).getChildAt(0).performClick()
        // The first child of the tab group is the play list tab; the rows follow insertion order.
        Launch.waitFor("play list") { titles() == listOf("Charlie", "Alpha") }

        // a tap plays the song; its row is marked
        rows(list)[1].performClick()
        // Row 1 is Alpha; once it plays, only its row is selected.
        Launch.waitFor("playing row") { rows(list).map { it.isSelected } == listOf(false, true) }
        // The played song is checked by database id, not by its title.
        assertEquals(alpha, LauncherApplication.me.musicPresenter.playingSong?.id)
    }

    /** Opens the radio source and slides its browser open with the radio bar's panel switch. */
    private fun openRadioList(): RecyclerView {
        // App id 1 is the radio source, whose header is RadioControlBar.
        AutoManager.requestInstance().openAppId(1)
        Launch.settle()
        // The bar's panel switch opens the radio browser; its list is returned.
        RadioControlBar.me.requireView().findViewById<CheckBox>(R.id.radio_ctr_pannel_switch).performClick()
        Launch.settle()
        return RadioBrowser.me.requireView().findViewById(R.id.style_radio_list)
    }

    /**
     * The presets are set before start so the bars read them on first use; takeModelsAfresh then
     * points the shared bars at this application's models.
     */
    @Test
    fun radioBrowserListsTheBandsPresetsAndTunesWithTheRadioBar() {
        // the car reports three FM presets, fewer than the stations a seek finds
        val radio = LauncherApplication.me.radioModel
        // Presets are given in hundredths of a MHz: 8800 shows as "88.00".
        radio.mFmChannels.value = RadioController.presets(true, intArrayOf(8800, 9380, 10370))
        val activity = start()
        takeModelsAfresh()
        val list = openRadioList()
        assertSame(RadioControlBar.me, header(activity))
        val bar = RadioControlBar.me.requireView()
        fun freqs() = rows(list).map { text(it, R.id.station_item_freq) }
        fun selected() = rows(list).indices.filter { rows(list)[it].isSelected }

        assertEquals(listOf("88.00", "93.80", "103.70"), freqs())
        // Only the row of the current frequency is selected; at start that is the first preset.
        assertEquals(listOf(0), selected())

        // a tap tunes the station
        rows(list)[1].performClick()
        Launch.settle()
        // mFreq holds the same hundredths-of-a-MHz value as the presets.
        assertEquals(9380, radio.mFreq.value)
        assertEquals(listOf(1), selected())
        assertEquals("93.80", text(bar, R.id.radio_ctr_freq))
        assertEquals("MHz", text(bar, R.id.radio_ctr_unit))

        // the bar: next steps to the next preset, a long press seeks (here off the presets)
        bar.findViewById<View>(R.id.radio_ctr_next).performClick()
        // next moves from 93.80 to 103.70, the next preset.
        Launch.settle()
        assertEquals("103.70", text(bar, R.id.radio_ctr_freq))
        assertEquals(listOf(2), selected())
        // A long press on prev seeks rather than stepping.
        bar.findViewById<View>(R.id.radio_ctr_prev).performLongClick()
        Launch.settle()
        assertEquals("100.50", text(bar, R.id.radio_ctr_freq))
        // 100.50 is not a preset, so no row is selected.
        assertEquals(emptyList<Int>(), selected())

        // AM: the AM presets, in kHz
        AutoManager.requestInstance().radioController.toBand(RadioUtils.BAND_AM)
        Launch.settle()
        // The AM presets come from the radio controller, not from this test; they are shown in kHz
        // without decimals.
        assertEquals(listOf("639", "900", "1017", "1350"), freqs())
        assertEquals(listOf(0), selected())
        assertEquals("kHz", text(bar, R.id.radio_ctr_unit))
        assertTrue(shows(bar.findViewById(R.id.radio_ctr_band_name), "radio_ctr_am"))
    }

    @Test
    fun radioBarClosedBeforeItsStationLookupRunsDoesNotCrash() {
        // Passes only if no Throwable is raised while the radio bar is torn down before its lookup
        // runs.
        assertEquals(emptyList<Throwable>(), Launch.crashesDuring {
            start()
            takeModelsAfresh()
            // A city makes the bar look up station names.
            LauncherApplication.me.mainModel.city.value = "Town"
            openRadioList()
            // tuned, then the launcher closes within the bar's 300 ms lookup delay
            AutoManager.requestInstance().radioController.toFreq(9380)
            // 100 ms settles within the bar's 300 ms delay, so the lookup is still pending when
            // the activity is destroyed.
            Launch.settle(100)
            // The controller is cleared after destroying, so teardown does not destroy it again.
            controller!!.pause().stop().destroy()
            controller = null
            Launch.settle()
            // The 300 ms sleep lets the lookup delay pass with the activity already gone.
            Thread.sleep(300)
        })
    }

    /** Starts with the FM presets 88.00 and 93.80 MHz and the radio app knowing [stations] (city, frequency, title). */
    private fun startWithStations(vararg stations: Triple<String, Int, String>) {
        // Two FM presets, set before start so the bars read them on first use.
        LauncherApplication.me.radioModel.mFmChannels.value = RadioController.presets(true, intArrayOf(8800, 9380))
        val activity = start()
        takeModelsAfresh()
        // Each station goes through the content resolver into RadioProvider as a city, frequency
        // and title row.
        for ((city, freq, title) in stations) {
            activity.contentResolver.insert(RadioProvider.STATION_URI, ContentValues().apply {
                put(RadioProvider.CITY, city)
                put(RadioProvider.FREQ, freq)
                put(RadioProvider.TITLE, title)
            })
        }
    }

    @Test
    fun radioRowsWithoutAStationOfTheCityShowThePlaceholder() {
        // The AM station belongs to another city, so no AM row of "Town" gets a name.
        startWithStations(Triple("Town", 8800, "City One"), Triple("Town", 9380, "City Two"), Triple("Other", 639, "Elsewhere AM"))
        // The city decides which stations name the rows; it is set before the list opens.
        LauncherApplication.me.mainModel.city.value = "Town"
        val list = openRadioList()
        fun titles() = rows(list).map { text(it, R.id.station_item_title) }
        // The FM rows take their names from the matching stations in the city.
        Launch.waitFor("FM names") { titles() == listOf("City One", "City Two") }

        // the reused rows get the placeholder: no AM station of this city is known
        AutoManager.requestInstance().radioController.toBand(RadioUtils.BAND_AM)
        // The AM band has four presets, and each row shows the placeholder.
        Launch.waitFor("AM placeholders") { titles() == List(4) { "_ _ _ _ " } }
    }

    @Test
    fun radioRowsKeepTheirOwnTitleWhenAnEarlierLookupEndsLate() {
        // Stations are inserted before the provider wrapper below is registered, because the
        // wrapper's insert stores nothing.
        startWithStations(Triple("Town", 8800, "City One"))
        // the radio app answers the lookup of 88.00 MHz late
        val provider = ShadowContentResolver.getProvider(RadioProvider.STATION_URI)
        // Holds back the 88.00 MHz lookup until released.
        val answer = CountDownLatch(1)
        // Registers a wrapper under the provider's authority; queries after this pass through it
        // to the original provider.
        ShadowContentResolver.registerProviderInternal(RadioProvider.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? {
                // The second selection argument is the frequency; only the query for "8800" waits,
                // for the latch or five seconds at most.
                if (a?.getOrNull(1) == "8800") answer.await(5, TimeUnit.SECONDS)
                // Once released, the real provider answers, so the late result carries the title
                // "City One".
                return provider.query(uri, p, s, a, o)
            }
            // The wrapper has no rows of its own; writes do nothing and return null or 0.
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, v: ContentValues?): Uri? = null
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        // With the city set, opening the list starts the lookups, and the 88.00 MHz one stays
        // blocked.
        LauncherApplication.me.mainModel.city.value = "Town"
        val list = openRadioList()
        fun titles() = rows(list).map { text(it, R.id.station_item_title) }

        // the rows are reused for the AM presets before the 88.00 MHz lookup ends
        AutoManager.requestInstance().radioController.toBand(RadioUtils.BAND_AM)
        // The AM rows show placeholders while the FM lookup is still held back.
        Launch.waitFor("AM placeholders") { titles() == List(4) { "_ _ _ _ " } }
        // Releases the held lookup; its result now arrives after the rows were reused for AM.
        answer.countDown()
        // Gives the released query time to finish off the main thread, and the settle then runs
        // what it posts.
        Thread.sleep(200)
        Launch.settle()
        // The late "City One" result must not overwrite a reused AM row.
        assertEquals(List(4) { "_ _ _ _ " }, titles())
    }

    /**
     * RadioBrowser.me and RadioControlBar.me live as long as the process and take their models on
     * first use; every test starts a new application, so they take its models here, as in a new process.
     */
    private fun takeModelsAfresh() {
        // A Kotlin "by lazy" property keeps its Lazy in a field named "<name>$delegate"; a fresh
        // lazy makes the next read evaluate the lambda.
        fun renew(target: Any, name: String, value: () -> Any?) =
            target.javaClass.getDeclaredField("$name\$delegate").run { isAccessible = true; set(target, lazy(value)) }
        // The lambdas read LauncherApplication.me when first used, so this must run after start()
        // has made this test's application.
        renew(RadioBrowser.me, "radioModel") { LauncherApplication.me.radioModel }
        renew(RadioControlBar.me, "radioModel") { LauncherApplication.me.radioModel }
        renew(RadioControlBar.me, "mainModel") { LauncherApplication.me.mainModel }
        renew(RadioControlBar.me, "radioCtr") { AutoManager.requestInstance().radioController }
    }

    /**
     * Walks the header bar through local music, BT music and third-party media, driving each from
     * its buttons or its model.
     */
    @Test
    fun controlBarsShowTheSourceAndTheirButtonsControlIt() {
        val activity = start()
        val alpha = insertAudio("Alpha", "Ann", 185_000)
        val bravo = insertAudio("Bravo", "Bob", 120_000)
        // Alpha is first in the play list, so play starts with it.
        addToPlayList(alpha, bravo)

        // local music: play, next, play mode
        val music = MusicControlBar.me.requireView()
        // The short settles give each click time to reach the player and update the bar.
        music.findViewById<View>(R.id.music_ctr_play).performClick()
        Launch.settle(100)
        assertEquals("Alpha", text(music, R.id.music_ctr_title))
        assertEquals("Ann", text(music, R.id.music_ctr_artist))
        assertTrue(shows(music.findViewById(R.id.music_ctr_play), "music_ctr_pause"))
        // Alpha lasts 185 s, which is 3:05; after a moment of playing the remaining time still
        // starts with "-03:0".
        assertTrue(text(music, R.id.music_remain_time).startsWith("-03:0"))
        // Next moves to Bravo, the second play list entry.
        music.findViewById<View>(R.id.music_ctr_next).performClick()
        Launch.settle(100)
        assertEquals("Bravo", text(music, R.id.music_ctr_title))
        // One press of the mode button shows the loop mode icon.
        music.findViewById<View>(R.id.music_ctr_mode).performClick()
        Launch.settle(100)
        assertTrue(shows(music.findViewById(R.id.music_ctr_mode), "music_ctr_mode_loop"))
        // A second press on play pauses, and the button shows the play icon.
        music.findViewById<View>(R.id.music_ctr_play).performClick()
        Launch.settle(100)
        assertTrue(shows(music.findViewById(R.id.music_ctr_play), "music_ctr_play"))

        // BT music: no app icon, progress or time; the phone's title, "unknown" for a missing artist
        AutoManager.requestInstance().openAppId(3)
        // App id 3 makes BtAvControlBar the header.
        Launch.settle()
        val bt = (header(activity) as BtAvControlBar).requireView()
        for (id in listOf(R.id.media_app_icon, R.id.play_progress_bar, R.id.play_time)) {
            assertEquals(View.GONE, bt.findViewById<View>(id).visibility)
        }
        // With no BT connection the title shows the disconnection text.
        assertEquals(activity.getString(R.string.bluetooth_disconnection), text(bt, R.id.media_title))
        val btModel = LauncherApplication.me.getViewModelProvider()[BluetoothModel::class.java]
        // State 2 is the connected state, under which the phone's title is shown.
        btModel.bluetoothState.value = 2
        btModel.title.value = "Road Song"
        // An empty artist falls back to the artist_unknown string.
        btModel.artist.value = ""
        assertEquals("Road Song", text(bt, R.id.media_title))
        assertEquals(activity.getString(R.string.artist_unknown), text(bt, R.id.media_artist))

        // third-party media: the session's title, artist, play state and app icon
        AutoManager.requestInstance().openAppId(10)
        // App id 10 makes the shared MediaController the header.
        Launch.settle()
        assertSame(MediaController.me, header(activity))
        val media = MediaController.me.requireView()
        // The media manager's LiveData fields are set directly, as a media session would set them.
        com.valdetra.launcher.media.MediaManager.mId3.value = Id3("Podcast", "Host", 3)
        val appIcon = ColorDrawable(Color.BLUE)
        // The bar shows the very drawable passed in, so assertSame below compares instances.
        com.valdetra.launcher.media.MediaManager.mMediaApp.value = MediaApp("com.example.pod", "Pod", appIcon)
        assertEquals("Podcast", text(media, R.id.media_title))
        assertEquals("Host", text(media, R.id.media_artist))
        assertTrue(shows(media.findViewById(R.id.media_ctrl_play_pause), "music_ctr_pause"))
        // The app icon is taken from MediaApp without copying.
        assertSame(appIcon, media.findViewById<ImageView>(R.id.media_app_icon).drawable)
        assertEquals(View.GONE, media.findViewById<View>(R.id.play_progress_bar).visibility)
    }

    /**
     * Native graphics mode, so real bitmap decoding and drawing run on the cover work.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun barCoversThatCannotBeShownLeaveTheBarsAsTheyAre() {
        val activity = start()
        // Passes only if no Throwable is raised; the instance checks inside run within the block.
        assertEquals(emptyList<Throwable>(), Launch.crashesDuring {
            // BT music: a cover file the phone names but that is missing leaves the icon shown
            AutoManager.requestInstance().openAppId(3)
            Launch.settle()
            val bt = (header(activity) as BtAvControlBar).requireView().findViewById<ImageView>(R.id.media_icon)
            val icon = bt.drawable
            // The path names a file in the cache directory that was never written.
            LauncherApplication.me.getViewModelProvider()[BluetoothModel::class.java].iconPath.value =
                File(activity.cacheDir, "missing.png").path
            // A cover that cannot be decoded leaves the same drawable instance in place.
            assertSame(icon, bt.drawable)

            // third-party media: the source changes to BT music before the cover's blur work ends
            AutoManager.requestInstance().openAppId(10)
            Launch.settle()
            // Launch.SlowCover exposes a drawing flag and a go latch; its drawing waits for the
            // latch.
            val cover = Launch.SlowCover()
            MediaManager.mIcon.value = cover
            // Waits until the cover's blur work has begun, so the source switch below happens
            // while it runs.
            Launch.waitFor("blur work") { cover.drawing }
            // The source changes to BT music while the blur work for the old source is still held.
            AutoManager.requestInstance().openAppId(3)
            Launch.settle()
            // Releases the held cover work.
            cover.go.countDown()
            // Sleeps in 20 ms steps while the main looper is idle, up to 250 steps or 5 s, so the
            // released work can post its result.
            repeat(250) { if (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(20) }
            // Runs whatever the released work posted, after the bar it was meant for is no longer
            // the header.
            Launch.settle()
        })
    }
}
