/*
 * Hosts the expanded media page: radio-button tabs choose which content fragment fills
 * media_content, and the page can collapse back to a compact card widget for the same media type.
 * The active type comes from MainModel.appId and checkMediaType limits it to the supported ids.
 * While a call is active, BluetoothModel's calling state freezes the type and makes the tabs
 * unclickable. Tab taps, expansion and changes to appId or Bluetooth connection all lead to
 * fixPage, which opens the matching app through AutoManager and swaps the content fragment. The
 * tab listener is detached whenever a tab is checked in code, so those checks do not call fixPage
 * a second time.
 */
package com.valdetra.launcher8.style.media

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.style.CardFragment
import com.valdetra.launcher8.style.ExpandFragment
import com.valdetra.launcher8.style.StyleFragment
import com.valdetra.launcher8.style.StyleModel
import com.valdetra.launcher8.style.media.content.BtMusicList
import com.valdetra.launcher8.style.media.content.MusicList
import com.valdetra.launcher8.style.media.content.OnlineList
import com.valdetra.launcher8.style.media.content.RadioList
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.bt.BluetoothModel
import com.valdetra.manger.module.main.MainModel
import com.valdetra.launcher8.R

class MediaExpand : ExpandFragment(R.layout.auto_style_host_media_expand) {

    companion object {
        /**
         * One instance is created with the class and shared through the companion.
         */
        val me = MediaExpand()
    }

    private var expand: View? = null
    private var radioGroup: RadioGroup? = null

    // Media type ids: 1 radio, 3 bluetooth music, 7 online, 8 local music, 10 third-party
    override var mediaType: Int = 0
        set(value) {
            // Assigning the current value is a no-op; a new value during a call is dropped, so the
            // page stays on the type that was showing when the call began.
            if (field != value) {
                // keep the current type while a call is active
                if (bluetoothModel.isCalling().value != true) {
                    field = value
                }
            }
        }
    override var isExpand = true
    private var musicContent = MusicList()
    private var radioContent = RadioList()
    private var btMusicContent = BtMusicList()
    private var onlineContent = OnlineList()
    private val thirdContent: Nothing? = null

    /**
     * Resolved on first use from the application's ViewModelProvider, so this fragment reads the
     * same MainModel as other users of that provider.
     */
    val mainModel by lazy {
        LauncherApplication.me.getViewModelProvider()[MainModel::class.java]
    }

