/*
 * Draws a dial and a pointer drawable, both centred in the padded area and rotated about its
 * centre by mode, bearing and offset. All five values come from XML attributes. Afterwards only
 * setBearing changes anything, and it redraws only when the value differs. Measuring asks for the
 * dial's intrinsic size plus padding, and each drawable is scaled to fit the content area keeping
 * its aspect ratio.
 */
package com.valdetra.launcher8.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import com.valdetra.launcher8.R

/**
 * A compass of two drawables, the dial and the pointer. In mode 0 the dial turns so the heading
 * stays at the top; in mode 1 the dial stays north-up and the pointer turns to the heading.
 * compass_offset (degrees) corrects artwork that is not drawn pointing up.
 */
class CompassView : View {
    private var dial: Drawable? = null
    private var pointer: Drawable? = null
    /**
     * onDraw treats every mode other than 0 as mode 1.
     */
    private var mode = 0
    private var offset = 0f
    private var bearing = 0

    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        context?.obtainStyledAttributes(attrs, R.styleable.CompassView)?.let {
            dial = it.getDrawable(R.styleable.CompassView_compass_dial)
            pointer = it.getDrawable(R.styleable.CompassView_compass_pointer)
            mode = it.getInt(R.styleable.CompassView_compass_mode, 0)
            offset = it.getFloat(R.styleable.CompassView_compass_offset, 0f)
            bearing = it.getInt(R.styleable.CompassView_compass_bearing, 0)
            // recycle returns the TypedArray, so every attribute is read before it.
            it.recycle()
        }
    }

    /** Heading in degrees, clockwise from north. */
    fun setBearing(bearing: Int) {
        if (this.bearing != bearing) {
            this.bearing = bearing
            invalidate()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With no dial, the requested size is just the padding.
        val w = (dial?.intrinsicWidth ?: 0) + paddingLeft + paddingRight
        val h = (dial?.intrinsicHeight ?: 0) + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = paddingLeft + (width - paddingLeft - paddingRight) / 2f
        val cy = paddingTop + (height - paddingTop - paddingBottom) / 2f
        // In mode 0, bearing 90 with offset 0 turns the dial by -90 degrees, counter-clockwise,
        // bringing east to the top while the pointer stays at 0.
        val dialAngle = if (mode == 0) -bearing + offset else offset
        val pointerAngle = if (mode == 0) offset else bearing + offset
        drawRotated(canvas, dial, cx, cy, dialAngle)
        drawRotated(canvas, pointer, cx, cy, pointerAngle)
    }

    /** Draws the drawable centred, fitted into the content area, turned by angle degrees. */
    private fun drawRotated(canvas: Canvas, drawable: Drawable?, cx: Float, cy: Float, angle: Float) {
        drawable ?: return
        val areaW = width - paddingLeft - paddingRight
        val areaH = height - paddingTop - paddingBottom
        // A drawable without an intrinsic size, such as a ColorDrawable, is sized to the content
        // area.
        val iw = drawable.intrinsicWidth.takeIf { it > 0 } ?: areaW
        val ih = drawable.intrinsicHeight.takeIf { it > 0 } ?: areaH
        // For a 200 by 100 area and a 100 by 100 drawable, the scale is min(2, 1) = 1, so it is
        // drawn 100 by 100 in the middle.
        val scale = minOf(areaW.toFloat() / iw, areaH.toFloat() / ih)
        val halfW = (iw * scale / 2).toInt()
        val halfH = (ih * scale / 2).toInt()
        drawable.setBounds((cx - halfW).toInt(), (cy - halfH).toInt(), (cx + halfW).toInt(), (cy + halfH).toInt())
        // save and restore confine the rotation to this drawable, so the pointer is not also
        // turned by the dial's angle.
        canvas.save()
        canvas.rotate(angle, cx, cy)
        drawable.draw(canvas)
        canvas.restore()
    }
}
