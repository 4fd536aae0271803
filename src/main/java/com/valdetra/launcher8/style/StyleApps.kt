/*
 * Shows the launcher's app list as a horizontally paged grid of row by column cells per page, with
 * a page indicator bound to the pager. While the fragment is resumed it listens to the launcher
 * model. Each change sorts the apps alphabetically, hands them to the adapter and pushes each page
 * fragment already created its new slice. The adapter caches created pages by position and
 * remembers the last page count it reported, so the whole pager is rebound only when that count
 * changes.
 */
package com.valdetra.launcher8.style

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.LauncherModel
import com.valdetra.launcher8.R
import com.valdetra.launcher8.apps.AppMetaData
import com.valdetra.launcher8.apps.LauncherUtils
import com.valdetra.launcher8.views.ViewPagerTable
import com.valdetra.utils.Utils
import java.util.Collections
import syu.base.BaseFragment

class StyleApps : BaseFragment(R.layout.auto_style_host_apps), LauncherModel.OnAppsChangedListener {

    lateinit var appsVp: ViewPager2
    var vpTable: ViewPagerTable? = null
    var mAdapter: AppsVpAdapter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Keep the content below the status bar
        view.setPadding(
            view.paddingLeft,
            Utils.getPropForInt("sys.lsec.status_bar_height", 60),
            view.paddingRight,
            view.paddingBottom
        )
        // Three rows by six columns gives 18 apps per page; the adapter starts empty, so no pages
        // exist until the first onChanged call.
        mAdapter = AppsVpAdapter(childFragmentManager, lifecycle, 3, 6)
        appsVp = view.findViewById(R.id.all_apps_vp)
        appsVp.adapter = mAdapter
        vpTable = view.findViewById(R.id.all_apps_vp_table)
        vpTable?.bind(appsVp)
    }

    override fun onResume() {
        // Paired with the unregister in onPause, so onChanged runs only while the fragment is
        // resumed.
        LauncherApplication.me.mLauncherModel.registerOnAppsChangedListenerForAllApps(this)
        super.onResume()
    }

    override fun onPause() {
        LauncherApplication.me.mLauncherModel.unregisterOnAppsChangedListenerForAllApps(this)
        super.onPause()
    }

    override fun onChanged(apps: List<AppMetaData>) {
        // Sorts the passed list in place, so the caller's list is reordered too before the adapter
        // takes it.
        Collections.sort(apps, LauncherUtils.ALPHABETICAL_COMPARATOR)
        mAdapter!!.apps = apps as MutableList<AppMetaData>
        mAdapter!!.notifyDataChangedAll()
    }

    inner class AppsVpAdapter(
        fragmentManager: FragmentManager,
        lifecycle: Lifecycle,
        val row: Int,
        val column: Int
    ) : FragmentStateAdapter(fragmentManager, lifecycle) {

        /**
         * Last page count returned by getItemCount; notifyDataChangedAll compares against it to
         * decide whether a full rebind is needed.
         */
        var count = 0
        var apps: MutableList<AppMetaData> = mutableListOf()
        /**
         * Page fragments created so far, keyed by position; an entry is replaced when its position
         * is created again and is never removed.
         */
        var pages: MutableMap<Int, PageApps> = mutableMapOf()
        val base = row * column

        override fun getItemCount(): Int {
            // For 40 apps and base 18: 40 / 18 = 2 full pages, plus 1 for the remaining 4, giving
            // 3.
            if (apps.isEmpty()) return 0
            // Full pages plus one for any remainder
            count = apps.size / base + if (apps.size % base > 0) 1 else 0
            return count
        }

        override fun createFragment(position: Int): Fragment {
            var fromIndex = position * base
            var toIndex = fromIndex + base
            if (toIndex > apps.size) toIndex = apps.size
            // Position 2 with 40 apps takes indices 36 until 40 after the clamp; toList copies the
            // slice, so the page keeps its own list.
            val pageFrag = PageApps(apps.subList(fromIndex, toIndex).toList(), row, column)
            pages[position] = pageFrag
            return pageFrag
        }

        fun notifyDataChangedAll() {
            // With no apps nothing is refreshed, and the cached pages keep their old slices.
            if (apps.isEmpty()) return
            val pageCount = apps.size / base + if (apps.size % base > 0) 1 else 0
            // A full rebind is needed only when the page count changes; the pages at the current
            // positions get their new slices below, and a page past the page count gets nothing.
            if (pageCount != count) {
                appsVp.adapter!!.notifyDataSetChanged()
            }
            for ((i, page) in pages) {
                if (i >= pageCount) continue
                var fromIndex = i * base
                var toIndex = fromIndex + base
                if (toIndex > apps.size) toIndex = apps.size
                page.onChanged(apps.subList(fromIndex, toIndex).toList())
            }
        }
    }
}
