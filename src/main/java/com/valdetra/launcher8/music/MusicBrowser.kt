/*
 * Shows a music list in a fragment: it loads play-list, all-audio or favorite entries from the
 * media provider on a background coroutine and swaps them into a node adapter on the main thread.
 * The selected list lives in the shared MusicEntry.musicListIndex value. The radio group posts to
 * it, and both its observer and a successful service connection call updateList. A MediaPresenter
 * built for each view binds to the music service. When it connects, or when the fragment resumes
 * while it is bound, a delayed runnable adds this fragment as a play-state listener, and onPause
 * removes it.
 */
package com.valdetra.launcher8.music

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.MusicEntry
import com.valdetra.launcher8.R
import com.valdetra.launcher8.music.items.AudioItem
import com.valdetra.launcher8.music.items.FavoriteItem
import com.valdetra.launcher8.music.items.PlayListItem
import com.valdetra.manger.module.main.MainModel
import com.valdetra.media.entities.MediaSource
import com.valdetra.media.provider.MediaProviderUtils
import com.valdetra.media.service.MediaPresenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import syu.recyclerview.Node
import syu.recyclerview.NodeAdapter
import syu.recyclerview.layoutmanager.JLinearLayoutManager

class MusicBrowser : Fragment(R.layout.music_browser), MediaPresenter.OnPlayStateChangedListener,
    MediaPresenter.OnConnectionStateChangeListener {

    /**
     * Holds the one list load in flight; updateList cancels it before starting another, so an
     * earlier selection's load is cancelled when the selection changes.
     */
    private var job: Job? = null
    private var songsRecyclerView: RecyclerView? = null
    var mAdapter: NodeAdapter = NodeAdapter()
    /**
     * Adapter position of the row last drawn as playing, or -1 when the playing source was not
     * found; onChanged compares against it so that only two rows are redrawn.
     */
    var lastPosition: Int = 0

    lateinit var mediaPresenter: MediaPresenter

    /**
     * Bound to the main looper, so the register runnable always runs on the main thread.
     */
    private val mHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    private val register = Runnable {
        // A service that connects while paused is listened to from onResume on.
        if (isResumed) mediaPresenter.registerOnPlayStateChangedListener(this)
    }

    private val mainModel: MainModel by lazy {
        LauncherApplication.me.viewModelProvider[MainModel::class.java]
    }
    private var labelsGroup: RadioGroup? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        songsRecyclerView = view.findViewById(R.id.songs_list)
        songsRecyclerView?.apply {
            layoutManager = JLinearLayoutManager(view.context)
            adapter = mAdapter
            itemAnimator = DefaultItemAnimator()
            tag = this@MusicBrowser
        }
        labelsGroup = view.findViewById(R.id.list_group)
        // Maps the checked button to a list index: list_all gives 2, list_favorites gives 3 and
        // any other id gives 1. postValue hands the index to the observer set up below, which
        // reloads the list.
        labelsGroup?.setOnCheckedChangeListener { group, checkedId ->
            MusicEntry.musicListIndex.postValue(
                when (checkedId) {
                    R.id.list_all -> {
                        2
                    }

                    R.id.list_favorites -> {
                        3
                    }

                    else -> {
                        1
                    }
                }
            )
        }
        mediaPresenter = MediaPresenter(requireContext(), "com.valdetra.media.music.MusicService")
        mediaPresenter.registerOnConnectionStateChangeListener(this)
        // Publishes this view's presenter through MusicEntry; onDestroyView clears it again.
        MusicEntry.musicPresenter = mediaPresenter

        // Observing with viewLifecycleOwner ties the subscription to this view. An index already
        // set is delivered when the view starts and loads that list.
        MusicEntry.musicListIndex.observe(viewLifecycleOwner) { index ->
            updateList(index)
        }
    }

    override fun onResume() {
        super.onResume()
        // Only a bound presenter is registered here; an unbound one gets registered from
        // onConnectionStateChanged instead. Posting with a delay lets onPause drop the
        // registration if the fragment leaves quickly.
        if (mediaPresenter.isBound) {
            mHandler.postDelayed(
                register, 350
            )
        }
    }

    /**
     * A null source, or one not in the adapter data, gives -1. Example: with lastPosition 4 and a
     * new position of 7, rows 4 and 7 are redrawn and 7 is stored. With no match, only row 4 is
     * redrawn and -1 is stored. A change in isPlaying alone on the same row redraws nothing.
     */
    override fun onChanged(isPlaying: Boolean, currentPlaying: MediaSource?) {
        val position = currentPlaying?.let {
            mAdapter.mData.positionOf(it)
        } ?: -1
        if(position != lastPosition){
            if(lastPosition >= 0){
                mAdapter.notifyItemChanged(lastPosition)
            }

            if(position >= 0){
                mAdapter.notifyItemChanged(position)
            }

            lastPosition = position
        }
    }

    override fun onPause() {
        // Drops any pending registration first, so it cannot add the listener back after the
        // unregister below.
        mHandler.removeCallbacks(register)
        mediaPresenter.unregisterOnPlayStateChangedListener(this)
        super.onPause()
    }

    override fun onDestroyView() {
        // Clear the shared reference before unbinding, so it does not keep pointing at a presenter
        // that is no longer connected. The view's presenter and list load end with the view;
        // onViewCreated makes new ones.
        MusicEntry.musicPresenter = null
        mediaPresenter.unregisterOnConnectionStateChangeListener(this)
        mediaPresenter.unbind()
        job?.cancel()
        super.onDestroyView()
    }

    override fun onConnectionStateChanged(connected: Boolean) {
        Log.e("music", "----------------------->>>> onConnectionStateChanged = $connected")
        // On connect, reloads the selected list if one is set and schedules registration after 200
        // ms; register skips the call if the fragment is not resumed by then.
        if (connected) {
            MusicEntry.musicListIndex.value?.let {
                updateList(it)
            }
            mHandler.postDelayed(
                register,
                200
            )
        }
    }

    // 1 = play list, 2 = all audios, 3 = favorites
    fun updateList(index: Int) {
        // The adapter is emptied and lastPosition reset at once, before any data arrives. An index
        // outside 1 to 3 leaves the list empty with no job.
        job?.cancel()
        job = null
        mAdapter.clear()
        lastPosition = 0
        when (index) {
            1 -> {
                Log.e("music", "play list ------------>> 00")
                // The provider query runs on Dispatchers.IO; the adapter is touched only inside
                // withContext(Dispatchers.Main).
                job = CoroutineScope(Dispatchers.IO).launch {
                    val playListAudios =
                        MediaProviderUtils.playListAudios(requireContext().contentResolver)
                    Log.e("music", "play list ------------>> 01  ${playListAudios.size}")
                    withContext(Dispatchers.Main) {
                        mAdapter.replace(
                            Node.createNodesWithAdapter(
                                playListAudios,
                                PlayListItem::class.java,
                                mAdapter
                            )
                        )
                    }
                }
            }

            2 -> {
                job = CoroutineScope(Dispatchers.IO).launch {
                    val allAudios = MediaProviderUtils.allAudios(requireContext().contentResolver)
                    // The all-audio and favorites loads also store their results in MusicEntry;
                    // the play-list load does not.
                    MusicEntry.allAudios = allAudios
                    Log.e("music", "all list ------------>> 01  ${allAudios.size}")
                    withContext(Dispatchers.Main) {
                        mAdapter.replace(
                            Node.createNodesWithAdapter(
                                allAudios,
                                AudioItem::class.java,
                                mAdapter
                            )
                        )
                    }
                }
            }

            3 -> {
                job = CoroutineScope(Dispatchers.IO).launch {
                    val favoriteAudios =
                        MediaProviderUtils.favoriteAudios(requireContext().contentResolver)
                    MusicEntry.favorites = favoriteAudios
                    Log.e("music", "favorites list ------------>> 01  ${favoriteAudios.size}")
                    withContext(Dispatchers.Main) {
                        mAdapter.replace(
                            Node.createNodesWithAdapter(
                                favoriteAudios,
                                FavoriteItem::class.java,
                                mAdapter
                            )
                        )
                    }
                }
            }
        }
    }

    companion object {
        /**
         * One lazily created instance, built the first time me is read.
         */
        val me: MusicBrowser by lazy { MusicBrowser() }
    }
}
