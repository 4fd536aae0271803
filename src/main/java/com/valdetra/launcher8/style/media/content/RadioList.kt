/*
 * Shows the tuner's stations as a list with FM, AM and favorites tabs, and keeps the highlighted
 * row and the list in step with the radio model. The LiveData observers never touch the adapter
 * directly. Instead they post debounced runnables on the main handler, removing any pending copy
 * first, so bursts of updates collapse into one list rebuild (channelsChanged), one row redraw
 * (UpdateListForIndex) or one title refresh (updateTitle). mChannels and lastPosition are the
 * state those runnables share, and a band or area change empties mChannels. The tab listener is
 * attached only while the fragment is resumed and shown.
 */
package com.valdetra.launcher8.style.media.content

import android.database.ContentObserver
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.SparseIntArray
import android.view.View
import android.widget.RadioGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.R
import com.valdetra.launcher8.style.StyleFragment
import com.valdetra.launcher8.utils.RadioRes
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.main.MainModel
import com.valdetra.manger.module.radio.RadioController
import com.valdetra.manger.module.radio.RadioModel
import com.valdetra.manger.module.radio.RadioUtils
import com.valdetra.radio.entities.RadioStation
import com.valdetra.radio.entities.Station
import com.valdetra.radio.provider.RadioProviderUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import syu.recyclerview.Node
import syu.recyclerview.NodeAdapter
import syu.recyclerview.layoutmanager.JLinearLayoutManager

