/*
 * Keeps a station list in step with the RadioModel. Band or preset changes rebuild the StationItem
 * nodes, while tuning and city changes only rebind the existing rows. updateStations picks the FM
 * or AM preset array by the current band, converts it with stations, and replaces the adapter's
 * nodes. All observers are tied to viewLifecycleOwner, so they stop when the view is destroyed.
 */
package com.valdetra.launcher8.radio

import android.os.Bundle
import android.util.SparseIntArray
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.R
import com.valdetra.manger.module.radio.RadioModel
import com.valdetra.manger.module.radio.RadioUtils
import com.valdetra.radio.entities.Station
import syu.recyclerview.Node
import syu.recyclerview.NodeAdapter
import syu.recyclerview.layoutmanager.JLinearLayoutManager

/**
 * The classic UI's station list: the preset stations of the current band, one StationItem row
 * each; the tuned one is marked and a tap tunes a station.
 */
class RadioBrowser : Fragment(R.layout.radio_browser) {

    /**
     * Lazy, so the application's model is first read when the view is set up.
     */
    private val radioModel: RadioModel by lazy { LauncherApplication.me.radioModel }
    private val mAdapter = NodeAdapter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.style_radio_list)?.apply {
            layoutManager = JLinearLayoutManager(view.context)
            adapter = mAdapter
            itemAnimator = DefaultItemAnimator()
        }
        radioModel.mBand.observe(viewLifecycleOwner) { updateStations() }
        radioModel.mFmChannels.observe(viewLifecycleOwner) { updateStations() }
        radioModel.mAmChannels.observe(viewLifecycleOwner) { updateStations() }
        // Rows read the tuned channel and frequency, and the city for titles, when bound.
        radioModel.mChannel.observe(viewLifecycleOwner) { mAdapter.notifyDataSetChanged() }
        radioModel.mFreq.observe(viewLifecycleOwner) { mAdapter.notifyDataSetChanged() }
        LauncherApplication.me.mainModel.city.observe(viewLifecycleOwner) { mAdapter.notifyDataSetChanged() }
    }

    private fun updateStations() {
        // With no band value yet, the FM presets are used.
        val isFm = radioModel.mBand.value?.let { RadioUtils.isFm(it) } ?: true
        // If the chosen array has not arrived yet, the current list is left unchanged.
        val array = (if (isFm) radioModel.mFmChannels.value else radioModel.mAmChannels.value) ?: return
        mAdapter.replace(Node.createNodesWithAdapter(stations(array), StationItem::class.java, mAdapter))
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Builds the stations the way the style UI's RadioList does: empty slots are skipped, and
     * presets go in groups of six per band.
     */
    private fun stations(array: SparseIntArray): List<Station> =
        (0 until array.size()).filter { array.valueAt(it) > 0 }.map { i ->
            val key = array.keyAt(i)
            val freq = array.valueAt(i)
            // index is the local index from indexUi2Local, less 18 when the frequency is not an FM
            // one by isFmFreq.
            val index = RadioUtils.indexUi2Local(key) - if (RadioUtils.isFmFreq(freq)) 0 else 18
            // Keys in 65536..131072 give 65536 plus index / 6, and keys in 0..65535 give index /
            // 6. Any other key gives 65536, and key 65536 takes the first branch. For example,
            // index 7 gives 65537 in the first case and 1 in the second.
            val band = if (key in 65536..131072) 65536 + index / 6 else if (key !in 0..65536) 65536 else index / 6
            Station(index, key, freq, band)
        }

    companion object {
        /**
         * One shared instance, created on first use.
         */
        val me by lazy { RadioBrowser() }
    }
}
