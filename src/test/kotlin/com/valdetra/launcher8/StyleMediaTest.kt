/*
 * Robolectric tests for the launcher's style home screen. Each test starts the activity with
 * Launch.start() and walks the fragment tree from StyleHome to StyleMain, then to the media card,
 * the MediaExpand panel and its list. Input comes in through the media and radio content
 * providers, the application's view models, AutoManager and MediaManager. After each change the
 * test settles the main looper and then reads views, backgrounds or shadows. Covers and lists are
 * built on IO threads, so those checks use Launch.waitFor instead of a single settle.
 * StyleModel.pipWindowShowing is static state shared by all tests, so it is reset before each one.
 */
package com.valdetra.launcher8

import android.content.ContentValues
import android.graphics.drawable.BitmapDrawable
import android.media.audiofx.AudioEffect
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.hmi.HmiWebView
import com.valdetra.launcher8.style.StyleHome
import com.valdetra.launcher8.style.StyleMain
import com.valdetra.launcher8.style.StyleModel
import com.valdetra.launcher8.style.StyleWebHmi
import com.valdetra.launcher8.style.media.MediaExpand
import com.valdetra.launcher8.style.media.StyleBtMusicWidget
import com.valdetra.launcher8.style.media.StyleMediaWidget
import com.valdetra.launcher8.style.media.StyleMusicWidget
import com.valdetra.launcher8.style.media.StyleOnlineWidget
import com.valdetra.launcher8.style.media.StyleRadioWidget
import com.valdetra.launcher8.style.media.content.BtMusicList
import com.valdetra.launcher8.style.media.content.MusicContent
import com.valdetra.launcher8.style.media.content.MusicList
import com.valdetra.launcher8.style.media.content.OnlineList
import com.valdetra.launcher8.style.media.content.RadioList
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.bt.BluetoothModel
import com.valdetra.manger.module.main.MainModel
import com.valdetra.manger.module.radio.RadioUtils
import com.valdetra.manger.module.vehicle.VehicleModel
import com.valdetra.media.provider.MediaProvider
import com.valdetra.radio.provider.RadioProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.util.concurrent.CountDownLatch
import kotlin.reflect.KClass

