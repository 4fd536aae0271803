/*
 * Hosts the launcher's main style screen, made of a media card whose child widget is picked from
 * the current app id, a picture-in-picture card and a car-speed panel. Changes to the app id or to
 * the Bluetooth connection schedule checkRunner, which waits until the fragment is resumed and
 * then swaps the media widget through fixFragment. StyleModel.pipWindowShowing drives mObserver,
 * which animates the media card's width and then shows or hides the pip window and toggles
 * MediaExpand. The pipWindowShowing observer and the trip listener are added in onResume and
 * removed in onPause; hiding the fragment also drops the observer.
 */
package com.valdetra.launcher8.style

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope

import com.valdetra.launcher8.AppViewModel
import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.PipAccessibility
import com.valdetra.launcher8.R
import com.valdetra.launcher8.style.media.MediaExpand
import com.valdetra.launcher8.style.media.StyleBtMusicWidget
import com.valdetra.launcher8.style.media.StyleMediaWidget
import com.valdetra.launcher8.style.media.StyleMusicWidget
import com.valdetra.launcher8.style.media.StyleOnlineWidget
import com.valdetra.launcher8.style.media.StyleRadioWidget
import com.valdetra.manger.TripManager
import com.valdetra.manger.module.bt.BluetoothModel
import com.valdetra.manger.module.main.MainModel

import syu.base.BaseFragment
import syu.base.PipWindow

class StyleMain : BaseFragment(R.layout.auto_style_host_main_01) {
    /**
     * Taken in onViewCreated from the fragment shown in media_content; mObserver's callbacks
     * switch it through changeExp.
     */
    var mediaExpand: MediaExpand? = null
    /**
     * Fetched lazily from LauncherApplication's provider on first access, not from this fragment's
     * own ViewModelStore.
     */
    val mainModel by lazy { LauncherApplication.me.getViewModelProvider()[MainModel::class.java] }
    val appModel by lazy { LauncherApplication.me.getViewModelProvider()[AppViewModel::class.java] }
    private val bluetoothModel by lazy { LauncherApplication.me.getViewModelProvider()[BluetoothModel::class.java] }

    /**
     * 检测media_widget位置的Fragment
     */
    val checkRunner = object : Runnable {
        // Reposts itself every 200 ms while the fragment is not resumed, so a switch requested
        // during a pause runs once it resumes; removeCallbacks first keeps only one copy pending.
        override fun run() {
            Log.d("ttag", "checkRunner run")
            if (isResumed) {
                fixFragment()
            } else {
                mh?.removeCallbacks(this)
                mh?.postDelayed(this, 200)
            }
        }
    }

    private var animatorSet: AnimatorSet? = null
    private var mediaCard: CardView? = null

    /**
     * 根据状态,切换AvFragment
     */
    fun fixFragment() {
        // During a call the media widget is left as it is and is only reconsidered on a later
        // appId or connection change.
        if (bluetoothModel.isCalling().value == true) {
            //电话
            return
        }
        val f = currentShowFragment(fm = childFragmentManager, id = R.id.media_widget)
        val next = checkCardFragment()
        // Only an empty container or one already holding a CardFragment is replaced, so another
        // fragment type placed in media_widget is kept.
        if (f == null || f is CardFragment) {
            replayContent(
                R.id.media_widget,
                next,
                R.anim.fade_enter,
                R.anim.fade_exit
            )
        }
    }

