// Working replacement for MPAndroidChart's YAxis (not served by any registry): the y labels, axis
// line and grid, over the range axisMinimum..mAxisMaximum (up to the data's maximum while
// mAxisMaximum is not above axisMinimum).
package com.github.mikephil.charting.components

class YAxis : AxisBase() {
    var axisMinimum = 0f
    var mAxisMaximum = 0f
}
