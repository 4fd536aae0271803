/*
 * Keeps a history of levels, turns it into bar heights and paints them. push shifts the samples
 * one place, stores the new level at index 0, and recomputes every bar height from the sample of
 * that bar's age. render only reads those heights, so the bars change only when push is called.
 */
package com.valdetra.launcher8.views

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import kotlin.math.abs

/**
 * Draws the recent level samples as bars for VisualzerView.
 *
 * @param barWeight and [gapWeight] share the width between bars and gaps (4 and 2: a gap is half
 * a bar), so the bars always fill the view.
 * @param barCount number of bars, one per kept sample.
 * @param gravity bars rise at once but fall back by at most [FALL] per sample.
 * @param round bars have rounded ends.
 * @param fromTop bars hang from the top instead of standing on the bottom.
 * @param symmetric the newest sample is in the middle and older ones move out to both sides;
 * otherwise the newest is on the right and older ones move left.
 */
class GravityBarRenderer(
    private val barWeight: Int,
    private val gapWeight: Int,
    private val barCount: Int,
    private val gravity: Boolean,
    private val round: Boolean,
    private val fromTop: Boolean,
    private val symmetric: Boolean,
) {
    /**
     * samples[0] is the newest level, and index k is k pushes old.
     */
    private val samples = FloatArray(barCount)
    /**
     * One height per bar, 0 to 1, left to right; with gravity each bar starts its fall from its
     * previous height.
     */
    private val heights = FloatArray(barCount)
    private val rect = RectF()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

    /** Adds the newest sample, 0 to 1; the oldest one drops out. */
    fun push(level: Float) {
        // Shifts in place; arraycopy handles the overlapping ranges.
        System.arraycopy(samples, 0, samples, 1, barCount - 1)
        samples[0] = level.coerceIn(0f, 1f)
        // Plain: the last bar shows the newest sample and the first the oldest. Symmetric: both
        // halves show samples 0, 1, 2... going out from the middle.
        for (i in 0 until barCount) {
            val age = if (symmetric) {
                // With 5 bars the middle is 2, so bars 0 to 4 show ages 2, 1, 0, 1, 2. With 4 bars
                // the middle is 1.5, and truncation gives ages 1, 0, 0, 1.
                abs(i - (barCount - 1) / 2f).toInt()
            } else {
                barCount - 1 - i
            }
            val target = samples[age]
            // A bar at 0.8 whose sample drops to 0.2 shows 0.75, then 0.7, and reaches 0.2 after
            // about twelve pushes.
            heights[i] = if (gravity) maxOf(target, heights[i] - FALL) else target
        }
    }

    fun render(canvas: Canvas, left: Float, top: Float, right: Float, bottom: Float) {
        // The width is split into units: 10 bars with weights 4 and 2 need 40 + 18 = 58 units, so
        // nothing is left over at the right.
        val unit = (right - left) / (barCount * barWeight + (barCount - 1) * gapWeight)
        val barWidth = unit * barWeight
        val radius = if (round) barWidth / 2 else 0f
        for (i in 0 until barCount) {
            // Each bar starts one bar plus one gap after the previous one.
            val x = left + i * unit * (barWeight + gapWeight)
            val h = (bottom - top) * heights[i]
            if (fromTop) rect.set(x, top, x + barWidth, top + h)
            else rect.set(x, bottom - h, x + barWidth, bottom)
            canvas.drawRoundRect(rect, radius, radius, paint)
        }
    }

    companion object {
        const val FALL = 0.05f
    }
}
