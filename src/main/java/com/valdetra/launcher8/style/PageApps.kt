/*
 * Shows one page of app entries as a grid, with each entry an AppItem node in a NodeAdapter. The
 * app list and column count come from the constructor and fill the adapter in onViewCreated, and
 * onChanged swaps in a new list later. A tap launches the app through its callback, and a long
 * press on a non-system app opens an uninstall request.
 */
package com.valdetra.launcher8.style

import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher8.R
import com.valdetra.launcher8.apps.AppMetaData
import com.valdetra.utils.ActivityUtils
import syu.base.BaseFragment
import syu.recyclerview.Node
import syu.recyclerview.NodeAdapter
import syu.recyclerview.ViewHolder
import syu.recyclerview.layoutmanager.JGridLayoutManager

class PageApps : BaseFragment {
    var mAllAppsView: RecyclerView? = null
    var mAdapter : NodeAdapter = NodeAdapter(true)
    var apps : List<AppMetaData>? = null
    var row = 0
    var column = 0
    /**
     * Leaves apps null and column 0, so onViewCreated sets no layout manager and adds no items.
     */
    constructor() : super(R.layout.auto_style_page_apps)
    constructor(pApps : List<AppMetaData>,pRow:Int,pColumn:Int) : super(R.layout.auto_style_page_apps) {
        apps = pApps
        row = pRow
        column = pColumn
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mAllAppsView = view.findViewById(R.id.all_apps_recyclerView)
        if(column > 0)
            mAllAppsView?.setLayoutManager(JGridLayoutManager(requireContext(),column))
        mAllAppsView?.setAdapter(mAdapter)
        mAllAppsView?.addItemDecoration(VerticalItemDecoration((resources.getDimension(R.dimen.y60)).toInt()))
        apps?.let { mAdapter.replace(Node.createNodesWithAdapter(it, AppItem::class.java, mAdapter, this)) }

    }

    fun onChanged(apps : List<AppMetaData>){
        // Builds fresh AppItem nodes for the whole list and hands them to replace.
        mAdapter.replace(Node.createNodesWithAdapter(apps, AppItem::class.java, mAdapter, this))
    }

    inner class AppItem : Node<AppMetaData>() {
        override fun getViewType(): Int {
            return R.layout.app_item
        }

        override  fun onBindViewHolder(holder: ViewHolder) {
            // Text and icon are reset before binding so a recycled row shows nothing stale when
            // data is null.
            holder.setImageView(R.id.app_icon, null);
            holder.setTextView(R.id.app_name, "");
            data?.apply {
                holder.setTextView(R.id.app_name, mDisplayName)
                holder.setImageView(R.id.app_icon, mIcon)
            }
        }

        override  fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
            data?.let {
                it.mLaunchCallback?.accept(holder.itemView)
            }
        }
        override  fun onLongClick(holder: RecyclerView.ViewHolder, position: Int): Boolean {
            data?.let {
                // System apps get no uninstall prompt, but the long press is still consumed.
                if (!data!!.isSystemApp()) {
                    val intent = Intent(Intent.ACTION_DELETE);
                    // ACTION_DELETE with a package: URI asks the system to uninstall that package.
                    intent.data = Uri.parse("package:" + data!!.componentName.packageName);
                    ActivityUtils.startActivitySafely(this@PageApps.requireContext(), intent)
                }
                return true;
            }
            // Reached only when the node has no data.
            return super.onLongClick(holder, position)
        }
    }

    class VerticalItemDecoration(var marginBottom : Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect,view: View,parent: RecyclerView,state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            // Overwrites whatever the superclass set, leaving only a bottom gap of marginBottom
            // pixels under each item.
            outRect.set(0, 0, 0, marginBottom)
        }
    }
}
