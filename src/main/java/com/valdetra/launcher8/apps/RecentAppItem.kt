/*
 * Binds one recent app row: the icon comes from the node's AppMetaData, and a tap hands the row's
 * view to that data's launch callback. Without data, nothing is shown or started.
 */
package com.valdetra.launcher8.apps

import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher8.R
import syu.recyclerview.Node
import syu.recyclerview.ViewHolder

/**
 * One recently used app in the recent list: its icon; a tap starts it again.
 */
class RecentAppItem : Node<AppMetaData>() {

    override fun getViewType(): Int = R.layout.recent_app_item

    override fun onBindViewHolder(holder: ViewHolder) {
        holder.setImageView(R.id.app_icon, data?.mIcon)
    }

    override fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
        data?.mLaunchCallback?.accept(holder.itemView)
    }
}
