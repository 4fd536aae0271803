package com.valdetra.launcher8.style.media

import com.valdetra.launcher8.R
import syu.base.BaseFragment

/**
 * StyleInfo's third page; its layout holds the third-party media card (launcher.media.MediaWidget).
 */
class StyleContainer : BaseFragment(R.layout.auto_style_host_container)
