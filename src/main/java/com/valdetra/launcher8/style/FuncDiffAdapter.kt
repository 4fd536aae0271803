/*
 * Tells DiffUtil how two possibly null Func lists differ, with a null list counted as empty.
 */
package com.valdetra.launcher8.style

import androidx.recyclerview.widget.DiffUtil

class FuncDiffAdapter(val oldList : List<Func>?,val newList : List<Func>?) : DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        return oldList?.run {
            size
        } ?: 0
    }

    override fun getNewListSize(): Int {
        return newList?.run {
            size
        } ?: 0
    }

    /**
     * Since Func equality compares only pkg, the same package at two positions counts as the same
     * item.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldFunc = oldList?.get(oldItemPosition)
        val newFunc = newList?.get(newItemPosition)
        return if (oldFunc != null && newFunc != null) oldFunc == newFunc else false
    }

    /**
     * Reuses the identity test, so an entry whose message or icon changed but whose pkg stayed is
     * reported as unchanged.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return areItemsTheSame(oldItemPosition, newItemPosition)
    }
}
