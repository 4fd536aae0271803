/*
 * Checks the launcher's media parts against sessions, providers and models faked through
 * Robolectric shadows. It covers MediaManager's choice of session and the static values it
 * publishes, the MediaWidget card on the home pager, radio covers from RadioRes and the Bluetooth
 * cover from MusicRes. Sessions are MediaControllers whose metadata and playback state are set
 * through their shadows and listed by the MediaSessionManager shadow. listener() then creates and
 * connects MediaManager, after which a test reads its values, often after settling the looper.
 * Covers are plain red bitmaps, so a red centre pixel is what marks that a given cover reached its
 * destination.
 */
package com.valdetra.launcher8

import android.app.ActivityManager
import android.app.TaskInfo
import android.content.ComponentName
import android.content.ContentValues
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager2.widget.ViewPager2
import com.valdetra.launcher.media.MediaManager
import com.valdetra.launcher.media.MediaWidget
import com.valdetra.launcher8.style.StyleHome
import com.valdetra.launcher8.style.StyleInfo
import com.valdetra.launcher8.style.StyleModel
import com.valdetra.launcher8.utils.MusicRes
import com.valdetra.launcher8.utils.RadioRes
import com.valdetra.manger.module.bt.BluetoothModel
import com.valdetra.radio.entities.RadioStation
import com.valdetra.radio.provider.RadioProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * NATIVE graphics mode gives real Bitmap pixels and Canvas drawing, which the getPixel checks and
 * the cover drawing rely on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaBehindTest {

    /**
     * A getter, so every use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun pipWindowShown() {
        // Runs before each test and before any launcher start, so every scenario begins with
        // pipWindowShowing true.
        StyleModel.pipWindowShowing.value = true
    }

    /**
     * Registers only the package and its label, with no launcher activity, which is enough for
     * MediaManager to report "Example Player" as the app title.
     */
    private fun install(pkg: String, label: String) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
    }

    /** A player's session as the system lists it: its controller with metadata and state. */
    private fun session(pkg: String, title: String, state: Int, position: Long, cover: Bitmap? = null): MediaController {
        // A real MediaSession supplies the controller and its shadow overrides the rest. The
        // artist is derived from the title, so "Song" gives "Song artist", and the duration is
        // always 200 000 ms. Album art is set only when cover is given. Speed 1 makes the position
        // advance one millisecond per clock millisecond while playing.
        val controller = MediaSession(app, pkg).controller
        shadowOf(controller).setPackageName(pkg)
        shadowOf(controller).setMetadata(MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, "$title artist")
            .putLong(MediaMetadata.METADATA_KEY_DURATION, 200_000)
            .apply { if (cover != null) putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, cover) }
            .build())
        shadowOf(controller).setPlaybackState(PlaybackState.Builder().setState(state, position, 1f).build())
        return controller
    }

    private val sessions get() = shadowOf(app.getSystemService(MediaSessionManager::class.java))

    /**
     * onListenerConnected is called directly, as the system would on binding, so the manager reads
     * the session list at that moment.
     */
    private fun listener(): MediaManager =
        Robolectric.setupService(MediaManager::class.java).also { it.onListenerConnected() }

    private fun red(size: Int = 64) = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }

    /**
     * Only the centre pixel is tested, so a scaled red cover still counts while any non-red icon
     * does not.
     */
    private fun isRed(b: Bitmap) = b.getPixel(b.width / 2, b.height / 2) == Color.RED

    // MediaManager: follows the active media session
    @Test
    fun listenerFollowsThePlayingSession() {
        install("com.example.player", "Example Player")
        val task = ActivityManager.RunningTaskInfo().apply { baseActivity = ComponentName("com.example.player", "Main") }
        // displayId is set through reflection on TaskInfo; the test then expects MediaManager to
        // report that same 2 in mDisplayId.
        TaskInfo::class.java.getField("displayId").setInt(task, 2)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setTasks(listOf(task))
        // With only this paused session listed, it is the one followed, as the first assertion
        // shows.
        sessions.addController(session("com.other", "Paused", PlaybackState.STATE_PAUSED, 0))
        listener()
        assertEquals("com.other", MediaManager.mMediaApp.value!!.packageName)
        // a playing session wins over the first one
        sessions.addController(session("com.example.player", "Song", PlaybackState.STATE_PLAYING, 5_000, red()))
        Launch.settle(2000)
        assertEquals("Example Player", MediaManager.mMediaApp.value!!.appTitle.toString())
        assertEquals("com.example.player", MediaManager.mMediaApp.value!!.packageName)
        val id3 = MediaManager.mId3.value!!
        assertEquals("Song", id3.title.toString())
        assertEquals("Song artist", id3.artist.toString())
        assertEquals(PlaybackState.STATE_PLAYING, id3.playState)
        // The album art comes back wrapped in a BitmapDrawable.
        assertTrue(isRed((MediaManager.mIcon.value as BitmapDrawable).bitmap))
        assertEquals(200_000L, MediaManager.mPlayTime.value!!.duration)
        // the position moves on with the clock while playing (5 s + the 2 s settled)
        assertEquals(7_000.0, MediaManager.mPlayTime.value!!.currentTimeMs.toDouble(), 100.0)
        assertEquals(2, MediaManager.mDisplayId.value)
    }

    // MediaManager: a paused session stops the clock; a destroyed session hands over; disconnect clears
    @Test
    fun pauseDestroyAndDisconnect() {
        val first = session("com.a", "A", PlaybackState.STATE_PAUSED, 1_000)
        val playing = session("com.b", "B", PlaybackState.STATE_PLAYING, 0)
        sessions.addController(first)
        sessions.addController(playing)
        val service = listener()
        // The pause reports position 3 000. After 3 s of clock the position must still equal 3 000
        // exactly, with no tolerance, which proves the clock stopped.
        val paused = PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 3_000, 1f).build()
        shadowOf(playing).executeOnPlaybackStateChanged(paused)
        Launch.settle(3000)
        assertEquals(PlaybackState.STATE_PAUSED, MediaManager.mId3.value!!.playState)
        assertEquals(3_000L, MediaManager.mPlayTime.value!!.currentTimeMs)
        // The list is rebuilt to hold only first before the destroy callback, so the handover can
        // only land on com.a; the assertions follow without settling, so the handover must happen
        // inside the callback.
        sessions.clearControllers()
        sessions.addController(first)
        shadowOf(playing).executeOnSessionDestroyed()
        assertEquals("com.a", MediaManager.mMediaApp.value!!.packageName)
        assertEquals("A", MediaManager.mId3.value!!.title.toString())
        // first has no album art, so taking it over clears the icon.
        assertNull(MediaManager.mIcon.value)
        service.onListenerDisconnected()
        // After disconnect the values are still present but invalid, so the !! holds while the
        // checks fail.
        assertFalse(MediaManager.mMediaApp.value!!.isValid())
        assertNull(MediaManager.mId3.value!!.title)
        assertFalse(MediaManager.mPlayTime.value!!.isValid)
    }

    /**
     * Lists parents before their children across every level, so a fragment at any depth, such as
     * one inside the pager, is found.
     */
    private fun allFragments(fm: FragmentManager): List<Fragment> =
        fm.fragments.flatMap { listOf(it) + allFragments(it.childFragmentManager) }

    // MediaWidget: the third-party media card
    @Test
    fun mediaWidgetShowsTheFollowedSessionAndSendsKeys() {
        install("com.example.player", "Example Player")
        val a = Launch.start()
        val home = a.supportFragmentManager.fragments.filterIsInstance<StyleHome>().first()
        val info = home.childFragmentManager.fragments.filterIsInstance<StyleInfo>().first()
        // Selecting page 2 and settling brings MediaWidget into being before it is looked up.
        info.requireView().findViewById<ViewPager2>(R.id.viewPager).currentItem = 2
        Launch.settle()
        val widget = allFragments(a.supportFragmentManager).filterIsInstance<MediaWidget>().first()
        val v = widget.requireView()
        // The cover drawable is kept by identity because the new cover arrives later, and waitFor
        // polls until a different object is shown.
        val coverBefore = v.findViewById<ImageView>(R.id.media_icon).drawable
        sessions.addController(session("com.example.player", "Song", PlaybackState.STATE_PLAYING, 0, red()))
        listener()
        Launch.settle()
        assertEquals("Example Player", v.findViewById<TextView>(R.id.app_title).text.toString())
        assertEquals("Song", v.findViewById<TextView>(R.id.media_title).text.toString())
        assertEquals("Song artist", v.findViewById<TextView>(R.id.media_artist).text.toString())
        Launch.waitFor("cover") { v.findViewById<ImageView>(R.id.media_icon).drawable !== coverBefore }
        assertTrue(isRed((v.findViewById<ImageView>(R.id.media_icon).drawable as BitmapDrawable).bitmap))
        assertTrue(v.background is BitmapDrawable)
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        // Cleared so that only the three clicks count; only ACTION_DOWN events are compared,
        // giving one key per click in the order previous, play/pause, next.
        audio.clearDispatchedMediaKeyEvents()
        v.findViewById<ImageView>(R.id.media_prev).performClick()
        v.findViewById<ImageView>(R.id.media_play_pause).performClick()
        v.findViewById<ImageView>(R.id.media_next).performClick()
        assertEquals(listOf(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT),
            audio.dispatchedMediaKeyEvents.filter { it.action == KeyEvent.ACTION_DOWN }.map { it.keyCode })
    }

    // MediaWidget: the launcher closes before a new cover's blur work ends
    @Test
    fun mediaWidgetClosedWhileItsCoverBlursLetsTheBlurGo() {
        // The controller is kept so the activity can be destroyed mid-test.
        val controller = Launch.controller()
        val home = controller.get().supportFragmentManager.fragments.filterIsInstance<StyleHome>().first()
        val info = home.childFragmentManager.fragments.filterIsInstance<StyleInfo>().first()
        info.requireView().findViewById<ViewPager2>(R.id.viewPager).currentItem = 2
        Launch.settle()
        assertEquals(emptyList<Throwable>(), Launch.crashesDuring {
            val cover = Launch.SlowCover()
            // A new icon starts the card's drawing of the cover, which blocks in SlowCover;
            // waitFor returns once that draw has begun.
            MediaManager.mIcon.value = cover
            Launch.waitFor("blur work") { cover.drawing }
            // The activity is torn down while the draw is still blocked, and only then released.
            controller.pause().stop().destroy()
            Launch.settle()
            cover.go.countDown()
            // Sleeps while the main looper stays idle, up to 250 rounds of 20 ms, waiting for the
            // released work to post its result; the settle then runs that result after
            // destruction, where any uncaught throwable would be recorded.
            repeat(250) { if (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(20) }
            Launch.settle()
        })
    }

    /**
     * Writes a 64 by 64 red PNG into the cache directory; its path serves as both a radio
     * station's local cover and the Bluetooth iconPath.
     */
    private fun coverFile(): String {
        val f = File(app.cacheDir, "cover.png")
        f.outputStream().use { red().compress(Bitmap.CompressFormat.PNG, 100, it) }
        return f.absolutePath
    }

    private fun radioIcon(freq: Int): Pair<RadioStation?, Bitmap> {
        var result: Pair<RadioStation?, Bitmap>? = null
        // handleRadio is asked for city "DEF"; its callback can arrive on another thread, so the
        // result is polled for rather than read at once.
        RadioRes.require().handleRadio(freq, "DEF") { s, b -> result = s to b }
        Launch.waitFor("radio icon $freq") { result != null }
        return result!!
    }

    // RadioRes: a station's local cover comes first, else a random icon kept per frequency
    @Test
    fun radioCoverLocalFirstThenRandom() {
        Launch.start()
        val resolver = app.contentResolver
        // Frequency 9060 gets both a station row naming a cover and a local-asset row pointing at
        // the red file; the local file must win and be scaled to style_media_widget_icon_size.
        resolver.insert(RadioProvider.STATION_URI, ContentValues().apply {
            put(RadioProvider.CITY, "DEF"); put(RadioProvider.FREQ, 9060); put(RadioProvider.TITLE, "News")
            put(RadioProvider.COVER, "fm_news")
        })
        resolver.insert(RadioProvider.LOCAL_ASSERT_URI, ContentValues().apply {
            put(RadioProvider.FREQ, 9060); put(RadioProvider.COVER, coverFile())
        })
        Launch.settle()
        val (station, local) = radioIcon(9060)
        assertEquals("News", station!!.title)
        assertTrue(isRed(local))
        val size = app.resources.getDimension(R.dimen.style_media_widget_icon_size).toInt()
        assertEquals(size, local.width)
        // 9380 has no rows, so there is no station and a non-red icon; asking again returns the
        // same bitmap object, showing the random pick is kept per frequency.
        val (none, random) = radioIcon(9380)
        assertNull(none)
        assertFalse(isRed(random))
        assertTrue(random === radioIcon(9380).second)
    }

    // MusicRes: the BT cover: skin default while not connected, then the phone's file, then random by artist
    @Test
    fun btCoverSkinDefaultThenPhoneFileThenRandom() {
        Launch.start()
        val bt = LauncherApplication.me.getViewModel<BluetoothModel>()
        var icon: Bitmap? = null
        val handler = object : LauncherApplication.UpdateIcon {
            override fun onUpdate(b: Bitmap) { icon = b }
        }
        MusicRes.require().addUpdateBtAvIconHandler(handler)
        // icon is reset before each change so waitFor waits for a fresh callback rather than the
        // previous bitmap.
        fun next(change: () -> Unit): Bitmap {
            icon = null
            change()
            Launch.waitFor("bt icon") { icon != null }
            return icon!!
        }
        // bluetoothState becomes 2 while isA2dpConnected is not yet true, which yields the default
        // icon.
        val def = next { bt.bluetoothState.value = 2 }
        // Connection and artist are set outside next, so no icon is awaited for them; trackChanged
        // takes new values 1 then 2 so each counts as a change.
        bt.isA2dpConnected.value = true
        bt.artist.value = "Carol"
        val file = next { bt.iconPath.value = coverFile(); bt.trackChanged.value = 1 }
        assertTrue(isRed(file))
        // An empty iconPath falls back to the artist's random icon, the very object
        // getRandomMusic("Carol") returns, so the pick repeats for the same artist.
        val random = next { bt.iconPath.value = ""; bt.trackChanged.value = 2 }
        assertFalse(isRed(random))
        assertTrue(random === MusicRes.require().getRandomMusic("Carol"))
        // sameAs compares pixels, so the default differs in content from the random icon, not
        // merely in identity.
        assertFalse(def.sameAs(random))
        assertFalse(isRed(def))
    }
}
