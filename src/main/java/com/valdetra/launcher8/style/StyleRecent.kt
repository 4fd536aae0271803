/*
 * Shows a two-column grid that holds either the recent apps pushed by the launcher model or a kept
 * list of up to four apps, and a tapped label switches between them. In recent mode the fragment
 * is registered as an apps-changed listener, so onChanged rebuilds the grid on each model update.
 * Switching to the kept list unregisters it and shows mCustomeItems instead. The kept list is
 * loaded in getCommonApps and padded with a placeholder whose display name is "NULL". After every
 * edit its component names are mirrored into mCommonApps and Settings.
 */
package com.valdetra.launcher8.style

import android.content.ComponentName
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.LauncherModel
import com.valdetra.launcher8.R
import com.valdetra.launcher8.Settings
import com.valdetra.launcher8.apps.AppMetaData
import com.valdetra.launcher8.apps.RecentAppItem
import com.valdetra.launcher8.apps.RecentApps

import qin.skin.SkinCore
import qin.skin.item.attr.base.DrawableSkinAttr

import syu.base.BaseFragment
import syu.recyclerview.Node
import syu.recyclerview.NodeAdapter
import syu.recyclerview.NodeDiffAdapter
import syu.recyclerview.ViewHolder
import syu.recyclerview.layoutmanager.JGridLayoutManager

