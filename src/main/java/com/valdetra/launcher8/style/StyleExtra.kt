/*
 * Shows a vertical list of quick-launch rows for four fixed packages, each with a live status
 * text, keeping only rows whose package appears among the installed apps. When the launcher model
 * reports app changes, onChanged filters the fixed list, diffs it into the adapter, records where
 * the Bluetooth and carlink rows now sit, and runs fixRuner to rebind the LiveData observers for
 * the rows present. Those observers write msg or msgSpan on a row and notify the adapter. The
 * Bluetooth row follows either a single connected name or a multi-device list, depending on
 * isMultiDevice. Every observer is tied to viewLifecycleOwner, so onChanged must run only while
 * the view exists.
 */
package com.valdetra.launcher8.style

import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import com.valdetra.launcher8.AppViewModel
import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.LauncherModel
import com.valdetra.launcher8.R
import com.valdetra.launcher8.apps.AppMetaData
import com.valdetra.launcher8.apps.LauncherUtils
import com.valdetra.manger.module.bt.BluetoothModel
import com.valdetra.manger.module.bt.SlaveDevice
import com.valdetra.manger.module.main.MainModel
import com.valdetra.utils.Utils

import qin.skin.SkinCore

import syu.base.BaseFragment
import syu.recyclerview.layoutmanager.JLinearLayoutManager

