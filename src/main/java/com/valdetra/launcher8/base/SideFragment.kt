/*
 * Sizes the side panel's views once the apps card has been laid out, and shows or hides the
 * all-apps view from a checkbox through a LiveData slide state. When the checkbox changes, it
 * posts its value to mSlideState. The observer copies that value back to the checkbox and switches
 * all_apps between VISIBLE and GONE. The layout listener runs once: it reads the root view's size
 * and splits its height between the widgets and all-apps area and the two recent-apps spacers.
 */
package com.valdetra.launcher8.base

import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.CheckBox
import androidx.lifecycle.MutableLiveData
import com.valdetra.launcher8.R
import syu.base.BaseFragment

class SideFragment : BaseFragment(R.layout.car_side_layout) {

    val TAG = "Side"
    var appsLayout: View? = null
    var mHeight: Int = 0
    var mWidth: Int = 0
    /**
     * Starts false, so all_apps stays GONE until the checkbox is checked.
     */
    val mSlideState = MutableLiveData<Boolean>().apply {
        value = false
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    private fun initViews() {
            appsLayout = requireView().findViewById<View>(R.id.apps_card)
            // Size the panels once the apps card has been measured
            appsLayout?.viewTreeObserver?.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Early layout passes can report a zero size, so the listener stays registered
                    // until the apps card has both width and height, then removes itself so the
                    // sizing runs only once.
                    if (appsLayout!!.width > 0 && appsLayout!!.height > 0) {
                        appsLayout?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                        mWidth = requireView().width
                        mHeight = requireView().height
                        val allAppsPanel = requireView().findViewById<View>(R.id.all_apps_panel)
                        val panelHeight = resources.getDimensionPixelSize(R.dimen.music_album_size)
                        // Example: a root height of 720 px with music_album_size at 300 px gives
                        // 420 px to widgets_layout and all_apps.
                        val allAppsHeight = mHeight - panelHeight
                        updateLayout(requireView().findViewById(R.id.widgets_layout), mWidth, allAppsHeight)
                        updateLayout(requireView().findViewById(R.id.all_apps), mWidth, allAppsHeight, if (mSlideState.value == true) View.VISIBLE else View.GONE)
                        // The spacers get whatever panelHeight leaves after the checkbox's own
                        // height, e.g. 300 - 60 = 240 px.
                        updateLayout(requireView().findViewById(R.id.recent_apps_space), mWidth, panelHeight - allAppsPanel.height)
                        updateLayout(requireView().findViewById(R.id.recent_apps_space1), mWidth, panelHeight - allAppsPanel.height)
                    }
                }
            })

        val allAppsPanel = requireView().findViewById<CheckBox>(R.id.all_apps_panel)
        // Setting isChecked to the value it already holds does not fire the change listener, so
        // posting and observing do not feed each other in a loop.
        mSlideState.observe(viewLifecycleOwner) {
            val all_apps = requireView().findViewById<View>(R.id.all_apps)
            requireView().findViewById<View>(R.id.recent_apps)
            allAppsPanel.isChecked = it
            Log.e(TAG, "------------------observe $it - ${all_apps.visibility}")
            if (it) {
                if (all_apps.visibility == View.GONE) {
                    all_apps.visibility = View.VISIBLE
                }
            } else {
                if (all_apps.visibility == View.VISIBLE) {
                    all_apps.visibility = View.GONE
                }
            }
        }
        // The initial state is applied before the listener is attached, so this assignment posts
        // nothing.
        allAppsPanel.isChecked = mSlideState.value == true
        // postValue hands the value to observers on the main thread later, so the visibility
        // change lands after the current click is handled.
        allAppsPanel.setOnCheckedChangeListener { buttonView, isChecked ->
            mSlideState.postValue(isChecked)
        }
    }

    /**
     * Overwrites the view's layout params and reapplies them through its parent; a null view or a
     * parent that is not a ViewGroup leaves the layout unchanged.
     */
    fun updateLayout(
        v: View?,
        width: Int,
        height: Int,
        visibility: Int = View.VISIBLE
    ) {
        v?.let {
            val lp = it.layoutParams
            lp.width = width
            lp.height = height
            val parentViewGroup = it.parent
            if (parentViewGroup is ViewGroup) {
                parentViewGroup.updateViewLayout(it, lp)
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }
}
