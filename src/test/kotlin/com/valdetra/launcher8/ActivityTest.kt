/*
 * Runs MainActivity and WallpaperActivity under Robolectric and checks launcher behaviour through
 * the shared AppViewModel and the host fragments. It covers the app list against HOME, Back and
 * the home action intent; the wallpaper picker opened by a long press; the LauncherChoose
 * broadcast; the system wallpaper at a later start; and PipAccessibility's lifecycle caps. Each
 * change is followed by Launch.settle before views are checked. A shadow of WallpaperManager
 * supplies a current wallpaper where one test needs it.
 */
package com.valdetra.launcher8

import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageSwitcher
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher8.style.StyleHome
import com.valdetra.launcher8.style.StyleHost
import com.valdetra.launcher8.style.StyleInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWallpaperManager

@RunWith(RobolectricTestRunner::class)
class ActivityTest {

    /**
     * A getter, so each read fetches the model from the running application at that moment.
     */
    private val appModel get() = LauncherApplication.me.getViewModelProvider()[AppViewModel::class.java]

    /**
     * The cast throws, failing the test, if host_fragment is not a StyleHost.
     */
    private fun host(activity: MainActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.host_fragment) as StyleHost

    /**
     * single fails the test unless exactly one StyleHome is attached.
     */
    private fun home(activity: MainActivity) =
        activity.supportFragmentManager.fragments.filterIsInstance<StyleHome>().single()

    /** The app list is shown, and the pager hidden, exactly when showApp is true. */
    private fun assertAppList(activity: MainActivity, shown: Boolean) {
        val view = host(activity).requireView()
        assertEquals(shown, appModel.showApp.value)
        // Both views are checked, so a state where both or neither show is caught.
        assertEquals(shown, view.findViewById<View>(R.id.apps).visibility == View.VISIBLE)
        assertEquals(!shown, view.findViewById<View>(R.id.viewPager).visibility == View.VISIBLE)
    }

    /**
     * The image an ImageSwitcher was given last. Robolectric's ShadowViewAnimator keeps its own
     * displayed-child counter and never moves the real one that ViewSwitcher.getNextView reads, so
     * every setImage* lands in child 1 while currentView alternates.
     */
    private fun shownImage(switcher: ImageSwitcher) = (switcher.getChildAt(1) as ImageView).drawable

    /**
     * Drains the activity's started-intent queue: nextStartedActivity returns null when the queue
     * is empty, which ends the sequence, and each call removes what it returns.
     */
    private fun startedIntents(activity: MainActivity): List<Intent> =
        generateSequence { shadowOf(activity).nextStartedActivity }.toList()

