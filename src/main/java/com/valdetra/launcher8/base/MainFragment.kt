/*
 * Shows a media widget area whose header and main panes follow the appId LiveData of a MainModel
 * from the application's view model provider. Each appId change swaps child fragments into
 * widget_header and widget_main and checks the matching radio button. A user check goes the other
 * way: the button is mapped to an appId and AutoManager is asked to open it. isSwitching keeps
 * programmatic checks from sending requests, a one-time layout pass sizes the panes below the
 * header, and mSlideState shows or hides widget_main.
 */
package com.valdetra.launcher8.base

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.MutableLiveData

import com.valdetra.launcher.media.MediaController
import com.valdetra.launcher.media.MediaManager
import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.R
import com.valdetra.launcher8.bt.BtAvControlBar
import com.valdetra.launcher8.music.MusicBrowser
import com.valdetra.launcher8.music.MusicControlBar
import com.valdetra.launcher8.radio.RadioBrowser
import com.valdetra.launcher8.radio.RadioControlBar
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.main.MainModel

import syu.base.BaseFragment

class MainFragment : BaseFragment(R.layout.main_content_layout) {
    var widgetsLayout: LinearLayout? = null
    var modeGroup: RadioGroup? = null
    val TAG = "Main"
    /**
     * Both stay 0 until the first layout in which widget_layout has a nonzero size.
     */
    var mWidth = 0
    var mHeight = 0
    /**
     * true shows widget_main and false hides it; the init block seeds false so the first layout
     * pass and the observer see a value.
     */
    val mSlideState = MutableLiveData<Boolean>()
    /**
     * Set for each applied appId change and cleared 100 ms later, so check() calls made by the
     * observer are ignored by the RadioGroup listener.
     */
    var isSwitching = false
    val mHandler = Handler(Looper.getMainLooper())
    /**
     * Resolved on first use from LauncherApplication's provider rather than this fragment's own
     * scope.
     */
    private val mainModel: MainModel by lazy {
        LauncherApplication.me.viewModelProvider[MainModel::class.java]
    }

    init {
        mSlideState.value = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        mainModel.appId.observe(viewLifecycleOwner) {
            Log.e(TAG, "------  TO AppId: $it Media: ${MediaManager.mMediaApp.value} ")
            isSwitching = true
            // Example: appId 8 puts MusicControlBar.me in the header and MusicBrowser.me in the
            // main pane and checks mode_music; an id with no case gets the same panes but clears
            // the selection.
            when (it) {
                1 -> {
                    replayController(RadioControlBar.me)
                    replayContent(RadioBrowser.me)
                    modeGroup?.check(R.id.mode_radio)
                }

                3 -> {
                    // A new instance each time never equals the current header fragment, so the
                    // header is replaced on every change to 3.
                    replayController(BtAvControlBar())
                    replayContent(EmptyFragment.me)
                    // postValue delivers later on the main thread, hiding the pane that now holds
                    // EmptyFragment.
                    mSlideState.postValue(false)
                    modeGroup?.check(R.id.mode_btav)
                }

                8 -> {
                    replayController(MusicControlBar.me)
                    replayContent(MusicBrowser.me)
                    modeGroup?.check(R.id.mode_music)
                }

                10 -> {
                    replayController(MediaController.me)
                    replayContent(EmptyFragment.me)
                    mSlideState.postValue(false)
                    modeGroup?.check(R.id.mode_third)
                }

                else -> {
                    replayController(MusicControlBar.me)
                    replayContent(MusicBrowser.me)
                    modeGroup?.clearCheck()
                }
            }
            // The listener callbacks from check() run synchronously inside this handler, so they
            // fall within the window.
            mHandler.postDelayed(
                {
                    isSwitching = false
                }, 100
            )
        }
        // clearCheck reports -1, which fails the appId > 0 test. Example: tapping mode_radio while
        // appId is 8 calls openAppId(1); tapping the button already matching appId sends nothing.
        modeGroup?.setOnCheckedChangeListener { _, i ->
            val appId = when (i) {
                R.id.mode_music -> 8
                R.id.mode_radio -> 1
                R.id.mode_btav -> 3
                R.id.mode_third -> 10
                else -> -1
            }
            if ((!isSwitching) && appId > 0 && mainModel.appId.value != appId) {
                AutoManager.requestInstance().openAppId(appId)
            }
        }
        // Looks for activities in pipApp's package whose filters hold both the launcher and maps
        // categories; the mode buttons take taps only if one exists.
        LauncherApplication.me.pipApp.observe(viewLifecycleOwner) {
            childFragmentManager.findFragmentById(R.id.pip_content)

            var checkable: Boolean = false
            requireContext().packageManager.let { pm ->
                Intent(Intent.ACTION_MAIN).run {
                    addCategory(Intent.CATEGORY_LAUNCHER)
                    addCategory(Intent.CATEGORY_APP_MAPS)
                    setPackage(it.componentName.packageName)
                    pm.queryIntentActivities(this, 0).run {
                        checkable = size > 0
                        Log.e(TAG, "------  TO PIP: $size  isCheckable: $checkable")
                    }
                }
            }
            // Only clicking is blocked; the buttons stay visible and the appId observer can still
            // check them.
            requireView().findViewById<RadioButton>(R.id.mode_music).isClickable = checkable
            requireView().findViewById<RadioButton>(R.id.mode_btav).isClickable = checkable
            requireView().findViewById<RadioButton>(R.id.mode_radio).isClickable = checkable
            requireView().findViewById<RadioButton>(R.id.mode_third).isClickable = checkable
        }
    }

