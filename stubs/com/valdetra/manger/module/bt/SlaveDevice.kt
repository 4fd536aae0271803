// Stand-in for the car MCU service's record of one phone paired in multi-device Bluetooth mode.
package com.valdetra.manger.module.bt

/**
 * @param index the device slot, from 0
 * @param hfpState the hands-free profile state; above 1 means connected
 * @param a2dpState the media profile state; above 1 means connected
 * @param battery the phone battery level, 0..100
 */
class SlaveDevice(
    val index: Int,
    val name: String?,
    val hfpState: Int,
    val a2dpState: Int,
    val battery: Int,
) {
    /** True while this device's media (A2DP) profile is connected. */
    fun checkA2dp(): Boolean = a2dpState > 1

    override fun toString(): String =
        "SlaveDevice{$index, $name, hfp=$hfpState, a2dp=$a2dpState, battery=$battery}"
}
