/*
 * A media widget fragment that shows the current track's title, artist, playback progress and
 * cover art, with previous, play/pause and next buttons. The buttons send key codes through
 * AutoManager, and tapping the cover opens the current media app by its package name. All
 * displayed state comes from four MediaManager LiveData sources, observed with viewLifecycleOwner
 * so updates stop once the view is destroyed. The mediaApp field links the app observer to the
 * cover's click handler, and iconJob lets a newer cover cancel the decode of an older one.
 */
package com.valdetra.launcher8.style.negative

import android.graphics.Bitmap
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.valdetra.launcher.media.MediaApp
import com.valdetra.launcher.media.MediaManager
import com.valdetra.launcher8.R
import com.valdetra.manger.AutoManager
import com.valdetra.utils.ActivityUtils
import com.valdetra.utils.BitmapUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import syu.base.BaseFragment

class NegativeMedia : BaseFragment(R.layout.style_negative_media) {

    companion object {
        /**
         * One instance is created when the companion is first accessed, and every read of me
         * returns that same fragment.
         */
        val me = NegativeMedia()
    }

    private var progressBar: ProgressBar? = null
    private var mTitle:TextView? = null
    private var mArtist:TextView? = null
    /**
     * Written only by the mMediaApp observer, so it stays null until the first app is delivered.
     */
    private var mediaApp: MediaApp? = null
    /**
     * Holds the coroutine decoding the latest cover, so the next mIcon value can cancel it.
     */
    private var iconJob: Job? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        progressBar = view.findViewById(R.id.media_progress)
        mTitle = view.findViewById(R.id.media_title)
        mArtist = view.findViewById(R.id.media_artist)

        view.findViewById<View>(R.id.media_prev).setOnClickListener {
            // All three transport buttons send the same first two arguments, and only the KeyEvent
            // key code differs among them.
            AutoManager.requestInstance().command(0, 0x85, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        }
        view.findViewById<View>(R.id.media_play_pause).setOnClickListener {
            AutoManager.requestInstance().command(0, 0x85, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        }
        view.findViewById<View>(R.id.media_next).setOnClickListener {
            AutoManager.requestInstance().command(0, 0x85, KeyEvent.KEYCODE_MEDIA_NEXT)
        }
        view.findViewById<ImageView>(R.id.media_icon).setOnClickListener {
            // A tap before any media app has been observed does nothing.
            mediaApp?.let { mediaApp ->
                ActivityUtils.startActivitySafely(requireContext(), mediaApp.packageName)
            }
        }

        MediaManager.mId3.observe(viewLifecycleOwner) { id3 ->
            mTitle?.text = id3.title
            mArtist?.text = id3.artist
        }
        MediaManager.mMediaApp.observe(viewLifecycleOwner) { mediaApp ->
            this.mediaApp = mediaApp
            // This is a separate view from media_icon. It is made visible on the first app and is
            // not hidden again in this fragment.
            view.findViewById<ImageView>(R.id.style_media_app_icon).let {
                it.visibility = View.VISIBLE
                it.setImageDrawable(mediaApp.appIcon)
            }
        }
        MediaManager.mPlayTime.observe(viewLifecycleOwner) { playTime ->
            if (playTime.isValid) {
                progressBar?.visibility = View.VISIBLE
                // Max and progress are both in milliseconds, so with a 215000 ms duration and
                // 65000 ms current time the bar is about 30% full.
                progressBar?.max = playTime.duration.toInt()
                progressBar?.progress = playTime.currentTimeMs.toInt()

                // Integer division truncates to whole seconds, so 65400 ms becomes 65 s and is
                // shown as "01:05".
                val current: Int = playTime.currentTimeMs.toInt() / 1000
                val duration: Int = playTime.duration.toInt() / 1000
                (requireView().findViewById<View>(R.id.media_play_time) as? TextView)?.let { textView ->
                    textView.visibility = View.VISIBLE
                    textView.text = String.format("%02d:%02d", current / 60, current % 60)
                }
                (requireView().findViewById<View>(R.id.media_play_remine) as? TextView)?.let { textView ->
                    textView.visibility = View.VISIBLE
                    // This label shows the total duration, so 215000 ms gives 215 s and "03:35".
                    // The minutes field grows past two digits, so 6000 s shows as "100:00".
                    textView.text = String.format("%02d:%02d", duration / 60, duration % 60)
                }
            } else {
                // An invalid play time hides the bar and both time labels together.
                progressBar?.visibility = View.GONE
                (requireView().findViewById<View>(R.id.media_play_time) as? TextView)?.let { textView ->
                    textView.visibility = View.GONE
                }
                (requireView().findViewById<View>(R.id.media_play_remine) as? TextView)?.let { textView ->
                    textView.visibility = View.GONE
                }
            }

        }

        MediaManager.mIcon.observe(viewLifecycleOwner) { icon ->
            // A newer cover, or none, cancels the decode of an older one.
            iconJob?.cancel()
            if (icon != null) {
                // Decoding and rounding run on the IO dispatcher, until the view is destroyed. Only
                // the final setImageBitmap is posted to the main thread, where views may be touched.
                val iconWH = resources.getDimension(R.dimen.style_media_widget_icon_size)
                // Both dimensions are read on the main thread and captured by the coroutine, which
                // does not touch resources itself.
                val radius = resources.getDimension(R.dimen.auto_style_host_card_radius)
                iconJob = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                    var bitmap = BitmapUtils.drawable2Bitmap(icon)
                    bitmap = BitmapUtils.filletBitmap(bitmap ,iconWH,iconWH,radius)
                    withContext(Dispatchers.Main) {
                        view.findViewById<ImageView>(R.id.media_icon).setImageBitmap(bitmap)
                    }
                }
            }
            // No cover art: fall back to the bundled default music icon
            if (icon == null) {
                // The fallback drawable is looked up by name at runtime. A result of 0 means it
                // was not found, and the cover is then left unchanged.
                val resID = resources.getIdentifier("music_icon_00", "drawable", requireContext().packageName)
                if (resID > 0) {
                    val drawable = resources.getDrawable(resID, null)
                    var cover = BitmapUtils.drawable2Bitmap(drawable)
                    val iconWH = resources.getDimension(R.dimen.style_media_widget_icon_size)
                    val radius = resources.getDimension(R.dimen.auto_style_host_card_radius)
                    // Unlike the cover path, the copy and rounding here run synchronously inside
                    // the observer callback.
                    val bitmap = Bitmap.createBitmap(cover)
                    cover = BitmapUtils.filletBitmap(bitmap ,iconWH,iconWH,radius)
                    // This runs in a new Main-dispatcher scope rather than the view lifecycle
                    // scope, so the image is set after this callback returns.
                    CoroutineScope(Dispatchers.Main).launch {
                        view.findViewById<ImageView>(R.id.media_icon).setImageBitmap(cover)
                    }
                }
            }

        }
    }

}
