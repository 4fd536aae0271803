// Working replacement for the QuadFlask colour picker's listener (not served by any registry): told
// every change of the picked colour, while dragging on the wheel or the lightness slider.
package com.flask.colorpicker

fun interface OnColorChangedListener {
    fun onColorChanged(color: Int)
}