class StyleExtra : BaseFragment(R.layout.auto_style_host_device),
    LauncherModel.OnAppsChangedListener {
    /**
     * Resolved on first use from the application's provider rather than from this fragment.
     */
    val bluetoothModel: BluetoothModel
            by lazy { LauncherApplication.me.getViewModelProvider().get(
                BluetoothModel::class.java
            ) }
    val mainModel:MainModel by lazy { LauncherApplication.me.getViewModelProvider().get(
                MainModel::class.java
            ) }

    var recentMsgView: RecyclerView? = null

    /**
     * Built on first access with requireContext, so it must not be touched before the fragment is
     * attached.
     */
    val funcItemAdapter: FuncItemAdapter by lazy { FuncItemAdapter(requireContext()) }

    /**
     * Adapter position of the Bluetooth row; 0 matches the mFuncs order before the first
     * onChanged, after which indexOfFirst sets it, giving -1 when the row is absent.
     */
    var bluetoothIndex: Int = 0
        private set
    /**
     * Adapter position of the carlink row, starting at 1 for the same reason.
     */
    var carlinkIndex: Int = 1

    val appModel: AppViewModel by lazy { LauncherApplication.me.getViewModelProvider().get(
        AppViewModel::class.java)}

    val mSkinCore by lazy { SkinCore.skinCore() }
    /**
     * Rebinds the status observers to match the current row list. It runs last in onChanged
     * because LiveData delivers the current value to a newly active observer, and those observers
     * read the adapter list and the indices.
     */
    private val fixRuner:Runnable = object :Runnable{
        override fun run() {
            // Clears every binding first, so rows that were dropped stop updating. removeObservers
            // with the owner also detaches multiBluetoothDeviceRunner and any other observer on
            // those sources.
            bluetoothModel.isMultiDevice.removeObservers(viewLifecycleOwner)
            bluetoothModel.mDevices.removeObservers(viewLifecycleOwner)
            bluetoothModel.connectedDevName.removeObserver(bluetoothRunner)
            mainModel.mobileLink.removeObserver(mobileLinkObserver)
            appModel.isDvrActive.removeObserver(dvrRunner)
            appModel.is360Active.removeObserver(c360Runner)

            // The Bluetooth row observes only isMultiDevice here; deviceHandle then chooses which
            // device source to follow.
            val copy = ArrayList(funcItemAdapter.mFuncs)
            for (index in copy.indices) {
                if ("com.valdetra.bt" == copy[index].pkg) {
                    bluetoothModel.isMultiDevice.observe(viewLifecycleOwner, deviceHandle)
                    continue
                }
                if ("com.valdetra.carlink" == copy[index].pkg) {
                    mainModel.mobileLink.observe(viewLifecycleOwner,mobileLinkObserver)
                    continue
                }
                if ("com.valdetra.doublecamera" == copy[index].pkg) {
                    appModel.isDvrActive.observe(viewLifecycleOwner,dvrRunner)
                }
                if ("com.valdetra.fourcamera2" == copy[index].pkg) {
                    appModel.is360Active.observe(viewLifecycleOwner,c360Runner)
                }
            }
        }

    }
    /**
     * Fixed order bt, carlink, doublecamera, fourcamera2, matching the default indices; each row's
     * action launches its own package. onChanged copies this list and never changes it.
     */
    private val mFuncs: List<Func> by lazy {
        mutableListOf(
            Func("com.valdetra.bt", null, "icon_style_bt", R.drawable.icon_style_bt, {
                LauncherUtils.launchApp(requireContext(), "com.valdetra.bt")
            }),
            Func("com.valdetra.carlink",null,"icon_style_carlink",R.drawable.icon_style_carlink,{
                LauncherUtils.launchApp(requireContext(), "com.valdetra.carlink")
            }),
            Func("com.valdetra.doublecamera",null,"icon_style_double_record",R.drawable.icon_style_double_record,{
                LauncherUtils.launchApp(requireContext(), "com.valdetra.doublecamera")
            }),
            Func("com.valdetra.fourcamera2",null,"style_host_360",R.drawable.style_host_360,{
                LauncherUtils.launchApp(requireContext(), "com.valdetra.fourcamera2")
            }),

            )
    }

    /**
     * Swaps the Bluetooth row between the device list (multi) and the single connected name, so
     * only one source writes that row at a time.
     */
    private val deviceHandle = object : Observer<Boolean> {
        override fun onChanged(multi: Boolean) {
            if (multi) {
                bluetoothModel.connectedDevName.removeObservers(viewLifecycleOwner)
                bluetoothModel.mDevices.observe(viewLifecycleOwner,multiBluetoothDeviceRunner)
            } else {
                bluetoothModel.mDevices.removeObservers(viewLifecycleOwner)
                bluetoothModel.connectedDevName.observe(viewLifecycleOwner,bluetoothRunner)
            }
        }
    }
    private val multiBluetoothDeviceRunner :Observer<List<SlaveDevice>> =object :Observer<List<SlaveDevice>>{
        // Plain text of the last shown label; only the text is compared, so a change in spans
        // alone does not redraw.
        var lastName:String? =null

        override fun onChanged(list: List<SlaveDevice>) {
            Log.e("Bt"," list size: ${list.size}")
            if ((funcItemAdapter.mFuncs?.size ?: 0) > bluetoothIndex) {
                val name = SpannableStringBuilder()
                // Keeps devices with hfpState above 1 and a name, ordered by index, e.g. indexes 2
                // and 0 list as 0 then 2.
                val filter = list.filter { it.hfpState>1 &&!it.name.isNullOrEmpty() }
                    .sortedBy { it.index.toInt() }
                var textSize = resources.getDimensionPixelSize(R.dimen.style_host_widget_msg_textsize)
                // With two or more lines the size shrinks by integer math, e.g. 24 px gives 18 and
                // 25 px gives 18.
                if(filter.size >=2){
                    textSize =  textSize*3/4
                }
                for (device in filter) {
                    if (!device.name.isNullOrEmpty()) {
                        if (name.isNotEmpty()) {
                            name.append("\n")
                        }
                        // Start of this device's number prefix, placed after the newline that
                        // separates it from the previous device.
                        val start = if (name.isEmpty()) 0 else name.length
                        name.append("${device.index.toInt() + 1} ")
                        name.setSpan(
                            AbsoluteSizeSpan(textSize),
                            start, name.length,
                            Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                        )
                        name.setSpan(
                            ForegroundColorSpan(Color.GREEN),
                            start,
                            name.length,
                            Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                        )
                        // The prefix "index+1 " is green and the name uses text_color_02, both at
                        // textSize; devices with index 0 "A" and 2 "C" give "1 A\n3 C".
                        val end = name.length
                        name.append(device.name)
                        name.setSpan(
                            ForegroundColorSpan(resources.getColor(
                                R.color.text_color_02
                                ,null)),
                            end,
                            name.length,
                            Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                        )
                        name.setSpan(AbsoluteSizeSpan(textSize),end, name.length,
                            Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
                    }
                }
                Log.e("Bt"," list size: ${list.size} $name")
                // No device passed the filter, so the row shows the disconnected text.
                if (name.isEmpty()) {
                    name.append(getString(R.string.device_disconnected))
                }
                val strName = name.toString()
                // Skips the adapter update when the text is unchanged.
                if (lastName != strName) {
                    funcItemAdapter.mFuncs?.get(bluetoothIndex)?.msgSpan = name
                    funcItemAdapter.notifyItemChanged(bluetoothIndex)
                    lastName = strName
                }
            }
        }
    }

    /**
     * Single-device mode: a null or empty name shows the disconnected text.
     */
    private val bluetoothRunner = object :Observer<String?>{
        override fun onChanged(name:String?) {
            if ((funcItemAdapter.mFuncs?.size ?: 0) > bluetoothIndex) {
                funcItemAdapter.mFuncs?.get(bluetoothIndex)?.msg = (
                    if(name.isNullOrEmpty()) getString(R.string.device_disconnected)
                    else name
                )
                funcItemAdapter.notifyItemChanged(bluetoothIndex)
            }
        }
    }
    private val mobileLinkObserver = object : Observer<Int?> {
        // Only a non-null value that differs from the last stored one updates the row; repeats are
        // ignored.
        private var state = Utils.make16Int(-1, 3)
        override fun onChanged(t: Int?) {
            t?.let {
                if(state != it){
                    state = it
                    if ((funcItemAdapter.mFuncs?.size ?: 0) > carlinkIndex) {
                        // The connected text appears only when Utils.byteIndex(state, 0) equals 5;
                        // any other value shows disconnected.
                        funcItemAdapter.mFuncs?.get(carlinkIndex)?.msg = (
                            if(Utils.byteIndex(state,0) == 5) getString(R.string.device_connected)
                            else getString(R.string.device_disconnected)
                        )
                        funcItemAdapter.notifyItemChanged(carlinkIndex)
                    }
                }
            }
        }

    }
    /**
     * Finds the row by pkg rather than by a stored index; null and false both show disconnected.
     */
    private val dvrRunner = object : Observer<Boolean?> {
        override fun onChanged(active: Boolean?) {
            ArrayList(funcItemAdapter.mFuncs).forEachIndexed { index: Int, func: Func ->
                if (func.pkg == "com.valdetra.doublecamera") {
                    funcItemAdapter.mFuncs?.get(index)?.msg = (
                        if(active == true) getString(R.string.device_connected)
                        else getString(R.string.device_disconnected)
                    )
                    funcItemAdapter.notifyItemChanged(index)
                }
            }
        }

    }

    /**
     * Same as dvrRunner, for the fourcamera2 row and is360Active.
     */
    private val c360Runner = object : Observer<Boolean?>{
        override fun onChanged(active: Boolean?) {
            ArrayList(funcItemAdapter.mFuncs).forEachIndexed { index: Int, func: Func ->
                if (func.pkg == "com.valdetra.fourcamera2") {
                    funcItemAdapter.mFuncs?.get(index)?.msg = (
                        if(active == true) getString(R.string.device_connected)
                        else getString(R.string.device_disconnected)
                    )
                    funcItemAdapter.notifyItemChanged(index)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recentMsgView = view.findViewById(R.id.recent_msg)
        recentMsgView?.layoutManager = JLinearLayoutManager(requireContext())
        recentMsgView?.adapter = funcItemAdapter
        //设置分割线
        recentMsgView?.apply {
            // If the skin has no "style_device_line" drawable, the divider keeps the default
            // drawable of DividerItemDecoration.
            val dividerItemDecoration = DividerItemDecoration(requireContext(),
                DividerItemDecoration.VERTICAL)
            (mSkinCore.skinDelegate.getDrawable("style_device_line"
                ,"drawable"))?.let {
                dividerItemDecoration.setDrawable(it)
            }

            addItemDecoration(dividerItemDecoration)
        }
        // Delivers installed-app changes to onChanged, which builds the visible row list.
        // Unregistered in onDestroyView, as onChanged needs the view.
        LauncherApplication.me.mLauncherModel.registerOnAppsChangedListenerForAllApps(this)
    }

    /**
     * Unregisters before super so no app change reaches onChanged once the view is being torn
     * down.
     */
    override fun onDestroyView() {
        LauncherApplication.me.mLauncherModel.unregisterOnAppsChangedListenerForAllApps(this)
        super.onDestroyView()
    }

    /**
     * Example: if carlink is not installed, the rows become bt, doublecamera, fourcamera2, with
     * bluetoothIndex 0 and carlinkIndex -1.
     */
    override fun onChanged(apps: List<AppMetaData>) {
        val copy = ArrayList(mFuncs)
        mFuncs.forEach{
            apps.filter { meta ->
                meta.componentName.packageName == it.pkg
            }.apply {
                // A Func is dropped when no app's package name equals its pkg; several matching
                // apps still keep it only once.
                if(this.isEmpty()){
                    copy.remove(it)
                }
            }
        }
        // Diffs the adapter's current list against the filtered one, with move detection on, and
        // dispatches before the list is replaced.
        val calculateDiff =
            DiffUtil.calculateDiff(FuncDiffAdapter(funcItemAdapter.mFuncs, copy), true)
        calculateDiff.dispatchUpdatesTo(funcItemAdapter)
        // The adapter gets its own ArrayList, separate from copy.
        funcItemAdapter.mFuncs = ArrayList(copy)
        // A row moves up when an app before it is missing, so its status goes to its new position.
        bluetoothIndex = copy.indexOfFirst { it.pkg == "com.valdetra.bt" }
        carlinkIndex = copy.indexOfFirst { it.pkg == "com.valdetra.carlink" }
        // Runs after both indices are updated, since the rebound observers write to the rows at
        // those positions.
        fixRuner.run()
    }
}
