/*
 * Shows the playing track, its source app, cover art and progress on a launcher card, and lets the
 * user switch media source and send transport keys. onViewCreated wires everything: buttons send
 * key commands through AutoManager, and observers on the shared LiveData of
 * com.valdetra.launcher.media.MediaManager push updates into the views for as long as the view
 * lives. Covers are rounded on the IO dispatcher and set on the main thread, and iconJob is
 * cancelled whenever a newer cover arrives. onClick maps mode buttons to app ids and opens them
 * through the main controller, asking for audio focus first when the current app id is 10.
 */
package com.valdetra.launcher8.style.media

import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioManager
import android.os.Bundle
import android.view.Display
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope

import com.valdetra.launcher.media.MediaApp
import com.valdetra.launcher8.R
import com.valdetra.launcher8.style.CardFragment
import com.valdetra.manger.AutoManager
import com.valdetra.utils.ActivityUtils
import com.valdetra.utils.BitmapUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import syu.utils.MediaManager

class StyleMediaWidget : CardFragment(R.layout.auto_style_host_third), View.OnClickListener {

    companion object {
        /**
         * The instance is built eagerly when the companion loads, so getMe returns the same object
         * on every call.
         */
        private val me: StyleMediaWidget = StyleMediaWidget()

        fun getMe(): StyleMediaWidget {
            return me
        }
    }

    /**
     * Set in onViewCreated and null before that, which is why the progress observer uses safe
     * calls.
     */
    private var progressBar: ProgressBar? = null

    /**
     * Holds the latest mMediaApp value; the cover click reads it to choose which activity to
     * start.
     */
    private var mediaApp: MediaApp? = null

    private var expand: ImageView? = null

    /** The rounding work of the last cover; a newer cover cancels it. */
    private var iconJob: Job? = null

    /**
     * Lazy because requireContext() only works once the fragment is attached; only onClick uses
     * it.
     */
    private val mediaFoucsManager: MediaManager? by lazy {
        MediaManager.createManager(requireContext(), "Media")
    }

    // Focus changes are ignored; the listener only satisfies the focus request.
    private val mListener = AudioManager.OnAudioFocusChangeListener { }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        progressBar = view.findViewById<ProgressBar>(R.id.media_progress)

