/*
 * Shows the online radio station list and the station now playing, and keeps both in step with the
 * app-wide online presenter. onViewCreated finds the views, builds a local MediaPresenter for the
 * transport buttons and loads the list. A content observer on the provider's list URI debounces
 * changes through mh into updateRunner, which builds the nodes on IO and applies a DiffUtil result
 * on Main. Listeners on globalOnline are added in onResume or when shown, and removed in onPause
 * or when hidden. Their callbacks refresh the play icon, favorite box, header text and highlighted
 * row, with lastPosition carrying the highlighted row between calls.
 */
package com.valdetra.launcher8.style.media.content

import android.content.Intent
import android.database.ContentObserver
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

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
import com.valdetra.media.provider.MediaProviderUtils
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

class OnlineContent : StyleFragment(R.layout.auto_style_online_content), MediaPresenter.OnPlayStateChangedListener,
    IPlayer.OnlineCallback {

    internal var playView: ImageView? = null
    private var mFavorite: CheckBox? = null
    private var titleView: TextView? = null
    private var artistView: TextView? = null
    private var albumView: ImageView? = null
    /**
     * Bound to the online service and unbound in onDestroyView; onResume reads its isPlaying,
     * while other playback state comes from globalOnline.
     */
    private var mOnline: MediaPresenter? = null
    internal var songsRecyclerView: RecyclerView? = null
    internal var mAdapter: NodeAdapter = NodeAdapter()
    /**
     * Adapter position of the highlighted row, or -1 (the value of RecyclerView.NO_POSITION) when
     * there is none.
     */
    internal var lastPosition = -1
    internal var noDataMsg: View? = null
    /**
     * The list load in progress; updateList cancels it before starting another, so a stale load
     * stops at its switch to Main.
     */
    private var job: Job? = null


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        playView = view.findViewById(R.id.music_play_pause)
        titleView = view.findViewById(R.id.style_radio_freq_title)
        artistView = view.findViewById(R.id.song_artist)
        albumView = view.findViewById(R.id.style_radio_icon)
        mFavorite = view.findViewById(R.id.style_music_favorite)
        noDataMsg = view.findViewById(R.id.style_music_no_data_msg)
        mOnline = MediaPresenter(
            requireContext(),
            "com.valdetra.media.online.OnlineRadioService",
            requireView().findViewById(R.id.music_play_pause),
            requireView().findViewById(R.id.music_next),
            requireView().findViewById(R.id.music_prev),
        )


        // Lets the skin engine redraw the play button through mSkinAttr when the skin changes.
        playView?.let {
            mSkinCore.addSkinAttr(it, mSkinAttr)
        }

        albumView?.setOnClickListener {
            Intent("com.valdetra.online").apply {
                setPackage("com.valdetra.media")
                startActivity(this)
            }
        }
        songsRecyclerView = view.findViewById<RecyclerView>(R.id.style_radio_list)?.apply {
            layoutManager = JLinearLayoutManager(view.context)

            adapter = mAdapter
            itemAnimator = DefaultItemAnimator().apply {
                addDuration = 250
                removeDuration = 250
            }
            tag = this@OnlineContent
        }
        // First load runs at once, without the 300 ms debounce the observer uses.
        updateRunner.run()

        // Reload the list whenever the online play list in the media provider changes
        requireContext().contentResolver.registerContentObserver(
            Uri.parse("content://com.valdetra.media/list/8"),
            false,
            handlePlayList
        )
    }

    /**
     * A hidden fragment can stay resumed, so listener registration follows visibility as well as
     * onResume and onPause.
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

    /**
     * Listeners go in before super.onResume; the playing song is then pushed through onChanged, so
     * playback that changed while paused is shown. With no song playing, the header keeps its old
     * content.
     */
    override fun onResume() {
        globalOnline.registerOnPlayStateChangedListener(this)
        globalOnline.registerOnlineCallback(this)
        super.onResume()
        globalOnline.getPlayingSong()?.let {
            Log.e(TAG, " MusicContent onResume  $it ")
            onChanged(mOnline?.isPlaying() ?: false, it)
        }
        playView?.let {
            mSkinAttr.apply(it, mSkinCore.getSkinDelegate())
        }
    }

    override fun onPause() {
        super.onPause()
        globalOnline.unregisterOnPlayStateChangedListener(this)
        globalOnline.unregisterOnlineCallback(this)
    }

    override fun onDestroyView() {
        // Pairs with the observer registered in onViewCreated, so the observer is not leaked after
        // the view is destroyed.
        requireContext().contentResolver.unregisterContentObserver(handlePlayList)
        mOnline?.unbind()
        // Recycles the rows, so their stations stop listening to the app's presenter.
        songsRecyclerView?.adapter = null
        super.onDestroyView()
    }

    /**
     * Read from the application on every access rather than cached.
     */
    internal val globalOnline: MediaPresenter
        get() = LauncherApplication.me.onlinePresenter

    override fun onChanged(isPlaying: Boolean, song: MediaSource?) {
        Log.e(TAG, " >>>>>>>  00 mSkinAttr  onChanged")
        // The previous song's listener is detached before the box is rebound.
        mFavorite?.setOnCheckedChangeListener(null)
        // The icon is re-skinned 100 ms later via mh; if mh is null nothing is scheduled.
        mh?.postDelayed({
        CoroutineScope(Dispatchers.Main).launch {
                playView?.let {
                    mSkinAttr.apply(it, mSkinCore.getSkinDelegate())
                }
            }
        },100)
        song?.let {
            mFavorite?.setOnCheckedChangeListener { buttonView, isChecked ->
                song.favorite = isChecked
                MediaProviderUtils.update(
                    requireContext().contentResolver,
                    song
                )
            }
        }

        // A null song gives a null path. With no source the title falls back to the mode string,
        // and the second line joins country, local and type with spaces, so country "FR", local
        // null and type "Jazz" shows "FR  Jazz".
        RadioRes.require().handleOnline(song?.path) { source, bitmap ->
            mFavorite?.isChecked = source?.favorite ?: false
            albumView?.setImageBitmap(bitmap)
            titleView?.text = source?.title ?: getString(R.string.mode_online_title)
            artistView?.text = "${source?.country ?: ""} ${source?.local ?: ""} ${source?.type ?: ""}"
        }
        val index = song?.let {
            mAdapter.getMData().positionOf(it)
        } ?: RecyclerView.NO_POSITION

        // The casts assume the layout manager set in onViewCreated is a LinearLayoutManager.
        songsRecyclerView?.let { rv ->
            val firstVisiblePosition =
                (rv.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            val lastVisiblePosition =
                (rv.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
            // Work happens only when the highlight moves: the old row is redrawn to drop it and
            // the new row to show it.
            if (lastPosition != index) {
                if (lastPosition >= 0) {
                    mAdapter.notifyItemChanged(lastPosition)
                }
                // A row at or above the first visible position counts as off screen. A jump of up
                // to 5 rows scrolls smoothly; a larger jump, or one with no earlier highlight,
                // scrolls at once. So 3 to 7 is smooth and 3 to 20 is instant.
                if (index >= 0 && (index <= firstVisiblePosition || index > lastVisiblePosition)) {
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
     * Lazy, so mh is read when onViewCreated first registers it; onChange runs on mh's thread. For
     * example, three notifications within 300 ms give one reload, 300 ms after the last.
     */
    private val handlePlayList: ContentObserver by lazy {
        object : ContentObserver(mh) {
            override fun onChange(selfChange: Boolean) {
                super.onChange(selfChange)
                Log.e(TAG, " ---------------->> online handlePlayList")
                // Debounce bursts of provider notifications into one reload
                mh?.removeCallbacks(updateRunner)
                mh?.postDelayed(updateRunner, 300)
            }
        }
    }

    /**
     * One shared instance, so removeCallbacks in the observer cancels the reload already pending.
     */
    val updateRunner = Runnable {
        Log.e(TAG, " ---------------->> updateRunner")
        updateList()
    }

    /**
     * Nodes and the diff against the adapter's current children are computed on IO. On Main it
     * sets the empty message, dispatches the diff and installs the new nodes without another
     * notify. It then finds the playing station again, scrolls to it and resets lastPosition. If
     * getOnlineList returns null, nothing changes.
     */
    private fun updateList() {
        job?.cancel()
        job = null
        Log.e(TAG, "online play list ------------>> 00")
        job = CoroutineScope(Dispatchers.IO).launch {
            RadioRes.require().getOnlineList()?.let { list ->
                Log.e(TAG, "online play list ------------>> 01 size : ${list.size}")
                val data =
                    Node.createNodesWithAdapter(list, OnlineItem::class.java, mAdapter)

                // The second argument turns on move detection, so reordered stations animate as
                // moves.
                val diffResult = DiffUtil.calculateDiff(
                    NodeDiffAdapter(
                        mAdapter.getMData().children,
                        data
                    ), true
                )
                Log.e(TAG, "play list ------------>> 01  ${list.size}")
                withContext(Dispatchers.Main) {
                    noDataMsg?.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
                    diffResult.dispatchUpdatesTo(mAdapter)
                    mAdapter.replaceWithoutNotify(data)
                val currentSong = LauncherApplication.me.onlinePresenter.getPlayingSong()
                    val index = currentSong?.let {
                        mAdapter.getMData().positionOf(it)
                    } ?: RecyclerView.NO_POSITION
                    if (index >= 0) {
                        songsRecyclerView?.scrollToPosition(index)
                    }
                    lastPosition = index
                }
            }
        }
    }

    internal val mSkinCore: SkinCore by lazy {
        SkinCore.skinCore()
    }

    /**
     * Picks the play button drawable from globalOnline: online state 1 shows the loading
     * animation, otherwise pause while playing and play when not.
     */
    internal val mSkinAttr = object : DrawableSkinAttr(defId = R.drawable.icon_style_media_play) {

        // An AnimationDrawable is started once set, so the loading animation runs instead of
        // showing its first frame.
        override fun apply(view: View, newDrawable: Drawable) {
            if (view is ImageView) {
                view.setImageDrawable(newDrawable)
            }
            Log.e(
                TAG,
                " >>>>>>>  00 mSkinAttr apply : ${newDrawable as? AnimationDrawable} "
            )
            (newDrawable as? AnimationDrawable)?.start()
        }

        // resTitle and defId are set before super.apply, which reads them to choose the drawable.
        override fun apply(view: View, delegate: SkinDelegate) {
            if (globalOnline.getOnlineState() == 1) {
                resTitle = "online_loading_anim"
                defId = R.drawable.online_loading_anim
            } else if (globalOnline.isPlaying()) {
                resTitle = "icon_style_media_pause"
                defId = R.drawable.icon_style_media_pause
            } else {
                resTitle = "icon_style_media_play"
                defId = R.drawable.icon_style_media_play
            }
            super.apply(view, delegate)
        }
    }

    /**
     * Only the icon is refreshed here; source and state are just logged, and the state is read
     * back through getOnlineState.
     */
    override fun onlineChanged(source: RadioSource?, state: Int) {
        Log.e(TAG, ">>>>>>>>>>>>>>>> #######  010101   " +
                "onlineChanged source: $source  state: $state ")
        playView?.let {
            mSkinAttr.apply(it, mSkinCore.getSkinDelegate())
        }
    }

    companion object {
        const val TAG = "Online"
    }
}
