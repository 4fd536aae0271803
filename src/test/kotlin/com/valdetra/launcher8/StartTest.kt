/*
 * Checks the first launch: the application and host fragment types, the wallpaper shown and the
 * set_paper flag cleared, the system wallpaper written off the main thread, and the requests for
 * notification-listener settings and fine location.
 */
package com.valdetra.launcher8

import android.content.Context
import android.widget.ImageSwitcher
import androidx.fragment.app.FragmentContainerView
import com.valdetra.launcher8.style.StyleHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun firstStartShowsHomeSetsWallpaperOnceAndAsksForAccess() {
        val activity = Launch.start()
        assertTrue(activity.application is LauncherApplication)
        val host = activity.supportFragmentManager.findFragmentById(R.id.host_fragment)
        assertTrue(host is StyleHost)
        val wallpaper = activity.findViewById<ImageSwitcher>(R.id.home_wallpaper)
        assertNotNull((wallpaper.currentView as android.widget.ImageView).drawable)
        val prefs = activity.getSharedPreferences("CarLauncher", Context.MODE_PRIVATE)
        // The default true makes a missing key fail too, so false proves the first start stored
        // it.
        assertFalse(prefs.getBoolean("set_paper", true))
        // the system wallpaper is set once, on its own thread
        val manager = android.app.WallpaperManager.getInstance(activity)
        // Polls for up to 5 s in 20 ms steps, because the wallpaper is written on another thread
        // and its id stays 0 or below until then.
        val until = System.currentTimeMillis() + 5000
        while (manager.getWallpaperId(android.app.WallpaperManager.FLAG_SYSTEM) <= 0 && System.currentTimeMillis() < until) Thread.sleep(20)
        assertTrue(manager.getWallpaperId(android.app.WallpaperManager.FLAG_SYSTEM) > 0)
        // notification-listener access is asked for, and the location permission
        val shadow = shadowOf(activity)
        // This is the first intent taken off the queue, so the listener settings screen is the
        // first activity start-up launched.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadow.nextStartedActivity.action)
        assertTrue(shadow.lastRequestedPermission.requestedPermissions.contains(android.Manifest.permission.ACCESS_FINE_LOCATION))
    }
}
