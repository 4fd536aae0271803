// Working replacement for MPAndroidChart's Entry (not served by any registry): one point of a data set.
package com.github.mikephil.charting.data

open class Entry(val x: Float, val y: Float)
