/*
 * Listens to LauncherModel only while resumed. Each resume therefore refills the grid from the
 * posted current list, and updates while paused are not received. Every change sorts a copy and
 * replaces all of the adapter's nodes. The column count follows the list's width after each
 * layout.
 */
package com.valdetra.launcher8.apps

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.LauncherModel
import com.valdetra.launcher8.R
import syu.base.BaseFragment
import syu.recyclerview.Node
import syu.recyclerview.NodeAdapter
import syu.recyclerview.ViewHolder
import syu.recyclerview.layoutmanager.JGridLayoutManager

/**
 * The apps page of the classic host (and its side panel): every launchable app, alphabetical, in
 * a grid with as many columns as app_item_size fits across; a tap starts the app.
 */
class ApplicationsCenter : BaseFragment(R.layout.app_grid_layout),
    LauncherModel.OnAppsChangedListener {

    private val mAdapter = NodeAdapter(true)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val itemSize = resources.getDimensionPixelSize(R.dimen.app_item_size)
        val layoutManager = JGridLayoutManager(requireContext(), 1)
        view.findViewById<RecyclerView>(R.id.all_apps_list).apply {
            this.layoutManager = layoutManager
            adapter = mAdapter
            addOnLayoutChangeListener { v, left, _, right, _, _, _, _, _ ->
                val columns = maxOf(1, (right - left) / itemSize)
                if (layoutManager.spanCount != columns) {
                    // Posted so the span changes after this layout pass, not during it; the check
                    // skips unchanged widths.
                    v.post { layoutManager.spanCount = columns }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        LauncherApplication.me.mLauncherModel.registerOnAppsChangedListenerForAllApps(this)
    }

    override fun onPause() {
        LauncherApplication.me.mLauncherModel.unregisterOnAppsChangedListenerForAllApps(this)
        super.onPause()
    }

    override fun onChanged(apps: List<AppMetaData>) {
        mAdapter.replace(
            Node.createNodesWithAdapter(
                apps.sortedWith(LauncherUtils.ALPHABETICAL_COMPARATOR),
                AppItem::class.java,
                mAdapter,
                this
            )
        )
    }

    inner class AppItem : Node<AppMetaData>() {
        override fun getViewType(): Int = R.layout.app_item

        override fun onBindViewHolder(holder: ViewHolder) {
            holder.setTextView(R.id.app_name, data?.mDisplayName)
            holder.setImageView(R.id.app_icon, data?.mIcon)
        }

        /**
         * Passes the item view so the launch uses its context; data without a callback does
         * nothing.
         */
        override fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
            data?.mLaunchCallback?.accept(holder.itemView)
        }
    }
}
