/*
 * Picks the drawable for the online play button: the loading animation, the play icon or the pause
 * icon. The choice comes from the application-wide online presenter's state, and the drawable is
 * started when it is an animation.
 */
package com.valdetra.launcher8.style.negative

import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.widget.ImageView

import com.valdetra.launcher8.R

import qin.skin.SkinDelegate
import qin.skin.item.attr.base.DrawableSkinAttr

class NegativeOnlineSkinAttr( private val online: NegativeOnline, defaultDrawableId: Int): DrawableSkinAttr(null, defaultDrawableId) {
    /**
     * Views that are not ImageViews are left unchanged, but an AnimationDrawable is still started.
     */
    override fun apply(view: View, newDrawable: Drawable) {
        if (view is ImageView) {
            view.setImageDrawable(newDrawable)
        }

        if (newDrawable is AnimationDrawable) {
            newDrawable.start()
        }
    }

    // Shows the loading animation while the stream connects, otherwise the play/pause icon
    override fun apply(view: View, delegate: SkinDelegate) {
        if (online.getGlobalOnline().onlineState == 1) {
            resTitle = "online_loading_anim"
            defId = R.drawable.online_loading_anim
        } else {
            // Any state other than 1 falls to play or pause, read from the same global presenter.
            val play = online.getGlobalOnline().isPlaying
            Log.e("Online", "NegativeOnline apply <<  $play ")
            resTitle = if (!play) "icon_style_media_play" else "icon_style_media_pause"
            defId = if (!play) R.drawable.icon_style_media_play else R.drawable.icon_style_media_pause
        }

        // resTitle and defId are set before delegating, so super.apply sees this call's choice
        // rather than the previous one.
        super.apply(view, delegate)
    }
}
