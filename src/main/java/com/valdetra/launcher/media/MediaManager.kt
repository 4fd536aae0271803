/*
 * Runs as a notification listener so that it may read media sessions. Once connected, it registers
 * for active-session changes and follows the one controller that pick() chooses. follow() moves a
 * single controller callback to that session and publishes the app and display, then the metadata
 * and playback. Later metadata and state changes republish through that callback. While the
 * session plays, a self-reposting runnable republishes the play time every second. The session
 * listener, the callback and the ticks all run on the main-looper handler, so every LiveData is
 * written with setValue.
 */
package com.valdetra.launcher.media

import android.app.ActivityManager
import android.content.ComponentName
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.service.notification.NotificationListenerService
import android.view.Display
import androidx.lifecycle.MutableLiveData

/**
 * Follows the active media session of any app. The system lets a granted notification listener
 * read the sessions; MainActivity grants this one. What the session plays is published through
 * the LiveData below, which the media cards observe.
 */
class MediaManager : NotificationListenerService() {

    /**
     * Static so cards observe them without a reference to the service; follow(null) resets them
     * all to NONE, null or the default display.
     */
    companion object {
        /** Title, artist and play state. */
        val mId3 = MutableLiveData<Id3>()

        /** The app that owns the session; not valid while no session is followed. */
        val mMediaApp = MutableLiveData<MediaApp>()

        /** The cover of the current item, null when it has none. */
        val mIcon = MutableLiveData<Drawable?>()

        /** Length and position, refreshed every second while playing. */
        val mPlayTime = MutableLiveData<PlayTime>()

        /** The display the session's app shows on. */
        val mDisplayId = MutableLiveData<Int>()

        private const val PROGRESS_INTERVAL_MS = 1000L
    }

    private val handler = Handler(Looper.getMainLooper())
    private var sessionManager: MediaSessionManager? = null
    private var controller: MediaController? = null

    private val sessionsListener =
        MediaSessionManager.OnActiveSessionsChangedListener { controllers ->
            follow(pick(controllers))
        }

