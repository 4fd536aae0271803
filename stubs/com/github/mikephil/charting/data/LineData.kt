// Working replacement for MPAndroidChart's LineData (not served by any registry): the data sets a
// LineChart draws, with their x and y bounds.
package com.github.mikephil.charting.data

class LineData(vararg dataSets: LineDataSet) {
    val dataSets: List<LineDataSet> = dataSets.toList()

    private val all get() = dataSets.flatMap { it.entries }

    val entryCount: Int get() = all.size
    val xMin: Float get() = all.minOfOrNull { it.x } ?: 0f
    val xMax: Float get() = all.maxOfOrNull { it.x } ?: 0f
    val yMax: Float get() = all.maxOfOrNull { it.y } ?: 0f
}
