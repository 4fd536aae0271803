// Stand-in for the car MCU service's sound model: the audio state the car reports.
package com.valdetra.manger.module.sound

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class SoundModel : ViewModel() {
    /** The master volume step. */
    val mCurrentVol = MutableLiveData(15)

    val isMute = MutableLiveData(false)

    /** Audio spectrum samples (24-bit amplitudes), while the car sends them. */
    val spectrumData = MutableLiveData<IntArray>()
}
