/*
 * Hands level samples to a GravityBarRenderer and draws it inside the padding. update pushes one
 * sample and redraws. Without a renderer, samples are dropped and no history builds up before one
 * is set.
 */
package com.valdetra.launcher8.views

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

/**
 * Sound level bars: each update() is one level sample, which the renderer turns into bars.
 */
class VisualzerView : View {
    /**
     * Setting a renderer redraws at once, showing that renderer's own history.
     */
    var renderer: GravityBarRenderer? = null
        set(value) {
            field = value
            invalidate()
        }

    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /** A level sample, 0 silent to 1 full scale. */
    fun update(level: Float) {
        renderer?.let {
            it.push(level)
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The renderer gets the padded content area as left, top, right and bottom.
        renderer?.render(
            canvas,
            paddingLeft.toFloat(),
            paddingTop.toFloat(),
            (width - paddingRight).toFloat(),
            (height - paddingBottom).toFloat()
        )
    }
}
