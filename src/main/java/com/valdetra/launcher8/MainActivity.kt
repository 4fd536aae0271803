/*
 * Runs the launcher home screen. It draws the window edge to edge under transparent bars, grants
 * and checks notification listener access for MediaManager, and shows the wallpaper in an
 * ImageSwitcher whose views come from makeView and whose drawable comes from AppViewModel. Home
 * and back presses go to the BaseFragment in host_fragment, and showApp is set to false so the app
 * list closes. onPause, onResume and onUserLeaveHint keep the alreadyOnHome flag, and onNewIntent
 * reads it to tell a Home press made on this screen from one made in another app.
 */
package com.valdetra.launcher8

import android.Manifest
import android.app.NotificationManager
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.ViewSwitcher
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.Fragment
import com.valdetra.launcher.media.MediaManager
import com.valdetra.launcher8.style.IGoApps
import syu.base.BaseFragment
import syu.reflex.ReflexMethod

@Suppress("PrivatePropertyName")
class MainActivity : AppCompatActivity(), ViewSwitcher.ViewFactory {
    private val wallpaperManager by lazy {
        WallpaperManager.getInstance(this)
    }
    /**
     * Taken from the provider of LauncherApplication.me, the same source SetWallpaperReceiver
     * uses, so both reach the AppViewModel that provider returns.
     */
    private val appModel: AppViewModel by lazy {
        LauncherApplication.me.getViewModelProvider().get(
            AppViewModel::class.java
        )
    }
    private val sharedPreferences by lazy {
        getSharedPreferences("CarLauncher", Context.MODE_PRIVATE)
    }
    private val mH by lazy {
        Handler(Looper.getMainLooper())
    }

    var mWallpaper: ImageSwitcher? = null
    var isHostTop = false
    /**
     * Set through the delayed runnables below. onPause posts pause after 80 ms and onResume
     * cancels a pending pause, so a pause followed by a resume within 80 ms leaves the flag true.
     */
    var alreadyOnHome = true

    private val resum = Runnable { alreadyOnHome = true }
    private val pause = Runnable { alreadyOnHome = false }

    // Pin the display metrics to mdpi with a fixed font scale
    override fun getResources(): Resources {
        return super.getResources().apply {
            displayMetrics.let { metrics ->
                if (metrics.densityDpi != DisplayMetrics.DENSITY_DEFAULT || metrics.density != 1f || metrics.scaledDensity != 1.25f) {
                    metrics.density = 1f
                    metrics.scaledDensity = 1.25f
                    metrics.densityDpi = DisplayMetrics.DENSITY_DEFAULT
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Clearing after super drops what super wrote, so a recreated activity gets an empty
        // bundle and restores no fragment or view state.
        outState.clear()
        super.onSaveInstanceState(outState)
        outState.clear()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.e("Home", "MainActivity --->>> onCreate " + " this: " + this + "  ")
        setContentView(R.layout.activity_main)
        window.clearFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
        )
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            )
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT

        val manager = (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Grants MediaManager notification listener access through a reflected NotificationManager
        // method. About 150 ms later the enabled listener packages are checked, and the settings
        // screen opens if this package is not among them.
        ReflexMethod("setNotificationListenerAccessGranted").setupClass(NotificationManager::class.java).target(manager).params(ComponentName(this.packageName, MediaManager::class.java.canonicalName),true).call()
        mH.postDelayed({
        if (!NotificationManagerCompat.getEnabledListenerPackages(this).contains(packageName)) {
            openNotificationAccess()
        }
        }, 150)
        // The factory is set before any image is shown, because ImageSwitcher builds its two child
        // views through makeView.
        mWallpaper = findViewById<ImageSwitcher>(R.id.home_wallpaper)?.apply {
            setFactory(this@MainActivity)
        }

        // set_paper defaults to true, so this runs only until it is first stored as false, and
        // commit writes the flag synchronously before the wallpaper is set.
        if (sharedPreferences.getBoolean("set_paper", true)) {
            sharedPreferences
                .edit()
                .putBoolean("set_paper", false)
                .commit()
            val resId = this.resources.getIdentifier("wallpaper_def", "drawable", packageName)
            mWallpaper?.setImageResource(resId)
            // Sets the system wallpaper on its own thread so the main thread does not block on the
            // file write; the thread ends after it.
            HandlerThread("setWall").apply { start() }.looper.let { Handler(it) }.postDelayed({ wallpaperManager.setResource(resId); Looper.myLooper()?.quitSafely() }, 100)
        }

        // Bound to this activity's lifecycle, so drawables that SetWallpaperReceiver posts arrive
        // here.
        appModel.mWallPaperDrawable.observe(this) {
            mWallpaper?.setImageDrawable(it)
        }

        // A null action fails this comparison. Only the "com.valdetra.home" action opens the app list.
        if (intent?.action.equals("com.valdetra.home")) {
            // Nothing happens if there is no host fragment or it does not implement IGoApps.
            findHost()?.run {
                (this as? IGoApps)
            }?.gotoApps()
        }
        if (checkSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION), 101)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent?.action.equals("com.valdetra.home")) {
            findHost()?.run {
                (this as? IGoApps)
            }?.gotoApps()
        } else if (alreadyOnHome) {
            if (intent?.categories?.contains(Intent.CATEGORY_HOME) == true) {
                val workspace = findHost()
                // A null value also differs from false, so it posts as well, and postValue
                // delivers the change later on the main thread.
                if(appModel.showApp.value!=false){
                    appModel.showApp.postValue(false)
                }
                workspace?.onBackPressed()
            }
        }
    }