class RadioList : StyleFragment(R.layout.auto_style_radio_list), View.OnClickListener,
    View.OnLongClickListener, LauncherApplication.UpdateIcon {
    /**
     * Resolved once, on first use. Kotlin's lazy also keeps a null result, so if no controller
     * existed at that moment, prev/next presses stay no-ops for the fragment's life.
     */
    private val radioCtr: RadioController? by lazy { AutoManager.requestInstance().getRadioController() }

    private val radioModel: RadioModel by lazy {
        LauncherApplication.getMe().viewModelProvider.get(
            RadioModel::class.java
        )
    }
    internal val mainModel: MainModel by lazy {
        LauncherApplication.getMe().viewModelProvider.get(
            MainModel::class.java
        )
    }
    private val mHandler = Handler(Looper.getMainLooper())
    internal var mAdapter = NodeAdapter()
    /**
     * Says which band's channel array channelsChanged loads. The band observer sets it, and the
     * tab listener reads it to tell a repeat of the current band from a real switch.
     */
    private var isFmBand = true

    /**
     * Stations shown on the band tabs. updateChannels builds this list up across runs, and it is
     * emptied on a band or area change. Adapter row positions index into it.
     */
    private val mChannels: MutableList<Station> = ArrayList()

    private var recyclerView: RecyclerView? = null
    private var radioGroup: RadioGroup? = null
    private var updateListForIndex: UpdateListForIndex? = null
    private var mFreqIcon: Bitmap? = null

    /**
     * Set once a row matches both the current channel id and the current frequency. The frequency
     * observer compares it with a fresh match to decide whether to force a redraw.
     */
    private var isChannelSelected = false
    /**
     * Set when the band observer really changes the checked tab. The next tab callback then
     * reloads the list instead of asking the controller to change band, and clears the flag.
     */
    private var isSync: Boolean = false
    /**
     * Adapter row last drawn as the selected station. UpdateListForIndex redraws it before moving
     * the highlight, and updateList resets it to 0.
     */
    var lastPosition: Int = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.style_radio_list)
        radioGroup = view.findViewById(R.id.radioGroup)
        recyclerView?.let {
            it.layoutManager = JLinearLayoutManager(it.context);
            it.adapter = mAdapter
            it.itemAnimator = DefaultItemAnimator()
        }

        // The new channel id is matched against the rows together with the current frequency. No
        // match gives -1, which only cancels a pending redraw.
        radioModel.mChannel.observe(viewLifecycleOwner) {
            val size = mChannels.size
            var position = -1
            for (i in 0 until size) {
                if (mChannels[i].id == it && mChannels[i].freq == radioModel.mFreq.value) {
                    position = i
                    isChannelSelected = true
                    break
                }
            }
            postUpdateList(position)
        }
        // Drops the accumulated stations, so the next channelsChanged builds the list from the new
        // array instead of merging into the old one.
        radioModel.mArea.observe(viewLifecycleOwner) {
            mChannels.clear()
        }
        radioModel.mFreq.observe(viewLifecycleOwner) {
            val size = mChannels.size
            var position = -1
            var newSelected = false
            for (i in 0 until size) {
                if (mChannels[i].freq == it && mChannels[i].id == radioModel.mChannel.value) {
                    position = i
                    newSelected = true
                    break
                }
            }
            // When the match state flips, the old row is redrawn, because that row's highlight
            // depends on the selection state, and a newly matching row is redrawn and recorded.
            // isChannelSelected is updated after the refresh is queued.
            if (isChannelSelected != newSelected) {
                postUpdateList(if (newSelected) position else lastPosition, true)
                isChannelSelected = newSelected
            } else {
                postUpdateList(position)
            }
            // The title is refreshed 150 ms after the last frequency change, so a quick run of
            // seeks yields one refresh.
            mHandler.removeCallbacks(updateTitle)
            mHandler.postDelayed(updateTitle, 150L);
        }
        radioModel.mBand.observe(viewLifecycleOwner) {
            mChannels.clear()
            isFmBand = RadioUtils.isFm(it)
            radioGroup?.let { group ->
                if (group.checkedRadioButtonId != R.id.radio_list_favorites) {
                    val id =
                        if (isFmBand) R.id.radio_list_band_fm else R.id.radio_list_band_am
                    // True only when the check below changes the tab. Checking a button that is
                    // already checked fires no callback, so in that case the flag must stay false.
                    isSync = group.checkedRadioButtonId != id
                    group.check(if (isFmBand) R.id.radio_list_band_fm else R.id.radio_list_band_am)
                }
            }
            mHandler.removeCallbacks(channelsChanged)
            mHandler.postDelayed(channelsChanged, 150L)
        }
        radioModel.fmChannelsChanged.observe(viewLifecycleOwner) {
            // it!! throws if null is posted. False values are ignored, including the reset that
            // channelsChanged posts.
            if (it!!) {
                mHandler.removeCallbacks(channelsChanged)
                mHandler.postDelayed(channelsChanged, 300)
            }
        }
        radioModel.amChannelsChanged.observe(viewLifecycleOwner) {
            if (it!!) {
                mHandler.removeCallbacks(channelsChanged)
                mHandler.postDelayed(channelsChanged, 300)
            }
        }

        // Rows are rebound at once, while the title refresh is debounced by 300 ms.
        mainModel.city.observe(viewLifecycleOwner) {
            Log.e("radio", "------------->>>  mainModel.city.observe :  " + it)
            mAdapter.notifyDataSetChanged()
            mHandler.removeCallbacks(updateTitle)
            mHandler.postDelayed(updateTitle, 300)

        }

        // This observer is unregistered in onDestroyView, so each view registers it once.
        requireContext().contentResolver.registerContentObserver(
            Uri.parse("content://com.valdetra.radio/local_assert"),
            false,
            handleLocalAssert
        )

    }

    /**
     * Keeps at most one row redraw pending by cancelling any queued one first. Without force, a
     * negative index or one equal to lastPosition leaves nothing queued. With force, the index is
     * queued even then: with lastPosition 3 and index 3, row 3 is redrawn after 300 ms.
     */
    private fun postUpdateList(changedIndex: Int, force: Boolean = false) {
        updateListForIndex?.let {
            mHandler.removeCallbacks(it)
        }
        updateListForIndex = null
        if (!force) {
            if (changedIndex < 0 || lastPosition == changedIndex) {
                return
            }
        }

        updateListForIndex = UpdateListForIndex(changedIndex)
        mHandler.postDelayed(updateListForIndex!!, 300L)
    }

    /**
     * Rebuilds the band list from the array of the band named by isFmBand. It then clears one
     * pending change flag, FM before AM, so if both flags were set the AM one stays true.
     * postValue applies the reset later, and the observers ignore false.
     */
    internal val channelsChanged: Runnable = Runnable {
        if (isFmBand) {
            radioModel.mFmChannels.value?.let {
                updateChannels(it)
            }
        } else {
            radioModel.mAmChannels.value?.let {
                updateChannels(it)
            }
        }
        if (radioModel.fmChannelsChanged.value == true) {
            radioModel.fmChannelsChanged.postValue(false)
        } else if (radioModel.amChannelsChanged.value == true) {
            radioModel.amChannelsChanged.postValue(false)
        }

    }

    /**
     * Created on first use at registration, so onDestroyView unregisters the same instance. A
     * change to the local-assert table logs the queried stations, then schedules a list rebuild
     * and a title refresh 300 ms later, cancelling any already pending.
     */
    private val handleLocalAssert: ContentObserver by lazy {
        object : ContentObserver(mh) {
            override fun onChange(selfChange: Boolean) {
                super.onChange(selfChange)
                Log.e("Home-", "----Radio onChange")
                val list = RadioProviderUtils.queryLocalAssert(
                    requireContext().contentResolver,
                )
                list.forEach {
                    Log.e("Home-", "----Local Assert station: ${it}")
                }
                mh?.removeCallbacks(channelsChanged)
                mh?.postDelayed(channelsChanged, 300L)
                mh?.removeCallbacks(updateTitle)
                mh?.postDelayed(updateTitle, 300L)
            }

            override fun onChange(selfChange: Boolean, uri: Uri?) {
                super.onChange(selfChange, uri)
            }
        }
    }

    /**
     * Merges a key-to-frequency array into mChannels and rebuilds the adapter from it. It does
     * nothing while the favorites tab is checked.
     */
    private fun updateChannels(array: SparseIntArray) {
        radioGroup?.let {
            if (it.checkedRadioButtonId == R.id.radio_list_favorites) {
                return@updateChannels
            }
        }

        val size = array.size()
        for (i in 0 until size) {
            val key = array.keyAt(i)
            val value = array.valueAt(i)
            // Entries with a frequency of 0 or less are skipped.
            if (value > 0) {
                // The local index is shifted down by 18 when the frequency is not an FM frequency.
                val index: Int = RadioUtils.indexUi2Local(key) - if (RadioUtils.isFmFreq(value)) {
                    0
                } else {
                    18
                }
                // Stations are grouped in sixes. A key from 65536 to 131072 gives 65536 + index /
                // 6, so index 13 gives 65538. A key from 0 to 65535 gives index / 6, and any other
                // key falls back to 65536.
                val bandGroup = if (key in 65536..131072) {
                    65536 + index / 6
                } else if (key !in 0..65536) {
                    65536
                } else {
                    index / 6
                }
                val station = Station(index, key, value, bandGroup)
                Log.e(
                    "radio",
                    "----------------------------------->> index: $index  freq: $value  ---- $station"
                )

                // A station equal to a listed one, by Station's equals, replaces it at the same
                // position, so repeated runs update rows without reordering them. Any other
                // station is appended.
                if (mChannels.contains(station)) {
                    val oldIndex: Int = mChannels.indexOf(station)
                    mChannels.removeAt(oldIndex)
                    mChannels.add(oldIndex, station)
                } else {
                    mChannels.add(station)
                }

            }
        }

        // Records the row of the current channel and frequency so the next redraw starts from it.
        // With no match, lastPosition keeps its old value.
        for (i in 0 until mChannels.size) {
            if (mChannels[i].id == radioModel.mChannel.value) {
                if (mChannels[i].freq == radioModel.mFreq.value) {
                    lastPosition = i
                    isChannelSelected = true
                    break
                }
            }
        }

        // Favorites come from the provider for the current city, or DEF when no city is set. A
        // station is marked favorite when any favorite has its frequency.
        val favorites =
            RadioProviderUtils.favoritesByCity(requireContext().contentResolver, mainModel.city.value ?: "DEF").toMutableList()
        val playableStations = mutableListOf<RadioStation>()
        for (startion in mChannels) {
            val playableStation = RadioStation().apply {
                id = startion.id
                freq = startion.freq
                for (fav in favorites) {
                    if (fav.freq == freq) {
                        RadioUtils.freq2Text(startion.freq)
                        this.setFavorite(true)
                    }
                }
            }
            playableStations.add(playableStation)
        }

        // The whole list is replaced and fully rebound rather than diffed.
        val nodes =
            Node.createNodesWithAdapter(playableStations, StationItem::class.java, mAdapter)
        mAdapter.replace(nodes)
        mAdapter.notifyDataSetChanged()
        Log.e("radio", "------------->>>  mChannels size: " + mChannels.size + "   array size: " + array.size() )
    }

    private var job: Job? = null
    /**
     * Shows the current city's favorites in place of the band stations. It first cancels a
     * previous load, empties the adapter and resets lastPosition to 0. The provider query and the
     * adapter update both run inside withContext(Dispatchers.Main).
     */
    fun updateList() {
        job?.cancel()
        job = null
        mAdapter.clear()
        lastPosition = 0
        // The fragment's scope cancels a load still pending when the fragment is destroyed.
        job = lifecycleScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) {
                val favorites =
                    RadioProviderUtils.favoritesByCity(requireContext().contentResolver, mainModel.city.value ?: "DEF")
                val nodes =
                    Node.createNodesWithAdapter(favorites, StationItem::class.java, mAdapter)
                mAdapter.replace(nodes)
                mAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Passes the current frequency, which may be null, and the city or DEF to handleRadioRound,
     * with a callback that ignores its arguments.
     */
    internal val updateTitle: Runnable = Runnable {
        val freq = radioModel.mFreq.value
        val city = mainModel.city.value ?: "DEF"
        Log.e("radio", "0000 -----  updateTitle ------")
        RadioRes.require().handleRadioRound(
            freq,
            city
        ) { _, _ -> }
    }


    /**
     * A band tab that matches the current band, or that was checked to follow it, reloads the band
     * list after 50 ms. A tab for the other band asks the controller to switch, with 65536 for FM
     * and 0 for AM. The favorites tab loads favorites. isSync is cleared after every callback.
     */
    private val mOnCheckedChangeListener: RadioGroup.OnCheckedChangeListener =
        RadioGroup.OnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.radio_list_band_fm) {
                if (isFmBand || isSync) {
                    mHandler.removeCallbacks(channelsChanged)
                    mHandler.postDelayed(channelsChanged, 50L)
                } else {
                    AutoManager.requestInstance().getRadioController()?.toBand(65536)
                }
            } else if (checkedId == R.id.radio_list_band_am) {
                if (!isFmBand || isSync) {
                    mHandler.removeCallbacks(channelsChanged)
                    mHandler.postDelayed(channelsChanged, 50L)
                } else {
                    AutoManager.requestInstance().getRadioController()?.toBand(0)
                }
            } else if (checkedId == R.id.radio_list_favorites) {
                updateList()
            }
            if (isSync) {
                isSync = false
            }
        }


    /**
     * Redraws the recorded row. If the new index is non-negative and differs from it, that row is
     * redrawn too and recorded. With lastPosition 2 and index 5, rows 2 and 5 are rebound and
     * lastPosition becomes 5.
     */
    inner class UpdateListForIndex : Runnable {

        private val changedIndex: Int
        val force: Boolean

        constructor(changedIndex: Int, force: Boolean = false) {
            this.changedIndex = changedIndex
            this.force = force;
        }

        override fun run() {
            mAdapter.notifyItemChanged(lastPosition)
            if (force || !(changedIndex < 0 || lastPosition == changedIndex)) {
                mAdapter.notifyItemChanged(changedIndex)
                lastPosition = changedIndex
            }
        }
    }

    /**
     * A tap steps to the previous or next station. Other views are ignored.
     */
    override fun onClick(v: View?) {
        val id = v?.id
        if (id == R.id.style_radio_prev) {
            radioCtr?.prevStation()
        } else if (id == R.id.style_radio_next) {
            radioCtr?.nextStation()
        }

    }

    /**
     * A long press seeks instead. Returning true consumes the event, so the click handler does not
     * also run.
     */
    override fun onLongClick(v: View?): Boolean {
        when (v?.id) {
            R.id.style_radio_prev -> {
                radioCtr?.seekPrevStation()
                return true
            }

            R.id.style_radio_next -> {
                radioCtr?.seekNextStation()
                return true
            }

            else -> {}
        }
        return false
    }

    override fun onUpdate(icon: Bitmap) {
        mFreqIcon = icon
    }

    /**
     * Hiding mirrors onPause and showing mirrors onResume, so the icon handler and the tab
     * listener are active only while the list is visible.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            RadioRes.require().removeUpdateRadioIconHandler(this)
            radioGroup?.setOnCheckedChangeListener(null)
        } else {
            RadioRes.require().addUpdateRadioIconHandler(this)
            // As in onResume: a band followed while hidden must not swallow the user's next switch.
            isSync = false
            radioGroup?.setOnCheckedChangeListener(mOnCheckedChangeListener)
            updateTitle.run()
        }
    }

    /**
     * isSync is reset before the tab listener is attached. If the favorites tab is checked,
     * favorites are reloaded. A band rebuild is then queued for 300 ms later.
     */
    override fun onResume() {

        RadioRes.require().addUpdateRadioIconHandler(this)
        updateTitle.run()
        super.onResume()
        radioGroup?.let {
            isSync = false
            it.setOnCheckedChangeListener(mOnCheckedChangeListener)
            if (it.checkedRadioButtonId == R.id.radio_list_favorites) {
                updateList()
            }
        }
        mh?.postDelayed(channelsChanged, 300L)

    }

    /**
     * With the listener detached, tab checks made by the band observer while paused trigger no
     * reload or band switch.
     */
    override fun onPause() {
        RadioRes.require().removeUpdateRadioIconHandler(this)
        radioGroup?.setOnCheckedChangeListener(null)
        super.onPause()
    }

    override fun onDestroyView() {
        // Pairs with the registration in onViewCreated. Because handleLocalAssert is lazy, both
        // calls use the same observer.
        requireContext().contentResolver.unregisterContentObserver(handleLocalAssert)
        // Recycles the rows, so their stations stop observing the model.
        recyclerView?.adapter = null
        super.onDestroyView()
    }
}
