/*
 * Shows a small transparent, undimmed dialog at a given screen point, holding up to four shortcut
 * apps in a two-column grid. When the view is created, the stored component names are resolved to
 * app entries. If there are fewer than four, a placeholder slot is added, and the list is handed
 * to the adapter as CustomItem nodes. Tapping an app launches it and closes the dialog, tapping
 * the placeholder opens a picker, and long-pressing an app asks whether to remove it. After each
 * change the list is rebuilt from the adapter's children and saved to Settings, so the grid order
 * is the stored order.
 */
package com.valdetra.launcher8.style

import android.content.ComponentName
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.R
import com.valdetra.launcher8.Settings
import com.valdetra.launcher8.apps.AppMetaData
import syu.recyclerview.Node
import syu.recyclerview.NodeAdapter
import syu.recyclerview.ViewHolder
import syu.recyclerview.layoutmanager.JGridLayoutManager

/**
 * x and y are window offsets from the screen's top-left corner, applied in onStart; y becomes the
 * dialog's vertical centre.
 */
class HotSeatDialog(val x:Int, val y:Int)
    : DialogFragment(R.layout.auto_style_hotseat_dialog) {

    var mRecentAppsList: RecyclerView? = null
    var mAdapter : NodeAdapter = NodeAdapter(true)

    val mSettings: Settings by lazy { Settings(this.requireContext()) }

    /**
     * Assigned in getCommonApps, called from onViewCreated; reading it before then throws.
     */
    lateinit var mCustomItems: MutableList<AppMetaData>

    // Placeholder entry shown in a free slot; tapping it opens the app picker
    val emptyItem: AppMetaData by lazy { AppMetaData(
        "NULL",
        ComponentName("-", "-"),
        resources.getDrawable(R.drawable.icon_style_empty)
    ) }

    /**
     * Mutable copy of the stored component names; edits reach storage only through setCommonApps.
     */
    val mCommonApps: ArrayList<ComponentName> by lazy {  ArrayList(mSettings.getCommonApps()) }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mRecentAppsList = requireView().findViewById(R.id.recent_apps_list)
        mRecentAppsList?.setLayoutManager(JGridLayoutManager(requireContext(),2))
        mRecentAppsList?.adapter = mAdapter

        // Must run before the log line and the adapter fill below, because both read mCustomItems.
        getCommonApps()

        Log.e("Home","-------onViewCreated size: "+mCustomItems.size)

        mAdapter.replace(
            Node.createNodesWithAdapter(
            mCustomItems,
            CustomItem::class.java,
            mAdapter,
            this
        ))
    }


    override fun onStart() {
        if (dialog != null) {
            val dialog = dialog
            val window = dialog?.window
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window?.setDimAmount(0f)
            val displayMetrics = DisplayMetrics()
            requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)
            val dialogWindow: Window = dialog!!.window!!
            val windowParams = dialogWindow.attributes


            val width = resources.getDimension(R.dimen.auto_style_host_dock_recent_width)
            Log.e("Home","-------width: "+width+"   x: "+x+"  y: "+y)
            windowParams.gravity = Gravity.TOP or Gravity.LEFT

            windowParams.x = x
            // The window height equals width, so subtracting half of it centres the dialog on y;
            // for example, width 200 and y 500 give a top of 400.
            windowParams.y = (y - width/2).toInt()

            dialog!!.window!!.attributes = windowParams
            dialog!!.window!!.setLayout(width.toInt() + 10, width.toInt())
        }
        // Window attributes are set before super.onStart() shows the dialog.
        super.onStart()
    }

    private fun getCommonApps(){
        mCustomItems = LauncherApplication.me.mLauncherModel.getBestApps(requireContext(),mCommonApps)

        // At most one placeholder is appended, so a list already holding four or more apps gets
        // none.
        if (mCustomItems.size <4) {
            mCustomItems.add(emptyItem)
        }

        // Storage is rewritten only when the counts differ; for example, 3 resolved apps plus the
        // placeholder make 4 against 3 stored names, so all 4 component names, the placeholder's
        // included, are saved.
        if(mCustomItems.size != mCommonApps.size){
            mCommonApps.clear()
            mCustomItems.map {
                mCommonApps.add(it.componentName)
            }
            mSettings.setCommonApps(mCommonApps)
        }

    }

    inner class CustomItem : Node<AppMetaData>() {
        override fun getViewType(): Int {
            return R.layout.recent_app_item
        }

        override  fun onBindViewHolder(holder: ViewHolder) {
            // The icon is cleared first so a recycled holder never keeps the previous item's icon
            // when data is null.
            holder.setImageView(R.id.app_icon, null)
            data?.apply {
                holder.setImageView(R.id.app_icon, data?.mIcon)

            }
        }

        override  fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
            data?.let {
                    // The placeholder is recognised only by its display name.
                    if(it.mDisplayName == "NULL"){
                        AppSelectionDialog({ app ->
                            if(!mCommonApps.contains(app.componentName)) {
                                // With four slots the placeholder itself is replaced; with fewer,
                                // the new app is inserted at its position and the placeholder
                                // shifts one place right.
                                if (mAdapter.size() == 4){
                                    mAdapter.remove(position)
                                }
                                mAdapter.add(position, createNode(app,CustomItem::class.java,mAdapter.mData))

                                // The list and the stored names are rebuilt in adapter order, so
                                // the saved order matches the grid.
                                mCustomItems.clear()
                                mAdapter.mData.children.forEach {
                                    if(it.data is AppMetaData)
                                        mCustomItems += it.data as AppMetaData
                                }

                                mCommonApps.clear()
                                mCustomItems.map {
                                    mCommonApps.add(it.componentName)
                                }

                                mSettings.setCommonApps(mCommonApps)
                            }
                        }).show(requireActivity().supportFragmentManager, "Selection")
                    }else {
                        it.mLaunchCallback?.accept(holder.itemView)
                        this@HotSeatDialog.dismiss()
                    }
            }
        }
        override  fun onLongClick(holder: RecyclerView.ViewHolder, position: Int): Boolean {
            data?.let {
                it.apply {
                    if(mDisplayName == "NULL"){
                        return true
                    }else{
                        // Looked up before the confirm dialog opens, so index records whether a
                        // placeholder existed at the time of the long press.
                        val index = mAdapter.findNode(emptyItem)?.run {
                            mAdapter.mData.indexOf(this)
                        } ?: -1
                        ConfirmDialog(callback = { confirm ->
                            if(confirm){
                                mAdapter.remove(position)
                                // Example: four apps and no placeholder; removing one leaves 3 and
                                // index is -1, so a placeholder is appended at the end. If a
                                // placeholder already existed, none is added.
                                if(mAdapter.size() < 4){
                                    if (index < 0){
                                        mAdapter.add(createNode(emptyItem,CustomItem::class.java,mAdapter.mData))
                                    }
                                }

                                mCustomItems.clear()
                                mAdapter.mData.children.forEach {
                                    if(it.data is AppMetaData)
                                        mCustomItems += it.data as AppMetaData
                                }

                                mCommonApps.clear()
                                mCustomItems.map {
                                    mCommonApps.add(it.componentName)
                                }

                                mSettings.setCommonApps(mCommonApps)

                            }
                        }).show(requireActivity().supportFragmentManager, "Confirm")
                    }
                }
            }
            // The long press is always consumed, including on the placeholder.
            return true
        }
    }


}
