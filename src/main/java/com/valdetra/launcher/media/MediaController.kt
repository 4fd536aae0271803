/*
 * Drives a compact media control bar: three buttons send media key codes through AutoManager, and
 * three MediaManager LiveData streams fill in the track text, the play/pause image, the app icon
 * and the artwork. The observers are bound to viewLifecycleOwner, so they stop with the view and
 * are re-registered for each new view. Artwork goes to a coroutine on the IO dispatcher that
 * builds a rounded copy and a blurred copy, then hops to the main thread to show both. Each new
 * artwork cancels the previous job through iconJob.
 */
package com.valdetra.launcher.media

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.session.PlaybackState
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.valdetra.launcher8.R
import com.valdetra.manger.AutoManager
import com.valdetra.utils.BitmapUtils
import com.vanniktech.blurhash.BlurHash
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import syu.base.BaseFragment

class MediaController : BaseFragment(R.layout.media_ctrl_bar) {
    companion object {
        val me = MediaController()
    }

    /** The blur work of the last artwork; a newer artwork cancels it. */
    private var iconJob: Job? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Progress bar and elapsed time are hidden here, and nothing else in this fragment touches
        // them.
        view.findViewById<View>(R.id.play_progress_bar).visibility =
            View.GONE
        view.findViewById<View>(R.id.play_time).visibility =
            View.GONE
        // Placeholder artwork that stays until mIcon delivers a non-null drawable.
        view.findViewById<ImageView>(R.id.media_icon)
            .setImageResource(R.drawable.media_def_icon)
        // All three buttons pass the same first two arguments and differ only in the KeyEvent
        // media key code.
        view.findViewById<View>(R.id.media_ctrl_prev)
            .setOnClickListener { v -> AutoManager.requestInstance().command(0, 133, KeyEvent.KEYCODE_MEDIA_PREVIOUS) }
        view.findViewById<View>(R.id.media_ctrl_play_pause)
            .setOnClickListener { v -> AutoManager.requestInstance().command(0, 133, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) }
        view.findViewById<View>(R.id.media_ctrl_next)
            .setOnClickListener { v -> AutoManager.requestInstance().command(0, 133, KeyEvent.KEYCODE_MEDIA_NEXT) }

        // Only STATE_PLAYING shows the pause image; paused, stopped, buffering and every other
        // state show the play image.
        MediaManager.mId3.observe(viewLifecycleOwner) { id3 ->
            view.findViewById<TextView>(R.id.media_title).text = id3.title
            view.findViewById<TextView>(R.id.media_artist).text = id3.artist
            view.findViewById<ImageView>(R.id.media_ctrl_play_pause).setImageResource(
                if (id3.playState == PlaybackState.STATE_PLAYING) R.drawable.music_ctr_pause else R.drawable.music_ctr_play
            )

        }

        MediaManager.mMediaApp.observe(viewLifecycleOwner) { app ->
            view.findViewById<ImageView>(R.id.media_app_icon).setImageDrawable(app.appIcon)
        }

        // A null drawable is ignored, so the last artwork and background stay on screen.
        MediaManager.mIcon.observe(viewLifecycleOwner) { drawable ->
            if (drawable != null) {
                // Cancelling first means a quick run of track changes lets only the newest job
                // reach the UI, unless an older one has already posted its main-thread step.
                iconJob?.cancel()
                iconJob = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                    // The same size is used for width and height, so the artwork is squared to the
                    // widget icon size with corners rounded by the card radius.
                    val size =
                        resources.getDimension(R.dimen.style_media_widget_icon_size)
                    val radius =
                        resources.getDimension(R.dimen.auto_style_host_card_radius)
                    val bitmap =
                        BitmapUtils.filletBitmap(
                            BitmapUtils.drawable2Bitmap(drawable),
                            size,
                            size,
                            radius,
                        )

                    // Encodes 5 by 5 components, giving only a coarse colour layout. It is then
                    // decoded at the drawable's intrinsic size.
                    val blurHash = BlurHash.encode(bitmap, 5, 5)
                    // 使用解码后的blurHash创建图片
                    val blurredBitmap: Bitmap? =
                        BlurHash.decode(blurHash, drawable.intrinsicWidth, drawable.intrinsicHeight, 0.5f, true)
                    // Launched as a child of the IO job, so cancelling iconJob or destroying the
                    // view also drops this pending UI update.
                    launch(Dispatchers.Main) {
                        // update UI
                        view.findViewById<ImageView>(R.id.media_icon).setImageBitmap(bitmap)
                        // The sharp rounded bitmap goes into the icon, and the blurred copy
                        // becomes the background of the whole bar.
                        this@MediaController.requireView()
                            .setBackgroundDrawable(BitmapDrawable(blurredBitmap))
                    }
                }
            }
        }
    }

}
