/*
 * Adapts a fixed list of fragments to ViewPager2. The page count is the list size and each page is
 * the listed instance. getFragment returns null for out-of-range indexes instead of throwing.
 */
package com.valdetra.launcher8.base

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

class FragmentPagerAdapter(private val mFragments: List<Fragment>, fragmentActivity: FragmentActivity) :
    FragmentStateAdapter(fragmentActivity) {
    override fun getItemCount(): Int {
        return mFragments.size
    }

    override fun createFragment(position: Int): Fragment {
        return mFragments[position]
    }

    fun getFragment(index: Int): Fragment? {
        return if (index >= mFragments.size || index < 0) null else mFragments[index]
    }
}
