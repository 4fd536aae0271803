/*
 * Draws one image per ViewPager2 page as a page indicator, marking the current page with the
 * selected drawable and every other page with the unselected one. Both drawables and the spacing
 * come from layout attributes read in the constructor. bind must be given a pager that already has
 * an adapter. It builds the items, then registers an adapter observer that rebuilds them when
 * pages are added or removed, and a page callback that moves the selection.
 */
package com.valdetra.launcher8.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.valdetra.launcher8.R
import java.util.HashMap

/**
  *ViewpagerIndicator identifies bit control
 */
class ViewPagerTable : LinearLayout {
    /**
     * Holds the indicator images in page order, so items[i] stands for page i.
     */
    private val items = mutableListOf<ImageView>()
    private lateinit var selectBg: Drawable
    private lateinit var unSelectBg: Drawable
    private var viewPager2: ViewPager2? = null
    /**
     * Gap in pixels placed after every item except the last.
     */
    private var itemMargin = 0f
    private val resMap = HashMap<String, String>()

    constructor(context: Context?): this(context, null)
    constructor(context: Context?, attrs: AttributeSet?): this(context, attrs, 0)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        init(context, attrs)
    }

    
    private fun init(context: Context?, attrs: AttributeSet?) {

        // Only attributes present in the layout are visited, so an absent drawable leaves its
        // lateinit field unset.
        context?.obtainStyledAttributes(attrs, R.styleable.ViewPagerTableLayout).let {
            for (i in 0 until (it?.indexCount ?: 0)) {
                val index = it?.getIndex(i)
                when(index) {
                    R.styleable.ViewPagerTableLayout_select_bg -> {
                        selectBg = it?.getDrawable(index)!!
                    }
                    R.styleable.ViewPagerTableLayout_un_select_bg -> {
                        unSelectBg = it?.getDrawable(index)!!
                    }
                    R.styleable.ViewPagerTableLayout_item_margin -> {
                        itemMargin = it!!.getDimension(index, 0f)
                    }
                }
            }
            it?.recycle()
        }
    }


    /**
     * Bind ViewPage2
     */
    fun bind(viewPager2: ViewPager2) {
        // Without an adapter there is no page count, so binding is skipped and no observer or
        // callback is registered.
        if (null == viewPager2.adapter) {
            return
        }
        this.viewPager2 = viewPager2
        this.layoutItem()
        this.bindViewpager()
    }

    /**
     * bind the viewpager
     */
    private fun bindViewpager() {
        viewPager2!!.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            // A full data change, a range insert and a range removal each rebuild the indicator.
            override fun onChanged() {
                layoutItem()
                // A rebuild resets every item to unselected, so the pager's current page is marked
                // again.
                selectItem(viewPager2!!.currentItem)
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                onChanged()
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                onChanged()
            }

        })
        viewPager2?.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                selectItem(position)
            }
        })
    }

    /**
     * Place the button down the selected location
     */
    private fun selectItem(position: Int) {
        // After the page count drops, the old position may be past the last item: that item is
        // selected then.
        if (items.isEmpty()) return
        for (item in items) {
            item.setImageDrawable(unSelectBg)
        }
        // For example, with 3 items and position 5, minOf gives index 2, which marks the last
        // item.
        items[minOf(position, items.size - 1)].setImageDrawable(selectBg)
    }

    /**
     * Draw bit controls
     */
    private fun layoutItem() {
        removeAllViews()
        items.clear()
        // Both backgrounds must have been set through the layout attributes
        selectBg
        unSelectBg
        val adapter = viewPager2!!.adapter
        // Counting down puts i = 1 on the last item: with 3 pages the first two items get
        // marginEnd and the third gets none.
        for (i in adapter!!.itemCount downTo 1) {
            val item = ImageView(context)
            val params = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            )
            if (i > 1) {
                params.marginEnd = itemMargin.toInt()
            }
            item.layoutParams = params
            item.setImageDrawable(unSelectBg)
            items.add(item)
            addView(item)
        }
    }
}
