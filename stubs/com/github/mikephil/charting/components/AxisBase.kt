// Working replacement for MPAndroidChart's axis base (not served by any registry): axis line, grid
// lines and the label values between a minimum and a maximum.
package com.github.mikephil.charting.components

import android.graphics.Color
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

abstract class AxisBase : ComponentBase() {
    var axisLineColor = Color.GRAY
    var gridColor = Color.GRAY

    var isDrawGridLinesEnabled = true
        private set
    var isDrawAxisLineEnabled = true
        private set
    var labelCount = 6
        private set
    /** Whether exactly labelCount labels span the range, rather than round steps. */
    var isForceLabelsEnabled = false
        private set

    fun setDrawGridLines(enabled: Boolean) {
        isDrawGridLinesEnabled = enabled
    }

    fun setDrawAxisLine(enabled: Boolean) {
        isDrawAxisLineEnabled = enabled
    }

    fun setLabelCount(count: Int, force: Boolean) {
        labelCount = count
        isForceLabelsEnabled = force
    }

    /** The label values from min to max: labelCount evenly spread when forced, else round steps. */
    fun labels(min: Float, max: Float): List<Float> {
        if (labelCount < 2 || max <= min) return listOf(min)
        if (isForceLabelsEnabled) return List(labelCount) { min + (max - min) * it / (labelCount - 1) }
        val raw = (max - min) / (labelCount - 1)
        val magnitude = 10.0.pow(floor(log10(raw.toDouble()))).toFloat()
        val step = listOf(1f, 2f, 5f, 10f).first { it * magnitude >= raw } * magnitude
        return generateSequence(ceil(min / step) * step) { it + step }
            .takeWhile { it <= max + step / 1000 }.toList()
    }
}
