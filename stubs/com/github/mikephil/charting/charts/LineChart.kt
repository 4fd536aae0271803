// Working replacement for MPAndroidChart's LineChart (not served by any registry): a view that draws
// its LineData as lines over y labels on the left (and right) axis and x labels below (or above),
// with grid, description and legend. It neither scales nor reacts to touch.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.ComponentBase
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.renderer.LineChartRenderer
import kotlin.math.max

class LineChart(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    var data: LineData? = null
    val description = Description()
    val legend = Legend()
    val xAxis = XAxis()
    val axisLeft = YAxis()
    val axisRight = YAxis()
    val renderer = LineChartRenderer(this)
    /** The area the data is drawn in: the view less its padding, labels and legend. */
    val contentRect = RectF()

    private val gap = 4 * resources.displayMetrics.density
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = resources.displayMetrics.density }

    /** This chart does not scale. */
    @Suppress("UNUSED_PARAMETER")
    fun setScaleEnabled(enabled: Boolean) {
    }

    /** This chart does not react to touch. */
    @Suppress("UNUSED_PARAMETER")
    fun setTouchEnabled(enabled: Boolean) {
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        computeContentRect()
    }

    private fun yRange(): Pair<Float, Float> {
        val min = axisLeft.axisMinimum
        val top = if (axisLeft.mAxisMaximum > min) axisLeft.mAxisMaximum else max(data?.yMax ?: 0f, min + 1f)
        return min to top
    }

    private fun labelWidth(axis: YAxis, min: Float, max: Float): Float {
        if (!axis.isEnabled) return 0f
        textPaint.textSize = axis.textSize
        return (axis.labels(min, max).maxOfOrNull { textPaint.measureText(format(it)) } ?: 0f) + gap
    }

    private fun lineHeight(size: Float): Float {
        textPaint.textSize = size
        return textPaint.fontSpacing + gap
    }

    private fun computeContentRect() {
        val (min, max) = yRange()
        var top = paddingTop + lineHeight(axisLeft.textSize) / 2
        var bottom = height - paddingBottom - lineHeight(axisLeft.textSize) / 2
        if (xAxis.isEnabled) {
            if (xAxis.position == XAxis.XAxisPosition.BOTTOM) bottom = height - paddingBottom - lineHeight(xAxis.textSize)
            else top = paddingTop + lineHeight(xAxis.textSize)
        }
        if (legend.isEnabled) bottom -= lineHeight(legend.textSize)
        contentRect.set(
            paddingLeft + labelWidth(axisLeft, min, max), top,
            width - paddingRight - labelWidth(axisRight, min, max), bottom
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // With no data this stub draws nothing, where MPAndroidChart's chart shows its no-data
        // message instead.
        val lineData = data ?: return
        if (lineData.entryCount == 0) return
        computeContentRect()
        if (contentRect.width() <= 0 || contentRect.height() <= 0) return
        val (yMin, yMax) = yRange()
        val xMin = lineData.xMin
        val xMax = lineData.xMax
        drawYAxis(canvas, axisLeft, yMin, yMax, true)
        drawYAxis(canvas, axisRight, yMin, yMax, false)
        drawXAxis(canvas, xMin, xMax)
        renderer.drawData(canvas, contentRect, xMin, xMax, yMin, yMax)
        drawLegend(canvas, lineData)
        if (description.isEnabled && description.text.isNotEmpty()) {
            text(description, Paint.Align.RIGHT)
            canvas.drawText(description.text, width - paddingRight - gap, height - paddingBottom - gap, textPaint)
        }
    }

    private fun text(component: ComponentBase, align: Paint.Align) {
        textPaint.textSize = component.textSize
        textPaint.color = component.textColor
        textPaint.textAlign = align
    }

    private fun drawYAxis(canvas: Canvas, axis: YAxis, min: Float, max: Float, left: Boolean) {
        if (!axis.isEnabled) return
        val r = contentRect
        text(axis, if (left) Paint.Align.RIGHT else Paint.Align.LEFT)
        val x = if (left) r.left - gap else r.right + gap
        val centre = (textPaint.descent() + textPaint.ascent()) / 2
        for (v in axis.labels(min, max)) {
            val y = r.bottom - (v - min) / (max - min) * r.height()
            canvas.drawText(format(v), x, y - centre, textPaint)
            if (axis.isDrawGridLinesEnabled) {
                linePaint.color = axis.gridColor
                canvas.drawLine(r.left, y, r.right, y, linePaint)
            }
        }
        if (axis.isDrawAxisLineEnabled) {
            linePaint.color = axis.axisLineColor
            val lx = if (left) r.left else r.right
            canvas.drawLine(lx, r.top, lx, r.bottom, linePaint)
        }
    }

    private fun drawXAxis(canvas: Canvas, min: Float, max: Float) {
        if (!xAxis.isEnabled) return
        val r = contentRect
        val bottom = xAxis.position == XAxis.XAxisPosition.BOTTOM
        text(xAxis, Paint.Align.CENTER)
        val y = if (bottom) r.bottom + gap - textPaint.ascent() else r.top - gap - textPaint.descent()
        val span = if (max > min) max - min else 1f
        for (v in xAxis.labels(min, max)) {
            val x = r.left + (v - min) / span * r.width()
            canvas.drawText(format(v), x, y, textPaint)
            if (xAxis.isDrawGridLinesEnabled) {
                linePaint.color = xAxis.gridColor
                canvas.drawLine(x, r.top, x, r.bottom, linePaint)
            }
        }
        if (xAxis.isDrawAxisLineEnabled) {
            linePaint.color = xAxis.axisLineColor
            val ly = if (bottom) r.bottom else r.top
            canvas.drawLine(r.left, ly, r.right, ly, linePaint)
        }
    }

    private fun drawLegend(canvas: Canvas, lineData: LineData) {
        if (!legend.isEnabled) return
        text(legend, Paint.Align.LEFT)
        val box = legend.textSize
        var x = paddingLeft + gap
        val baseline = height - paddingBottom - gap - textPaint.descent()
        for (set in lineData.dataSets) {
            linePaint.color = set.color
            canvas.drawRect(x, baseline - box, x + box, baseline, linePaint)
            x += box + gap
            canvas.drawText(set.label, x, baseline, textPaint)
            x += textPaint.measureText(set.label) + 2 * gap
        }
    }

    companion object {
        /** A whole value without decimals, others with one. */
        fun format(v: Float): String =
            if (v == v.toLong().toFloat()) v.toLong().toString() else String.format("%.1f", v)
    }
}
