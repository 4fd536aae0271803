// Working replacement for the qin widgets digit view: shows the drawable of one digit, named by the
// view's prefix plus the digit ("number_7"), taken from the app's drawables or from the caller's lookup.
package qin.widgets

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView

class NumberView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr) {

    /** Name prefix of the digit drawables; a layout sets it with a plain `prefix="..."` attribute. */
    var prefix: String = attrs?.getAttributeValue(null, "prefix") ?: "number_"

    /** Shows the app's drawable named prefix + number; nothing when there is none. */
    fun setNumberDrawable(number: Int) {
        val id = resources.getIdentifier(prefix + number, "drawable", context.packageName)
        setImageDrawable(if (id != 0) context.getDrawable(id) else null)
    }

    /** Shows the drawable that getDrawable gives for (number, prefix). */
    fun setNumberDrawable(number: Int, getDrawable: (Int, String) -> Drawable) {
        setImageDrawable(getDrawable(number, prefix))
    }
}
