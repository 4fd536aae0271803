/*
 * Shows a Bluetooth music card whose title, artist, progress bar, elapsed and total time follow
 * LiveData on bluetoothModel, observed for the view lifecycle. Previous, play/pause and next send
 * media key codes through AutoManager, and the icon launches an activity in the media package. The
 * expand button flips StyleModel.pipWindowShowing, and its background follows that value. While
 * resumed and not hidden, the fragment is registered with MusicRes as an UpdateIcon handler, so
 * onUpdate swaps in new icon bitmaps.
 */
package com.valdetra.launcher8.style.media

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.R
import com.valdetra.launcher8.style.CardFragment
import com.valdetra.launcher8.style.StyleModel
import com.valdetra.launcher8.utils.MusicRes
import com.valdetra.manger.AutoManager

class StyleBtMusicWidget:CardFragment(R.layout.auto_style_host_media), LauncherApplication.UpdateIcon {
    /**
     * Window in milliseconds within which a second expand click is ignored.
     */
    private val DOUBLE_CLICK_TIME: Long = 1000
    var playView: ImageView? = null
    var titleView: TextView? = null
    var artistView: TextView? = null
    private var mSeekBar: SeekBar? = null
    var mIcon: ImageView? = null
    private var expand: ImageView? = null
    var playTime: TextView? = null
    var totalTime: TextView? = null
    /**
     * Time of the last accepted expand click; 0 lets the first click through.
     */
    private var lastClickTime: Long = 0

    override val bindId: Int get() {
        return 3
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        playView = view.findViewById(R.id.media_play_pause)
        titleView = view.findViewById(R.id.media_title)
        artistView = view.findViewById(R.id.media_artist)
        mSeekBar = view.findViewById(R.id.media_progress)
        mIcon = view.findViewById(R.id.media_icon)
        expand = view.findViewById(R.id.media_expand)
        playTime = view.findViewById(R.id.play_time)
        totalTime = view.findViewById(R.id.total_time)
        // A true value shows the expand drawable and false or null shows the close drawable.
        StyleModel.pipWindowShowing.observe(viewLifecycleOwner) {
            if (it) {
                expand?.background =
                    resources.getDrawable(R.drawable.icon_style_media_expand, null)
            } else expand?.background =
                resources.getDrawable(R.drawable.icon_style_media_close, null)
        }
        expand?.setOnClickListener {
            val currentTimeMillis = System.currentTimeMillis()
            // A click is accepted only once more than 1000 ms have passed since the last accepted
            // one, so clicks at 0, 400 and 1200 ms toggle twice.
            if (currentTimeMillis - lastClickTime > DOUBLE_CLICK_TIME) {
                lastClickTime = currentTimeMillis
                // Posts true only when the current value is false; a true or unset value posts
                // false.
                StyleModel.pipWindowShowing.postValue(StyleModel.pipWindowShowing.value == false)
            }
        }
        // 设置点击事件
        mIcon?.setOnClickListener {
            // Implicit action limited to one package, so no other app can take this intent.
            val btAvIntent = Intent("com.valdetra.btav")
            btAvIntent.setPackage("com.valdetra.media")
            startActivity(btAvIntent)
        }
        // The bar only displays progress and cannot be dragged.
        mSeekBar?.isEnabled = false

        // The three buttons send the same command with the same first two arguments and differ
        // only in the media key code.
        view.findViewById<View>(R.id.media_prev).setOnClickListener {
            AutoManager.requestInstance().command(0, 133, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        }
        playView?.setOnClickListener {
            AutoManager.requestInstance().command(0, 133, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        }
        view.findViewById<View>(R.id.media_next).setOnClickListener {
            AutoManager.requestInstance().command(0, 133, KeyEvent.KEYCODE_MEDIA_NEXT)
        }

        bluetoothModel.isMultiDevice.observe(viewLifecycleOwner) {
        }
        // When connected, a null or empty cached title falls back to the unknown-title string.
        bluetoothModel.isA2dpConnected.observe(viewLifecycleOwner) {
            Log.e("Bt", "111 ======>>>StyleBtMusicWidget  isA2dpConnected: $it")
            val value = bluetoothModel.title.value
            titleView?.text = if (it) {
                if (value.isNullOrEmpty()) getString(R.string.title_unknown) else value
            } else getString(R.string.bluetooth_disconnection)
        }
        // Checks isAd2dpConnecting rather than isA2dpConnected, and its empty-title fallback is
        // the mode title string.
        bluetoothModel.title.observe(viewLifecycleOwner) {
            titleView?.text = if (bluetoothModel.isAd2dpConnecting) {
                if (it == null) getString(R.string.mode_btav_title) else {
                    it.ifEmpty {
                        getString(R.string.mode_btav_title)
                    }
                }
            } else getString(R.string.bluetooth_disconnection)
        }
        bluetoothModel.artist.observe(viewLifecycleOwner) {
            artistView?.text =
                if (it.isNullOrEmpty()) getString(R.string.artist_unknown) else it
        }
        // The total time sets the bar's maximum, so progress in playTime uses the same units.
        bluetoothModel.totalTime.observe(viewLifecycleOwner) {
            mSeekBar?.max = it
        }
        bluetoothModel.playTime.observe(viewLifecycleOwner) {
            val value = bluetoothModel.totalTime.value ?: 0
            // A missing total counts as 0, so progress is applied only when elapsed time does not
            // exceed it.
            if (value >= it) {
                mSeekBar?.progress = it
                // Both values are divided by 1000 and shown as minutes and seconds, so 125000
                // gives 125 and "02:05".
                val allT = value / 1000
                val playT: Int = it / 1000
                playTime?.text = java.lang.String.format("%02d:%02d", playT / 60, playT % 60)
                totalTime?.text = java.lang.String.format("%02d:%02d", allT / 60, allT % 60)
            }
        }
        // During a call the expand button stops taking clicks.
        bluetoothModel.isCalling.observe(viewLifecycleOwner) {
            expand?.isClickable = !it
        }
    }

    /**
     * Hiding the card stops icon updates and showing it resumes them, alongside the resume and
     * pause hooks.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            MusicRes.require().removeUpdateBtAvIconHandler(this)
        } else {
            MusicRes.require().addUpdateBtAvIconHandler(this)
        }
    }

    override fun onResume() {
        MusicRes.require().addUpdateBtAvIconHandler(this)
        super.onResume()
    }

    override fun onPause() {
        MusicRes.require().removeUpdateBtAvIconHandler(this)
        super.onPause()
    }

    /**
     * Called by MusicRes with a new bitmap, which becomes the icon's background.
     */
    override fun onUpdate(icon: Bitmap) {
        mIcon?.background = BitmapDrawable(icon)
    }
}
