// Working replacement for MPAndroidChart's ColorTemplate (not served by any registry): the one
// colour the launcher takes from it.
package com.github.mikephil.charting.utils

import android.graphics.Color

object ColorTemplate {
    @JvmStatic
    fun getHoloBlue(): Int = Color.rgb(51, 181, 229)
}
