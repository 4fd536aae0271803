// Working replacement for the qin widgets round meter adapter: the bitmap covers the whole meter;
// as a level it is revealed as a pie from the start angle to the current angle, as a pointer (drawn
// pointing at tick 0) it is turned about the centre by the current angle.
package qin.widgets.meter.adapter

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import qin.widgets.meter.Meter
import kotlin.math.hypot

class RoundLevelAdapter(private val isLevel: Boolean, private val bitmap: Bitmap) : Meter.Adapter() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val dst = RectF()
    private val pie = Path()

    override fun draw(canvas: Canvas, meter: Meter, sweep: Float) {
        val w = meter.width.toFloat()
        val h = meter.height.toFloat()
        val cx = w / 2
        val cy = h / 2
        dst.set(meter.paddingLeft.toFloat(), meter.paddingTop.toFloat(), w - meter.paddingRight, h - meter.paddingBottom)
        if (isLevel && sweep <= 0f) return
        canvas.save()
        if (isLevel) {
            // A circle around the whole view, so the pie reaches its corners.
            val r = hypot(cx, cy)
            pie.reset()
            pie.moveTo(cx, cy)
            pie.arcTo(RectF(cx - r, cy - r, cx + r, cy + r), meter.startAngle, sweep)
            pie.close()
            canvas.clipPath(pie)
        } else {
            canvas.rotate(sweep, cx, cy)
        }
        canvas.drawBitmap(bitmap, null, dst, paint)
        canvas.restore()
    }
}
