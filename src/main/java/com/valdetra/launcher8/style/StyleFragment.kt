package com.valdetra.launcher8.style

import syu.base.BaseFragment

/**
 * Base of the style UI's media cards and panels; MediaExpand swaps its content only over these.
 */
abstract class StyleFragment : BaseFragment {
    constructor() : super()
    constructor(contentLayoutId: Int) : super(contentLayoutId)
}
