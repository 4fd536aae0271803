// Working replacement for the QuadFlask colour picker's listener (not served by any registry): told
// the colour chosen when a touch on the wheel ends.
package com.flask.colorpicker

fun interface OnColorSelectedListener {
    fun onColorSelected(color: Int)
}
