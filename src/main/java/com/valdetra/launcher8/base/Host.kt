/*
 * Hosts a ViewPager2 with three pages: two fragments that only inflate a layout, then an
 * ApplicationsCenter. After the view is created it opens on index 1 without animation, and
 * gotoApps jumps straight to index 2. The page list is built once per Host and handed to the
 * nested adapter, which returns those same instances by position.
 */
package com.valdetra.launcher8.base

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.valdetra.launcher8.R
import com.valdetra.launcher8.apps.ApplicationsCenter
import com.valdetra.launcher8.style.IGoApps

import syu.base.BaseFragment

class Host : BaseFragment(R.layout.auto_host), IGoApps {
    var viewPage: ViewPager2? = null
    /**
     * Order matters: setCurrentItem(1) and gotoApps' index 2 depend on these positions.
     */
    val mFragments = mutableListOf<Fragment>(
        Fragment(R.layout.one_negative_screen),
        Fragment(R.layout.car_launcher_01),
        ApplicationsCenter()
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewPage = view.findViewById<ViewPager2>(R.id.viewpage)?.also {
            it.adapter = PagerAdapter(mFragments, requireActivity())
        }
        // Runs after the adapter is set, so index 1 exists; smoothScroll false avoids an animated
        // swipe from page 0.
        viewPage?.setCurrentItem(1, false)
    }

    /** Page 2 is the apps center. */
    override fun gotoApps() {
        viewPage?.setCurrentItem(2, false)
    }

    class PagerAdapter(val mFragments: List<Fragment>, fragmentActivity: FragmentActivity) :
        FragmentStateAdapter(fragmentActivity) {
        override fun getItemCount(): Int {
            return mFragments.size
        }

        override fun createFragment(position: Int): Fragment {
            return mFragments[position]
        }
    }
}
