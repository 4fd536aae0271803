// Working replacement for MPAndroidChart's line renderer (not served by any registry): draws each
// data set of a LineChart into its content rect: fill, line (paintRender), circles and values.
package com.github.mikephil.charting.renderer

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.LineDataSet

/**
 * This takes only the chart. MPAndroidChart's renderer is built with a data provider, an animator
 * and a view port handler, so no animation phase applies here.
 */
class LineChartRenderer(private val chart: LineChart) {
    private val density = chart.resources.displayMetrics.density

    /** The line's paint; its colour is the data set's, a shader set here overrides it. */
    val paintRender = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // Every set gets this fixed width, where the library strokes each line at its data set's
        // line width.
        strokeWidth = 2 * density
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 9 * density
    }
    private val line = Path()
    private val fill = Path()

    /** Draws every data set, x from xMin..xMax and y from yMin..yMax mapped onto content. */
    fun drawData(canvas: Canvas, content: RectF, xMin: Float, xMax: Float, yMin: Float, yMax: Float) {
        val data = chart.data ?: return
        val xSpan = if (xMax > xMin) xMax - xMin else 1f
        val px = { x: Float -> content.left + (x - xMin) / xSpan * content.width() }
        val py = { y: Float -> content.bottom - (y - yMin) / (yMax - yMin) * content.height() }
        canvas.save()
        canvas.clipRect(content)
        for (set in data.dataSets) {
            if (set.entries.isEmpty()) continue
            line.reset()
            set.entries.forEachIndexed { i, e ->
                if (i == 0) line.moveTo(px(e.x), py(e.y)) else line.lineTo(px(e.x), py(e.y))
            }
            if (set.isDrawFilledEnabled) drawFill(canvas, set, content, px(set.entries.first().x), px(set.entries.last().x))
            paintRender.color = set.color
            canvas.drawPath(line, paintRender)
            if (set.isDrawCirclesEnabled || set.isDrawValuesEnabled) {
                circlePaint.color = set.color
                valuePaint.color = set.color
                for (e in set.entries) {
                    val x = px(e.x)
                    val y = py(e.y)
                    if (set.isDrawCirclesEnabled) {
                        canvas.drawCircle(x, y, 4 * density, circlePaint)
                        if (set.isDrawCircleHoleEnabled) {
                            circlePaint.color = Color.WHITE
                            canvas.drawCircle(x, y, 2 * density, circlePaint)
                            circlePaint.color = set.color
                        }
                    }
                    if (set.isDrawValuesEnabled) canvas.drawText(LineChart.format(e.y), x, y - 6 * density, valuePaint)
                }
            }
        }
        canvas.restore()
    }

    private fun drawFill(canvas: Canvas, set: LineDataSet, content: RectF, left: Float, right: Float) {
        fill.set(line)
        fill.lineTo(right, content.bottom)
        fill.lineTo(left, content.bottom)
        fill.close()
        val drawable = set.fillDrawable
        if (drawable != null) {
            canvas.save()
            canvas.clipPath(fill)
            drawable.setBounds(content.left.toInt(), content.top.toInt(), content.right.toInt(), content.bottom.toInt())
            drawable.draw(canvas)
            canvas.restore()
        } else {
            // The fill takes the line's colour at alpha 0x55, while the library fills with the
            // set's own fill colour.
            fillPaint.color = set.color
            fillPaint.alpha = 0x55
            canvas.drawPath(fill, fillPaint)
        }
    }
}
