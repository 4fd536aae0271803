/*
 * Keeps the launcher's shared flags and the wallpaper as LiveData, each with a starting value
 * where one is known, so observers get a state at once. Creating the model registers a wallpaper
 * receiver on the application context and reads the current wallpaper. onCleared unregisters the
 * receiver on that same context, so the registration lasts exactly as long as the model.
 */
package com.valdetra.launcher8

import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * App-wide UI state shared by the home screens, held in the application's ViewModelStore.
 */
class AppViewModel : ViewModel() {

    /**
     * What the home draws as its wallpaper. It follows the system wallpaper: it starts from the
     * current one, every ACTION_WALLPAPER_CHANGED posts the new one; SetWallpaperReceiver posts the
     * default directly.
     */
    val mWallPaperDrawable = MutableLiveData<Drawable>()

    /**
     * True while the app list covers the home pager.
     */
    val showApp = MutableLiveData<Boolean>().apply { value = false }

    /**
     * 1 shows the car speed card in place of the PiP window, 0 shows the PiP window.
     */
    val showCarSpeed = MutableLiveData<Int>().apply { value = 0 }

    /**
     * Whether the trip pages turn by themselves; on until the user switches it off.
     */
    val mTripAutoPager = MutableLiveData<Boolean>().apply { value = true }

    /**
     * Body colour of the 3D vehicle, as ARGB.
     */
    val mVehicleColor = MutableLiveData<Int>().apply { value = Color.WHITE }

    /**
     * Whether the dash camera (DVR) and the 360 camera report themselves as running.
     */
    val isDvrActive = MutableLiveData<Boolean>().apply { value = false }
    val is360Active = MutableLiveData<Boolean>().apply { value = false }

    private val wallpaperReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Re-reads the whole wallpaper on each broadcast; a null drawable leaves the previous
            // one in place.
            WallpaperManager.getInstance(context).drawable?.let { mWallPaperDrawable.postValue(it) }
        }
    }

    /**
     * Registering and unregistering both go through LauncherApplication.me, so me must already be
     * set when the model is created.
     */
    init {
        // The wallpaper broadcast comes from the system, which reaches not-exported receivers too.
        ContextCompat.registerReceiver(
            LauncherApplication.me,
            wallpaperReceiver,
            IntentFilter(Intent.ACTION_WALLPAPER_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Set synchronously so the first observer sees the current wallpaper; with a null drawable
        // the LiveData stays without a value.
        WallpaperManager.getInstance(LauncherApplication.me).drawable?.let { mWallPaperDrawable.value = it }
    }

    override fun onCleared() {
        LauncherApplication.me.unregisterReceiver(wallpaperReceiver)
    }
}
