/*
 * Hosts an embedded app window with a pop-up list of at most four apps that can be launched into
 * it, and keeps that list in Settings. On view creation, getEmbeddedApps loads the saved component
 * names into mPipItems, padding them with a placeholder entry. Changes to
 * StyleModel.pipOverlayShowing open or close the list. PipItem nodes bind each entry. A tap
 * launches the app, and a long press on the placeholder adds an app. A long press on a real entry
 * asks to remove it. Each edit rebuilds the nodes, diffs them into pipAppsAdapter and writes
 * mPipApps back to Settings.
 */
package com.valdetra.launcher8.style

import android.content.ComponentName
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.embed.EmbeddedWindow
import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.LauncherConstant
import com.valdetra.launcher8.LauncherModel
import com.valdetra.launcher8.MainActivity
import com.valdetra.launcher8.R
import com.valdetra.launcher8.Settings
import com.valdetra.launcher8.apps.AppMetaData
import com.valdetra.utils.ActivityUtils
import com.valdetra.utils.Utils
import qin.skin.SkinCore
import qin.skin.item.attr.base.DrawableSkinAttr
import syu.base.PipWindow
import syu.recyclerview.Node
import syu.recyclerview.NodeAdapter
import syu.recyclerview.NodeDiffAdapter
import syu.recyclerview.ViewHolder
import syu.recyclerview.layoutmanager.JLinearLayoutManager

class StyleEmbeddedWindow : EmbeddedWindow() {

    private var pipAppsRecyclerView: RecyclerView? = null

    /**
     * The adapter's mTag is this window, and it is handed back as the tag in PipItem.onClick.
     */
    val pipAppsAdapter: NodeAdapter by lazy {
        NodeAdapter(true).apply {
            mTag = this@StyleEmbeddedWindow
        }
    }

    val mSettings: Settings by lazy {
        Settings(requireContext())
    }

    lateinit var mPipItems: MutableList<AppMetaData>

    /**
     * Placeholder row. PipItem recognises it only by the display name "NULL", so a real app with
     * that name would be treated as the placeholder.
     */
    val emptyItem: AppMetaData by lazy {
        AppMetaData(
            "NULL",
            ComponentName("-", "-"),
            resources.getDrawable(R.drawable.icon_style_empty)
        )
    }
    /**
     * Saved names come first. Only when none are saved does it fall back to the launch activity of
     * the package named by the system property, if that package has one. Otherwise the list stays
     * empty.
     */
    val mPipApps: ArrayList<ComponentName> by lazy {
        ArrayList(mSettings.getComponentNames(Settings.KEY_EMBEDDED_APPS_NAME)).apply {
            if (isEmpty()) {
                val pkg = Utils.getPropForString("persist.launcher.embedded_pkg", "")
                if (pkg.isNotEmpty()) {
                    val pm = LauncherApplication.me.packageManager
                    val launchIntent = pm.getLaunchIntentForPackage(pkg)
                    val compName = launchIntent?.component
                    if (compName != null) {
                        add(compName)
                    }
                }
            }
        }
    }

    val mSkinCore: SkinCore by lazy {
        SkinCore.skinCore()
    }

    /**
     * Skin attribute for the placeholder icon: when the skin changes, the resolved drawable is
     * applied only to ImageViews.
     */
    val skinAttr: DrawableSkinAttr = object : DrawableSkinAttr("icon_style_empty", R.drawable.icon_style_empty) {
        override fun apply(
            view: View,
            result: Drawable
        ) {
            if (view is ImageView) {
                view.setImageDrawable(result)
            }
        }
    }

    private val launcherModel: LauncherModel by lazy {
        LauncherApplication.me.mLauncherModel
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Assigned before calling through, so the value is already set when the base class's
        // onViewCreated runs.
        isHandleTouch = !Utils.getPropForBoolean("persist.launcher.embedded_notouch", false)
        super.onViewCreated(view, savedInstanceState)
        embeddedTaskView?.scalingFactor = 1f
        getEmbeddedApps()//固化应用列表进磁盘
        StyleModel.pipOverlayShowing.observe(viewLifecycleOwner) {
            if (it) {
                expandAvailableApps()
            } else {
                closeAvailableApps()
            }
        }
        // When the embedded window does not take touches, a tap on the whole view starts the
        // default launch app instead.
        if (!isHandleTouch) {
            view.setOnClickListener {
                ActivityUtils.startActivitySafely(requireContext(), defLaunchApp())
            }
        }
    }

