// Stand-in for the car MCU service's vehicle model: body state the car reports.
package com.valdetra.manger.module.vehicle

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class VehicleModel : ViewModel() {
    /** Front left door open. */
    val mDoorLf = MutableLiveData(false)

    /** Front right door open. */
    val mDoorRf = MutableLiveData(false)
}
