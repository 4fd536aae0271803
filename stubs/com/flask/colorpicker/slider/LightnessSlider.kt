// Working replacement for the QuadFlask lightness slider (not served by any registry): a bar from
// black to the picked hue at full value; dragging it sets the ColorPickerView's lightness.
package com.flask.colorpicker.slider

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.flask.colorpicker.ColorPickerView

class LightnessSlider(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var colorPicker: ColorPickerView? = null
    private var hue = 0f
    private var saturation = 0f
    private var lightness = 1f
    private var color = Color.WHITE

    private val density = resources.displayMetrics.density
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
    }

    private val handleRadius get() = (height - paddingTop - paddingBottom) / 2f
    private val barLeft get() = paddingLeft + handleRadius
    private val barRight get() = width - paddingRight - handleRadius

    /** Drives picker's lightness from now on, and follows the colour picked on it. */
    fun setColorPicker(picker: ColorPickerView?) {
        colorPicker = picker
        // This also subscribes the slider to the picker's changes. In the library, this method
        // only stores the picker, and the picker updates its slider through setLightnessSlider,
        // which this ColorPickerView does not have.
        picker?.addOnColorChangedListener { setColor(it) }
    }

    /** Shows color's hue on the bar and its HSV value as the handle position. */
    fun setColor(color: Int) {
        if (color == this.color) return
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        hue = hsv[0]
        saturation = hsv[1]
        lightness = hsv[2]
        this.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (barRight <= barLeft) return
        val cy = (paddingTop + height - paddingBottom) / 2f
        val full = Color.HSVToColor(floatArrayOf(hue, saturation, 1f))
        barPaint.shader = LinearGradient(barLeft, 0f, barRight, 0f, Color.BLACK, full, Shader.TileMode.CLAMP)
        canvas.drawRect(barLeft, cy - handleRadius / 2, barRight, cy + handleRadius / 2, barPaint)
        val x = barLeft + lightness * (barRight - barLeft)
        handlePaint.color = if (lightness > 0.5f) Color.BLACK else Color.WHITE
        canvas.drawCircle(x, cy, handleRadius - handlePaint.strokeWidth, handlePaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                if (barRight <= barLeft) return true
                lightness = ((event.x - barLeft) / (barRight - barLeft)).coerceIn(0f, 1f)
                color = Color.HSVToColor(Color.alpha(color), floatArrayOf(hue, saturation, lightness))
                invalidate()
                colorPicker?.setLightness(lightness)
            }
        }
        return true
    }
}
