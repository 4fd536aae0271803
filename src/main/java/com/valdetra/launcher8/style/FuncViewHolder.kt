/*
 * Binds one Func to an item view: the title from the launcher's app label for its package, the
 * icon through the skin engine, an optional message line and a click that runs the Func's launch
 * callback. The view's tag holds the skin attribute registered last time, so a recycled view drops
 * its old registration before the new Func is added.
 */
package com.valdetra.launcher8.style

import android.content.Context
import android.content.pm.LauncherApps
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher8.R
import com.valdetra.launcher8.apps.LauncherUtils
import qin.skin.SkinCore
import qin.skin.item.attr.base.SkinAttr

class FuncViewHolder(view: View, val context: Context) : RecyclerView.ViewHolder(view){
    private val iconIv : ImageView? = view.findViewById(R.id.func_icon)
    private val titleTv : TextView? = view.findViewById(R.id.func_name)
    private val msgTv : TextView? = view.findViewById(R.id.func_msg)
    val mSkinCore: SkinCore by lazy { SkinCore.skinCore() }

    fun bind(func: Func) {
        titleTv?.run {
            text = LauncherUtils.getAppTitle(context.getSystemService(LauncherApps::class.java),func.pkg)
        }
        iconIv?.also {
            // The drawable is resolved through the current skin delegate, and the Func is then
            // registered so later skin changes repaint this icon.
            it.setImageDrawable(func.getResult(mSkinCore.skinDelegate))
            it.tag?.also { tag->
                if( tag is SkinAttr ) mSkinCore.removeSkinAttr(it,tag)
            }
            mSkinCore.addSkinAttr(it,func)
            it.tag = func

        }

        Log.e("Bt","msg: ${func.msg}  msgSpan: ${func.msgSpan}")

        val msg = func.msg
        val msgSpan = func.msgSpan
        // The line is hidden only when both the text and the span are empty; otherwise the span
        // wins over the plain text.
        if( msg.isNullOrEmpty() && msgSpan.isNullOrEmpty() ){
            msgTv?.visibility = View.GONE
        }else{
            msgTv?.text = msgSpan ?: msg
            msgTv?.visibility = View.VISIBLE
        }

        // Each bind replaces the earlier listener, so a recycled view launches only its current
        // Func.
        itemView.setOnClickListener {
            func.mLaunchCallback.accept(context)
        }
    }

}
