// Working replacement for the syu recyclerview library's item decoration for linear lists: a gap of
// dividerHeight pixels between rows, filled with dividerColor, plus padding across the list direction
// (top padding in a horizontal list, left and right padding in a vertical one).
package syu.recyclerview

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class SimpleItemDecoration(
    private val dividerHeight: Int = 0,
    @ColorInt dividerColor: Int = 0,
    private val horizontalTopPadding: Int = 0,
    private val verticalPadding: Int = 0,
) : RecyclerView.ItemDecoration() {

    private val paint = Paint().apply { color = dividerColor }

    private fun isHorizontal(parent: RecyclerView) =
        (parent.layoutManager as? LinearLayoutManager)?.orientation == RecyclerView.HORIZONTAL

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // The first row gets no gap before it.
        val gap = if (parent.getChildAdapterPosition(view) > 0) dividerHeight else 0
        if (isHorizontal(parent)) {
            outRect.set(gap, horizontalTopPadding, 0, 0)
        } else {
            outRect.set(verticalPadding, gap, verticalPadding, 0)
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (dividerHeight <= 0) return
        val horizontal = isHorizontal(parent)
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (parent.getChildAdapterPosition(child) <= 0) continue
            if (horizontal) {
                val right = child.left.toFloat()
                c.drawRect(right - dividerHeight, child.top.toFloat(), right, child.bottom.toFloat(), paint)
            } else {
                val bottom = child.top.toFloat()
                c.drawRect(child.left.toFloat(), bottom - dividerHeight, child.right.toFloat(), bottom, paint)
            }
        }
    }
}
