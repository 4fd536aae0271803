/*
 * Contract for a card that can expand and may supply an expanded fragment.
 */
package com.valdetra.launcher8.base

import com.valdetra.launcher8.style.ExpandFragment

interface CardModel {
    fun expand()
    fun expandFragment(): ExpandFragment?
}
