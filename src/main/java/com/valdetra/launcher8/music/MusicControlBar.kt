/*
 * Shows a compact music control bar and keeps it in step with the player through a MediaPresenter
 * created with a music service name and the play, next and previous buttons. onViewCreated finds
 * the views, links a panel checkbox both ways with the parent MainFragment's slide state, builds
 * the presenter and registers this fragment for mode, play-state and progress callbacks.
 * onDestroyView undoes those registrations and unbinds. The isTouching flag is shared by the seek
 * bar listener and the progress callback, so reported progress does not move the thumb during a
 * drag.
 */
package com.valdetra.launcher8.music

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.valdetra.launcher8.R
import com.valdetra.launcher8.base.MainFragment
import com.valdetra.launcher8.utils.MusicRes
import com.valdetra.media.MediaFiles
import com.valdetra.media.entities.MediaSource
import com.valdetra.media.player.PlayMode
import com.valdetra.media.service.MediaPresenter
import syu.base.BaseFragment
import java.util.Locale

class MusicControlBar : BaseFragment(R.layout.music_ctrl_bar),
    MediaPresenter.OnPlayModeChangedListener,
    MediaPresenter.OnPlayStateChangedListener,
    MediaPresenter.OnPlayProgressChangedListener {
    companion object {
        /**
         * Created on first access, then the same instance is returned every time.
         */
        val me by lazy { MusicControlBar() }

        val TAG = "Music"
    }

    var mediaPresenter: MediaPresenter? = null
    var playView: ImageView? = null
    var albumView: ImageView? = null
    var modeView: ImageView? = null
    var panelOpenView: CheckBox? = null
    var progressBar: SeekBar? = null
    var remainTimeView: TextView? = null
    var titleView: TextView? = null
    var artistView: TextView? = null
    /**
     * True from the start of a seek bar drag until its release.
     */
    var isTouching = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        playView = view.findViewById(R.id.music_ctr_play)
        titleView = view.findViewById(R.id.music_ctr_title)
        artistView = view.findViewById(R.id.music_ctr_artist)
        albumView = view.findViewById(R.id.music_ctr_album)
        modeView = view.findViewById(R.id.music_ctr_mode)
        panelOpenView = view.findViewById(R.id.music_ctr_panel)
        progressBar = view.findViewById(R.id.music_ctr_seekbar)
        remainTimeView = view.findViewById(R.id.music_remain_time)

        (parentFragment as? MainFragment).let { main ->
            panelOpenView?.setOnCheckedChangeListener { _, isChecked ->
                main?.mSlideState?.postValue(isChecked)
            }
            // Setting isChecked to the value it already has does not fire the change listener, so
            // the echo from postValue ends after one round.
            main?.mSlideState?.observe(viewLifecycleOwner) {
                panelOpenView?.isChecked = it
            }
        }

        mediaPresenter = MediaPresenter(
            requireContext(),
            "com.valdetra.media.music.MusicService",
            requireView().findViewById(R.id.music_ctr_play),
            requireView().findViewById(R.id.music_ctr_next),
            requireView().findViewById(R.id.music_ctr_prev)
        )
        modeView?.setOnClickListener { mediaPresenter?.nextPlayMode() }
        progressBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Holds the last user-chosen position; it stays null if the thumb is released without
            // moving, so no seek is sent.
            private var toProgress: Int? = null

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) toProgress = progress
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                isTouching = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Seeks only on release, giving one seek per drag instead of one per move.
                toProgress?.let { mediaPresenter?.seekTo(it) }
                toProgress = null
                isTouching = false
            }
        })
        // The intent is limited to one package; if no activity there handles the action,
        // startActivity throws ActivityNotFoundException.
        albumView?.setOnClickListener {
            startActivity(
                Intent("com.valdetra.music").apply {
                    `package` = "com.valdetra.media"
                })
        }

        mediaPresenter?.registerOnPlayModeChangedListener(this)
        mediaPresenter?.registerOnPlayStateChangedListener(this)
        mediaPresenter?.registerOnPlayProgressChangedListener(this)
    }

    override fun onDestroyView() {
        // The presenter is made per view in onViewCreated, so it is released with the view.
        mediaPresenter?.unregisterOnPlayModeChangedListener(this)
        mediaPresenter?.unregisterOnPlayStateChangedListener(this)
        mediaPresenter?.unregisterOnPlayProgressChangedListener(this)
        mediaPresenter?.unbind()
        super.onDestroyView()
    }

    override fun onChanged(mode: PlayMode) {
        // Any mode other than these three shows the list icon.
        val resId = when (mode) {
            PlayMode.SHUFFLE -> R.drawable.music_ctr_mode_shuff
            PlayMode.SINGLE -> R.drawable.music_ctr_mode_single
            PlayMode.LOOP -> R.drawable.music_ctr_mode_loop
            else -> R.drawable.music_ctr_mode_list
        }
        modeView?.setImageResource(resId)
    }

    override fun onChanged(isPlaying: Boolean, song: MediaSource?) {
        // Elvis binds looser than multiplication, so a missing song or duration gives a max of
        // 100000, which is the same unit as the duration values that onChanged(progress, duration)
        // divides by 1000.
        progressBar?.max = (song?.duration ?: 100 * 1000)
        playView?.setImageResource(if (isPlaying) R.drawable.music_ctr_pause else R.drawable.music_ctr_play)
        titleView?.text = song?.displayName ?: ""
        // A null song leaves the artist text null.
        artistView?.text =
            if (song?.artist == MediaFiles.UNKNOWN) getString(R.string.artist_unknown) else song?.artist
        MusicRes.require().handleMusic(song) { _, bitmap ->
            albumView?.setImageBitmap(bitmap)
        }

        // Progress callbacks are turned on only while playing and off when paused.
        mediaPresenter?.enablePlayProgress(isPlaying)
    }

    override fun onChanged(progress: Int, duration: Int) {
        // The false argument sets the position without animation.
        if (!isTouching) progressBar?.setProgress(progress, false)
        // Integer division truncates: duration 215000 and progress 30000 give 185 seconds, shown
        // as -03:05.
        val remainTime = (duration - progress) / 1000
        remainTimeView?.text =
            String.format(Locale.US, "-%02d:%02d", remainTime / 60, remainTime % 60)
    }
}