class StyleRecent() : BaseFragment(R.layout.auto_style_host_recent),
    LauncherModel.OnAppsChangedListener {
    companion object {
        /**
         * Values held in mType; mType starts at 0, so the fragment opens in recent mode.
         */
        const val HOT_SEAT_TYPE = 1
        const val RECENT_TYPE = 0
    }

    /**
     * The kept list, placeholder included when present; it is assigned in getCommonApps during
     * onViewCreated, before the switch listener that reads it exists.
     */
    lateinit var mCustomeItems: MutableList<AppMetaData>
    var mType = 0
    var mRecentAppsList: RecyclerView? = null

    private var mRecentAppsSize = 4
    var mAdapter = NodeAdapter(true)
    val mSettings by lazy { Settings(requireContext()) }

    val mSkinCore by lazy { SkinCore.skinCore() }
    // Skin for the empty app placeholder icon
    val skinAttr = object : DrawableSkinAttr("icon_style_empty", R.drawable.icon_style_empty) {
        override fun apply(view: View, result: Drawable) {
            if (view is ImageView) {
                view.setImageDrawable(result)
            }
        }
    }

    // Placeholder item that opens the app selection
    val emptyItem by lazy {
        AppMetaData(
            "NULL",
            ComponentName("-", "-"),
            resources.getDrawable(R.drawable.icon_style_empty),
        )
    }

    /**
     * Copied into an ArrayList so it can be cleared and refilled; the duplicate check and the
     * Settings writes both use it.
     */
    val mCommonApps by lazy { ArrayList<ComponentName>(mSettings.getCommonApps()) }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mRecentAppsList = requireView().findViewById<RecyclerView>(R.id.recent_apps_list)

        mRecentAppsList?.layoutManager =
            JGridLayoutManager(requireContext(), 2)
        mRecentAppsList?.adapter = mAdapter
        // A holder leaving the window has the skin attribute removed from its icon.
        mAdapter.setOnDetachedListener{
            var view = it.itemView.findViewById<View>(R.id.app_icon)
            if(view is ImageView){
                // remove skin
                mSkinCore.removeSkinAttr(view,skinAttr)
            }
        }

        // When the parent's fragment manager reports RecentApps.UPDATE_ACTION, a recent-apps
        // refresh is requested from the model.
        getParentFragment()?.parentFragmentManager?.setFragmentManagerObserver(
            RecentApps.UPDATE_ACTION
        ) {
            LauncherApplication.me.mLauncherModel.postUpdateRecent()
        }

        getCommonApps()
        view.findViewById<TextView>(R.id.type_switch).setOnClickListener {
            // Unregistering when leaving recent mode stops a later model update from replacing the
            // kept list through onChanged.
            if (mType == RECENT_TYPE) {
                LauncherApplication.me.mLauncherModel.unregisterOnAppsChangedListenerForRecentApps(
                    this@StyleRecent
                )
                mType = HOT_SEAT_TYPE
                // use preference hot seat apps
                mAdapter.replace(
                    Node.createNodesWithAdapter(
                        mCustomeItems,
                        CustomerItem::class.java,
                        mAdapter,
                        this@StyleRecent
                    )
                )
                if (it is TextView) {
                    it.setText(R.string.recent_apps_title)
                    it.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_style_hotseat, 0, 0, 0)
                }
            } else {
                // Re-registering and posting an update means the grid is refilled through
                // onChanged rather than here.
                mType = RECENT_TYPE
                LauncherApplication.me.mLauncherModel.registerOnAppsChangedListenerForRecentApps(
                    this@StyleRecent
                )
                // use recent apps
                LauncherApplication.me.mLauncherModel.postUpdateRecent()
                if (it is TextView) {
                    it.setText(R.string.recent_apps_name)
                    it.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_style_recent, 0, 0, 0)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Only recent mode listens to the model, so nothing is registered while the kept list is
        // shown.
        if (mType == RECENT_TYPE) {
            LauncherApplication.me.mLauncherModel.registerOnAppsChangedListenerForRecentApps(this)
            LauncherApplication.me.mLauncherModel.postUpdateRecent()
        }
    }

    override fun onDestroy() {
        if (mType == RECENT_TYPE) {
            LauncherApplication.me.mLauncherModel.unregisterOnAppsChangedListenerForRecentApps(this)
        }
        super.onDestroy()
    }

    override fun onChanged(apps: MutableList<AppMetaData>) {
        // Recent entries become RecentAppItem nodes under the adapter's root data, replacing
        // whatever the grid held.
        mAdapter.replace(
            Node.createNodes(
                apps,
                RecentAppItem::class.java,
                mAdapter.mData
            )
        )
    }

    private fun getCommonApps() {
        mCustomeItems = LauncherApplication.me.mLauncherModel.getBestApps(requireContext(), mCommonApps)
        // At most one placeholder is added: 2 apps give 3 items, 3 give 4, and 4 or more get none.
        if (mCustomeItems.size < 4) {
            mCustomeItems.add(emptyItem)
        }
        // A size mismatch rewrites the stored list from the items, the placeholder's component
        // included; for example, 3 stored apps plus the placeholder make 4, so 4 names are saved.
        if (mCustomeItems.size != mCommonApps.size) {
            mCommonApps.clear()
            mCustomeItems.forEach {
                mCommonApps.add(it.getComponentName())
            }
            // Renew app commonApps
            mSettings.setCommonApps(mCommonApps)
        }
    }


    inner class CustomerItem() : Node<AppMetaData>() {
        override fun getViewType(): Int {
            return R.layout.recent_app_item
        }

        override fun onBindViewHolder(holder: ViewHolder) {
            // Clearing the icon first keeps a recycled holder from showing a stale image when data
            // is null.
            holder.setImageView(R.id.app_icon, null)
            data?.let {
                var view = holder.itemView.findViewById<View>(R.id.app_icon)
                if (view is ImageView) {
                    // Any skin attribute left from a previous bind is dropped before deciding
                    // whether this item needs it.
                    mSkinCore.removeSkinAttr(view,skinAttr)
                    if (it.mDisplayName.equals("NULL")) {
                        view.setImageDrawable(
                            resources.getDrawable(
                                R.drawable.icon_style_empty,
                                null
                            )
                        )
                        mSkinCore.addSkinAttr(view,skinAttr)
                    } else {
                        holder.setImageView(R.id.app_icon, it.mIcon)
                    }
                }
            }
        }

        override fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
            data?.let {
                if (it.mDisplayName.equals("NULL")) {
                    AppSelectionDialog({ app ->
                        // already a common app, will not add
                        if(mCommonApps.contains(app.getComponentName())){
                            return@AppSelectionDialog
                        }
                        // The list changes only in hot seat mode; in recent mode the choice is
                        // dropped.
                        if (mType == HOT_SEAT_TYPE) {
                            // used preference keep apps
                            if (mCustomeItems.size == 4) {
                                mCustomeItems[mCustomeItems.size - 1] = app
                            } else {
                                mCustomeItems.add(mCustomeItems.size - 1, app)
                            }
                            val newItems: List<CustomerItem> = Node.createNodesWithAdapter(
                                mCustomeItems,
                                CustomerItem::class.java,
                                mAdapter,
                                this@StyleRecent
                            )
                            // The diff is computed against the current children before the new
                            // nodes are installed; the dispatch then updates the grid item by
                            // item.
                            val result = DiffUtil.calculateDiff(
                                NodeDiffAdapter(
                                    mAdapter.mData.getChildren(), newItems
                                ), true
                            )
                            result.dispatchUpdatesTo(mAdapter)
                            mAdapter.replaceWithoutNotify(newItems)

                            // Settings are rewritten from the whole list in order, so replaced
                            // slots and removals are saved too.
                            mCommonApps.clear()
                            mCustomeItems.forEach {
                                mCommonApps.add(it.getComponentName())
                            }
                            // Renew app commonApps
                            mSettings.setCommonApps(mCommonApps)
                        }
                    })
                        .show(requireActivity().supportFragmentManager, "Selection")
                } else {
                    it.mLaunchCallback?.accept(holder.itemView)
                }
            }
        }

        override fun onLongClick(holder: RecyclerView.ViewHolder, position: Int): Boolean {
            data?.let {
                if (it.mDisplayName.equals("NULL")) {

                    // The placeholder has no remove action, but the press is still consumed.
                    return true
                } else {
                    // The placeholder's position is taken at press time, not when the dialog is
                    // confirmed; -1 means it is not in the grid.
                    val index = mAdapter.findNode(emptyItem)
                        ?.let { mAdapter.mData.indexOf(it) } ?: -1
                    ConfirmDialog(callback = { confirmed ->
                        if (confirmed) {
                            mCustomeItems.remove(it)
                            // A placeholder is added only when the list drops below 4 and had
                            // none: [A,B,C,D] minus B gives [A,C,D,empty], while [A,B,empty] minus
                            // A stays [B,empty].
                            if (mCustomeItems.size < 4 && index < 0) {
                                mCustomeItems.add(emptyItem)
                            }
                            val newItems: List<CustomerItem> = Node.createNodesWithAdapter(
                                mCustomeItems, CustomerItem::class.java, mAdapter, this@StyleRecent
                            )
                            val result = DiffUtil.calculateDiff(
                                NodeDiffAdapter(
                                    mAdapter.mData.getChildren(), newItems
                                ), true
                            )
                            // Same order as when adding: dispatch the diff computed from the old
                            // children, then install the new nodes.
                            result.dispatchUpdatesTo(mAdapter)
                            mAdapter.replaceWithoutNotify(newItems)
                            mCommonApps.clear()
                            mCustomeItems.forEach {
                                mCommonApps.add(it.getComponentName())
                            }
                            // Renew app commonApps
                            mSettings.setCommonApps(mCommonApps)
                        }
                    }).show(requireActivity().supportFragmentManager, "Confirm")
                }
            }
            return true
        }
    }
}