    private val bluetoothModel by lazy {
        LauncherApplication.me.getViewModelProvider()[BluetoothModel::class.java]
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.e("Qin", " onViewCreated goto type  -- $mediaType")
        expand = view.findViewById(R.id.expend)

        radioGroup = view.findViewById(R.id.tab_layout)
        // Disables the four media tabs for as long as isCalling reports true and re-enables them
        // when it turns false.
        bluetoothModel.isCalling().observe(viewLifecycleOwner) {
            radioGroup?.findViewById<RadioButton>(R.id.style_media_music)?.isClickable = !it
            radioGroup?.findViewById<RadioButton>(R.id.style_media_radio)?.isClickable = !it
            radioGroup?.findViewById<RadioButton>(R.id.style_media_btav)?.isClickable = !it
            radioGroup?.findViewById<RadioButton>(R.id.style_media_fm)?.isClickable = !it
        }
        view.findViewById<View>(R.id.style_media_fm).run {
            // The online tab is shown only when the online_enable resource flag is true.
            visibility =
                if (resources.getBoolean(R.bool.online_enable)) View.VISIBLE else View.GONE
        }

        // checkMediaType runs before fixPage so that the first page matches the current appId, or
        // type 8 when appId is unset.
        checkMediaType()
        fixPage(mediaType)
        view.findViewById<View>(R.id.style_media_eq)?.setOnClickListener {
            // Sends a fixed command pair to the main controller when the EQ button is tapped.
            AutoManager.requestInstance().mainController.sendCmd(133, 0x221);
        }

        // These observers are registered only once the view reaches the resumed state. Each change
        // to appId or to the Bluetooth connection cancels any pending fixPageRunner and schedules
        // it again 200 ms later, so a quick burst of changes ends in a single run.
        viewLifecycleOwner.lifecycleScope.launchWhenResumed {
            mainModel.appId.observe(viewLifecycleOwner) {
                mh?.removeCallbacks(fixPageRunner)
                mh?.postDelayed(fixPageRunner, 200)
            }
            bluetoothModel.isConnected().observe(viewLifecycleOwner) {
                mh?.removeCallbacks(fixPageRunner)
                mh?.postDelayed(fixPageRunner, 200)
            }

        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
    }

    override fun onResume() {
        Log.e("Qin", " onResume goto type  -- $mediaType")
        super.onResume()
        // Tab taps take effect only between onResume and onPause, because the listener is attached
        // here and removed in onPause.
        radioGroup?.setOnCheckedChangeListener(mOnCheckedChangeListener)
    }

    override fun onPause() {
        radioGroup?.setOnCheckedChangeListener(null)
        super.onPause()
    }

    fun changeExp(exp: Boolean) {
        expand?.visibility = if (exp) View.VISIBLE else View.GONE
        if (exp) {
            // The listener is removed while the tab is checked in code, so the check does not call
            // fixPage again through mOnCheckedChangeListener.
            radioGroup?.setOnCheckedChangeListener(null)
            checkMediaType()
            fixPage(mediaType)
            radioGroup?.check(
                when (mediaType) {
                    3 -> R.id.style_media_btav
                    1 -> R.id.style_media_radio
                    7 -> R.id.style_media_fm
                    else -> R.id.style_media_music
                }
            )
            radioGroup?.setOnCheckedChangeListener(mOnCheckedChangeListener)
        }
    }


    override fun close() {
        // isExpand makes this run once. The switch to the card widget uses the type that
        // cardFragment resolves.
        if (!isExpand) return
        isExpand = false
        cardFragment()?.let {
            startFragmentWithAnimator(
                this,
                it,
                R.anim.fade_enter,
                R.anim.fade_exit
            )
        }
    }

    override fun cardFragment(): CardFragment? {
        // Refreshes mediaType first so that the card matches the current app. If the base lookup
        // returns null, a widget for that type is stored in mCards under the type and the base
        // lookup is asked again.
        checkMediaType()
        if (super.cardFragment() == null) {
            when (mediaType) {

                1 -> mCards.put(mediaType, StyleRadioWidget())
                3 -> mCards.put(mediaType, StyleBtMusicWidget())
                10 -> mCards.put(mediaType, StyleMediaWidget())
                7 -> mCards.put(mediaType, StyleOnlineWidget())
                8 -> mCards.put(mediaType, StyleMusicWidget())
            }
        }
        return super.cardFragment()
    }

    private fun setType(type: Int) {
        Log.e("Home", " setType goto type $type -- last: $mediaType")
        val frag: StyleFragment? = when (type) {
            3 -> (btMusicContent)
            10 -> (thirdContent)
            1 -> (radioContent)
            7 -> (onlineContent)
            else -> (musicContent)
        }
        if (frag == null) {
            StyleModel.pipWindowShowing.postValue(true)
        }
        if (frag != null) {
            replayContent(R.id.media_content, frag, R.anim.fade_enter, R.anim.fade_exit)
        }
    }

    private fun checkMediaType(): Int {
        // During a call the current type is kept. Otherwise appId is used, and a null appId
        // becomes 8. Any id outside 1, 3, 7, 8 and 10 also becomes 8; for example, appId 5 gives
        // 8.
        var type: Int = (if (bluetoothModel.isCalling().value == true) {
            mediaType
        } else {
            mainModel.appId.value ?: 8
        })
        Log.d("ttag","checkMediaType mainModel.appId.value:${ mainModel.appId.value}")
        if (type != 1 && type != 3 && type != 10 && type != 7 && type != 8) {
            type = 8
        }
        Log.e("Home", " goto type $type  -- $mediaType")
        if (type != mediaType) {
            mediaType = type
        } else if (mediaType == 10) {
            StyleModel.pipWindowShowing.postValue(true)
        }
        return type
    }

    private val fixPageRunner: Runnable = object : Runnable {
        override fun run() {
            val tabId =
                when (mainModel.appId.value ?: 0) {
                    3 -> R.id.style_media_btav
                    1 -> R.id.style_media_radio
                    7 -> R.id.style_media_fm
                    else -> R.id.style_media_music
                }
            // Work happens only when the checked tab differs from appId, so repeated runs for the
            // same app do nothing.
            if (radioGroup?.checkedRadioButtonId != tabId) {
                radioGroup?.run {
                    setOnCheckedChangeListener(null)
                    check(tabId)
                    fixPage(mainModel.appId.value ?: 0)
                    setOnCheckedChangeListener(mOnCheckedChangeListener)
                }
            }
        }

    }

    fun fixPage(appId: Int) {
        Log.e("Home", " fixPage from: $appId")
        val currentFragment: Fragment? =
            currentShowFragment(fm = childFragmentManager, id = R.id.media_content)
        val toFragment: StyleFragment? = when (appId) {
            3 -> (btMusicContent)
            1 -> (radioContent)
            7 -> (onlineContent)
            else -> (musicContent)
        }
        // The app is opened only for a positive id that differs from the current appId. Tab id 0
        // from the listener therefore opens nothing but still shows musicContent.
        if (appId > 0 && (mainModel.appId.value == null || mainModel.appId.value != appId)) {
            AutoManager.requestInstance().openAppId(appId);
            if (appId != mediaType) {
                mediaType = appId
            }
        }
        if (currentFragment == null) {
            // An empty container asks for the picture-in-picture window to be shown.
            StyleModel.pipWindowShowing.postValue(true)
        }
        Log.d("ttag","MediaExpand fixPage fragment:$currentFragment,toFragment:$toFragment")
        // The content is replaced when the container is empty, or when it holds a StyleFragment
        // while this page is resumed, and only if the target is a different fragment. For example,
        // appId 7 with musicContent showing swaps in onlineContent.
        if ((currentFragment == null || (currentFragment is StyleFragment && isResumed)) && toFragment != null
            && currentFragment != toFragment
        ) {
            replayContent(R.id.media_content, toFragment, R.anim.fade_enter, R.anim.fade_exit)
        }
    }

    val mOnCheckedChangeListener =
        RadioGroup.OnCheckedChangeListener { group, checkedId ->
            Log.e("Home", "------- " + group + "  " + checkedId + " " + R.id.style_media_music + " " + R.id.style_media_radio + " " + R.id.style_media_btav)
            // A tab id that is not listed maps to 0, which fixPage treats as no app to open.
            val type =
                when (checkedId) {
                    R.id.style_media_music -> 8
                    R.id.style_media_radio -> 1
                    R.id.style_media_fm -> 7
                    R.id.style_media_btav -> 3
                    else -> 0
                }
            fixPage(type)
        }

}
