/*
 * Shows the online radio station list and keeps the row for the playing station refreshed and in
 * view. A content observer watches the station list URI and, after a 300 ms debounce, runs
 * updateList. updateList loads the stations on an IO coroutine, diffs them against the current
 * nodes and swaps them into mAdapter on the main thread. Play-state callbacks from the app-wide
 * presenter are registered only while the fragment is resumed and shown, and they drive onChanged,
 * which refreshes the old and new playing rows and scrolls to the new one.
 */
package com.valdetra.launcher8.style.media.content

import android.database.ContentObserver
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.R
import com.valdetra.launcher8.style.StyleFragment
import com.valdetra.launcher8.utils.RadioRes
import com.valdetra.media.entities.MediaSource
import com.valdetra.media.entities.RadioSource
import com.valdetra.media.player.IPlayer
import com.valdetra.media.service.MediaPresenter

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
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
 * Receives both the play-state and online callbacks from the app-wide presenter; onResume/onPause
 * and onHiddenChanged add and remove this fragment as a listener.
 */
class OnlineList : StyleFragment(R.layout.auto_style_online_list), IPlayer.OnlineCallback,
    MediaPresenter.OnPlayStateChangedListener {
    companion object {
        const val TAG = "Online"
    }
    /**
     * Read through a getter on every use, so it always reaches the application's presenter, unlike
     * mOnline, which is created per view and unbound in onDestroyView.
     */
    private val globalOnline: MediaPresenter
        get() = LauncherApplication.me.onlinePresenter
    /**
     * The list load in flight; updateList cancels it before launching a new one.
     */
    private var job: Job? = null
    private var mOnline: MediaPresenter? = null
    var noDataMsg: View? = null
    var songsRecyclerView: RecyclerView? = null
    var mAdapter = NodeAdapter()
    /**
     * Adapter position of the last highlighted station, or -1 for none; onChanged compares against
     * it to find which rows to refresh and how far to scroll.
     */
    var lastPosition = -1
    private val mSkinCore by lazy { SkinCore.skinCore() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        noDataMsg = view.findViewById(R.id.style_music_no_data_msg)
        mOnline = MediaPresenter(requireContext(), "com.valdetra.media.online.OnlineRadioService")
        songsRecyclerView = view.findViewById(R.id.style_radio_list)
        songsRecyclerView?.apply {
            layoutManager = JLinearLayoutManager(view.context)
            adapter = mAdapter
            itemAnimator = DefaultItemAnimator().apply {
                addDuration = 250
                removeDuration = 250
            }
            tag = this@OnlineList
        }
        // Loads the list once when the view is created; later loads come from the observer below.
        updateRunner.run()
        requireContext().contentResolver.registerContentObserver(
            Uri.parse("content://com.valdetra.media/list/8"),
            false,
            handlePlayList
        )
    }

    /**
     * Lazy, so the same observer instance is registered in onViewCreated and unregistered in
     * onDestroyView.
     */
    private val handlePlayList by lazy {
        object : ContentObserver(mh) {
            override fun onChange(selfChange: Boolean) {
                super.onChange(selfChange)
                Log.e(TAG, " ---------------->> online handlePlayList")
                // Drops any pending reload before queuing a new one 300 ms later, so a burst of
                // change notices ends in a single reload.
                mh?.removeCallbacks(updateRunner)
                mh?.postDelayed(updateRunner, 300)
            }
        }
    }

    /**
     * Hiding or showing the fragment does not pause it, so listener registration is switched here
     * as well.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            globalOnline.unregisterOnPlayStateChangedListener(this)
            globalOnline.unregisterOnlineCallback(this)
        } else {
            globalOnline.registerOnPlayStateChangedListener(this)
            globalOnline.registerOnlineCallback(this)
        }
    }

    override fun onResume() {
        globalOnline.registerOnPlayStateChangedListener(this)
        globalOnline.registerOnlineCallback(this)
        super.onResume()

        // Syncs the highlight with whatever is already playing; isPlaying falls back to false when
        // mOnline is null.
        globalOnline.getPlayingSong()?.let {
            Log.e(TAG, " MusicContent onResume  $it ")
            onChanged(mOnline?.isPlaying ?: false, song = it)
        }
        updateList()
    }

    override fun onPause() {
        super.onPause()
        globalOnline.unregisterOnPlayStateChangedListener(this)
        globalOnline.unregisterOnlineCallback(this)
    }

    override fun onDestroyView() {
        // The observer registered in onViewCreated must be removed here, or it keeps posting
        // reloads to a view that no longer exists.
        requireContext().contentResolver.unregisterContentObserver(handlePlayList)
        mOnline?.unbind()
        // Recycles the rows, so their stations stop listening to the app's presenter.
        songsRecyclerView?.adapter = null
        super.onDestroyView()
    }

    override fun onChanged(isPlaying: Boolean, song: MediaSource?) {
        Log.e(TAG, " >>>>>>>  00 mSkinAttr  onChanged")
        // -1 when no song is given, which clears the highlight without scrolling.
        val index: Int = if (song != null) {
            mAdapter.mData.positionOf(song)
        } else -1
        songsRecyclerView?.let { rv ->
            val firstItem = (rv.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            val lastItem = (rv.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
            // Repeated calls for the same station do nothing, so play and pause updates alone
            // trigger no scroll or refresh.
            if (lastPosition != index) {
                if (lastPosition >= 0) {
                    mAdapter.notifyItemChanged(lastPosition)
                }
                // Example: rows 10 to 18 are visible and lastPosition is 17. Index 15 is in range,
                // so rows 17 and 15 are refreshed with no scroll. Index 20 is 3 away, so it
                // scrolls smoothly. Index 40 jumps straight there. Index 10 also scrolls, because
                // the check uses <=.
                if (index >= 0 && (index <= firstItem || index > lastItem)) {
                    if (lastPosition != -1 && abs(index - lastPosition) <= 5) {
                        rv.smoothScrollToPosition(index)
                    } else {
                        rv.scrollToPosition(index)
                    }
                }
                if (index >= 0) {
                    mAdapter.notifyItemChanged(index)
                }
                lastPosition = index
            }
        }
    }

    /**
     * Picks the play button image from presenter state. The delegate overload sets the title and
     * default id, then the drawable overload receives the resolved drawable.
     */
    private val mSkinAttr =
        object : DrawableSkinAttr(defId = R.drawable.icon_style_media_play) {

            override fun apply(view: View, newDrawable: Drawable) {
                if (view is ImageView) {
                    view.setImageDrawable(newDrawable)
                }
                Log.e(TAG, " >>>>>>>  00 mSkinAttr apply : ${(newDrawable as? AnimationDrawable)?.toString()} ")
                (newDrawable as? AnimationDrawable)?.start()
            }

            override fun apply(view: View, delegate: SkinDelegate) {
                // state 1: online source is loading
                if (globalOnline.onlineState == 1) {
                    setResTitle("online_loading_anim")
                    setDefId(R.drawable.online_loading_anim)
                } else {
                    val playing = globalOnline.isPlaying
                    setResTitle(
                        if (!playing) "icon_style_media_play" else "icon_style_media_pause"
                    )
                    setDefId(if (!playing) R.drawable.icon_style_media_play else R.drawable.icon_style_media_pause)
                }
                // Called last so the parent resolves the drawable from the title and id set just
                // above.
                super.apply(view, delegate)
            }
        }

    /**
     * One fixed Runnable object, so removeCallbacks in the observer can match and cancel a queued
     * instance.
     */
    val updateRunner: Runnable = object : Runnable {
        override fun run() {
            Log.e(TAG, " ---------------->> updateRunner")
            updateList()
        }
    }

    private fun updateList() {
        job?.cancel()
        job = null
        Log.e(TAG, "online play list ------------>> 00")

        // Fetching and diffing run off the main thread. When getOnlineList returns null, nothing
        // else happens and the old list and noDataMsg stay as they were.
        job = CoroutineScope(Dispatchers.IO).launch {
            RadioRes.require().getOnlineList()?.let {
                Log.e(TAG, "online play list ------------>> 01 size : ${it.size}")
                val nodes = Node.createNodesWithAdapter(it, OnlineItem::class.java, mAdapter)
                // Diffs against the adapter's children as they are at this moment, with move
                // detection on.
                val result = DiffUtil.calculateDiff(
                    NodeDiffAdapter(
                        mAdapter.mData.children, nodes
                    ), true
                )
                Log.e(TAG, "play list ------------>> 01  ${it.size}")
                withContext(Dispatchers.Main) {
                    noDataMsg?.visibility = if (it.isNotEmpty()) View.GONE else View.VISIBLE
                    // Dispatches the diff updates, then swaps in the new nodes without a further
                    // notice, then triggers a full refresh.
                    result.dispatchUpdatesTo(mAdapter)
                    mAdapter.replaceWithoutNotify(nodes)
                    mAdapter.notifyDataSetChanged()

                    //滚动到当前播放的位置
                    val playingSong = LauncherApplication.me.onlinePresenter.getPlayingSong()
                    val currentPos =
                        if (playingSong != null) mAdapter.mData.positionOf(playingSong) else -1
                    if (currentPos >= 0) songsRecyclerView?.scrollToPosition(currentPos)
                    // Resets the baseline so the next onChanged compares against the position in
                    // the new list.
                    lastPosition = currentPos
                }
            }
        }
    }

    /**
     * Only logs the source and state; the play button's loading state is read from onlineState in
     * mSkinAttr instead.
     */
    override fun onlineChanged(source: RadioSource?, state: Int) {
        Log.e(
            TAG,
            ">>>>>>>>>>>>>>>> #######  010101   onlineChanged source: $source  state: $state "
        )
    }
}
