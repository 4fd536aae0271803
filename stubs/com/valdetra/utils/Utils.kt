// Working replacement for the maker's utility library (com.valdetra.utils): system properties with
// defaults, packing of 16-bit halves and bytes in an int, colour blending and sleeping.
package com.valdetra.utils

import android.graphics.Color
import android.os.SystemProperties

object Utils {

    @JvmStatic
    fun getPropForInt(key: String, def: Int): Int = SystemProperties.getInt(key, def)

    @JvmStatic
    fun getPropForString(key: String, def: String): String = SystemProperties.get(key, def)

    @JvmStatic
    fun getPropForBoolean(key: String, def: Boolean): Boolean = SystemProperties.getBoolean(key, def)

    /** An int of two 16-bit halves: high in bits 16..31, low in bits 0..15. */
    @JvmStatic
    fun make16Int(high: Int, low: Int): Int = (high shl 16) or (low and 0xFFFF)

    /** Byte number index of value, 0 being the lowest. */
    @JvmStatic
    fun byteIndex(value: Int, index: Int): Int = (value ushr (index * 8)) and 0xFF

    /** The colour step/steps of the way from `from` to `to`, each ARGB channel blended linearly. */
    @JvmStatic
    fun blendColor(from: Int, to: Int, step: Int, steps: Int): Int {
        val f = step.toFloat() / steps
        fun mix(a: Int, b: Int) = (a + (b - a) * f + 0.5f).toInt()
        return Color.argb(
            mix(Color.alpha(from), Color.alpha(to)),
            mix(Color.red(from), Color.red(to)),
            mix(Color.green(from), Color.green(to)),
            mix(Color.blue(from), Color.blue(to))
        )
    }

    /** Sleeps ms milliseconds; an interrupt ends the sleep early and stays set on the thread. */
    @JvmStatic
    fun sleep(ms: Long) {
        try {
            Thread.sleep(ms)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }
}
