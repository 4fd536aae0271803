// Working replacement for the QuadFlask colour picker view (not served by any registry): a drawn
// colour wheel, hue by angle and saturation by distance from the centre, picked by touch, at the
// lightness (HSV value) that a LightnessSlider sets.
package com.flask.colorpicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

/**
 * The attrs only reach View. The library's view reads its wheel type, density and slider ids from
 * XML, but this one ignores them, so a LightnessSlider has to be linked in code with
 * setColorPicker.
 */
class ColorPickerView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var hue = 0f
    private var saturation = 0f
    private var lightness = 1f
    private var alphaValue = 0xFF
    private var selectedColor = Color.WHITE

    private val selectedListeners = mutableListOf<OnColorSelectedListener>()
    private val changedListeners = mutableListOf<OnColorChangedListener>()

    private val density = resources.displayMetrics.density
    private val wheelPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shadePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
    }

    private val cx get() = (paddingLeft + width - paddingRight) / 2f
    private val cy get() = (paddingTop + height - paddingBottom) / 2f
    private val radius
        get() = min(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom) / 2f - 8 * density

    fun getSelectedColor(): Int = selectedColor

    /** Shows color on the wheel; with callback the changed listeners hear of it when it differs. */
    fun setColor(color: Int, callback: Boolean) {
        if (color == selectedColor) return
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        hue = hsv[0]
        saturation = hsv[1]
        lightness = hsv[2]
        alphaValue = Color.alpha(color)
        selectedColor = color
        invalidate()
        if (callback) changedListeners.toList().forEach { it.onColorChanged(color) }
    }

    /** Sets the HSV value (0..1) of the picked colour; called by the LightnessSlider. */
    fun setLightness(value: Float) {
        lightness = value.coerceIn(0f, 1f)
        update()
    }

    fun addOnColorSelectedListener(listener: OnColorSelectedListener) {
        selectedListeners.add(listener)
    }

    fun addOnColorChangedListener(listener: OnColorChangedListener) {
        changedListeners.add(listener)
    }

    private fun update() {
        val color = Color.HSVToColor(alphaValue, floatArrayOf(hue, saturation, lightness))
        invalidate()
        if (color != selectedColor) {
            selectedColor = color
            changedListeners.toList().forEach { it.onColorChanged(color) }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val r = radius
        if (r <= 0) return
        val hues = IntArray(7) { Color.HSVToColor(floatArrayOf(it * 60f % 360, 1f, 1f)) }
        // This draws a continuous gradient wheel, where the library draws rings of separate colour
        // dots at a set density.
        wheelPaint.shader = SweepGradient(cx, cy, hues, null)
        canvas.drawCircle(cx, cy, r, wheelPaint)
        // White fading out towards the rim: saturation grows with the distance from the centre.
        wheelPaint.shader = RadialGradient(cx, cy, r, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP)
        canvas.drawCircle(cx, cy, r, wheelPaint)
        shadePaint.color = Color.argb(((1 - lightness) * 255).toInt(), 0, 0, 0)
        canvas.drawCircle(cx, cy, r, shadePaint)

        val angle = Math.toRadians(hue.toDouble())
        val mx = cx + (cos(angle) * saturation * r).toFloat()
        val my = cy + (sin(angle) * saturation * r).toFloat()
        markerPaint.color = if (lightness > 0.5f) Color.BLACK else Color.WHITE
        canvas.drawCircle(mx, my, 6 * density, markerPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                pick(event.x, event.y)
            }
            MotionEvent.ACTION_UP -> {
                pick(event.x, event.y)
                selectedListeners.toList().forEach { it.onColorSelected(selectedColor) }
            }
        }
        return true
    }

    private fun pick(x: Float, y: Float) {
        val r = radius
        if (r <= 0) return
        val dx = x - cx
        val dy = y - cy
        hue = ((Math.toDegrees(atan2(dy, dx).toDouble()) + 360) % 360).toFloat()
        saturation = (hypot(dx, dy) / r).coerceAtMost(1f)
        update()
    }
}
