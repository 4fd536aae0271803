/*
 * Builds the process-wide models and presenters in onCreate and exposes the instance through me,
 * which both Kotlin and Java can reach. me is assigned before anything else in onCreate.
 * Everything created afterwards that reaches back through it therefore finds it set, such as
 * AppViewModel's receiver registration and LauncherModel's PiP handling. The two presenters differ
 * only in the service class name they are given. MainModel and RadioModel come from the ViewModel
 * provider only when they are first used.
 */
package com.valdetra.launcher8

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.valdetra.launcher8.apps.AppMetaData
import com.valdetra.launcher8.utils.MusicRes
import com.valdetra.launcher8.utils.RadioRes
import com.valdetra.manger.TripManager
import com.valdetra.manger.module.main.MainModel
import com.valdetra.manger.module.radio.RadioModel
import com.valdetra.media.service.MediaPresenter
import syu.base.BaseApp

/**
 * The launcher process: holds the app-wide models, the app list model, the trip manager and the
 * two media presenters the cards share, and starts the cover caches.
 */
class LauncherApplication : BaseApp() {

    companion object {
        /**
         * Set at the start of onCreate, before anything else can ask for it.
         */
        @get:JvmName("me")
        lateinit var me: LauncherApplication
            private set

        /**
         * The property getter is renamed to me() on the JVM, so this explicit getMe() does not
         * clash with it; Java callers use getMe().
         */
        @JvmStatic
        fun getMe(): LauncherApplication = me
    }

    /**
     * Told when an icon built in the background (BT cover, station icon) is ready; always called
     * on the main thread.
     */
    interface UpdateIcon {
        fun onUpdate(icon: Bitmap)
    }

    lateinit var mLauncherModel: LauncherModel
        private set
    lateinit var mTripManager: TripManager
        private set
    lateinit var musicPresenter: MediaPresenter
        private set
    lateinit var onlinePresenter: MediaPresenter
        private set

    /**
     * Created on first access through getViewModel, not in onCreate.
     */
    val mainModel: MainModel by lazy { getViewModel<MainModel>() }
    val radioModel: RadioModel by lazy { getViewModel<RadioModel>() }

    /**
     * The app last launched into the PiP window.
     */
    val pipApp = MutableLiveData<AppMetaData>()

    /**
     * T's class is taken at the call site, e.g. getViewModel<MainModel>() asks the provider for
     * MainModel::class.java.
     */
    inline fun <reified T : ViewModel> getViewModel(): T = getViewModelProvider()[T::class.java]

    override fun onCreate() {
        me = this
        super.onCreate()
        mLauncherModel = LauncherModel(this)
        mTripManager = TripManager(this)
        musicPresenter = MediaPresenter(this, "com.valdetra.media.music.MusicService")
        onlinePresenter = MediaPresenter(this, "com.valdetra.media.online.OnlineRadioService")
        // One main-looper handler is shared by both resource initialisers.
        val handler = Handler(Looper.getMainLooper())
        // RadioRes falls back to MusicRes's random icons, so MusicRes comes first.
        MusicRes.initialize(this, handler)
        RadioRes.initialize(this, handler)
    }
}
