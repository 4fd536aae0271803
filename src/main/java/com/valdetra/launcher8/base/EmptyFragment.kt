/*
 * Blank fragment, with a single reusable instance in the companion's me.
 */
package com.valdetra.launcher8.base

import syu.base.BaseFragment

class EmptyFragment : BaseFragment() {
    companion object {
        val me = EmptyFragment()
    }
}
