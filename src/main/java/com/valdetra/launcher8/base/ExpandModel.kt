/*
 * Contract for an expanded view: expand flag, optional card fragment, close.
 */
package com.valdetra.launcher8.base

import com.valdetra.launcher8.style.CardFragment

interface ExpandModel {
    var isExpand:Boolean
    fun cardFragment(): CardFragment?
    fun close()
}
