/*
 * Launcher card fragment that shows the current music track (title, artist, cover art, favorite
 * state, a progress bar and elapsed/total times) and toggles a picture-in-picture window.
 * onViewCreated looks up the views, registers a skin attribute for the play button and builds a
 * MediaPresenter bound to the play, next and previous controls. onResume registers the fragment as
 * play-state and progress listener and replays the playing song through onChanged; onPause
 * unregisters both. The play-state callback refreshes every track view and switches progress
 * reporting, and the progress callback updates the seek bar and time labels.
 */
package com.valdetra.launcher8.style.media

import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.R
import com.valdetra.launcher8.style.CardFragment
import com.valdetra.launcher8.style.StyleModel
import com.valdetra.launcher8.utils.MusicRes
import com.valdetra.media.MediaFiles
import com.valdetra.media.entities.MediaSource
import com.valdetra.media.provider.MediaProviderUtils
import com.valdetra.media.service.MediaPresenter

import qin.skin.SkinCore
import qin.skin.SkinDelegate
import qin.skin.item.attr.base.DrawableSkinAttr

class StyleMusicWidget : CardFragment(R.layout.auto_style_host_media), MediaPresenter.OnPlayStateChangedListener, MediaPresenter.OnPlayProgressChangedListener {

    var playTime: TextView? = null
    var totalTime: TextView? = null
    private var favorite: Button? = null

    companion object {
        val TAG = "StyleMusicWidget"
    }

    var titleView: TextView? = null
    var artistView: TextView? = null
    var mSeekBar: SeekBar? = null
    var mediaPresenter: MediaPresenter? = null
    private var lastClickTime: Long = 0
    /**
     * Minimum gap in milliseconds between accepted taps on the expand button.
     */
    private val DOUBLE_CLICK_TIME: Long = 1000
    var playView: ImageView? = null
    var mIcon: ImageView? = null
    var expand: ImageView? = null
    val mSkinCore: SkinCore by lazy { SkinCore.skinCore() }
    /**
     * Each apply call picks the pause or play resource from the presenter's current state, so
     * reapplying after a state change swaps the icon; the drawable goes to the view's background,
     * not its image.
     */
    val mSkinAttr = object : DrawableSkinAttr(defId = R.drawable.icon_style_media_play) {
        override fun apply(view: View, delegate: SkinDelegate) {
            val isPlaying = mediaPresenter?.isPlaying == true
            setResTitle(if (isPlaying) "icon_style_media_pause" else "icon_style_media_play")
            setDefId(if (isPlaying) R.drawable.icon_style_media_pause else R.drawable.icon_style_media_play)
            super.apply(view, delegate)
        }

        override fun apply(view: View, newDrawable: Drawable) {
            if (view is ImageView) {
                view.background = newDrawable
            }
        }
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
        favorite = view.findViewById(R.id.favor)
        playView?.let {
            mSkinCore.addSkinAttr(it, mSkinAttr)
        }
        // A true flag shows the expand drawable; false shows the close drawable.
        StyleModel.pipWindowShowing.observe(viewLifecycleOwner) {
            if (it) {
                expand?.background = resources.getDrawable(R.drawable.icon_style_media_expand, null)
            } else {
                expand?.background = resources.getDrawable(R.drawable.icon_style_media_close, null)
            }
        }
        expand?.setOnClickListener {
            val clickTime = System.currentTimeMillis()
            // lastClickTime moves only on accepted taps, so taps at 5000 and 5800 ms keep just the
            // first. The toggle compares false to the value, so a null flag becomes true.
            if (clickTime - lastClickTime > DOUBLE_CLICK_TIME) {
                lastClickTime = clickTime
                // pip
                StyleModel.pipWindowShowing.postValue(false == StyleModel.pipWindowShowing.value)
            }
        }
        mIcon?.setOnClickListener {
            val intent = Intent("com.valdetra.music")
            intent.setPackage("com.valdetra.media")
            startActivity(intent)
        }
        // The bar is display-only and is moved solely by the progress callback.
        mSeekBar?.isEnabled = false
        // Created here so the listeners registered in onResume have a presenter to attach to.
        mediaPresenter = MediaPresenter(requireContext(), "com.valdetra.media.music.MusicService", requireView().findViewById(R.id.media_play_pause), requireView().findViewById(R.id.media_next), requireView().findViewById(R.id.media_prev))
        // The expand button stops taking clicks while a call is active.
        bluetoothModel.isCalling.observe(viewLifecycleOwner) { isCall ->
            expand?.isClickable = !isCall
        }
    }

    override fun onResume() {
        mediaPresenter?.registerOnPlayStateChangedListener(this)
        mediaPresenter?.registerOnPlayProgressChangedListener(this)
        super.onResume()
        // Fills the card at once with the song already playing; with no song, the views keep their
        // state until the next change.
        val currentSong = LauncherApplication.me.musicPresenter.getPlayingSong()
        currentSong?.let { onChanged(mediaPresenter?.isPlaying ?: false, it) }
    }

    override fun onPause() {
        mediaPresenter?.unregisterOnPlayStateChangedListener(this)
        mediaPresenter?.unregisterOnPlayProgressChangedListener(this)
        super.onPause()
    }

    override val bindId: Int get() {
        return 8
    }

    override fun onChanged(isPlaying: Boolean, mediaSource: MediaSource?) {
        Log.e("Qin", "onChanged <<--------------->>>$isPlaying  $mediaSource")
        // Looks up the favorites list through the content resolver on every change; a null source
        // leaves the button unselected.
        favorite?.setSelected(mediaSource?.let {
            MediaProviderUtils.favoriteAudios(LauncherApplication.me.contentResolver).contains(it)
        } ?: false)
        // With no source the range falls back to 100000.
        mSeekBar?.max = mediaSource?.duration ?: 100000
        // The thumb animates only when it is an AnimationDrawable, running while playing and
        // stopped otherwise.
        if (mSeekBar?.thumb is AnimationDrawable) {
            if (isPlaying) {
                (mSeekBar?.thumb as AnimationDrawable).start()
            } else {
                (mSeekBar?.thumb as AnimationDrawable).stop()
            }
        }
        playView?.let {
            mSkinAttr.apply(it, mSkinCore.skinDelegate)
        }
        titleView?.apply {
            val _displayName = mediaSource?.displayName
            // A null or unknown name shows the default title string; the artist below follows the
            // same rule.
            text = if (_displayName == null || _displayName == MediaFiles.UNKNOWN) {
                getString(R.string.mode_music_title)
            } else {
                _displayName
            }
        }
        artistView?.apply {
            val artist = mediaSource?.artist
            text = if (artist == null || artist == MediaFiles.UNKNOWN) {
                getText(R.string.artist_unknown)
            } else {
                artist
            }
        }
        mIcon?.let { icon ->
            MusicRes.require().handleMusic(mediaSource) { _, bmp ->
                icon.background = BitmapDrawable(bmp)
            }
        }
        // Progress callbacks are requested only while playing.
        mediaPresenter?.enablePlayProgress(isPlaying)

    }

    /**
     * Values are treated as milliseconds: progress 125000 becomes 125 seconds, shown as "02:05".
     */
    override fun onChanged(progress: Int, duration: Int) {
        // Sets the position without animation.
        mSeekBar?.setProgress(progress, false)
        val _playTime = progress / 1000
        val _totalTime = duration / 1000
        playTime?.text = String.format("%02d:%02d", _playTime / 60, _playTime % 60)
        totalTime?.text = String.format("%02d:%02d", _totalTime / 60, _totalTime % 60)
    }
}