/**
 * Runs on Robolectric with native graphics mode, so views, drawables and layout params behave as
 * they would on a device.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StyleMediaTest {

    /**
     * Sets the shared PiP flag before every test, because the expand-button test changes it and a
     * later test would otherwise start with the card already widened.
     */
    @Before
    fun pipWindowShown() {
        StyleModel.pipWindowShowing.value = true
    }

    /**
     * first() throws when no StyleHome is attached, so a failed launch surfaces here and not as a
     * later null.
     */
    private fun home(a: MainActivity) = a.supportFragmentManager.fragments.filterIsInstance<StyleHome>().first()
    private fun main(a: MainActivity) = home(a).childFragmentManager.fragments.filterIsInstance<StyleMain>().first()
    /**
     * The media card is whichever fragment currently sits in the media_widget container, and it is
     * replaced when the app id changes. Callers therefore look it up again after every switch
     * instead of keeping it.
     */
    private fun card(m: StyleMain) = m.childFragmentManager.findFragmentById(R.id.media_widget)!!
    private fun expand(m: StyleMain) = m.childFragmentManager.findFragmentById(R.id.media_content) as MediaExpand
    /**
     * MediaExpand reuses the id media_content for its own child container, so this lookup goes
     * through the expand fragment's child manager and finds the list, not the expand panel itself.
     */
    private fun content(e: MediaExpand) = e.childFragmentManager.findFragmentById(R.id.media_content)
    private fun text(f: Fragment, id: Int) = f.requireView().findViewById<TextView>(id).text.toString()
    /**
     * Switches the app id through AutoManager and then settles, so the card swap that the
     * observers trigger has happened before the caller checks it.
     */
    private fun openApp(id: Int) = AutoManager.requestInstance().openAppId(id).also { Launch.settle() }
    private val resolver get() = RuntimeEnvironment.getApplication().contentResolver

    /** Settles until [done] holds: covers and lists are built on Dispatchers.IO. */
    private fun audio(name: String, artist: String, duration: Int, favorite: Int = 0): Long {
        // Inserts the audio row and then adds its id to the music list, because only rows on that
        // list are treated as playable songs. The returned id is the row number taken from the
        // inserted URI.
        val uri = resolver.insert(MediaProvider.AUDIO_URI, ContentValues().apply {
            put(MediaProvider.PATH, "/sdcard/Music/$name.mp3"); put(MediaProvider.DISPLAY_NAME, name)
            put(MediaProvider.ARTIST, artist); put(MediaProvider.DURATION, duration); put(MediaProvider.FAVORITE, favorite)
        })!!
        val id = uri.lastPathSegment!!.toLong()
        resolver.insert(MediaProvider.listUri(MediaProvider.LIST_MUSIC), ContentValues().apply { put(MediaProvider.SOURCE_ID, id) })
        return id
    }

    /**
     * Adds an online station the same way as audio(): a radio row first, then its id on the online
     * list. Country, city and type come back joined as "FR Paris Jazz" on the card.
     */
    private fun online(url: String, title: String) {
        val uri = resolver.insert(MediaProvider.RADIO_URI, ContentValues().apply {
            put(MediaProvider.PATH, url); put(MediaProvider.TITLE, title); put(MediaProvider.COUNTRY, "FR")
            put(MediaProvider.LOCAL, "Paris"); put(MediaProvider.TYPE, "Jazz")
        })!!
        resolver.insert(MediaProvider.listUri(MediaProvider.LIST_ONLINE),
            ContentValues().apply { put(MediaProvider.SOURCE_ID, uri.lastPathSegment!!.toLong()) })
    }

    /**
     * Reads the resource id the background drawable was inflated from, so play and pause icons can
     * be told apart without comparing bitmaps.
     */
    private fun drawableRes(v: View) = shadowOf(v.background).createdFromResId

    // StyleMain: media card by app id, PiP card, speed card
    @Test
    fun mediaCardFollowsAppIdPipCardCollapsesAndSpeedCardShowsTrip() {
        // The first card is the music card before any app id is set. The loop ends on id 8 so the
        // card is the music card again before the width checks.
        val a = Launch.start()
        val m = main(a)
        assertTrue(card(m) is StyleMusicWidget)
        for ((id, type) in listOf<Pair<Int, KClass<*>>>(
            1 to StyleRadioWidget::class, 3 to StyleBtMusicWidget::class, 7 to StyleOnlineWidget::class,
            10 to StyleMediaWidget::class, 8 to StyleMusicWidget::class
        )) {
            openApp(id)
            assertTrue("app $id: ${card(m)}", type.isInstance(card(m)))
        }
        // the card's expand button hides the PiP card: the media card widens over it, and back
        val res = a.resources
        // The collapsed card has the plain host widget width. Expanded, it spans that width plus
        // the PiP card width plus the x36 dimension, all truncated to whole pixels.
        val small = res.getDimension(R.dimen.auto_style_host_widget_width).toInt()
        val big = (res.getDimension(R.dimen.x36) + res.getDimension(R.dimen.auto_style_host_widget_width) +
                res.getDimension(R.dimen.auto_style_host_pip_width)).toInt()
        val mediaCard = m.requireView().findViewById<CardView>(R.id.media_card)
        val pipCard = m.requireView().findViewById<CardView>(R.id.pip_app_card)
        assertEquals(small, mediaCard.layoutParams.width)
        card(m).requireView().findViewById<View>(R.id.media_expand).performClick()
        Launch.settle()
        assertEquals(big, mediaCard.layoutParams.width)
        // (the button drops clicks within a second of the last; Robolectric's wall clock stands still)
        StyleModel.pipWindowShowing.value = true
        Launch.settle()
        assertEquals(small, mediaCard.layoutParams.width)
        assertEquals(View.VISIBLE, pipCard.visibility)
        // the PiP button state 1 shows the car speed card instead, fed by the trip computer
        val appModel = LauncherApplication.me.getViewModel<AppViewModel>()
        // A showCarSpeed value of 1 puts the speed card in the PiP slot. The PiP card becomes
        // INVISIBLE, not GONE, while 0 makes the speed card GONE again.
        appModel.showCarSpeed.value = 1
        Launch.settle()
        val speedCard = m.requireView().findViewById<View>(R.id.car_speed_bg)
        assertEquals(View.VISIBLE, speedCard.visibility)
        assertEquals(View.INVISIBLE, pipCard.visibility)
        // Speed 88 is shown unchanged after the unit switches to 1. Only the unit label changes,
        // to "mph".
        LauncherApplication.me.mTripManager.update(88, 0, 1000)
        LauncherApplication.me.mTripManager.unit = 1
        Launch.settle()
        assertEquals("88", text(m, R.id.car_speed))
        assertEquals("mph", text(m, R.id.car_speed_unit))
        appModel.showCarSpeed.value = 0
        Launch.settle()
        assertEquals(View.GONE, speedCard.visibility)
        assertEquals(View.VISIBLE, pipCard.visibility)
    }

    // StyleMain: the card is never swapped during a call
    @Test
    fun mediaCardStaysDuringACall() {
        val m = main(Launch.start())
        // While isCalling is true, opening app 1 must leave the music card in place. Once the call
        // ends, the next switch (to 3) goes through.
        LauncherApplication.me.getViewModel<BluetoothModel>().isCalling.value = true
        openApp(1)
        assertTrue(card(m) is StyleMusicWidget)
        LauncherApplication.me.getViewModel<BluetoothModel>().isCalling.value = false
        openApp(3)
        assertTrue(card(m) is StyleBtMusicWidget)
    }

    // Media card: local music card
    @Test
    fun musicCardShowsPlayingSongTimesCoverAndControls() {
        val m = main(Launch.start())
        // The duration is in milliseconds: 3,725,000 ms is 3725 s, which is 62 min 5 s, so the
        // total reads "62:05" and not "01:02:05". The favourite flag of 1 must show as a selected
        // favour button.
        audio("Song A", "Ann", 3_725_000, favorite = 1)
        audio("Song B", "Bob", 200_000)
        val c = card(m) as StyleMusicWidget
        val v = c.requireView()
        // The background is kept by reference so the cover check below can tell a newly built
        // bitmap from the placeholder.
        val coverBefore = v.findViewById<View>(R.id.media_icon).background
        v.findViewById<View>(R.id.media_play_pause).performClick()
        // Play starts the first listed song, and the "00:02" play time asserted below depends on
        // this 2500 ms settle.
        Launch.settle(2500)
        assertEquals("Song A", text(c, R.id.media_title))
        assertEquals("Ann", text(c, R.id.media_artist))
        assertTrue(v.findViewById<View>(R.id.favor).isSelected)
        assertEquals(R.drawable.icon_style_media_pause, drawableRes(v.findViewById(R.id.media_play_pause)))
        assertEquals("00:02", text(c, R.id.play_time))
        // minutes do not wrap into hours
        assertEquals("62:05", text(c, R.id.total_time))
        // The cover is built on an IO thread, so this polls until the background is a different
        // object and is a BitmapDrawable.
        Launch.waitFor("cover") { v.findViewById<View>(R.id.media_icon).background.let { it !== coverBefore && it is BitmapDrawable } }
        // Next moves to Song B, which has no favourite flag, so the favour button must become
        // unselected. A second play/pause click then pauses and shows the play icon.
        v.findViewById<View>(R.id.media_next).performClick()
        Launch.settle()
        assertEquals("Song B", text(c, R.id.media_title))
        assertEquals(false, v.findViewById<View>(R.id.favor).isSelected)
        v.findViewById<View>(R.id.media_play_pause).performClick()
        Launch.settle()
        assertEquals(R.drawable.icon_style_media_play, drawableRes(v.findViewById(R.id.media_play_pause)))
    }

    // Media card: radio card
    @Test
    fun radioCardShowsFrequencyStationAndSteps() {
        val m = main(Launch.start())
        // A favourite FM station is stored at 9380, which the card must show as "93.8" MHz with
        // its title and a selected favour button once the lookup finishes.
        resolver.insert(RadioProvider.STATION_URI, ContentValues().apply {
            put(RadioProvider.CITY, "DEF"); put(RadioProvider.FREQ, 9380); put(RadioProvider.TITLE, "Jazz FM")
            put(RadioProvider.FAVORITE, 1)
        })
        openApp(1)
        val c = card(m) as StyleRadioWidget
        AutoManager.requestInstance().radioController.toFreq(9380)
        Launch.settle()
        assertEquals("FM", text(c, R.id.style_radio_band_name))
        assertEquals("MHz", text(c, R.id.style_radio_unit))
        val freq = text(c, R.id.style_radio_freq)
        assertTrue(freq, freq.startsWith("93.8"))
        val cover = c.requireView().findViewById<ImageView>(R.id.style_radio_cover)
        Launch.waitFor("station title") { text(c, R.id.style_radio_title) == "Jazz FM" }
        assertTrue(c.requireView().findViewById<View>(R.id.favor).isSelected)
        assertTrue(cover.drawable is BitmapDrawable)
        // next steps to the next preset
        c.requireView().findViewById<View>(R.id.style_radio_next).performClick()
        Launch.settle()
        assertTrue(text(c, R.id.style_radio_freq).startsWith("97.1"))
        Launch.waitFor("no title") { text(c, R.id.style_radio_title) == "" }
    }

    // Media card: Bluetooth music card
    @Test
    fun btCardShowsTrackTimesCoverAndSendsMediaKeys() {
        val m = main(Launch.start())
        openApp(3)
        val c = card(m) as StyleBtMusicWidget
        val bt = LauncherApplication.me.getViewModel<BluetoothModel>()
        // The title shows the disconnection string until A2DP is connected and track data arrives.
        assertEquals(a(R.string.bluetooth_disconnection), text(c, R.id.media_title))
        val icon = c.requireView().findViewById<View>(R.id.media_icon)
        val coverBefore = icon.background
        bt.isA2dpConnected.value = true
        bt.title.value = "Phone Song"
        bt.artist.value = "Carol"
        // Times are in milliseconds: 200,000 ms reads "03:20" and 65,000 ms reads "01:05". Setting
        // trackChanged makes the card pick up the new title, artist and times.
        bt.totalTime.value = 200_000
        bt.playTime.value = 65_000
        bt.trackChanged.value = 1
        Launch.settle()
        assertEquals("Phone Song", text(c, R.id.media_title))
        assertEquals("Carol", text(c, R.id.media_artist))
        assertEquals("01:05", text(c, R.id.play_time))
        assertEquals("03:20", text(c, R.id.total_time))
        // a position past the track length is dropped
        bt.playTime.value = 300_000
        assertEquals("01:05", text(c, R.id.play_time))
        Launch.waitFor("cover") { icon.background !== coverBefore && icon.background is BitmapDrawable }
        val audio = shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.media.AudioManager::class.java))
        // Clears earlier key events so the check below sees only the two clicks. Only ACTION_DOWN
        // events are compared, so the key-up halves are not counted.
        audio.clearDispatchedMediaKeyEvents()
        c.requireView().findViewById<View>(R.id.media_play_pause).performClick()
        c.requireView().findViewById<View>(R.id.media_next).performClick()
        assertEquals(listOf(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT),
            audio.dispatchedMediaKeyEvents.filter { it.action == KeyEvent.ACTION_DOWN }.map { it.keyCode })
    }

    private fun a(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    // Media card: online radio card
    @Test
    fun onlineCardShowsStationOfTheStream() {
        val m = main(Launch.start())
        online("http://stream.example/jazz", "Jazz Online")
        openApp(7)
        val c = card(m) as StyleOnlineWidget
        val v = c.requireView()
        // The online card has no progress bar, since a stream has no length.
        assertEquals(View.GONE, v.findViewById<View>(R.id.media_progress).visibility)
        v.findViewById<View>(R.id.media_play_pause).performClick()
        Launch.settle()
        // The station title and cover arrive after IO work, so the title is polled. Once it is
        // set, the cover and the pause icon are checked at once.
        Launch.waitFor("station") { text(c, R.id.media_title) == "Jazz Online" }
        assertEquals("FR Paris Jazz", text(c, R.id.media_artist))
        assertTrue(v.findViewById<View>(R.id.media_icon).background is BitmapDrawable)
        assertEquals(R.drawable.icon_style_media_pause, drawableRes(v.findViewById(R.id.media_play_pause)))
    }

    // Media card: third-party card (fed by MediaManager) and its mode list
    @Test
    fun thirdPartyCardShowsSessionAndSwitchesMode() {
        val m = main(Launch.start())
        openApp(10)
        val c = card(m) as StyleMediaWidget
        // The third-party card reads the MediaManager values directly. An app name, ID3 data and a
        // display id of 1 must give the app title, the track texts and a visible second-display
        // mark.
        com.valdetra.launcher.media.MediaManager.mMediaApp.value =
            com.valdetra.launcher.media.MediaApp("com.example.player", "Player", null)
        com.valdetra.launcher.media.MediaManager.mId3.value = com.valdetra.launcher.media.Id3("Tune", "Dan", 3)
        com.valdetra.launcher.media.MediaManager.mDisplayId.value = 1
        Launch.settle()
        assertEquals("Player", text(c, R.id.style_media_app_title))
        assertEquals("Tune", text(c, R.id.media_title))
        assertEquals("Dan", text(c, R.id.media_artist))
        assertEquals(View.VISIBLE, c.requireView().findViewById<View>(R.id.second_display).visibility)
        val list = c.requireView().findViewById<View>(R.id.style_modes_list)
        val before = list.visibility
        c.requireView().findViewById<View>(R.id.media_expand).performClick()
        // The expand button toggles the modes list. Only a change of visibility is checked, so the
        // test works whichever state the list starts in.
        assertTrue(list.visibility != before)
        // Choosing radio from the modes list sets the app id to 1, which in turn swaps the card to
        // the radio card.
        c.requireView().findViewById<View>(R.id.style_media_mode_radio).performClick()
        Launch.settle()
        assertEquals(1, LauncherApplication.me.getViewModel<MainModel>().appId.value)
        assertTrue(card(m) is StyleRadioWidget)
    }

    // MediaExpand: tabs, lists and the EQ button
    @Test
    fun expandTabsSwitchAppAndListAndEqOpensEffects() {
        val a = Launch.start()
        audio("Song A", "Ann", 200_000)
        online("http://stream.example/jazz", "Jazz Online")
        val m = main(a)
        val e = expand(m)
        val tabs = e.requireView().findViewById<RadioGroup>(R.id.tab_layout)
        // Counts the rows of the current list's RecyclerView. Every list layout reuses the id
        // style_radio_list, so one helper serves all four tabs.
        fun rows() = (content(e)!!.requireView().findViewById<RecyclerView>(R.id.style_radio_list)).adapter!!.itemCount
        assertTrue(content(e) is MusicList)
        Launch.waitFor("music rows") { rows() == 1 }
        // Each tab sets the app id, and both the list under the tabs and the card above follow it.
        // The seven radio rows appear without any station being inserted here, and the Bluetooth
        // tab shows the disconnected text.
        tabs.findViewById<View>(R.id.style_media_radio).performClick()
        Launch.settle()
        assertEquals(1, LauncherApplication.me.getViewModel<MainModel>().appId.value)
        assertTrue(content(e) is RadioList)
        assertTrue(card(m) is StyleRadioWidget)
        Launch.waitFor("station rows") { rows() == 7 }
        tabs.findViewById<View>(R.id.style_media_btav).performClick()
        Launch.settle()
        assertTrue(content(e) is BtMusicList)
        assertTrue(card(m) is StyleBtMusicWidget)
        assertEquals(a.getString(R.string.device_disconnected), text(content(e)!!, R.id.style_btav_conection))
        tabs.findViewById<View>(R.id.style_media_fm).performClick()
        Launch.settle()
        assertTrue(content(e) is OnlineList)
        assertTrue(card(m) is StyleOnlineWidget)
        Launch.waitFor("online rows") { rows() == 1 }
        // Going back to the music tab sets app id 8, the same id the first test uses for the music
        // card.
        tabs.findViewById<View>(R.id.style_media_music).performClick()
        Launch.settle()
        assertEquals(8, LauncherApplication.me.getViewModel<MainModel>().appId.value)
        assertTrue(content(e) is MusicList)
        // EQ opens the sound effects panel
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Drains activities started earlier so the next read returns only the intent sent by the
        // EQ click.
        while (app.nextStartedActivity != null) { }
        e.requireView().findViewById<View>(R.id.style_media_eq).performClick()
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, app.nextStartedActivity?.action)
    }

    // MediaExpand: an app id of no media tab counts as music
    @Test
    fun unknownAppIdFallsBackToMusic() {
        val m = main(Launch.start())
        val e = expand(m)
        openApp(1)
        assertTrue(content(e) is RadioList)
        // Id 5 has no media tab, yet the panel, the checked tab and the card must all fall back to
        // music.
        openApp(5)
        assertTrue(content(e) is MusicList)
        assertEquals(R.id.style_media_music, e.requireView().findViewById<RadioGroup>(R.id.tab_layout).checkedRadioButtonId)
        assertTrue(card(m) is StyleMusicWidget)
    }

    // RadioList: a band followed while the list was hidden leaves the user's next switch working
    @Test
    fun radioListSwitchesBandAfterBandChangedWhileHidden() {
        val m = main(Launch.start())
        openApp(1)
        val list = content(expand(m)) as RadioList
        // Hides the list at once with commitNow, then changes the band to AM while it is hidden.
        // After showing it again, one FM click must bring the model back to FM.
        list.parentFragmentManager.beginTransaction().hide(list).commitNow()
        AutoManager.requestInstance().radioController.toBand(RadioUtils.BAND_AM)
        Launch.settle()
        list.parentFragmentManager.beginTransaction().show(list).commitNow()
        list.requireView().findViewById<View>(R.id.radio_list_band_fm).performClick()
        Launch.settle()
        assertEquals(RadioUtils.BAND_FM, LauncherApplication.me.radioModel.mBand.value)
    }

    // MusicList, MusicContent: a list load still waiting for an IO thread when its panel goes is
    // dropped, not run against a detached fragment
    @Test
    fun listLoadsWaitingWhenThePanelGoesDoNotCrash() {
        val a = Launch.start()
        // crashesDuring returns what was thrown inside the block, and an empty list means no
        // fragment load failed after its fragment was removed.
        assertEquals(listOf<Throwable>(), Launch.crashesDuring {
            // a busy device: every IO thread is taken until the panels are gone
            val busy = CountDownLatch(1)
            // Sixty-four coroutines blocked on the latch fill the IO dispatcher's default limit,
            // so any load the fragments start has to wait in the queue.
            repeat(64) { CoroutineScope(Dispatchers.IO).launch { busy.await() } }
            try {
                val radio = RadioList()
                // Each panel is added and removed at once, so its queued load can only run after
                // the fragment is gone. The radio list first gets a favourites click so its
                // favourites load is queued as well.
                for (f in listOf(MusicList(), MusicContent(), radio)) {
                    a.supportFragmentManager.beginTransaction().add(android.R.id.content, f).commitNow()
                    if (f === radio) f.requireView().findViewById<View>(R.id.radio_list_favorites).performClick()
                    a.supportFragmentManager.beginTransaction().remove(f).commitNow()
                }
            } finally {
                // Releases the blocked coroutines even if a transaction throws, so the IO pool is
                // not left full for later tests.
                busy.countDown()
            }
            // Real sleeps let the released IO work finish, and the settles after them run whatever
            // that work posts back to the main thread.
            repeat(5) { Thread.sleep(50); Launch.settle(50) }
        })
    }

    // StyleWebHmi
    @Test
    fun hmiPageGetsSpeedUnitDoorsAndColour() {
        val a = Launch.start()
        // The HMI fragment sits in the home fragment's model_3d_widget container, and the page it
        // loads is a bundled asset.
        val hmi = home(a).childFragmentManager.findFragmentById(R.id.model_3d_widget) as StyleWebHmi
        val web = shadowOf(hmi.mWebView as HmiWebView)
        assertEquals("file:///android_asset/hmi/index.html", web.lastLoadedUrl)
        val bridge = web.getJavascriptInterface(HmiWebView.BRIDGE_NAME)
        // The page's bridge is called by reflection, as the page's JavaScript would call it.
        // isAccessible lets this work even when the bridge class is not public.
        val post = bridge.javaClass.getMethod("postMessage", String::class.java, String::class.java)
            .apply { isAccessible = true }
        // Sends an engine_state event to the bridge and settles, so whatever the fragment sends
        // back to the page can be read as the last evaluated script.
        fun page(state: String) = post.invoke(bridge, "engine_state", state).also { Launch.settle() }
        fun sent() = web.lastEvaluatedJavascript
        val appModel = LauncherApplication.me.getViewModel<AppViewModel>()
        // The colour is sent with alpha moved to the end, so 0xFF112233 (ARGB) becomes
        // "#112233FF". After "onLoad" the current colour is sent even though it was set before the
        // page was ready.
        appModel.mVehicleColor.value = 0xFF112233.toInt()
        page("onLoad")
        assertTrue(sent(), sent().contains("\"vehicle_color\", \"#112233FF\""))
        page("onStart")
        LauncherApplication.me.mTripManager.update(72, 0, 1000)
        Launch.settle()
        assertTrue(sent(), sent().contains("\"vehicle_speed\", \"72\""))
        LauncherApplication.me.mTripManager.unit = 1
        Launch.settle()
        assertTrue(sent(), sent().contains("\"vehicle_speed_unit\", \"mph\""))
        LauncherApplication.me.getViewModel<VehicleModel>().mDoorLf.value = true
        Launch.settle()
        assertTrue(sent(), sent().contains("\"vehicle_door\", \"open_fl\""))
        // 0x80FF0000 has alpha 0x80 and red FF, so it must go out as "#FF000080".
        appModel.mVehicleColor.value = 0x80FF0000.toInt()
        Launch.settle()
        assertTrue(sent(), sent().contains("\"vehicle_color\", \"#FF000080\""))
        // once the page is gone it hears no more speeds
        page("onDestroy")
        LauncherApplication.me.mTripManager.update(99, 0, 1000)
        Launch.settle()
        assertTrue(sent(), !sent().contains("\"99\""))
    }
}
