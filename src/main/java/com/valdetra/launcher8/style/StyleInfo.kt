/*
 * Shows a trip-information pager over three child fragments, with a JIndicator that mirrors the
 * pager's scroll callbacks. While the fragment is resumed and AppViewModel.mTripAutoPager is true,
 * a main-thread Runnable turns the page every 5 seconds and bounces between the first and last
 * pages. Any touch reaching the NestedHost pushes the next turn out to 15 seconds. A TripManager
 * listener, tied to the view's lifetime, writes mileage, speed unit and trip duration straight
 * into text views looked up by id.
 */
package com.valdetra.launcher8.style

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2
import com.valdetra.launcher8.AppViewModel
import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.R
import com.valdetra.launcher8.base.FragmentPagerAdapter
import com.valdetra.launcher8.style.media.StyleContainer
import com.valdetra.launcher8.views.JIndicator
import com.valdetra.manger.TripManager
import qin.widgets.NestedHost
import syu.base.BaseFragment
import java.util.Locale

class StyleInfo : BaseFragment(R.layout.auto_style_host_carinfo), NestedHost.OnTouchEventHandler {


    var viewPage: ViewPager2? = null
    var isAutoPage = false
    var mIndicator: JIndicator? = null
    val mFragments = mutableListOf<Fragment>(StyleCurrentTrip(),StyleHistoryTrip(),StyleContainer())
    val appModel: AppViewModel by lazy {
        LauncherApplication.me
            .getViewModelProvider()[AppViewModel::class.java]
    }

    val mHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Direction of auto paging: 1 moves forward and -1 moves back; it flips at either end.
     */
    var step = 1
    val autoPager: Runnable = object : Runnable {
        override fun run() {
            // Removes any queued copy first, so at most one turn stays pending.
            mHandler.removeCallbacks(this)
            if (!isAutoPage) return
            viewPage?.let {
                var currentItem = it.currentItem
                // With three pages the sequence is 0,1,2,1,0: at 0 the step becomes 1 and at 2 it
                // becomes -1, so the index stays in range and the modulo never wraps.
                if (currentItem == 0) {
                    step = 1
                } else if (currentItem == mFragments.size - 1) {
                    step = -1
                }
                currentItem += step
                it.setCurrentItem(
                    currentItem % mFragments.size,
                    true
                )
                // Reposted only while a pager exists; a null viewPage ends the chain.
                mHandler.postDelayed(this, 5000)
            }
        }
    }
    /**
     * Receives each mTripAutoPager value. True restarts the 5-second timer; false cancels it, and
     * a run already underway returns early.
     */
    val observer = Observer<Boolean> {
        isAutoPage = it
        mHandler.removeCallbacks(autoPager)
        if (it) {
            mHandler.postDelayed(autoPager, 5000)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        LauncherApplication.me.mTripManager.addOnTripListener(mListener)
        mIndicator = view.findViewById(R.id.indicator)
        mScrollHost = view.findViewById(R.id.style_info_scroll_host)
        viewPage = view.findViewById(R.id.viewPager)
        val fragmentAdapter = FragmentPagerAdapter(this.mFragments, this.requireActivity())
        viewPage?.let {
            it.adapter = fragmentAdapter
        }
        // Indicator dot count matches the number of adapter pages.
        mIndicator?.setItemCount(fragmentAdapter.itemCount)
        val typedValue = TypedValue()
        // The scale factors are stored as raw float dimens, so they are read through
        // TypedValue.float.
        resources.getValue(R.dimen.home_jIndicator_scalex, typedValue, true)
        mIndicator?.scaleX = typedValue.float
        resources.getValue(R.dimen.home_jIndicator_scaley, typedValue, true)
        mIndicator?.scaleY = typedValue.float
        viewPage?.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrollStateChanged(state: Int) {
                mIndicator?.onPageScrollStateChanged(state)
                Log.e("Info", "--------------->>> onPageScrollStateChanged $state")
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                mIndicator?.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }

            override fun onPageSelected(position: Int) {
                mIndicator?.onPageSelected(position)
            }

        })
    }

    override fun onResume() {
        // Registered on resume and removed on pause, so paging runs only while the fragment is
        // resumed; LiveData delivers the current value once active, which starts the timer at once
        // if that value is true.
        appModel.mTripAutoPager.observe(viewLifecycleOwner,observer)
        super.onResume()
        // Touch reports arrive only while resumed; onPause clears the handler.
        mScrollHost?.setMOnTouchEventHandler(this)
    }


    override fun onPause() {
        mScrollHost?.setMOnTouchEventHandler(null)
        mHandler.removeCallbacks(autoPager)
        appModel.mTripAutoPager.removeObserver(observer)
        super.onPause()
    }

    override fun onDestroyView() {
        // The listener writes into the view, so it goes with it; the next view adds it again.
        LauncherApplication.me.mTripManager.removeOnTripListener(mListener)
        super.onDestroyView()
    }

    override fun onDestroy() {
        viewPage?.adapter = null
        super.onDestroy()
    }

    var mScrollHost: NestedHost? = null
    /**
     * Any touch resets the wait to 15 seconds instead of 5; returning false leaves the event to
     * normal handling.
     */
    override fun onHandleTouchEvent(e: MotionEvent): Boolean {
        mHandler.removeCallbacks(autoPager)
        if (isAutoPage) {
            mHandler.postDelayed(autoPager, 15000)
        }
        return false
    }

    val mListener: TripManager.SimpleTripListener = object : TripManager.SimpleTripListener() {
        override fun onTotalMileageChanged(mileage: Float) {
            (this@StyleInfo.requireView().findViewById<View>(R.id.style_speed_trip_value) as? TextView)?.let {
                // Mileage is truncated, not rounded: 12.9 shows as 12.
                it.text = String.format(Locale.US,"%d", mileage.toInt())
            }
        }

        override fun onUnitChanged(unit: Int) {
            (this@StyleInfo.requireView().findViewById<View>(R.id.style_speed_average_unit) as? TextView)?.let {
                // Unit 1 selects mi/h; every other value shows km/h.
                it.text = getText(when (unit) {
                    1 -> R.string.speed_unit_mi_h
                    else -> R.string.speed_unit_km_h
                })
            }
        }

        override fun onTotalDurationChanged(duration: Long) {
            (this@StyleInfo.requireView().findViewById<View>(R.id.style_speed_trip_time) as? TextView)?.let {
                // Duration is in milliseconds: 5,400,000 gives 1:30. Minutes are not zero-padded,
                // so 3,900,000 gives 1:5, and hours are not wrapped at 24.
                it.text = String.format("%d:%d", (duration / 3600000), (duration / 60000) % 60)
            }
            (this@StyleInfo.requireView().findViewById<View>(R.id.style_speed_trip_day) as? TextView)?.let {
                // Whole days from the same total: 90,000,000 ms is 25 hours, which shows as 1.
                it.text = "${(duration / 3600000 / 24)} ${resources.getString(R.string.home_day)}" //日
            }
        }

    }

}
