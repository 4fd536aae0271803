// Working replacement for MPAndroidChart's XAxis (not served by any registry): the x labels and
// axis line, below or above the drawing area.
package com.github.mikephil.charting.components

class XAxis : AxisBase() {
    /**
     * Only TOP and BOTTOM here; MPAndroidChart also has BOTH_SIDED, TOP_INSIDE and BOTTOM_INSIDE.
     */
    enum class XAxisPosition { TOP, BOTTOM }

    var position = XAxisPosition.TOP
}
