// Working replacement for the qin skin library's drawable attribute: the drawable named resTitle
// (skin first, then the app's own, then defId) is handed to apply(view, drawable), which subclasses define.
package qin.skin.item.attr.base

import android.graphics.drawable.Drawable
import android.view.View
import qin.skin.SkinDelegate

abstract class DrawableSkinAttr(resTitle: String? = null, defId: Int = 0) : SkinAttr(resTitle, defId) {

    fun getResult(delegate: SkinDelegate): Drawable? =
        delegate.getDrawable(resTitle, "drawable", defId)

    override fun apply(view: View, delegate: SkinDelegate) {
        getResult(delegate)?.let { apply(view, it) }
    }

    abstract fun apply(view: View, newDrawable: Drawable)
}
