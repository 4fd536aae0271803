/*
 * Shows the music player card. onViewCreated looks up the views and builds a MediaPresenter bound
 * to the music service and to the play, next and previous buttons. While the fragment is resumed
 * it receives play-state and progress callbacks, which fill in the title, artist, cover, play
 * icon, seek bar and time labels. Each state change also turns progress reporting on or off
 * through enablePlayProgress, so progress callbacks follow playback. onDestroyView unbinds the
 * presenter, and the next onViewCreated builds a new one.
 */
package com.valdetra.launcher8.style.negative

import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.valdetra.launcher8.R
import com.valdetra.launcher8.utils.MusicRes
import com.valdetra.media.MediaFiles
import com.valdetra.media.entities.MediaSource
import com.valdetra.media.service.MediaPresenter

import syu.base.BaseFragment

class NegativeMusic : BaseFragment(R.layout.style_negative_media), MediaPresenter.OnPlayStateChangedListener,
    MediaPresenter.OnPlayProgressChangedListener {
    private var mediaPresenter: MediaPresenter? = null
    var playView: ImageView? = null
    var titleView: TextView? = null
    var artistView: TextView? = null
    var mIcon: ImageView? = null
    private var mSeekBar: SeekBar? = null
    private var playTimeTv: TextView? = null
    private var remineTimeTv: TextView? = null
    companion object{ const val TAG = "NegativeMusic"}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        playView = view.findViewById(R.id.media_play_pause)
        titleView = view.findViewById(R.id.media_title)
        artistView = view.findViewById(R.id.media_artist)
        mSeekBar = view.findViewById(R.id.media_progress)
        mIcon = view.findViewById(R.id.media_icon)
        playTimeTv = view.findViewById(R.id.media_play_time)
        remineTimeTv = view.findViewById(R.id.media_play_remine)
        mIcon?.setOnClickListener {
            val intent = Intent("com.valdetra.music")
            intent.setPackage("com.valdetra.media")
            startActivity(intent)
        }
        // The seek bar only displays progress and cannot be dragged by the user. Its value comes
        // only from the progress callback.
        mSeekBar?.isEnabled = false

        // Each new view gets its own presenter for the music service, wired to the three control
        // buttons found by id.
        mediaPresenter = MediaPresenter(
            requireContext(),
            "com.valdetra.media.music.MusicService",
            requireView().findViewById(R.id.media_play_pause),
            requireView().findViewById(R.id.media_next),
            requireView().findViewById(R.id.media_prev)
        )
    }

    /**
     * Listeners are added here and removed in onPause, so callbacks reach this fragment only while
     * it is resumed.
     */
    override fun onResume() {
        mediaPresenter?.registerOnPlayStateChangedListener(this)
        mediaPresenter?.registerOnPlayProgressChangedListener(this)
        super.onResume()
    }

    override fun onPause() {
        mediaPresenter?.unregisterOnPlayStateChangedListener(this)
        mediaPresenter?.unregisterOnPlayProgressChangedListener(this)
        super.onPause()
    }

    override fun onDestroyView() {
        // Releases the presenter that onViewCreated bound for this view.
        mediaPresenter?.unbind()
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onChanged(isPlaying: Boolean, song: MediaSource?) {
        Log.e("Qin", "onChanged ---------------$isPlaying  $song")
        // Without a song the bar gets a max of 100000, in the same millisecond unit that the
        // progress callback formats.
        mSeekBar?.max = song?.duration ?: 100000
        if (mSeekBar?.thumb is AnimationDrawable) {
            if (isPlaying) {
                (mSeekBar?.thumb as AnimationDrawable).start()
            } else {
                (mSeekBar?.thumb as AnimationDrawable).stop()
            }
        }
        playView?.setImageResource(
            if (!isPlaying) R.drawable.icon_style_media_play else R.drawable.icon_style_media_pause
        )
        val displayName =  song?.displayName
        // A null name or the MediaFiles.UNKNOWN marker falls back to the localized music title.
        // The artist below does the same with its own string.
        titleView?.text = if (displayName != null && displayName != MediaFiles.UNKNOWN) displayName else getString(R.string.mode_music_title)

        val artist =  song?.artist
        artistView?.text = if (artist != null && artist != MediaFiles.UNKNOWN) artist else getText(R.string.artist_unknown)

        // The song, possibly null, is passed to MusicRes, and the bitmap it hands back replaces
        // the icon.
        MusicRes.require().handleMusic(song){ _, bmp ->
            mIcon?.setImageBitmap(bmp)
        }

        // Progress callbacks are enabled only while playing, so the bar and time labels stay
        // frozen when paused.
        mediaPresenter?.enablePlayProgress(isPlaying)
    }

    override fun onChanged(progress: Int, duration: Int) {
        mSeekBar?.setProgress(progress, false)


        // Milliseconds become mm:ss with no cap on minutes: 125000 gives 02:05 and 3723000 gives
        // 62:03. The second label shows the full duration in the same form, not a remaining time.
        playTimeTv?.text = String.format("%02d:%02d", ((progress / 1000 ) / 60) , (progress / 1000) % 60 )
        remineTimeTv?.text = String.format("%02d:%02d", (( duration / 1000 ) / 60) , (duration/1000) % 60 )
    }
}
