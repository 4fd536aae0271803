/*
 * Describes one function entry: the package it stands for, an optional message as plain text or a
 * span, a skinnable icon and the action to run on launch.
 */
package com.valdetra.launcher8.style

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.ImageView
import java.util.function.Consumer
import qin.skin.item.attr.base.DrawableSkinAttr

class Func(
    val pkg : String,
    var msg : String? = null,
    resName: String,
    var drawable: Int,
    var mLaunchCallback : Consumer<Context>
) : DrawableSkinAttr(resName, drawable) {

    /**
     * Two Func objects are equal when their pkg matches, whatever their message, icon or callback.
     */
    override fun equals(other: Any?): Boolean {
        if( other is Func ) return  other.pkg == pkg
        return super.equals(other)
    }

    /**
     * Built only from pkg, so equal Funcs always have equal hashes.
     */
    override fun hashCode(): Int {
        return ("Func:${pkg}").hashCode()
    }

    /**
     * Views that are not an ImageView are left untouched.
     */
    override fun apply(view: View, newDrawable: Drawable) {
        if( view is ImageView ){
            view.setImageDrawable(newDrawable)
        }
    }

    var msgSpan : SpannableStringBuilder? = null
}