    override fun onBackPressed() {
        val workspace = findHost()
        if(appModel.showApp.value!=false){
            appModel.showApp.postValue(false)
        }
        // The activity's default back runs only if there is no host fragment or the host does not
        // handle the press.
        if (workspace == null || !workspace.onBackPressed()) {
            super.onBackPressed()
        }

    }

    override fun onPause() {
        Log.e("Home", "MainActivity --->>> onPause " + " this: " + this)
        mH.removeCallbacks(resum)
        mH.postDelayed(pause, 80)
        super.onPause()
    }

    override fun onResume() {
        Log.e("Home", "MainActivity --->>> onResume " + " this: " + this)
        mH.removeCallbacks(pause)
        // resum is posted only while the flag is still true, meaning neither the pause runnable
        // nor a leave hint has cleared it. The flag is set to true at the end of this method in
        // every case.
        if (alreadyOnHome) {
            mH.postDelayed(resum, 200)
        }
        super.onResume()
        alreadyOnHome = true
    }

    override fun onDestroy() {
        // Drops pending runnables so neither fires after the activity is gone.
        mH.removeCallbacks(resum)
        mH.removeCallbacks(pause)
        Log.e("Home", "MainActivity --->>> onDestroy " + " this: " + this)
        super.onDestroy()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Called when the user sends this activity to the background by choice, so a later Home
        // intent does not collapse the app list.
        alreadyOnHome = false
    }

    private val ACTION_NOTIFICATION_LISTENER_SETTINGS =  "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"
    private fun openNotificationAccess() {
        startActivity(Intent(ACTION_NOTIFICATION_LISTENER_SETTINGS))
    }

    /**
     * The ImageSwitcher calls this for each of its two views. FIT_XY stretches the wallpaper to
     * fill the view without keeping its aspect ratio, over a black background.
     */
    override fun makeView(): View {
        val imageView = ImageView(this)
        imageView.setBackgroundColor(Color.BLACK)
        imageView.scaleType = ImageView.ScaleType.FIT_XY
        imageView.layoutParams =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return imageView
    }

    fun startWallpaperActivity() {
        startActivityForResult(Intent(this,WallpaperActivity::class.java),0x2711)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
    }

    /**
     * Returns null when host_fragment holds no fragment, or holds one that is not a BaseFragment.
     */
    private fun findHost(): BaseFragment? {
        return (supportFragmentManager.findFragmentById(R.id.host_fragment) as? BaseFragment)
    }

    fun hiddeBackground(hidde: Boolean) {
        mWallpaper?.visibility = if (hidde) View.GONE else View.VISIBLE
    }
}
