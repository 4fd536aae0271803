/*
 * Runs the music page of a launcher style, with a player panel driven by a MediaPresenter and a
 * list of play-list songs read from a media content provider. onViewCreated looks up the views,
 * builds the presenter, wires the mode, seek and cover controls, sets up the list and starts the
 * first load. A ContentObserver then schedules delayed reloads when the play list changes.
 * Playback listeners are registered in onResume or when shown, and removed in onPause or when
 * hidden. The three onChanged callbacks update the mode icon, the song panel and the progress
 * text, and lastPosition ties the highlighted row to the list loader.
 */
package com.valdetra.launcher8.style.media.content

import android.content.Intent
import android.database.ContentObserver
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.MusicEntry
import com.valdetra.launcher8.R
import com.valdetra.launcher8.style.StyleFragment
import com.valdetra.launcher8.utils.MusicRes
import com.valdetra.media.MediaFiles
import com.valdetra.media.entities.MediaSource
import com.valdetra.media.player.PlayMode
import com.valdetra.media.provider.MediaProviderUtils
import com.valdetra.media.service.MediaPresenter

import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import qin.skin.SkinCore
import qin.skin.SkinDelegate
import qin.skin.item.attr.base.DrawableSkinAttr

import syu.recyclerview.Node
import syu.recyclerview.NodeAdapter
import syu.recyclerview.NodeDiffAdapter
import syu.recyclerview.layoutmanager.JLinearLayoutManager

/**
 * Acts as its own listener for play mode, play state and progress, so the overloaded onChanged
 * methods below are the presenter's callbacks.
 */
class MusicContent: StyleFragment(R.layout.auto_style_music_content),MediaPresenter.OnPlayModeChangedListener,MediaPresenter.OnPlayStateChangedListener,MediaPresenter.OnPlayProgressChangedListener{

    private var modeView: ImageView? = null
    private var albumView: ImageView? = null
    private var progressBar: SeekBar? = null
    private var titleView: TextView? = null
    private var artistView: TextView? = null
    private var remainTimeView: TextView? = null
    private var playView: ImageView? = null
    /**
     * Its change listener is cleared and set again for each song in onChanged, so a toggle writes
     * to the song shown at that moment.
     */
    private var mFavorite: CheckBox? = null


    /**
     * Created per view in onViewCreated and set to null in onDestroyView, so every use goes
     * through a safe call.
     */
    var mediaPresenter: MediaPresenter? = null

    var noDataMsg:View ?= null

    /**
     * Holds the latest list load; updateList cancels it before starting another, so a newer load
     * supersedes an older one.
     */
    private var job: Job? = null

    private var songsRecyclerView: RecyclerView? = null

    /**
     * mData is both what the rows show and the old side of each diff in updateList, and positionOf
     * on it finds the playing song's row.
     */
    private var mAdapter: NodeAdapter = NodeAdapter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        playView = view.findViewById(R.id.music_play_pause)
        titleView = view.findViewById(R.id.style_radio_freq_title)
        artistView = view.findViewById(R.id.song_artist)
        albumView = view.findViewById(R.id.style_radio_icon)
        modeView = view.findViewById(R.id.music_loop_mode)
        progressBar = view.findViewById(R.id.play_seek_bar)
        remainTimeView = view.findViewById(R.id.play_time)
        mFavorite = view.findViewById(R.id.style_music_favorite)

        noDataMsg = view.findViewById(R.id.style_music_no_data_msg)


        // No click listener is set here on the play, next or previous views; they are handed to
        // the presenter instead.
        mediaPresenter = MediaPresenter(
            requireContext(),
            "com.valdetra.media.music.MusicService",
            requireView().findViewById(R.id.music_play_pause),
            requireView().findViewById(R.id.music_next),
            requireView().findViewById(R.id.music_prev)
        )

        // Registering the play button with the skin core lets a skin change run mSkinAttr.apply,
        // which picks the play or pause icon from the current state.
        playView?.let {
            mSkinCore.addSkinAttr(it, mSkinAttr)
        }

        modeView?.setOnClickListener {
            mediaPresenter?.nextPlayMode()
        }