    private fun homeIntent() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)

    // HOME on the running launcher closes the app list and the host stays on its default page;
    // Back does the same and is consumed by the host (the launcher does not finish).
    @Test
    fun homeKeyAndBackCloseTheAppList() {
        val controller = Launch.controller()
        val activity = controller.get()
        // The list is opened through the model, and views are checked only after settling.
        appModel.showApp.value = true
        Launch.settle()
        assertAppList(activity, true)

        // newIntent delivers HOME to the activity that is already running, not to a fresh start.
        controller.newIntent(homeIntent())
        Launch.settle()
        assertAppList(activity, false)
        // Page 0 is the pager's default page.
        assertEquals(0, host(activity).requireView().findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.viewPager).currentItem)

        appModel.showApp.value = true
        Launch.settle()
        // Back is checked from an open list, so it has something to consume.
        activity.onBackPressed()
        Launch.settle()
        assertAppList(activity, false)
        // The activity is not finishing, so Back was consumed and did not close the launcher.
        assertFalse(activity.isFinishing)
    }

    // HOME pressed while another app was in front (the user left the launcher) only
    // brings the launcher back; the app list stays as it was.
    @Test
    fun homeKeyAfterLeavingKeepsTheAppList() {
        val controller = Launch.controller()
        val activity = controller.get()
        appModel.showApp.value = true
        Launch.settle()
        // userLeaving records that the user left, which is the only difference from the HOME case
        // in the test above.
        controller.userLeaving()
        controller.newIntent(homeIntent())
        Launch.settle()
        assertAppList(activity, true)
    }

    // The com.valdetra.home intent opens the app list, at start and on the running launcher.
    @Test
    fun homeActionOpensTheAppList() {
        // Started with this intent, the list is already open before any settle.
        val controller = Launch.controller(intent = Intent("com.valdetra.home"))
        val activity = controller.get()
        assertAppList(activity, true)

        // Back closes the list first, so the intent's second delivery is tested from the closed
        // state.
        activity.onBackPressed()
        Launch.settle()
        assertAppList(activity, false)
        controller.newIntent(Intent("com.valdetra.home"))
        Launch.settle()
        assertAppList(activity, true)
    }

    // A long press on the home opens the wallpaper picker; it lists R.array.wallpapers as
    // thumbnails, a tap previews and selects one, "set" applies it through WallpaperManager, and the
    // picker closes on ACTION_WALLPAPER_CHANGED.
    @Test
    fun wallpaperPickerFromLongPress() {
        val activity = Launch.start()
        // Empties the queue, so only intents from the long press are counted below.
        startedIntents(activity)
        assertTrue(home(activity).requireView().performLongClick())
        // single fails unless the long press started exactly one activity.
        val intent = startedIntents(activity).single()
        assertEquals(WallpaperActivity::class.java.name, intent.component?.className)

        // The picker is built from the very intent the home started, so it gets the same extras as
        // in the real flow.
        val picker = Robolectric.buildActivity(WallpaperActivity::class.java, intent).setup().get()
        Launch.settle()
        val list = picker.findViewById<RecyclerView>(R.id.wallpapers_list)
        val names = picker.resources.getStringArray(R.array.wallpapers)
        assertEquals(names.size, list.adapter!!.itemCount)
        fun thumb(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<ImageView>(R.id.small_image)
        // The first thumbnail comes from wallpaper_def_small and starts out selected.
        assertEquals(picker.resources.getIdentifier("wallpaper_def_small", "drawable", picker.packageName),
            shadowOf(thumb(0).background).createdFromResId)
        assertTrue(thumb(0).isSelected)

        // A tap on item 1 must move the selection, the model value and the preview together.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        Launch.settle()
        assertEquals(names[1], picker.mWallpaperName.value)
        assertTrue(thumb(1).isSelected)
        assertFalse(thumb(0).isSelected)
        val preview = shownImage(picker.findViewById(R.id.home_wallpaper))
        assertEquals(picker.resources.getIdentifier(names[1], "drawable", picker.packageName),
            shadowOf(preview).createdFromResId)

        // "set" applies the picked wallpaper through WallpaperManager (on the IO dispatcher)
        val manager = WallpaperManager.getInstance(picker)
        // The test treats a larger id after "set" as proof that a wallpaper was applied.
        val before = manager.getWallpaperId(WallpaperManager.FLAG_SYSTEM)
        picker.findViewById<View>(R.id.setup_wallpaper).performClick()
        val until = System.currentTimeMillis() + 5000
        // Polls every 20 ms for up to five seconds, because the set runs off the main thread.
        while (manager.getWallpaperId(WallpaperManager.FLAG_SYSTEM) == before && System.currentTimeMillis() < until) Thread.sleep(20)
        assertTrue(manager.getWallpaperId(WallpaperManager.FLAG_SYSTEM) > before)
        // Setting alone does not close the picker; only the broadcast below does.
        assertFalse(picker.isFinishing)
        picker.sendBroadcast(Intent(Intent.ACTION_WALLPAPER_CHANGED))
        Launch.settle()
        assertTrue(picker.isFinishing)
    }

    // LauncherChoose with msg = this package puts the default wallpaper back on the home;
    // a message for another package is ignored.
    @Test
    fun launcherChooseRestoresDefaultWallpaper() {
        val activity = Launch.start()
        // Any drawable that is not a resource wallpaper works; assertSame then checks object
        // identity.
        val other = ColorDrawable(0xFF00FF00.toInt())
        appModel.mWallPaperDrawable.value = other
        Launch.settle()
        val switcher = activity.findViewById<ImageSwitcher>(R.id.home_wallpaper)
        assertSame(other, shownImage(switcher))

        val app = RuntimeEnvironment.getApplication()
        // A message naming another package must leave the shown wallpaper untouched.
        app.sendBroadcast(Intent("android.intent.LAUNCHER.LauncherChoose").putExtra("msg", "com.other.launcher"))
        Launch.settle()
        assertSame(other, shownImage(switcher))

        app.sendBroadcast(Intent("android.intent.LAUNCHER.LauncherChoose").putExtra("msg", app.packageName))
        Launch.settle()
        val shown = shownImage(switcher)
        assertNotSame(other, shown)
        // The model holds a new drawable, and the switcher shows that very object.
        assertSame(appModel.mWallPaperDrawable.value, shown)
        // The new drawable is built from the default wallpaper resource.
        assertEquals(R.drawable.wallpaper_def, shadowOf(shown).createdFromResId)
    }

    /** The host's current system wallpaper; Robolectric's WallpaperManager hands back none. */
    @Implements(WallpaperManager::class)
    class SystemWallpaper : ShadowWallpaperManager() {
        @Implementation
        fun getDrawable(): Drawable? = current

        /**
         * Static, so it outlives a single test; laterStartShowsTheSystemWallpaper sets it before
         * starting the activity.
         */
        companion object { var current: Drawable? = null }
    }

    // A later start (the default wallpaper set long ago) shows the current system wallpaper.
    @Test
    @Config(shadows = [SystemWallpaper::class])
    fun laterStartShowsTheSystemWallpaper() {
        // set_paper false in the CarLauncher preferences sets up a later start. commit writes it
        // synchronously, before the activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("CarLauncher", Context.MODE_PRIVATE)
            .edit().putBoolean("set_paper", false).commit()
        SystemWallpaper.current = ColorDrawable(0xFF0000FF.toInt())
        val activity = Launch.start()
        // The home shows the exact drawable the shadow returned.
        assertSame(SystemWallpaper.current, shownImage(activity.findViewById(R.id.home_wallpaper)))
    }

    // The hidden pinned-stack call is missing here, so hidePip/showPip return quietly;
    // hideWithLifecycle caps a fragment at STARTED at once, showWithLifecycle resumes it.
    @Test
    fun pipAccessibilityFailsQuietlyAndCapsTheLifecycle() {
        val activity = Launch.start()
        // Both calls must return without throwing here.
        PipAccessibility.hidePip()
        PipAccessibility.showPip()
        val info = home(activity).childFragmentManager.fragments.filterIsInstance<StyleInfo>().single()
        assertEquals(Lifecycle.State.RESUMED, info.lifecycle.currentState)
        // The STARTED cap takes effect without a settle, so the check follows at once.
        PipAccessibility.hideWithLifecycle(info)
        assertEquals(Lifecycle.State.STARTED, info.lifecycle.currentState)
        PipAccessibility.showWithLifecycle(info)
        // Resuming is checked only after a settle.
        Launch.settle()
        assertEquals(Lifecycle.State.RESUMED, info.lifecycle.currentState)
    }
}
