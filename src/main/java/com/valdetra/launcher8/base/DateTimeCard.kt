/*
 * Fragment whose content is inflated from the date_time_text layout.
 */
package com.valdetra.launcher8.base

import com.valdetra.launcher8.R

import syu.base.BaseFragment

class DateTimeCard : BaseFragment(R.layout.date_time_text) {
}
