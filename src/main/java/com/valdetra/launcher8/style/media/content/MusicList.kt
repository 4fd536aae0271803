/*
 * Shows the audio play list in a recycler view and keeps the row of the playing song marked and in
 * view. On view creation it builds the list, a frame animation and its own presenter, publishes
 * that presenter through MusicEntry, queues a first load and watches a content URI whose changes
 * reload the list through the debounced observer. updateList reads the list off the main thread,
 * diffs it against the adapter's nodes, applies the result on the main thread and then records the
 * playing row in lastPosition. onChanged uses lastPosition to refresh only the old and the new
 * playing rows. Play-state callbacks follow visibility: they are registered on resume and when
 * shown, and dropped on pause and when hidden.
 */
package com.valdetra.launcher8.style.media.content

import android.database.ContentObserver
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.MusicEntry
import com.valdetra.launcher8.R
import com.valdetra.launcher8.style.StyleFragment
import com.valdetra.media.entities.MediaSource
import com.valdetra.media.provider.MediaProviderUtils
import com.valdetra.media.service.MediaPresenter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import syu.recyclerview.Node
import syu.recyclerview.NodeAdapter
import syu.recyclerview.NodeDiffAdapter
import syu.recyclerview.layoutmanager.JLinearLayoutManager

class MusicList : StyleFragment(R.layout.auto_style_music_list), MediaPresenter.OnPlayStateChangedListener{
    var noDataMsg: View? = null

    /**
     * Debounces change notifications: each change drops the pending reload and reschedules it 300
     * ms later, so a burst of changes causes one reload. Nothing is scheduled when mh is null.
     */
    private val handlePlayList by lazy {
        object : ContentObserver(mh) {
            override fun onChange(selfChange: Boolean) {
                super.onChange(selfChange)
                mh?.run {
                    removeCallbacks(updateRunner)
                    postDelayed(updateRunner, 300)
                }
                Log.e("Home", " ---------------->> music handlePlayList")
            }
        }
    }
    var songsRecyclerView: RecyclerView? = null
    var animationDrawable: AnimationDrawable = AnimationDrawable()

    var mediaPresenter: MediaPresenter? = null
    var mAdapter: NodeAdapter = NodeAdapter()
    var isTouching: Boolean = false
    private var job: Job? = null
    /**
     * Adapter position of the row last marked as playing, or -1 when there is none; onChanged
     * compares against it to skip repeats and to refresh the old row.
     */
    var lastPosition: Int = -1
    /**
     * One shared Runnable for the observer, onViewCreated and onResume, so removeCallbacks can
     * cancel a pending reload by identity.
     */
    val updateRunner = Runnable { updateList() }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        noDataMsg = view.findViewById(R.id.style_music_no_data_msg)
        mediaPresenter = MediaPresenter(requireContext(), "com.valdetra.media.music.MusicService")

        songsRecyclerView = view.findViewById<RecyclerView>(R.id.style_radio_list)?.apply {
            layoutManager = JLinearLayoutManager(view.context)
            adapter = this@MusicList.mAdapter
            // 设置动画
            itemAnimator = DefaultItemAnimator().apply {
                addDuration = 250L
                removeDuration = 250L
            }
            tag = this@MusicList
        }