        // The FM mode button is shown only when online_enable is true, but its click listener
        // below is set either way.
        view.findViewById<View>(R.id.style_media_mode_fm).visibility =
            if (resources.getBoolean(R.bool.online_enable)) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.style_media_mode_music).setOnClickListener(this)
        view.findViewById<View>(R.id.style_media_mode_radio).setOnClickListener(this)
        view.findViewById<View>(R.id.style_media_mode_btav).setOnClickListener(this)
        view.findViewById<View>(R.id.style_media_mode_fm).setOnClickListener(this)

        view.findViewById<View>(R.id.media_prev).setOnClickListener {
            // All three transport buttons send the same command and differ only in the standard
            // media keycode passed.
            AutoManager.requestInstance().command(0, 133, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        }
        view.findViewById<View>(R.id.media_play_pause).setOnClickListener {
            AutoManager.requestInstance().command(0, 133, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        }
        view.findViewById<View>(R.id.media_next).setOnClickListener {
            AutoManager.requestInstance().command(0, 133, KeyEvent.KEYCODE_MEDIA_NEXT)
        }
        view.findViewById<ImageView>(R.id.media_icon).setOnClickListener {
            // Without a valid media app, an explicit intent to the com.valdetra.media package is
            // started instead.
            if (mediaApp?.isValid() == true) {
                ActivityUtils.startActivitySafely(requireContext(), mediaApp!!.packageName)
            } else {
                val intent = Intent("com.valdetra.music")
                intent.setPackage("com.valdetra.media")
                startActivity(intent)
            }
        }

        val mId3 = com.valdetra.launcher.media.MediaManager.mId3
        // Bound to viewLifecycleOwner, so updates stop when the view is destroyed and a recreated
        // view gets the current value again.
        mId3.observe(viewLifecycleOwner) {
            view.findViewById<TextView>(R.id.media_title).text = it.title
            view.findViewById<TextView>(R.id.media_artist).text = it.artist
        }

        val mMediaApp = com.valdetra.launcher.media.MediaManager.mMediaApp

        // Once any app arrives, its title and icon become visible and nothing here hides them
        // again.
        mMediaApp.observe(viewLifecycleOwner) {
            it.apply {
                mediaApp = this
                view.findViewById<TextView>(R.id.style_media_app_title).apply {
                    visibility = View.VISIBLE
                    text = appTitle
                }

                view.findViewById<ImageView>(R.id.style_media_app_icon).apply {
                    visibility = View.VISIBLE
                    setImageDrawable(appIcon)
                }
            }
        }

        val mDisplayId = com.valdetra.launcher.media.MediaManager.mDisplayId
        mDisplayId.observe(viewLifecycleOwner) {
            view.findViewById<ImageView>(R.id.second_display).apply {
                // The second-display marker shows only for ids above DEFAULT_DISPLAY (0): id 1
                // shows it, id 0 hides it.
                visibility = if (it > Display.DEFAULT_DISPLAY) View.VISIBLE else View.GONE
            }
        }

        val mPlayTime = com.valdetra.launcher.media.MediaManager.mPlayTime
        mPlayTime.observe(viewLifecycleOwner) {
            it.apply {
                // An invalid play time leaves the bar as it was; otherwise max 200000 with
                // progress 50000 fills a quarter.
                if (isValid) {
                    progressBar?.max = duration.toInt()
                    progressBar?.progress = currentTimeMs.toInt()
                }
            }
        }

        val mIcon = com.valdetra.launcher.media.MediaManager.mIcon

        mIcon.observe(viewLifecycleOwner) {
            // Cancelling first stops an older, slower rounding job from overwriting a newer cover,
            // and for a null cover it stops a pending job from replacing the fallback.
            iconJob?.cancel()
            if (it != null) {
                iconJob = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                    val bitmapSize =
                        resources.getDimension(R.dimen.style_media_widget_icon_size)
                    val bitmapRound =
                        resources.getDimension(R.dimen.auto_style_host_card_radius)
                    val result = BitmapUtils.filletBitmap(
                        BitmapUtils.drawable2Bitmap(it),
                        bitmapSize,
                        bitmapSize,
                        bitmapRound
                    )
                    // Views may only be touched on the main thread; as a child of iconJob this
                    // update is cancelled along with it.
                    launch(Dispatchers.Main) {
                        view.findViewById<ImageView>(R.id.media_icon)
                            .setImageBitmap(result)
                    }
                }
            }
            if (it == null) {
                // A null cover falls back to the drawable named music_icon_00, looked up by name;
                // getIdentifier returns 0 when no such drawable exists, so then nothing is set.
                val icon_00 =
                    resources.getIdentifier(
                        "music_icon_00",
                        "drawable",
                        requireContext().packageName
                    )
                if (icon_00 > 0) {
                    resources.getDrawable(icon_00, null).let { drawable ->
                        BitmapUtils.drawable2Bitmap(drawable).let {
                            // Unlike the cover path, this rounding runs on the observer's main
                            // thread, at the same size and radius.
                            val bitmapSize =
                                resources.getDimension(R.dimen.style_media_widget_icon_size)
                            val bitmapRound =
                                resources.getDimension(R.dimen.auto_style_host_card_radius)
                            val result = BitmapUtils.filletBitmap(
                                Bitmap.createBitmap(it),
                                bitmapSize,
                                bitmapSize,
                                bitmapRound
                            )
                            CoroutineScope(Dispatchers.Main).launch {
                                view.findViewById<ImageView>(R.id.media_icon)
                                    .setImageBitmap(result)
                            }
                        }
                    }
                }
            }
        }
        expand = view.findViewById(R.id.media_expand)
        expand?.setOnClickListener {
            val list = view.findViewById<View>(R.id.style_modes_list)
            // Toggles the mode list between VISIBLE and GONE; any other visibility is left
            // unchanged.
            if (list.visibility == View.VISIBLE) {
                list.visibility = View.GONE
            } else if (list.visibility == View.GONE) {
                list.visibility = View.VISIBLE
            }
        }

        // The expand button stops taking clicks while isCalling is true and takes them again when
        // it turns false.
        bluetoothModel.isCalling.observe(viewLifecycleOwner) {
            expand?.isClickable = !it
        }

    }

    override fun onClick(v: View?) {
        // Music, radio, BT audio and FM map to 8, 1, 3 and 7; any other view gives null and the
        // click is ignored.
        val id = when (v?.id) {
            R.id.style_media_mode_music -> 8
            R.id.style_media_mode_radio -> 1
            R.id.style_media_mode_btav -> 3
            R.id.style_media_mode_fm -> 7
            else -> null
        }
        if (id != null) {
            val appId = mainModel.appId.value
            // Choosing the source that is already current does nothing: with appId 8, tapping
            // music opens nothing.
            if (appId == null || appId != id) {
                // Audio focus is requested only when switching away from app id 10; a null current
                // id opens the new app without asking.
                if (appId != null && appId == 10) {
                    mediaFoucsManager?.requestAudioFocus(
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN,
                        mListener
                    )
                }
                AutoManager.requestInstance().mainController.openAppId(id)
            }
        }
    }

    /**
     * Always 10, the same value onClick checks the current app id against before requesting audio
     * focus.
     */
    override val bindId: Int get() {
        return 10
    }
}
