// Working replacement for MPAndroidChart's LineDataSet (not served by any registry): entries drawn
// as straight segments in color, with an optional fill under the line, point circles and values.
package com.github.mikephil.charting.data

import android.graphics.drawable.Drawable
import com.github.mikephil.charting.utils.ColorTemplate

class LineDataSet(entries: List<Entry>, val label: String) {

    /** How the points are joined; this chart joins them with straight segments. */
    enum class Mode { LINEAR }

    /**
     * Sorted by x in this stub; MPAndroidChart keeps entries in the order given and expects them
     * already sorted.
     */
    val entries: List<Entry> = entries.sortedBy { it.x }

    var color: Int = ColorTemplate.getHoloBlue()
    /** Drawn under the line when the fill is on; without it the line colour is used, faintly. */
    var fillDrawable: Drawable? = null

    var isDrawFilledEnabled = false
        private set
    var isDrawValuesEnabled = true
        private set
    var isDrawCirclesEnabled = true
        private set
    var isDrawCircleHoleEnabled = true
        private set

    /**
     * The mode is ignored here; MPAndroidChart can also draw stepped and Bézier lines.
     */
    @Suppress("UNUSED_PARAMETER")
    fun setMode(mode: Mode) {
    }

    fun setDrawFilled(enabled: Boolean) {
        isDrawFilledEnabled = enabled
    }

    fun setDrawValues(enabled: Boolean) {
        isDrawValuesEnabled = enabled
    }

    fun setDrawCircles(enabled: Boolean) {
        isDrawCirclesEnabled = enabled
    }

    fun setDrawCircleHole(enabled: Boolean) {
        isDrawCircleHoleEnabled = enabled
    }

    /** This chart has no touch highlight, so there are no highlight lines to switch. */
    @Suppress("UNUSED_PARAMETER")
    fun setDrawHighlightIndicators(enabled: Boolean) {
    }
}