        // Adds 59 frames, the drawables anim_play_0 to anim_play_58 looked up by name, each shown
        // for 300 ms.
        for (i in 0 until 59) { //add all the images you made to the AnimationDrawable
            val drawableId = resources.getIdentifier(
                "anim_play_$i", "drawable",
                requireContext().packageName
            )
            animationDrawable.addFrame(resources.getDrawable(drawableId, null), 300)
        }
        MusicEntry.musicPresenter = this.mediaPresenter
        mh?.post(updateRunner)
        // Registered after the first load is queued; onDestroyView unregisters this same lazy
        // observer instance.
        requireContext().contentResolver.registerContentObserver(
            Uri.parse("content://com.valdetra.media/list/1"),
            false,
            handlePlayList
        )
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Play-state callbacks are wanted only while the fragment is shown, matching the pairing
        // in onResume and onPause.
        if (hidden){
            mediaPresenter?.unregisterOnPlayStateChangedListener(this)
        }else{
            mediaPresenter?.registerOnPlayStateChangedListener(this)
        }
    }

    override fun onResume() {
        Log.e("Home", " === MusicContent onResume ")
        mediaPresenter?.registerOnPlayStateChangedListener(this)
        super.onResume()
        // Replays the current song through onChanged, so the marked row is right even though
        // callbacks were missed while paused.
        LauncherApplication.me.musicPresenter.playingSong?.run {
            Log.e("music", " === MusicContent onResume  ${this} ")
            onChanged(mediaPresenter?.isPlaying == true, this)
        }
        updateList()
    }


    override fun onPause() {
        Log.e("Home", " === MusicContent onPause ")
        super.onPause()
        mediaPresenter?.unregisterOnPlayStateChangedListener(this)
    }

    override fun onDestroyView() {
        requireContext().contentResolver.unregisterContentObserver(handlePlayList)
        MusicEntry.musicPresenter = null
        mediaPresenter?.unbind()
        mediaPresenter = null
        // Recycles the rows, so their songs stop listening to the app's presenter.
        songsRecyclerView?.adapter = null
        super.onDestroyView()
    }

    override fun onChanged(isPlaying: Boolean, song: MediaSource?) {
        // Position of the song in the adapter's data, or -1 when there is no song or it is not in
        // the list.
        val index = song?.run { mAdapter.mData.positionOf(song) } ?: -1
        val mRecyclerView = songsRecyclerView ?: return
        val firstVisiblePosition = (mRecyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        val lastVisiblePosition = (mRecyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
        // Same row as before, so there is nothing to redraw or scroll.
        if (lastPosition == index) return
        if (lastPosition >= 0) {
            mAdapter.notifyItemChanged(lastPosition)
        }
        // Scrolls only when the new row is at or above the first visible position or below the
        // last visible one. Example: last 10 and new 13 gives a smooth scroll; last 10 and new 40,
        // or no earlier row, jumps straight there.
        if (index >= 0 && (index<=firstVisiblePosition || index>lastVisiblePosition)){
            if (lastPosition!=-1 && Math.abs(index-lastPosition)<=5 )  mRecyclerView.smoothScrollToPosition(index) else  mRecyclerView.scrollToPosition(index)
        }
        if (index >= 0){
            mAdapter.notifyItemChanged(index)
        }
        lastPosition = index
    }

    private fun updateList() {
        // Cancels the previous load, so only the newest one applies its result.
        job?.cancel()
        job = null
        Log.e("Home", "play list ------------>> 00")
        // The fragment's scope cancels a load still queued or running when the fragment is destroyed.
        job = lifecycleScope.launch(Dispatchers.IO) {
            (MediaProviderUtils.playListAudios(requireContext().contentResolver)).apply {
                val nodes = Node.createNodesWithAdapter(this, MusicItem::class.java, mAdapter)
                // The diff runs on the IO thread against the current nodes, with move detection
                // on.
                val result = DiffUtil.calculateDiff(NodeDiffAdapter(mAdapter.mData.children, nodes), true)
                Log.e("Home", "play list ------------>> 01  ${size}")
                withContext(Dispatchers.Main){
                    noDataMsg?.visibility = if (size > 0) View.GONE else View.VISIBLE
                    // The diff's updates are dispatched first, and the new nodes are swapped in
                    // afterwards without a further notification.
                    result.dispatchUpdatesTo(mAdapter)
                    mAdapter.replaceWithoutNotify(nodes)
                    val index = LauncherApplication.me.musicPresenter.playingSong?.run {
                        mAdapter.mData.positionOf(this)
                    } ?: -1
                    if (index>=0) songsRecyclerView?.scrollToPosition(index)
                    // lastPosition is reset from the reloaded list, so later onChanged calls
                    // compare against the new positions.
                    lastPosition = index
                    mAdapter.notifyDataSetChanged()
                }
            }
        }
    }

}
