// Stand-in for the car MCU service's radio controller and the tuner behind it: each command
// changes the tuner and the car reports the result back through RadioModel. There is no real
// reception here; the stations "on air" are the fixed lists ON_AIR_FM / ON_AIR_AM.
package com.valdetra.manger.module.radio

import android.util.SparseIntArray

class RadioController(private val model: RadioModel) {

    companion object {
        /** Frequencies a seek or a station search finds, FM in 10 kHz units. */
        val ON_AIR_FM = intArrayOf(8800, 9060, 9380, 9710, 10050, 10370, 10610)
        /** AM in kHz. */
        val ON_AIR_AM = intArrayOf(639, 900, 1017, 1350)

        /** A preset table as the car reports it: preset key to frequency, 0 for an empty preset. */
        fun presets(fm: Boolean, freqs: IntArray): SparseIntArray {
            val size = if (fm) RadioUtils.FM_PRESETS else RadioUtils.AM_PRESETS
            return SparseIntArray(size).apply {
                for (i in 0 until size) {
                    put(RadioUtils.presetKey(fm, i), if (i < freqs.size) freqs[i] else 0)
                }
            }
        }
    }

    private var band: Int = model.mBand.value ?: RadioUtils.BAND_FM
    private var freq: Int = model.mFreq.value ?: ON_AIR_FM[0]
    private var channel: Int = model.mChannel.value ?: -1
    private var fmPresets = values(model.mFmChannels.value)
    private var amPresets = values(model.mAmChannels.value)

    /** The last frequency and preset of the band type not playing, restored when switching to it. */
    private var otherFreq = if (RadioUtils.isFm(band)) ON_AIR_AM[0] else ON_AIR_FM[0]
    private var otherChannel = 0

    private fun values(array: SparseIntArray?): IntArray =
        IntArray(array?.size() ?: 0) { array!!.valueAt(it) }

    private val isFm get() = RadioUtils.isFm(band)
    private val currentPresets get() = if (isFm) fmPresets else amPresets
    private val onAir get() = if (isFm) ON_AIR_FM else ON_AIR_AM

    /** 65536 or more selects FM (FM1..FM3), below selects AM (AM1, AM2). */
    fun toBand(band: Int) {
        if (RadioUtils.isFm(band) != isFm) {
            val freq = otherFreq
            val channel = otherChannel
            otherFreq = this.freq
            otherChannel = this.channel
            this.freq = freq
            this.channel = channel
        }
        this.band = band
        report()
    }

    /** Tunes to preset [id] of the current band type; an empty or missing preset is ignored. */
    fun toChannel(id: Int) {
        val presets = currentPresets
        if (id !in presets.indices || presets[id] <= 0) return
        channel = id
        freq = presets[id]
        band = RadioUtils.bandOfPreset(isFm, id)
        report()
    }

    fun toFreq(freq: Int) {
        if (RadioUtils.isFmFreq(freq) != isFm) {
            toBand(if (RadioUtils.isFmFreq(freq)) RadioUtils.BAND_FM else RadioUtils.BAND_AM)
        }
        tune(freq)
    }

    /** Steps to the next stored preset, wrapping. */
    fun nextStation() = stepPreset(1)

    fun prevStation() = stepPreset(-1)

    /** Seeks up to the next station on air, wrapping at the band end. */
    fun seekNextStation() {
        tune(onAir.firstOrNull { it > freq } ?: onAir.first())
    }

    fun seekPrevStation() {
        tune(onAir.lastOrNull { it < freq } ?: onAir.last())
    }

    /** Scans the current band type, stores the stations found as its presets and plays the first. */
    fun searchStation() {
        val fm = isFm
        val table = presets(fm, onAir)
        if (fm) {
            fmPresets = values(table)
            model.mFmChannels.postValue(table)
            model.fmChannelsChanged.postValue(true)
        } else {
            amPresets = values(table)
            model.mAmChannels.postValue(table)
            model.amChannelsChanged.postValue(true)
        }
        toChannel(0)
    }

    private fun stepPreset(step: Int) {
        val presets = currentPresets
        if (presets.none { it > 0 }) return
        var id = if (channel < 0) (if (step > 0) -1 else presets.size) else channel
        do {
            id = Math.floorMod(id + step, presets.size)
        } while (presets[id] <= 0)
        toChannel(id)
    }

    private fun tune(freq: Int) {
        this.freq = freq
        channel = currentPresets.indexOf(freq)
        report()
    }

    private fun report() {
        model.mBand.postValue(band)
        model.mChannel.postValue(channel)
        model.mFreq.postValue(freq)
    }
}
