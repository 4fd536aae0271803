// Working replacement for the qin widgets meter: a round gauge whose adapter draws the current tick
// (0..maxTick) as an angle swept clockwise from startAngle over sweepAngle degrees.
package qin.widgets.meter

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

class Meter(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /** Draws the meter for the angle swept so far. */
    abstract class Adapter {
        abstract fun draw(canvas: Canvas, meter: Meter, sweep: Float)
    }

    /** Ticks of a full sweep (the car's speed in thousandths: 240 km/h). */
    val maxTick = 240_000
    /** Angle of tick 0, in degrees clockwise from 3 o'clock. */
    val startAngle = 135f
    /** Angle covered from tick 0 to maxTick. */
    val sweepAngle = 270f

    private var tick = 0
    private var adapter: Adapter? = null

    fun setAdapter(adapter: Adapter?) {
        this.adapter = adapter
        invalidate()
    }

    fun updateTick(tick: Int) {
        val t = tick.coerceIn(0, maxTick)
        if (t != this.tick) {
            this.tick = t
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        adapter?.draw(canvas, this, sweepAngle * tick / maxTick)
    }
}
