/*
 * Feeds a list of Func entries into a RecyclerView, with one item layout and FuncViewHolder doing
 * all the binding.
 */
package com.valdetra.launcher8.style

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher8.R

class FuncItemAdapter(val mContext: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var mInflater: LayoutInflater

    /**
     * A null list shows no items. The property has no custom setter, so assigning a new list does
     * not redraw anything by itself.
     */
    var mFuncs: List<Func>? = null

    init {
        mInflater = LayoutInflater.from(mContext)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // There is only one view type, so viewType is ignored.
        return FuncViewHolder(
            mInflater.inflate(R.layout.auto_style_host_device_item, parent, false), mContext
        )
    }

    override fun getItemCount(): Int {
        return if (null == mFuncs) 0 else mFuncs!!.size
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // RecyclerView only asks for positions below getItemCount, which is 0 while mFuncs is
        // null.
        val func = mFuncs!![position]
        (holder as FuncViewHolder).bind(func)
    }

    companion object {
        private const val TAG = "FuncItemAdapter"
    }
}