    /**
     * 全屏 AV
     */
    private fun animateMediaCard(visibility: Int, callback: (visibility: Int, aniEnd: Boolean) -> Unit) {
        // With visibility GONE the card narrows from the wide width (x36 + widget + pip widths) to
        // the widget width and ends with callback(VISIBLE, true). With VISIBLE it widens and ends
        // with callback(GONE, true).
        if (mediaCard == null) {
            return
        }
        // animatePipCard and animateMediaCard share animatorSet, so starting either one cancels a
        // running animation of the other.
        animatorSet?.cancel()
        animatorSet = null
        animatorSet = AnimatorSet()
        //大
        var start = resources.getDimension(R.dimen.x36) +
                resources.getDimension(R.dimen.auto_style_host_widget_width) +
                resources.getDimension(R.dimen.auto_style_host_pip_width)
        //小
        var end = resources.getDimension(R.dimen.auto_style_host_widget_width)
        if (visibility == View.VISIBLE) {
            val temp = start
            start = end
            end = temp
        }
        // Already at the target width, compared after truncating to Int: the earlier run is
        // already cancelled, no animation starts, and only the start-style callback with aniEnd
        // false fires, so mObserver's end-of-run work is not repeated.
        if (mediaCard!!.width == end.toInt()) {
            callback(pipCard!!.visibility, false)
            return
        }
        val animator = ValueAnimator.ofFloat(start, end)
        // Each frame writes the truncated width into the card's LayoutParams and asks the parent
        // to lay it out again.
        animator.addUpdateListener {
            val lp = mediaCard!!.layoutParams
            val width = it.animatedValue as Float
            lp.width = width.toInt()
            val v = mediaCard?.parent
            if (v is ViewGroup) {
                v.updateViewLayout(mediaCard!!, lp)
            }
        }
        animatorSet?.play(animator)
        animatorSet?.addListener(object : Animator.AnimatorListener {
            var isCancel = false
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                // A cancelled run still reaches onAnimationEnd, and the flag set in
                // onAnimationCancel keeps it from reporting a final state.
                if (isCancel) return
                if (visibility == View.VISIBLE) {//关闭
                    callback(View.GONE, true)
                } else {//恢复
                    callback(View.VISIBLE, true)
                }
            }

            override fun onAnimationCancel(animation: Animator) {
                isCancel = true
            }

            override fun onAnimationStart(animation: Animator) {
                // Reports the current pip visibility before the width changes; when narrowing, the
                // pip card is made visible at the start unless the speed panel is up (showCarSpeed
                // > 0).
                callback(pipCard!!.visibility, false)
                if (visibility == View.GONE) {
                    if (appModel.showCarSpeed.value as Int > 0) {
                        return
                    }
                    pipCard?.visibility = View.VISIBLE
                }
            }
        })
        // A start above zero uses factor 2.0, which decelerates more strongly than the default
        // factor 1.0.
        animatorSet?.interpolator = if (start > 0) {
            DecelerateInterpolator(2.0f)
        } else {
            DecelerateInterpolator()
        }
        animatorSet?.duration = 500
        animatorSet?.start()
    }

    var pipCard: CardView? = null

    // pip 卡片的收起/展开动画
    fun animatePipCard(callback: (visibility: Int) -> Unit) {
        // A visible card collapses from pip_width to 0, and any other state expands from 0 to
        // pip_width. The visibility is read once before the run, so the end handler acts on the
        // state at start.
        if (pipCard == null) {
            return
        }
        animatorSet?.cancel()
        animatorSet = AnimatorSet()
        var start = resources.getDimension(R.dimen.auto_style_host_pip_width)
        var end = 0f
        val visibility = pipCard!!.visibility
        if (visibility != View.VISIBLE) {
            end = start
            start = 0f
        }
        val animator = ValueAnimator.ofFloat(start, end)
        animator.addUpdateListener {
            val lp = pipCard!!.layoutParams
            val width = it.animatedValue as Float
            lp.width = width.toInt()
            val v = pipCard?.parent
            if (v is ViewGroup) {
                v.updateViewLayout(pipCard!!, lp)
            }
        }
        animatorSet?.play(animator)
        animatorSet?.addListener(object : Animator.AnimatorListener {
            var isCancel = false
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                if (isCancel) return
                if (visibility == View.VISIBLE) {//关闭
                    // GONE is set only after the width reaches 0.
                    pipCard?.visibility = View.GONE
                    callback(View.GONE)
                } else {//恢复
                    callback(View.VISIBLE)
                }
            }

            // As in animateMediaCard: onAnimationEnd follows a cancel too, and a superseded run
            // reports none.
            override fun onAnimationCancel(animation: Animator) {
                isCancel = true
            }

            override fun onAnimationStart(animation: Animator) {
                // Only GONE is switched to VISIBLE; an INVISIBLE card, as left by
                // changePipContent(false), stays invisible while its width grows.
                if (visibility == View.GONE) {
                    pipCard?.visibility = View.VISIBLE
                }
            }
        })
        // When pip_width is positive, expanding (start 0) gets the default factor and collapsing
        // gets factor 2.0.
        animatorSet?.interpolator = if (start > 0) {
            DecelerateInterpolator(2.0f)
        } else {
            DecelerateInterpolator()
        }
        animatorSet?.duration = 500
        animatorSet?.start()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pipCard = view.findViewById(R.id.pip_app_card)
        mediaCard = view.findViewById(R.id.media_card)
        // A null result stays null here, and mediaExpand is only read with a safe call.
        mediaExpand =
            currentShowFragment(fm = childFragmentManager, id = R.id.media_content) as MediaExpand?
        viewLifecycleOwner.lifecycleScope.launchWhenResumed {
            mainModel.appId.observe(viewLifecycleOwner) {
                Log.d("ttag", "mainModel.appId $it")
                mh?.removeCallbacks(checkRunner)
                mh?.postDelayed(checkRunner, 200)
            }
            bluetoothModel.isConnected().observe(viewLifecycleOwner) {
                mh?.removeCallbacks(checkRunner)
                mh?.postDelayed(checkRunner, 200)
            }
        }
        val carSpeedCard = view.findViewById<View>(R.id.car_speed_bg)
        // 0 restores the pip content and hides the speed panel, and 1 hides the pip content behind
        // the panel; other values do nothing.
        appModel.showCarSpeed.observe(viewLifecycleOwner) {
            Log.d("ttag", "showCarSpeed observe:" + it)
            when (it) {
                0 -> {
                    changePipContent(true)
                    carSpeedCard.visibility = View.GONE
                }
                1 -> {
                    changePipContent(false)
                    carSpeedCard.visibility = View.VISIBLE
                }
            }
        }
        appModel.showApp.observe(viewLifecycleOwner) {
            Log.d("ttag", "showApp observe:" + it)
            // When the app goes away, the pip content returns only if the pip window is flagged as
            // showing and the speed panel is not up.
            if (!it) {
                if (StyleModel.pipWindowShowing.value != true) {
                    return@observe
                }
                if (appModel.showCarSpeed.value as Int > 0) {
                    return@observe
                }
                changePipContent(true)
            } else {
                changePipContent(false)
            }
        }

        mainModel.appId.observe(viewLifecycleOwner) {
            // App id 10, which also selects mediaWidget, turns pipWindowShowing on; a null value
            // is left alone because the test is == false.
            if (it == 10) {
                if (StyleModel.pipWindowShowing.value == false) {
                    StyleModel.pipWindowShowing.value = true
                }
            }
        }
    }

    /**
     * Registered only between onResume and onPause, while the view that requireView reads exists.
     */
    val mListener = object : TripManager.SimpleTripListener() {
        override fun onSpeedChanged(speed: Int) {
            (requireView().findViewById<View>(R.id.car_speed) as? TextView)?.text = speed.toString()
        }

        override fun onUnitChanged(unit: Int) {
            // Unit 1 shows the mi/h string, and any other value shows km/h.
            val unitText = getText(if (unit == 1) R.string.speed_unit_mi_h else R.string.speed_unit_km_h)
            (requireView().findViewById<View>(R.id.car_speed_unit) as? TextView)?.text = unitText
        }
    }

    /**
     * Acts only when pip_content holds a PipWindow. Hiding uses INVISIBLE, which keeps the card's
     * layout space, unlike the GONE set by animatePipCard.
     */
    fun changePipContent(show: Boolean) {
        (currentShowFragment(fm = childFragmentManager, id = R.id.pip_content) as? PipWindow)?.run {
            if (show) {
                onShowWindow()
                pipCard?.visibility = View.VISIBLE
            } else {
                onHideWindow()
                pipCard?.visibility = View.INVISIBLE
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // removeObservers drops every pipWindowShowing observer tied to viewLifecycleOwner, not
        // only mObserver.
        if (hidden) {
            StyleModel.pipWindowShowing.removeObservers(viewLifecycleOwner)
        } else {
            // When the fragment is not resumed, onResume registers mObserver instead.
            if (isResumed) {
                StyleModel.pipWindowShowing.observe(viewLifecycleOwner, mObserver)
            }
        }
    }

    private val mObserver = object : Observer<Boolean> {
        var last = false
        // t true narrows the media card and t false widens it. After a widening run with a
        // PipWindow present, the window is hidden and media expanded; after narrowing, the window
        // and PipAccessibility are shown unless the speed panel is up.
        override fun onChanged(t: Boolean) {
            animateMediaCard(if (t) View.GONE else View.VISIBLE) { visibility, aniEnd ->
                if (aniEnd) {
                    val current = currentShowFragment(fm = childFragmentManager, id = R.id.pip_content)
                    if (current is PipWindow) {
                        if (visibility == View.GONE) {
                            current.onHideWindow()
                            mediaExpand?.changeExp(true)
                        } else {
                            if (appModel.showCarSpeed.value as Int > 0) {
                                return@animateMediaCard
                            }
                            current.onShowWindow()
                            PipAccessibility.showPip()
                        }
                    } else {
                        if (appModel.showCarSpeed.value == 1 && !t) {
                            mediaExpand?.changeExp(true)
                        }
                    }
                } else {
                    // At start or on a skip, every PipWindow child is handed to the launcher
                    // model, and while t is true each non-hidden child triggers changeExp(false),
                    // so it may run several times per event.
                    childFragmentManager.fragments.forEach {
                        if (it is PipWindow) {
                            LauncherApplication.me.mLauncherModel.setPipWindow(it)
                        }
                        if (!it.isHidden && t) {//全屏
                            mediaExpand?.changeExp(false)
                        }
                    }
                }
            }
            last = t
        }
    }

    override fun onResume() {
        super.onResume()
        // LiveData hands its current value to a newly active observer, so resuming replays the
        // last pipWindowShowing state; animateMediaCard skips the run if the width already
        // matches.
        StyleModel.pipWindowShowing.observe(viewLifecycleOwner, mObserver)
        LauncherApplication.me.mTripManager.addOnTripListener(mListener)
    }

    override fun onPause() {
        StyleModel.pipWindowShowing.removeObservers(viewLifecycleOwner)
        LauncherApplication.me.mTripManager.removeOnTripListener(mListener)
        super.onPause()
    }

    /**
     * Created once per fragment and reused, so returning to an app id hands the same widget
     * instance to replayContent.
     */
    private val mediaWidget = StyleMediaWidget()
    private val musicWidget = StyleMusicWidget()
    private val radioWidget = StyleRadioWidget()
    private val btavWidget = StyleBtMusicWidget()
    private val onlineWidget = StyleOnlineWidget()

    // 根据当前 appId 选择媒体卡片
    private fun checkCardFragment(): CardFragment {
        // A null or unlisted appId falls through to musicWidget; for example 3 gives btavWidget
        // and 5 gives musicWidget.
        return when (mainModel.appId.value) {
            3 -> btavWidget//蓝牙音乐
            7 -> onlineWidget
            10 -> mediaWidget
            1 -> radioWidget//收音
            else -> musicWidget
        }
    }
}