    /**
     * The identity check skips a transaction when the same singleton is already shown;
     * commitAllowingStateLoss lets this run after state is saved.
     */
    private fun replayController(fragment: Fragment) {
        if (childFragmentManager.findFragmentById(R.id.widget_header) != fragment) {
            childFragmentManager.beginTransaction()
                .replace(R.id.widget_header, fragment)
                .setReorderingAllowed(true)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commitAllowingStateLoss()
        }
    }

    /**
     * Same rule as replayController, applied to the widget_main container.
     */
    private fun replayContent(fragment: Fragment) {
        if (childFragmentManager.findFragmentById(R.id.widget_main) != fragment) {
            childFragmentManager.beginTransaction()
                .replace(R.id.widget_main, fragment)
                .setReorderingAllowed(true)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commitAllowingStateLoss()
        }
    }

    private fun initViews() {
        widgetsLayout = requireView().findViewById<LinearLayout>(R.id.widget_layout)
        modeGroup = requireView().findViewById<RadioGroup>(R.id.widget_modes)
        // Layout passes before widget_layout has a size are ignored, and the listener removes
        // itself after the first sized pass, so sizing runs once.
        widgetsLayout?.viewTreeObserver?.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (widgetsLayout!!.width > 0 && widgetsLayout!!.height > 0) {
                    widgetsLayout?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                    mWidth = requireView().width
                    mHeight = requireView().height
                    val header = requireView().findViewById<View>(R.id.widget_header).height
                    // Example: a 1920x720 root with a 200-pixel header sets main_card and
                    // widget_main to 1920x520.
                    val height = mHeight - header
                    updateLayout(requireView().findViewById(R.id.main_card), mWidth, height)
                    updateLayout(
                        requireView().findViewById(R.id.widget_main),
                        mWidth, height, if (mSlideState.value == true) View.VISIBLE else View.GONE
                    )
                }
            }
        })
        // Switches only between VISIBLE and GONE when the state disagrees; INVISIBLE is left
        // untouched.
        mSlideState.observe(viewLifecycleOwner) {
            requireView().findViewById<View>(R.id.widget_main).also { v ->
                Log.e(TAG, "------------------observe $it - ${v.visibility}")
                if (it && v.visibility == View.GONE) {
                    v.visibility = View.VISIBLE
                } else if (!it && v.visibility == View.VISIBLE) {
                    v.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Writes the size into v's existing layout params and has the parent ViewGroup re-apply them;
     * a null view or a parent that is not a ViewGroup leaves it unchanged.
     */
    fun updateLayout(v: View?, width: Int, height: Int, visibility: Int = View.VISIBLE) {
        v?.run {
            layoutParams.run {
                this.width = width
                this.height = height
                parent as? ViewGroup
            }?.updateViewLayout(v, layoutParams)
        }
    }
}
