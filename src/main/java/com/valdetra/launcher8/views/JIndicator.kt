/*
 * Draws one numbered marker per page and eases the selection between them as the pager scrolls.
 * The host forwards ViewPager2's three callbacks. onPageScrolled stores the position and offset,
 * and onDraw turns them into a 0 to 1 weight per page. That weight scales each page's text size,
 * alpha, ring radius and line length. Items are laid out in a row or column from dimensions read
 * from XML, and setItemCount is the only size change at runtime.
 */
package com.valdetra.launcher8.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.valdetra.launcher8.R
import kotlin.math.abs
import kotlin.math.max

/**
 * Page indicator fed by a ViewPager2's page callbacks. Each page is a numbered ring with a line
 * under it (beside it when vertical); the current page's number, line and ring grow from the min
 * to the max sizes as it is scrolled in.
 */
class JIndicator : View {
    /**
     * Number of pages to draw; zero draws nothing and measures to the padding alone.
     */
    private var itemCount = 0
    private var itemSpace = 0f
    private var lineLenMax = 0f
    private var lineLenMin = 0f
    private var maxTextSize = 0f
    private var minTextSize = 0f
    /** 0 horizontal, 1 vertical. */
    private var orientation = 0
    private var ringRadius = 0f

    private var position = 0
    private var positionOffset = 0f
    /**
     * Two density-independent pixels, used as the stroke width and as the line's room in
     * crossLength.
     */
    private val strokeWidth = 2 * resources.displayMetrics.density

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        strokeCap = Paint.Cap.ROUND
        textAlign = Paint.Align.CENTER
    }

    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        context?.obtainStyledAttributes(attrs, R.styleable.JIndicator)?.let {
            itemCount = it.getInt(R.styleable.JIndicator_item_count, 0)
            itemSpace = it.getDimension(R.styleable.JIndicator_item_space, 0f)
            lineLenMax = it.getDimension(R.styleable.JIndicator_line_len_max, 0f)
            lineLenMin = it.getDimension(R.styleable.JIndicator_line_len_min, 0f)
            maxTextSize = it.getDimension(R.styleable.JIndicator_max_text_size, 0f)
            minTextSize = it.getDimension(R.styleable.JIndicator_min_text_size, 0f)
            orientation = it.getInt(R.styleable.JIndicator_orientation, 0)
            ringRadius = it.getDimension(R.styleable.JIndicator_ring_radius, 0f)
            it.recycle()
        }
    }

    fun setItemCount(count: Int) {
        itemCount = count
        // The measured size depends on itemCount, so a new count needs a layout pass as well as a
        // redraw.
        requestLayout()
        invalidate()
    }

    fun onPageScrollStateChanged(state: Int) {
        // Once the pager settles, the current page is drawn fully selected.
        if (state == ViewPager2.SCROLL_STATE_IDLE) {
            // Clearing the offset snaps any leftover fraction, so the weights become exactly 1 for
            // position and 0 elsewhere.
            positionOffset = 0f
            invalidate()
        }
    }

    fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        this.position = position
        this.positionOffset = positionOffset
        invalidate()
    }

    fun onPageSelected(position: Int) {
        // Applied only when no offset is pending, so a selection reported mid-scroll does not jump
        // the drawing ahead of the scroll.
        if (positionOffset == 0f) {
            this.position = position
            invalidate()
        }
    }

    /** Length of one item along the main axis. */
    private val itemLength: Float
        get() = max(lineLenMax, 2 * ringRadius)

    /** Extent across the main axis: the ring, a gap of item_space, then the line. */
    private val crossLength: Float
        get() = 2 * ringRadius + itemSpace + strokeWidth

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // For example, 3 items of length 40 with an item_space of 10 need 3 * 40 + 2 * 10 = 140
        // along the main axis.
        val main = itemCount * itemLength + max(0, itemCount - 1) * itemSpace
        val w = (if (orientation == 0) main else crossLength).toInt() + paddingLeft + paddingRight
        val h = (if (orientation == 0) crossLength else main).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (i in 0 until itemCount) {
            // 1 for the page in view, falling to 0 one page away: half way from page 0 to 1 both
            // are 0.5.
            val weight = max(0f, 1f - abs(i - (position + positionOffset)))
            // along is the item's centre on the main axis, with one item_space between items.
            val along = i * (itemLength + itemSpace) + itemLength / 2
            val cx = if (orientation == 0) paddingLeft + along else paddingLeft + ringRadius
            val cy = if (orientation == 0) paddingTop + ringRadius else paddingTop + along
            // Alpha runs from 128 for pages one page away or more to 255 for the page in view.
            paint.alpha = (128 + 127 * weight).toInt()

            paint.style = Paint.Style.FILL
            paint.textSize = minTextSize + (maxTextSize - minTextSize) * weight
            // Moving the baseline by half of ascent plus descent centres the digits vertically on
            // cy.
            canvas.drawText("${i + 1}", cx, cy - (paint.ascent() + paint.descent()) / 2, paint)

            paint.style = Paint.Style.STROKE
            paint.strokeWidth = strokeWidth
            // A weight of 0 would give a zero-radius ring, so unselected pages get none.
            if (weight > 0f) {
                canvas.drawCircle(cx, cy, ringRadius * weight, paint)
            }
            // The line length goes from line_len_min to line_len_max by weight. At weight 0.5 with
            // 10 and 30 it is 20, drawn 10 on each side of the centre.
            val half = (lineLenMin + (lineLenMax - lineLenMin) * weight) / 2
            // The line lies past the ring and the item_space gap, and its stroke centre sits half
            // a stroke in, so the stroke stays within crossLength.
            val lineAt = 2 * ringRadius + itemSpace + strokeWidth / 2
            if (orientation == 0) {
                val y = paddingTop + lineAt
                canvas.drawLine(cx - half, y, cx + half, y, paint)
            } else {
                val x = paddingLeft + lineAt
                canvas.drawLine(x, cy - half, x, cy + half, paint)
            }
        }
    }
}
