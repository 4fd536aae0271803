/*
 * Hosts the home pager and an apps view, and switches between them from AppViewModel.showApp. The
 * page list is filled in onCreate and given to FragmentPagerAdapter once the view exists.
 * Reflection can optionally make swiping stiffer. Back and gotoDefScreen return the pager to
 * defScreen. gotoApps sets showApp to true, which the observer turns into hiding the pager and the
 * pip through PipAccessibility.
 */
package com.valdetra.launcher8.style

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.valdetra.launcher8.AppViewModel
import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.PipAccessibility
import com.valdetra.launcher8.R
import com.valdetra.launcher8.base.FragmentPagerAdapter
import com.valdetra.utils.Utils
import syu.base.BaseFragment
import syu.reflex.ReflexField

class StyleHost : BaseFragment(R.layout.auto_style_host), IGoApps {

    private var apps: View? = null
    private var viewPage: ViewPager2? = null
    /**
     * Page index that back and gotoDefScreen return to; nothing in this class changes it from 0.
     */
    private var defScreen: Int = 0
    private val mFragments: MutableList<Fragment> = mutableListOf()
    private val appModel by lazy {
        LauncherApplication.me
            .getViewModelProvider()[AppViewModel::class.java]
    }
    val sharedPreferences: SharedPreferences by lazy {
        requireContext().getSharedPreferences("AppCard", Context.MODE_PRIVATE)
    }
    /**
     * Reads the package stored under embedded_app in the AppCard preferences; when none is stored,
     * it falls back to a system property that has its own default.
     */
    val embeddedApp: String?
        get() = sharedPreferences.getString("embedded_app",
            Utils.getPropForString("persist.launcher.embedded_pkg", "com.autonavi.amapauto"))

    override fun onCreate(savedInstanceState: Bundle?) {
        // One page is added on each create, and onDestroy clears the list, so a new instance
        // starts from a single page.
        mFragments.add(StyleHome())
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewPage = view.findViewById(R.id.viewPager)
        viewPage?.run {
            adapter = FragmentPagerAdapter(mFragments, requireActivity())
        }
        if (viewPage != null && resources.getBoolean(R.bool.viewpager_sensitivity_fix)) {
            // Make page swiping less sensitive: larger touch slop and higher minimum fling velocity
            val recyclerView =
                ReflexField(ViewPager2::class.java, "mRecyclerView").getFieldValue(viewPage!!) as RecyclerView
            val touchSlopField = ReflexField(RecyclerView::class.java, "mTouchSlop")
            // Falls back to 30 if the field reads null; tripled, this gives a slop of 90, and the
            // minimum fling velocity is forced to 3000.
            var touchSlop = touchSlopField.getFieldValue(recyclerView) as Int?
            touchSlop = touchSlop ?: 30
            touchSlopField.setField(recyclerView, touchSlop * 3)
            ReflexField(RecyclerView::class.java, "mMinFlingVelocity").setField(recyclerView, 3000)
        }
        viewPage?.setCurrentItem(defScreen, false)

        Log.e("Home", "->> onViewCreated $this")

        apps = view.findViewById(R.id.apps)
        appModel.showApp.observe(viewLifecycleOwner) {
            viewPage?.visibility = if (it) View.GONE else View.VISIBLE
            apps?.visibility = if (it) View.VISIBLE else View.GONE
            // True shows apps and hides the pip; false shows the pager and may bring the pip back.
            if (it) {
                PipAccessibility.hidePip()
            } else if (StyleModel.pipWindowShowing.value == true) {
                // The pip returns only when its window flag is true and showCarSpeed is 0 or less;
                // the !! throws if showCarSpeed has no value yet.
                if (appModel.showCarSpeed.value!! <= 0) {
                    PipAccessibility.showPip()
                }
            }
        }
    }

    override fun onResume() {
        Log.e("Home", "->> onResume $this")
        super.onResume()
    }

    override fun onBackPressed(): Boolean {
        // Back is reported handled in both cases; when not on the default page, it first animates
        // back to that page.
        if (viewPage?.currentItem != defScreen) {
            viewPage?.setCurrentItem(defScreen, true)
            return true
        }
        return true
    }

    override fun onDestroy() {
        Log.e("Home", "->> onDestroy $this")
        // Drops the adapter and empties the page list so the next onCreate starts from an empty
        // list.
        viewPage?.adapter = null
        mFragments.clear()
        super.onDestroy()
    }

    fun gotoDefScreen() {
        viewPage?.setCurrentItem(defScreen, false)
    }

    /**
     * Shows the app list (StyleApps), as the home's apps shortcut does.
     */
    override fun gotoApps() {
        appModel.showApp.value = true
    }
}