    private val controllerCallback = object : MediaController.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadata?) {
            publishMetadata()
        }

        override fun onPlaybackStateChanged(state: PlaybackState?) {
            publishPlayback()
        }

        override fun onSessionDestroyed() {
            follow(pick(sessionManager?.getActiveSessions(listenerComponent())))
        }
    }

    /**
     * Reposts itself; publishPlayback removes any pending tick before deciding, so at most one
     * chain runs, and run() publishes at once before the first delay.
     */
    private val progress = object : Runnable {
        override fun run() {
            publishPlayTime()
            handler.postDelayed(this, PROGRESS_INTERVAL_MS)
        }
    }

    private fun listenerComponent() = ComponentName(this, MediaManager::class.java)

    /**
     * Registers before the first query, so a change arriving between the two is not lost; the
     * manager is kept for onSessionDestroyed and disconnect.
     */
    override fun onListenerConnected() {
        super.onListenerConnected()
        val manager = getSystemService(MediaSessionManager::class.java)
        sessionManager = manager
        manager.addOnActiveSessionsChangedListener(sessionsListener, listenerComponent(), handler)
        follow(pick(manager.getActiveSessions(listenerComponent())))
    }

    /**
     * Following nothing unregisters the callback, stops the ticks and publishes the NONE values.
     */
    override fun onListenerDisconnected() {
        sessionManager?.removeOnActiveSessionsChangedListener(sessionsListener)
        sessionManager = null
        follow(null)
        super.onListenerDisconnected()
    }

    /**
     * A playing session wins; otherwise the first one, which the system orders by priority.
     */
    private fun pick(controllers: List<MediaController>?): MediaController? {
        if (controllers.isNullOrEmpty()) return null
        // Null or empty gives null; e.g. [paused A, playing B] picks B, [paused A, stopped B]
        // picks A.
        return controllers.firstOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING }
            ?: controllers.first()
    }

    private fun follow(next: MediaController?) {
        // controller != null makes follow(null) with nothing followed still reach the reset below,
        // rather than stopping at the null == null token match.
        if (next?.sessionToken == controller?.sessionToken && controller != null) {
            // Same session: only the play state may have moved it to the front.
            publishPlayback()
            return
        }
        // The shared callback leaves the old session before the field changes and is registered on
        // the handler, so events arrive on the main thread.
        controller?.unregisterCallback(controllerCallback)
        controller = next
        next?.registerCallback(controllerCallback, handler)
        mMediaApp.value = next?.let { appOf(it.packageName) } ?: MediaApp.NONE
        mDisplayId.value = next?.let { displayOf(it.packageName) } ?: Display.DEFAULT_DISPLAY
        publishMetadata()
        publishPlayback()
    }

    /**
     * A package the package manager cannot find still gives a valid MediaApp, titled with its
     * package name and without an icon.
     */
    private fun appOf(packageName: String): MediaApp {
        return try {
            val info = packageManager.getApplicationInfo(packageName, 0)
            MediaApp(packageName, info.loadLabel(packageManager), info.loadIcon(packageManager))
        } catch (e: PackageManager.NameNotFoundException) {
            MediaApp(packageName, packageName, null)
        }
    }

    /**
     * The display of the app's running task; the default display when it has none.
     */
    @Suppress("DEPRECATION")
    private fun displayOf(packageName: String): Int {
        // Takes the first running task whose base or top activity belongs to the package, in the
        // order the system returns them.
        val tasks = getSystemService(ActivityManager::class.java).getRunningTasks(Int.MAX_VALUE)
        return tasks.firstOrNull {
            it.baseActivity?.packageName == packageName || it.topActivity?.packageName == packageName
        }?.displayId ?: Display.DEFAULT_DISPLAY
    }

    private fun publishMetadata() {
        val metadata = controller?.metadata
        mIcon.value = metadata?.let { cover(it) }?.let { BitmapDrawable(resources, it) }
        publishId3()
        publishPlayTime()
    }

    /**
     * Playing starts the ticks with an immediate publish; any other state publishes one fixed
     * position, so a paused card keeps where it stopped.
     */
    private fun publishPlayback() {
        publishId3()
        handler.removeCallbacks(progress)
        if (controller?.playbackState?.state == PlaybackState.STATE_PLAYING) {
            progress.run()
        } else {
            publishPlayTime()
        }
    }

    /**
     * Display title and subtitle stand in for a missing title or artist; a session without
     * metadata still publishes its play state.
     */
    private fun publishId3() {
        val metadata = controller?.metadata
        mId3.value = if (controller == null) Id3.NONE else Id3(
            metadata?.getText(MediaMetadata.METADATA_KEY_TITLE)
                ?: metadata?.getText(MediaMetadata.METADATA_KEY_DISPLAY_TITLE),
            metadata?.getText(MediaMetadata.METADATA_KEY_ARTIST)
                ?: metadata?.getText(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE),
            controller?.playbackState?.state ?: PlaybackState.STATE_NONE
        )
    }

    /**
     * No state, or a duration of zero or less, gives NONE; otherwise, e.g. duration 180000 with an
     * extrapolated 181500 publishes 180000.
     */
    private fun publishPlayTime() {
        val duration = controller?.metadata?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L
        val state = controller?.playbackState
        mPlayTime.value = if (state == null || duration <= 0) PlayTime.NONE else {
            PlayTime(duration, position(state).coerceIn(0L, duration))
        }
    }

    /**
     * The session reports its position at one moment; while playing it has moved on since.
     */
    private fun position(state: PlaybackState): Long {
        if (state.state != PlaybackState.STATE_PLAYING) return state.position
        // E.g. position 60000 reported 2500 ms ago gives 62500 at speed 1.0 and 65000 at speed
        // 2.0.
        val elapsed = SystemClock.elapsedRealtime() - state.lastPositionUpdateTime
        return state.position + (elapsed * state.playbackSpeed).toLong()
    }

    private fun cover(metadata: MediaMetadata): Bitmap? =
        metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
            ?: metadata.getBitmap(MediaMetadata.METADATA_KEY_ART)
            ?: metadata.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON)
}
