/*
 * Shows a dialog with a five-column grid of apps and returns the app the user taps. While the
 * dialog is resumed it listens to the launcher model, either for all apps or for the
 * picture-in-picture app list. Each change rebuilds the grid from the list it is given. The
 * listener is added in onResume and removed in onPause, so updates arrive only between those two
 * calls. A tap passes the app's metadata to the callback and closes the dialog.
 */
package com.valdetra.launcher8.style

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.LauncherModel
import com.valdetra.launcher8.R
import com.valdetra.launcher8.apps.AppMetaData
import syu.recyclerview.Node
import syu.recyclerview.NodeAdapter
import syu.recyclerview.ViewHolder
import syu.recyclerview.layoutmanager.JGridLayoutManager

/**
 * With a null callback a tap only closes the dialog; embedded picks which app list is observed.
 */
class AppSelectionDialog(
    val callback: ((AppMetaData) -> Unit)? = null,
    val embedded: Boolean = false
) : DialogFragment(R.layout.app_selection_dialog), LauncherModel.OnAppsChangedListener {

    val nodeAdapter by lazy { NodeAdapter(true) }

    var mAppsList: RecyclerView? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mAppsList = view.findViewById(R.id.all_apps_list)
        mAppsList?.layoutManager = JGridLayoutManager(requireContext(), 5)
        mAppsList?.adapter = nodeAdapter

        // Rows that are added or removed by a list replace animate for 250 ms each.
        mAppsList?.itemAnimator = DefaultItemAnimator().also {
            it.addDuration = 250
            it.removeDuration = 250
        }
    }

    override fun onStart() {
        dialog?.let { dialog ->
            dialog.window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setDimAmount(0.2f)
            }
            // The dialog takes 80% of the display in each direction, e.g. a 1920x720 display gives
            // a 1536x576 window.
            val dm = DisplayMetrics()
            requireActivity().windowManager.defaultDisplay.getMetrics(dm)
            val window = dialog.window!!
            val wlp = window.attributes
            dialog.window!!.attributes = wlp
            dialog.window!!.setLayout((dm.widthPixels * 0.8).toInt(), (dm.heightPixels * 0.8).toInt())
        }
        super.onStart()
    }

    override fun onResume() {
        if (!embedded) {
            LauncherApplication.me.mLauncherModel.registerOnAppsChangedListenerForAllApps(this)
        } else {
            // In embedded mode postUpdatePips is also called on the model right after the listener
            // is registered.
            LauncherApplication.me.mLauncherModel.registerOnAppsChangedListenerForPipApps(this)
            LauncherApplication.me.mLauncherModel.postUpdatePips()
        }
        super.onResume()
    }

    override fun onPause() {
        if (!embedded) {
            // The listener removed here is chosen by the same embedded flag as in onResume, and
            // embedded is a val, so both calls always use the same list.
            LauncherApplication.me.mLauncherModel.unregisterOnAppsChangedListenerForAllApps(this)
        } else {
            LauncherApplication.me.mLauncherModel.unregisterOnAppsChangedListenerForPipApps(this)
        }
        super.onPause()
    }

    override fun onChanged(apps: MutableList<AppMetaData>) {
        Log.e("Qin", "--------->> ${apps.size}")
        // The whole node list is swapped on each change; the dialog is passed along because an
        // inner SelectItem can only be built with an outer instance.
        nodeAdapter.replace(Node.createNodesWithAdapter(apps, SelectItem::class.java, nodeAdapter, this))
    }

    inner class SelectItem : Node<AppMetaData>() {
        override fun getViewType() = R.layout.app_item_dailog

        override fun onBindViewHolder(holder: ViewHolder) {
            with(holder) {
                // Icon and name are cleared first, so a recycled row whose data is null shows
                // nothing from the app it held before.
                setImageView(R.id.app_icon, null)
                setTextView(R.id.app_name, "")
                data?.also {
                    setTextView(R.id.app_name, it.mDisplayName)
                    setImageView(R.id.app_icon, it.mIcon)
                }
            }
        }

        override fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
            data?.also {
                callback?.invoke(it)
            }
            // dismiss runs even when data or callback is null.
            dismiss()
        }
    }
}