        // Only drags by the user are recorded, and the seek happens once on release rather than on
        // every move.
        progressBar?.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            var toProgress: Int? = null

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) this.toProgress = progress
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                isTouching = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // A touch that never moves the thumb leaves toProgress null, so no seek is sent.
                toProgress?.let {
                    mediaPresenter?.seekTo(it)
                }
                toProgress = null
                isTouching = false
            }

        })
        albumView?.setOnClickListener {
            val intent = Intent("com.valdetra.music").apply {
                setPackage("com.valdetra.media")
            }
            startActivity(intent)
        }

        songsRecyclerView = view.findViewById(R.id.style_radio_list)
        songsRecyclerView?.let {
            it.layoutManager = JLinearLayoutManager(view.context)
            it.adapter = mAdapter
            it.itemAnimator = DefaultItemAnimator().apply {
                addDuration = 250
                removeDuration = 250
            }
            it.tag=this@MusicContent
        }

        // Published for use outside this fragment, and cleared again in onDestroyView.
        MusicEntry.musicPresenter = mediaPresenter

        // Runs the first load right away instead of waiting for the observer's delay.
        updateRunner.run()

        // With notifyForDescendants false, only changes reported for this exact URI trigger a
        // reload.
        requireContext().contentResolver.registerContentObserver(Uri.parse("content://com.valdetra.media/list/1"),false,handlePlayList)
    }

    /**
     * Hiding or showing a fragment does not pause or resume it, so listener registration follows
     * the hidden flag here as well.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            mediaPresenter?.unregisterOnPlayModeChangedListener(this)
            mediaPresenter?.unregisterOnPlayStateChangedListener(this)
            mediaPresenter?.unregisterOnPlayProgressChangedListener(this)
        } else {
            mediaPresenter?.registerOnPlayModeChangedListener(this)
            mediaPresenter?.registerOnPlayStateChangedListener(this)
            mediaPresenter?.registerOnPlayProgressChangedListener(this)
        }
    }

    override fun onResume() {
        Log.e("Home", " === MusicContent onResume ")
        mediaPresenter?.registerOnPlayModeChangedListener(this)
        mediaPresenter?.registerOnPlayStateChangedListener(this)
        mediaPresenter?.registerOnPlayProgressChangedListener(this)
        super.onResume()


        // The playing song comes from the application's presenter, while the play state comes from
        // this one; the panel is filled now instead of waiting for the next callback.
        val playingSong = LauncherApplication.me.musicPresenter.playingSong
        if (playingSong!=null) {
            Log.e("music", " === MusicContent onResume  $playingSong " )
            onChanged(mediaPresenter?.isPlaying() == true, playingSong)
        }



    }

    override fun onPause() {
        Log.e("Home", " === MusicContent onPause ")
        super.onPause()
        mediaPresenter?.unregisterOnPlayModeChangedListener(this)
        mediaPresenter?.unregisterOnPlayStateChangedListener(this)
        mediaPresenter?.unregisterOnPlayProgressChangedListener(this)


    }

    override fun onDestroyView() {
        // The observer is removed before the presenter is released, so no reload is queued after
        // teardown. Both were made for this view, so they go with it.
        requireContext().contentResolver.unregisterContentObserver(handlePlayList)

        MusicEntry.musicPresenter = null
        mediaPresenter?.unbind()
        mediaPresenter = null
        // Recycles the rows, so their songs stop listening to the app's presenter.
        songsRecyclerView?.adapter = null
        super.onDestroyView()
    }

    override fun onChanged(mode: PlayMode) {
        // Any mode not listed falls back to the list icon.
        val resId = when(mode) {
            PlayMode.SINGLE -> R.drawable.style_media_expand_single
            PlayMode.SHUFFLE -> R.drawable.style_media_expand_shuff
            PlayMode.LOOP -> R.drawable.style_media_expand_loop
            else -> R.drawable.style_media_expand_list
        }
        modeView?.setImageResource(resId)
    }

    override fun onChanged(isPlaying: Boolean, song: MediaSource?) {

        // Drops the previous song's listener first, so later changes to the box cannot write to
        // that song.
        mFavorite?.setOnCheckedChangeListener(null)
        // With no song the range defaults to 100000, in the same millisecond units that
        // onChanged(progress) divides by 1000.
        progressBar?.max = song?.duration ?: 100_000;
        playView?.let {
            mSkinAttr.apply(it, mSkinCore.skinDelegate)
        }

        // A null song and an unknown name both fall back to the default title.
        titleView?.text = when {
            song?.displayName == MediaFiles.UNKNOWN -> getString(R.string.mode_music_title)
            song?.displayName != null -> song.displayName
            else -> getString(R.string.mode_music_title)
        }
        artistView?.text = when {
            song?.artist == MediaFiles.UNKNOWN -> getString(R.string.artist_unknown)
            else -> song?.artist
        }

        song?.let { music ->
            mFavorite?.setOnCheckedChangeListener { _, isChecked ->
                music.setFavorite(isChecked)
                MediaProviderUtils.update(requireContext().contentResolver, music)
            }
        }
        MusicRes.require().handleMusic(song) { isFavor, bitmap ->
            mFavorite?.isChecked = isFavor
            albumView?.setImageBitmap(bitmap)
        }

        // Progress updates are requested only while playing.
        mediaPresenter?.enablePlayProgress(isPlaying)

        // The result is -1 when there is no song or it is not in the list.
        val index = if (song!=null) mAdapter.mData.positionOf(song) else -1

        songsRecyclerView?.let {
            val startPosition = (it.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            val endPosition = (it.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
            // Refreshes the previous and new rows so only they redraw their highlight, and scrolls
            // only when the new row is outside the visible range. With lastPosition 3 and index 6
            // the gap is 3, so it scrolls smoothly; with index 20, or with lastPosition -1, it
            // jumps straight there.
            if (lastPosition != index) {
                if (lastPosition >= 0) {
                    mAdapter.notifyItemChanged(lastPosition)
                }
                // Bring the playing song into view; animate only short jumps
                if (index >= 0 && (index <= startPosition || index > endPosition))
                    if (!(lastPosition==-1 || abs(index - lastPosition) > 5)) {
                        it.smoothScrollToPosition(index)
                    } else {
                        it.scrollToPosition(index)
                    }
                if (index >= 0)
                mAdapter.notifyItemChanged(index)
                lastPosition = index
            }
        }
    }
    /**
     * -1 means no row is marked as playing; updateList also resets it after each reload.
     */
    var lastPosition = -1


    /**
     * Set while the seek bar is being dragged so progress callbacks do not move the thumb under
     * the finger.
     */
    var isTouching: Boolean = false

    /**
     * 02:22/04:29
     */
    override fun onChanged(progress: Int, duration: Int) {

        if (!isTouching) {
            progressBar?.setProgress(progress, false)
        }

        // Integer division truncates, so 142999 ms gives 142 s, printed as 02:22, and minutes are
        // not split into hours, so 3725 s prints as 62:05.
        val currSec = progress / 1000
        val totalSec = duration / 1000

        remainTimeView?.text = String.format(
            "%02d:%02d/%02d:%02d",
            currSec / 60,
            currSec % 60,
            totalSec / 60,
            totalSec % 60
        )
    }

    /**
     * Resolved on first use, at the latest when onViewCreated registers the play button.
     */
    private val mSkinCore: SkinCore by lazy { SkinCore.skinCore() }

    /**
     * Each apply call sets resTitle and defId from the current play state before handing over to
     * the base class, so the same attribute can show either the play icon or the pause icon.
     */
    private val mSkinAttr = object : DrawableSkinAttr(
        defId = R.drawable.icon_style_media_play
    ) {
        override fun apply(view: View, delegate: SkinDelegate) {
            var isPlay = mediaPresenter?.isPlaying()== true
            resTitle = if (isPlay) "icon_style_media_pause" else "icon_style_media_play"
            defId = if (isPlay) R.drawable.icon_style_media_pause else R.drawable.icon_style_media_play
            super.apply(view, delegate)
        }
        // Sets the drawable it receives on ImageViews and ignores other views.
        override fun apply(view: View, newDrawable: Drawable) {
            if (view is ImageView) {
                view.setImageDrawable(newDrawable)
            }
        }
    }

    // Coalesces bursts of play list changes into a single reload
    private val handlePlayList by lazy {
        // Each change removes any pending reload and posts a new one 300 ms later, so changes
        // arriving less than 300 ms apart lead to a single updateList call. Nothing is scheduled
        // while mh is null.
        object : ContentObserver(mh) {
            override fun onChange(selfChange: Boolean) {
                super.onChange(selfChange)
                mh?.removeCallbacks(updateRunner)
                mh?.postDelayed(updateRunner, 300)
                Log.e("Home", " ---------------->> music handlePlayList")
            }
        }
    }


    /**
     * Kept as a single instance, because removeCallbacks only cancels a pending post of this same
     * object.
     */
    val updateRunner = Runnable {
        updateList()
    }

    // Loads the play list on IO, then applies the diff on the main thread
    private fun updateList() {

        // Cancels any load still running so that an older result cannot be applied after a newer
        // one.
        job?.cancel()
        job = null

        Log.e("Home", "play list ------------>> 00")

        // The fragment's scope cancels a load still queued or running when the fragment is destroyed.
        job = lifecycleScope.launch(Dispatchers.IO) {

            // The provider query, node creation and diff all run on the IO dispatcher, which keeps
            // them off the main thread.
            val data = MediaProviderUtils.playListAudios(requireContext().contentResolver)
            val nextList = Node.createNodesWithAdapter(data,MusicItem::class.java,mAdapter)

            val diffCallback = NodeDiffAdapter(mAdapter.mData.children, nextList)
            // Passing true asks DiffUtil to detect moved items, so reordered songs are animated as
            // moves rather than as a removal and an insertion.
            val diffResult = DiffUtil.calculateDiff(diffCallback, true)
            Log.e("Home", "play list ------------>> 01  ${data.size}")
            withContext(Dispatchers.Main) {
                noDataMsg?.visibility = if (data.isNotEmpty()) View.GONE else View.VISIBLE
                diffResult.dispatchUpdatesTo(mAdapter)
                // The diff has already sent the change notifications, so the data is swapped
                // without notifying a second time.
                mAdapter.replaceWithoutNotify(nextList)
                val playingSong = LauncherApplication.me.musicPresenter.playingSong
                // The playing song is looked up again in the new list, and lastPosition is reset
                // so the next onChanged compares against its new row.
                val index = if (playingSong!=null) mAdapter.mData.positionOf(playingSong) else -1
                if (index >= 0) songsRecyclerView?.scrollToPosition(index)
                lastPosition = index
            }
        }

    }


}
