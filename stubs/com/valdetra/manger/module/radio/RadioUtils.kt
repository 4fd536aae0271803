// Stand-in for the car MCU service's radio helpers: the band plan and how frequencies and preset
// indexes are written.
package com.valdetra.manger.module.radio

import java.util.Locale

/**
 * Frequencies: FM in 10 kHz units (8750 = 87.50 MHz), AM in kHz (531 = 531 kHz).
 * Bands: FM1/FM2/FM3 = 65536/65537/65538, AM1/AM2 = 0/1; each band page holds 6 presets.
 * Preset keys ("UI index"): FM preset i (0..17) is 65536 + i, AM preset i (0..11) is i.
 * Local index: the MCU's flat preset table, FM presets 0..17 then AM presets 18..29.
 */
object RadioUtils {
    const val BAND_FM = 0x10000
    const val BAND_AM = 0
    const val PRESETS_PER_BAND = 6
    const val FM_PRESETS = 18
    const val AM_PRESETS = 12

    /** Highest medium-wave frequency in kHz; any larger value is an FM frequency. */
    private const val AM_LIMIT = 1710

    fun isFm(band: Int): Boolean = band >= BAND_FM

    fun isFmFreq(freq: Int): Boolean = freq > AM_LIMIT

    fun freq2Text(freq: Int): String = freq2Text(freq, if (isFmFreq(freq)) BAND_FM else BAND_AM)

    /** FM 8750 gives "87.50", AM 531 gives "531". */
    fun freq2Text(freq: Int, band: Int): String =
        if (isFm(band)) String.format(Locale.US, "%d.%02d", freq / 100, freq % 100) else freq.toString()

    fun unitOfFreq(freq: Int): String = if (isFmFreq(freq)) "MHz" else "kHz"

    /** Preset key to local index: 65536 + 4 (FM preset 4) gives 4, 3 (AM preset 3) gives 21. */
    fun indexUi2Local(key: Int): Int = if (key >= BAND_FM) key - BAND_FM else key + FM_PRESETS

    /** The preset key of preset [index] of FM or AM. */
    fun presetKey(fm: Boolean, index: Int): Int = if (fm) BAND_FM + index else index

    /** The band page holding preset [index] of FM or AM: FM preset 13 is on FM3 (65538). */
    fun bandOfPreset(fm: Boolean, index: Int): Int =
        (if (fm) BAND_FM else BAND_AM) + index / PRESETS_PER_BAND
}