    override fun overlayWindow(): Int {
        return R.layout.auto_style_host_pip_overlay
    }

    override fun expandAvailableApps() {
        super.expandAvailableApps()
        // Set up only on the first expansion of each view. Later expansions reuse the list, its
        // decoration and its listeners.
        if (pipAppsRecyclerView == null) {
            pipAppsRecyclerView = requireView().findViewById(R.id.pip_apps_list)
            pipAppsRecyclerView?.layoutManager = JLinearLayoutManager(requireContext())
            pipAppsRecyclerView?.adapter = pipAppsAdapter
            pipAppsAdapter.setOnDetachedListener(object : NodeAdapter.OnItemOnDetachedListener {
                override fun onItemDetached(holder: RecyclerView.ViewHolder) {
                    val icon = holder.itemView.findViewById<View>(R.id.app_icon)
                    if (icon is ImageView) {
                        mSkinCore.removeSkinAttr(icon, skinAttr)
                    }
                }

            })
            pipAppsRecyclerView?.apply {
                val dividerItemDecoration = DividerItemDecoration(
                    requireContext(),
                    DividerItemDecoration.VERTICAL
                )
                dividerItemDecoration.setDrawable(ColorDrawable(this@StyleEmbeddedWindow.resources.getColor(R.color.space_white, null)))
                addItemDecoration(dividerItemDecoration)
            }
            pipAppsAdapter.replace(Node.createNodesWithAdapter(mPipItems, PipItem::class.java, pipAppsAdapter, this))
            // Any touch on the overlay closes the list. Returning false leaves the touch
            // unconsumed.
            requireView().findViewById<View>(com.valdetra.embed.R.id.overlay_window).setOnTouchListener { _, _ ->
                StyleModel.pipOverlayShowing.postValue(false)
                false
            }
        }
    }

    override fun onDestroyView() {
        // The list goes with its view, so the next view's list is set up on its first expansion.
        pipAppsRecyclerView = null
        super.onDestroyView()
    }

    /**
     * Example: if two saved apps survive the filter, a placeholder makes three items. That differs
     * from the saved count, so mPipApps is rebuilt from the items and written back. Components are
     * added once each, in item order.
     */
    private fun getEmbeddedApps() {
        mPipItems = launcherModel.checkLastApps(mPipApps, LauncherConstant.pipfilter)
        if (mPipItems.size < 4) {
            mPipItems.add(emptyItem)
        }
        if (mPipItems.size != mPipApps.size) {
            mPipApps.clear()
            mPipItems.forEach {
                if (!mPipApps.contains(it.componentName)) {
                    mPipApps.add(it.componentName)
                }
            }
            mSettings.setComponentNames(Settings.KEY_EMBEDDED_APPS_NAME, mPipApps)
        }
    }

    /**
     * Tells MainActivity whether the home screen currently has focus. Other host activities are
     * ignored.
     */
    override fun onFocusChanged(hasFocus: Boolean) {
        if (requireActivity() is MainActivity) {
            (requireActivity() as MainActivity).alreadyOnHome = hasFocus
        }
    }

