/*
 * Drives a larger media widget: the previous, play/pause and next buttons send media key codes
 * through AutoManager, and MediaManager's LiveData streams fill in the title, artist, app name,
 * app icon and artwork. Unlike the bar, it never swaps the play/pause image and shows no
 * placeholder artwork. Artwork is rounded and blurred in an IO coroutine, and the results are
 * applied on the main thread. Each new artwork cancels the job held in iconJob.
 */
package com.valdetra.launcher.media

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.valdetra.launcher8.R
import com.valdetra.manger.AutoManager
import com.valdetra.utils.BitmapUtils
import com.vanniktech.blurhash.BlurHash
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MediaWidget : Fragment(R.layout.media_controller) {
    companion object {
        val me = MediaWidget()
    }

    /** The blur work of the last artwork; a newer artwork cancels it. */
    private var iconJob: Job? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The three listeners differ only in the KeyEvent media key code passed as the last
        // argument.
        view.findViewById<View>(R.id.media_prev)
            .setOnClickListener { v -> AutoManager.requestInstance().command(0, 133, KeyEvent.KEYCODE_MEDIA_PREVIOUS) }
        view.findViewById<View>(R.id.media_play_pause)
            .setOnClickListener { v -> AutoManager.requestInstance().command(0, 133, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) }
        view.findViewById<View>(R.id.media_next)
            .setOnClickListener { v -> AutoManager.requestInstance().command(0, 133, KeyEvent.KEYCODE_MEDIA_NEXT) }

        // Only the text is updated from the track data; the play state is not read here.
        MediaManager.mId3.observe(viewLifecycleOwner) { id3 ->
            view.findViewById<TextView>(R.id.media_title).text = id3.title
            view.findViewById<TextView>(R.id.media_artist).text = id3.artist
        }
        // The app name and icon come from a separate stream, so they can change without any track
        // change.
        MediaManager.mMediaApp.observe(viewLifecycleOwner) { app ->
            view.findViewById<TextView>(R.id.app_title).text = app.appTitle
            view.findViewById<ImageView>(R.id.app_icon).setImageDrawable(app.appIcon)
        }

        // Null artwork is skipped, which leaves the previous icon and background in place.
        MediaManager.mIcon.observe(viewLifecycleOwner) { drawable ->
            if (drawable != null) {
                // Stops the older blur job so it cannot overwrite newer artwork, unless it has
                // already posted its UI step.
                iconJob?.cancel()
                iconJob = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                    // Width and height both use the icon size, so the rounded bitmap is square
                    // whatever the artwork's shape.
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

                    // Only a coarse 5 by 5 colour layout survives the encoding, which is decoded
                    // at the drawable's intrinsic size.
                    val blurHash = BlurHash.encode(bitmap, 5, 5)
                    // 使用解码后的blurHash创建图片
                    val blurredBitmap: Bitmap? =
                        BlurHash.decode(blurHash, drawable.intrinsicWidth, drawable.intrinsicHeight, 0.5f, true)
                    // As a child of the IO job, this update is dropped if iconJob is cancelled or
                    // the view is destroyed first.
                    launch(Dispatchers.Main) {
                        // update UI
                        view.findViewById<ImageView>(R.id.media_icon).setImageBitmap(bitmap)
                        // The blurred copy fills the widget's background behind the controls.
                        this@MediaWidget.requireView()
                            .setBackgroundDrawable(BitmapDrawable(blurredBitmap))
                    }
                }
            }
        }
    }
}
