/*
 * Declares a dialler fragment that adds nothing to BaseFragment's defaults.
 */
package com.valdetra.launcher8.bt

import syu.base.BaseFragment

class Dialler : BaseFragment() {
}
