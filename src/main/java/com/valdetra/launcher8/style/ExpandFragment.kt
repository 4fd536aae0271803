/*
 * Base for a fragment that shows an expanded view of one media type and returns to that type's
 * card fragment when closed.
 */
package com.valdetra.launcher8.style

import android.util.SparseArray
import com.valdetra.launcher8.R
import com.valdetra.launcher8.base.ExpandModel
import syu.base.BaseFragment

abstract class ExpandFragment : BaseFragment, ExpandModel {
    constructor() : super()
    constructor(contentLayoutId : Int) : super(contentLayoutId)

    //展开的媒体类型
    open var mediaType = 0

    //媒体类型对应的卡片碎片
    val mCards: SparseArray<CardFragment> = SparseArray()

    //待操作的碎片
    override fun cardFragment(): CardFragment? {
        // Returns null when no card is registered for the current mediaType.
        return mCards.get(mediaType,null)
    }

    /**
     * Nothing happens when there is no card to go back to.
     */
    override fun close() {
        cardFragment()?.also {
            startFragmentWithAnimator(this,it,R.anim.fade_enter,R.anim.fade_exit)
        }

    }
}