    /**
     * Inner class, so each node can reach the window's lists, adapter and skin state.
     */
    inner class PipItem : Node<AppMetaData>() {
        override fun getViewType(): Int {
            return R.layout.pip_item_layout
        }

        /**
         * Icon and title are cleared first because holders are recycled. The skin attribute is
         * also removed so a row that once showed the placeholder stops getting skin updates.
         */
        override fun onBindViewHolder(holder: ViewHolder) {
            holder.setImageView(R.id.app_icon, null)
            holder.setTextView(R.id.app_title, "")
            data?.apply {
                val icon = holder.itemView.findViewById<View>(R.id.app_icon)
                if (icon is ImageView) {
                    mSkinCore.removeSkinAttr(icon, skinAttr)
                    if (mDisplayName == "NULL") {
                        holder.setTextView(R.id.app_title, R.string.add_title)
                        icon.setImageDrawable(skinAttr.getResult(mSkinCore.skinDelegate))
                        // Registered only for the placeholder, so a later skin change swaps its
                        // icon. The detach listener and the next bind unregister it.
                        mSkinCore.addSkinAttr(icon, skinAttr)
                    } else {
                        holder.setImageView(R.id.app_icon, mIcon)
                        holder.setTextView(R.id.app_title, mDisplayName)
                    }
                }
            }
        }

        override fun onClick(holder: RecyclerView.ViewHolder, position: Int, tag: Any) {
            // Taps on the placeholder, or on a node with no data, do nothing.
            if (data == null || data?.mDisplayName == "NULL") {
                return
            }
            (tag as? PipWindow)?.apply {
                this@PipItem.data?.mPipLaunchCallback?.accept(this)
                StyleModel.pipOverlayShowing.postValue(false)
            }
        }

        override fun onLongClick(holder: RecyclerView.ViewHolder, position: Int): Boolean {
            data?.apply {
                if (mDisplayName == "NULL") {
                    // Long press on the placeholder opens app selection. Apps already in mPipApps
                    // are ignored.
                    AppSelectionDialog({ meta ->
                        if (!mPipApps.contains(meta.componentName)) {
                            Log.e("Home", "meta.componentName.packageName: " + meta.componentName.packageName + "  position: " +position)
                            // Example: with [A, B, C, empty], the placeholder is replaced, giving
                            // four real apps. With [A, B, empty], the new app goes before the
                            // placeholder, giving [A, B, new, empty].
                            if (mPipItems.size == 4) {
                                mPipItems[mPipItems.size - 1] = meta
                            } else {
                                mPipItems.add(mPipItems.size - 1, meta)
                            }
                            val children = createNodesWithAdapter(mPipItems, PipItem::class.java, pipAppsAdapter, this@StyleEmbeddedWindow)
                            // Diffs the old nodes against the new ones, with move detection, and
                            // dispatches the changes. The data is then swapped without notifying,
                            // so the adapter only sees the diff's item-level updates.
                            val res = DiffUtil.calculateDiff(NodeDiffAdapter(pipAppsAdapter.mData.children, children), true)
                            res.dispatchUpdatesTo(pipAppsAdapter)
                            pipAppsAdapter.replaceWithoutNotify(children)
                            mPipApps.clear()
                            mPipItems.forEach {
                                if (!mPipApps.contains(it.componentName)) {
                                    mPipApps.add(it.componentName)
                                }
                            }
                            mSettings.setComponentNames(Settings.KEY_EMBEDDED_APPS_NAME, mPipApps)
                        }
                    }, true).show(
                        requireActivity().supportFragmentManager,
                        "Selection"
                    )
                    return true
                } else if (mDisplayName == "NULL") {
                    return true
                }
                // The default launch app cannot be removed. If no default class is given, any
                // component of the default package counts. Otherwise the full component must
                // match.
                val defPackage = defLaunchApp()
                val defClazz = defClazz()
                if (defClazz.isEmpty()) {
                    if (data?.componentName?.packageName == defPackage) {
                        return true
                    }
                } else {
                    if (data?.componentName == ComponentName(defPackage, defClazz)) {
                        return true
                    }
                }
                // Checked before the dialog opens, so the callback knows whether a placeholder row
                // was already shown when the long press started.
                val emptyNode = pipAppsAdapter.findNode(emptyItem)
                val index = if (emptyNode != null) pipAppsAdapter.mData.indexOf(emptyNode) else -1
                ConfirmDialog(callback = {
                    if (it) {
                        mPipItems.remove(this)
                        // Example: removing B from [A, B, C, D] leaves three items and no
                        // placeholder, so one is appended, giving [A, C, D, empty]. If a
                        // placeholder was already present, none is added.
                        if (mPipItems.size < 4 && index < 0) {
                            mPipItems.add(emptyItem)
                        }
                        val children = createNodesWithAdapter(mPipItems, PipItem::class.java, pipAppsAdapter, this@StyleEmbeddedWindow)
                        val res = DiffUtil.calculateDiff(NodeDiffAdapter(pipAppsAdapter.mData.children, children), true)
                        res.dispatchUpdatesTo(pipAppsAdapter)
                        pipAppsAdapter.replaceWithoutNotify(children)
                        mPipApps.clear()
                        mPipItems.forEach {
                            if (!mPipApps.contains(it.componentName)) {
                                mPipApps.add(it.componentName)
                            }
                        }
                        mSettings.setComponentNames(Settings.KEY_EMBEDDED_APPS_NAME, mPipApps)
                    }
                }).show(
                    requireActivity().supportFragmentManager,
                    "Confirm"
                )
            }
            return true
        }

    }
}
