/*
 * Shows Bluetooth audio playback in a fragment and sends the prev, play/pause and next buttons as
 * media key codes through AutoManager. onViewCreated binds the layout views, then observes
 * BluetoothModel LiveData (connection, title, artist, total and play time) to fill the labels and
 * progress bar. The icon image arrives separately: while resumed, the fragment is registered with
 * MusicRes, which passes bitmaps to onUpdate.
 */
package com.valdetra.launcher8.style.negative

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.R
import com.valdetra.launcher8.style.StyleModel
import com.valdetra.launcher8.utils.MusicRes
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.bt.BluetoothModel
import syu.base.BaseFragment

class NegativeBtMusic : BaseFragment(R.layout.style_negative_media),
    LauncherApplication.UpdateIcon {
    companion object {
        /**
         * A single shared instance, created when the companion object is first used.
         */
        val me = NegativeBtMusic()
    }

    private var playView: ImageView? = null

    fun getPlayView(): ImageView? {
        return playView
    }

    fun setPlayView(playView: ImageView?) {
        this.playView = playView
    }

    private var mIcon: ImageView? = null

    fun getMIcon(): ImageView? {
        return mIcon
    }

    fun setMIcon(mIcon: ImageView?) {
        this.mIcon = mIcon
    }

    private var titleView: TextView? = null

    fun getTitleView(): TextView? {
        return titleView
    }

    fun setTitleView(titleView: TextView?) {
        this.titleView = titleView
    }

    private var artistView: TextView? = null

    fun getArtistView(): TextView? {
        return artistView
    }

    fun setArtistView(artistView: TextView?) {
        this.artistView = artistView
    }

    /**
     * Obtained from the application's ViewModelProvider, not the fragment's, so the model is not
     * scoped to this fragment's lifecycle.
     */
    private val bluetoothModel: BluetoothModel by lazy {
        LauncherApplication.getMe().getViewModelProvider().get(BluetoothModel::class.java)
    }
    private var mSeekBar: SeekBar? = null
    private var expand: ImageView? = null
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        playView = view.findViewById(R.id.media_play_pause)
        titleView = view.findViewById(R.id.media_title)
        artistView = view.findViewById(R.id.media_artist)
        mSeekBar = view.findViewById(R.id.media_progress)
        mIcon = view.findViewById(R.id.media_icon)
        expand?.setOnClickListener {
            StyleModel.pipWindowShowing.postValue(false)
        }
        mIcon?.setOnClickListener {
            // Setting the package limits intent resolution to that one app.
            val intent = Intent("com.valdetra.btav")
            intent.setPackage("com.valdetra.media")
            startActivity(intent)
        }
        // Disabled so the bar only displays progress and cannot be dragged.
        mSeekBar?.isEnabled = false
        // All three buttons send the same command with arguments 0 and 133, differing only in the
        // media key code.
        view.findViewById<View>(R.id.media_prev).setOnClickListener {
            AutoManager.requestInstance().command(0, 133, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        }
        playView?.setOnClickListener {
            AutoManager.requestInstance().command(0, 133, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        }
        view.findViewById<View>(R.id.media_next).setOnClickListener {
            AutoManager.requestInstance().command(0, 133, KeyEvent.KEYCODE_MEDIA_NEXT)
        }
        // Recomputes the title from the model's current title value: disconnected shows the
        // disconnection text, connected with an empty title shows the unknown-title text.
        bluetoothModel.isA2dpConnected.observe(viewLifecycleOwner) {
            Log.e("Bt", "111 ======>>>NegativeBtMusic  isA2dpConnected: $it")
            val title = bluetoothModel.title.value
            titleView?.text = if (!it) {
                getString(R.string.bluetooth_disconnection)
            } else {
                if (title.isNullOrEmpty()) {
                    getString(R.string.title_unknown)
                } else title
            }
        }
        // Uses the isAd2dpConnecting flag instead of the LiveData above, and an empty title here
        // falls back to mode_btav_title, not title_unknown.
        bluetoothModel.title.observe(viewLifecycleOwner) {
            val a2dpConnecting = bluetoothModel.isAd2dpConnecting
            titleView?.text =
                if (!a2dpConnecting) {
                    getString(R.string.bluetooth_disconnection)
                } else {
                    if (it == null || it.isEmpty()) getString(R.string.mode_btav_title) else it
                }
        }

        bluetoothModel.artist.observe(viewLifecycleOwner) {
            artistView?.text = if (it.isNullOrEmpty()) getString(R.string.artist_unknown) else it
        }

        // The bar's max tracks the total time. A total of zero or less resets both time labels to
        // 00:00.
        bluetoothModel.totalTime.observe(viewLifecycleOwner) {
            mSeekBar?.max = it
            if (it <= 0) {
                (requireView().findViewById<View?>(R.id.media_play_time) as? TextView)?.text =
                    "00:00"
                (requireView().findViewById<View?>(R.id.media_play_remine) as? TextView)?.text =
                    "00:00"
            }
        }

        // Progress is applied only when play time is not past the total. A missing total counts as
        // 0, so a positive play time is ignored until a total arrives. Example: total 215000 and
        // play 83500 give progress 83500, "01:23" (83 s) and "03:35" (215 s).
        bluetoothModel.playTime.observe(viewLifecycleOwner) {
            val totalTime = (bluetoothModel.totalTime.value ?: 0)
            if (totalTime >= it) {
                mSeekBar?.progress = it
                val totalSeconds = totalTime / 1000
                val playSeconds: Int = it / 1000
                (requireView().findViewById<View?>(R.id.media_play_time) as? TextView)?.apply {
                    text =
                        "%02d:%02d".format(playSeconds / 60, playSeconds % 60)
                }
                (requireView().findViewById<View?>(R.id.media_play_remine) as? TextView)?.apply {
                    visibility = View.VISIBLE
                    text =
                        "%02d:%02d".format(totalSeconds / 60, totalSeconds % 60)
                }
            }
        }

    }

    override fun onResume() {
        // Registered on resume and removed on pause, so icon updates reach this fragment only
        // while it is resumed.
        MusicRes.require().addUpdateBtAvIconHandler(this)
        super.onResume()
    }

    override fun onPause() {
        MusicRes.require().removeUpdateBtAvIconHandler(this)
        super.onPause()
    }

    override fun onUpdate(icon: Bitmap) {
        // Does nothing if the view has not been bound yet.
        mIcon?.setImageBitmap(icon)
    }
}
