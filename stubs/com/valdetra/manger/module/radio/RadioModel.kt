// Stand-in for the car MCU service's radio model: the tuner state the car reports.
package com.valdetra.manger.module.radio

import android.util.SparseIntArray
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** See RadioUtils for how bands, frequencies and preset keys are written. */
class RadioModel : ViewModel() {
    val mBand = MutableLiveData(RadioUtils.BAND_FM)

    /** The current preset index within FM or AM, -1 while tuned off the presets. */
    val mChannel = MutableLiveData(0)

    val mFreq = MutableLiveData(RadioController.ON_AIR_FM[0])

    /** The radio region; the car clears its station lists when it changes. */
    val mArea = MutableLiveData(0)

    /** Preset key to frequency; 0 marks an empty preset. */
    val mFmChannels = MutableLiveData(RadioController.presets(true, RadioController.ON_AIR_FM))
    val mAmChannels = MutableLiveData(RadioController.presets(false, RadioController.ON_AIR_AM))

    /** Set when the car has stored new presets; the list that reloads clears it. */
    val fmChannelsChanged = MutableLiveData(false)
    val amChannelsChanged = MutableLiveData(false)
}
