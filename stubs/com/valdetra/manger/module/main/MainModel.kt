// Stand-in for the car MCU service's main model: the state the car reports about the head unit.
package com.valdetra.manger.module.main

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class MainModel : ViewModel() {
    /**
     * The current media source: 1 radio, 3 BT music, 7 online radio, 8 local music, 10 a
     * third-party player. The car starts on local music.
     */
    val appId = MutableLiveData(8)

    /** The city the car is in, used to name radio stations; unset until the car knows it. */
    val city = MutableLiveData<String>()

    /** The GPS position: index 0 longitude, index 1 latitude, in decimal degrees. */
    val mLocation = MutableLiveData<FloatArray>()

    /** The phone link (carlink) state; byte 0 is 5 while a phone is connected. */
    val mobileLink = MutableLiveData<Int>()
}
