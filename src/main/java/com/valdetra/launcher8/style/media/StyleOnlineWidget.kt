/*
 * Shows the online radio player as a card: station title, region text, artwork, favorite state and
 * a skinned play/pause button. onViewCreated looks up the views, wires the expand and icon clicks,
 * and builds a MediaPresenter bound to the online radio service together with the play, next and
 * previous buttons. From onResume to onPause the fragment is registered for play-state and online
 * callbacks. Each callback re-applies the skin attribute, which reads isPlaying from the
 * application-wide presenter, not from mOnline. onChanged also resolves station data through
 * RadioRes to fill in the text, the artwork and the favorite flag.
 */
package com.valdetra.launcher8.style.media

import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.R
import com.valdetra.launcher8.style.CardFragment
import com.valdetra.launcher8.style.StyleModel
import com.valdetra.launcher8.utils.RadioRes
import com.valdetra.media.entities.MediaSource
import com.valdetra.media.entities.RadioSource
import com.valdetra.media.player.IPlayer.OnlineCallback
import com.valdetra.media.service.MediaPresenter
import com.valdetra.media.service.MediaPresenter.OnPlayStateChangedListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import qin.skin.SkinCore
import qin.skin.SkinDelegate
import qin.skin.item.attr.base.DrawableSkinAttr

class StyleOnlineWidget : CardFragment(R.layout.auto_style_host_media),
    OnPlayStateChangedListener, OnlineCallback {

    private var mOnline: MediaPresenter? = null
    private var mSeekBar: SeekBar? = null
    var playView: ImageView? = null

    var titleView: TextView? = null
    var artistView: TextView? = null
    var mIcon: ImageView? = null
    private var expand: ImageView? = null
    private var favorite: Button? = null

    // 设置双击时间间隔，单位毫秒
    private val DOUBLE_CLICK_TIME = 1000L
    /**
     * Time of the last accepted expand click. Clicks that land within DOUBLE_CLICK_TIME of it are
     * ignored.
     */
    private var lastClickTime: Long = 0L

    internal val globalOnline: MediaPresenter
        get() = LauncherApplication.getMe().onlinePresenter

    val mSkinCore by lazy { SkinCore.skinCore() }

    /**
     * Paints the chosen drawable as the ImageView background rather than its src. If that drawable
     * is an AnimationDrawable, it is started; this happens even when the view is not an ImageView.
     */
    private val mSkinAttr = object : DrawableSkinAttr(defId = R.drawable.icon_style_media_play) {
        override fun apply(view: View, newDrawable: Drawable) {
            if (view is ImageView)
                view.background = newDrawable
            (newDrawable as? AnimationDrawable)?.start()
        }

        // Picks the play or pause icon from the global online player's state
        override fun apply(view: View, delegate: SkinDelegate) {
            val playing = globalOnline.isPlaying
            setResTitle(if (!playing) "icon_style_media_play" else "icon_style_media_pause")
            setDefId(if (!playing) R.drawable.icon_style_media_play else R.drawable.icon_style_media_pause)
            super.apply(view, delegate)
        }
    }

    override val bindId: Int get() {
        return 7
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        playView = view.findViewById(R.id.media_play_pause)
        titleView = view.findViewById(R.id.media_title)
        artistView = view.findViewById(R.id.media_artist)
        mSeekBar = view.findViewById(R.id.media_progress)
        mIcon = view.findViewById(R.id.media_icon)
        expand = view.findViewById(R.id.media_expand)
        favorite = view.findViewById(R.id.favor)

        playView?.also {
            mSkinCore.addSkinAttr(it, mSkinAttr)
        }
        StyleModel.pipWindowShowing.observe(viewLifecycleOwner) {
            if (it) {
                expand?.background =
                    resources.getDrawable(R.drawable.icon_style_media_expand, null)
            } else {
                expand?.background =
                    resources.getDrawable(R.drawable.icon_style_media_close, null)
            }
        }
        expand?.let {
            it.setOnClickListener {
                val currentTime = System.currentTimeMillis()
                // Accepts a click only if more than 1000 ms have passed since the last accepted
                // one. For example, with a click at 5000, a click at 5600 is dropped (600 ms) and
                // one at 6100 goes through. Only an accepted click updates lastClickTime.
                if (currentTime - lastClickTime > DOUBLE_CLICK_TIME) {
                    lastClickTime = currentTime
                    // Toggles the window flag: a value of false posts true, while true or a null
                    // value posts false.
                    StyleModel.pipWindowShowing.postValue(StyleModel.pipWindowShowing.value == false)
                }
            }
        }
        mIcon?.setOnClickListener {
            val intent = Intent("com.valdetra.online")
            intent.setPackage("com.valdetra.media")
            startActivity(intent)
        }
        mSeekBar?.isEnabled = false
        mSeekBar?.visibility = View.GONE
        // Runs on every view creation, so a recreated view gets a new presenter. It takes the
        // service class name and the play, next and previous buttons.
        mOnline = MediaPresenter(requireContext(), "com.valdetra.media.online.OnlineRadioService",
            requireView().findViewById(R.id.media_play_pause),
            requireView().findViewById(R.id.media_next),
            requireView().findViewById(R.id.media_prev))

        // The expand button stops responding to clicks while a call is in progress.
        bluetoothModel.isCalling.observe(viewLifecycleOwner) {
            expand?.isClickable = !it
        }
    }

    override fun onResume() {
        // Listeners are added here and removed in onPause, so callbacks only reach the fragment
        // while it is resumed.
        mOnline?.registerOnPlayStateChangedListener(this)
        mOnline?.registerOnlineCallback(this)
        super.onResume()
        // The song comes from the global presenter, but the playing flag comes from mOnline and
        // defaults to false when mOnline is null. onChanged is skipped if no song is playing.
        val playingSong = LauncherApplication.getMe().onlinePresenter.playingSong
        playingSong?.also {
            onChanged(mOnline?.isPlaying ?: false, it)
        }
        // Refreshes the play/pause icon on resume even when there is no current song.
        playView?.also {
            mSkinAttr.apply(it, mSkinCore.getSkinDelegate())
        }
    }

    override fun onPause() {
        mOnline?.unregisterOnPlayStateChangedListener(this)
        mOnline?.unregisterOnlineCallback(this)
        super.onPause()
    }

    override fun onChanged(isPlaying: Boolean, song: MediaSource?) {
        Log.e("Online", "Online onChanged <<${song is RadioSource}>>$isPlaying  $song ")
        // Marks the favorite button as selected only when the resolved source exists and is a
        // favorite.
        RadioRes.require().handleOnline(song?.path) { source, bmp ->
            favorite?.isSelected = source?.favorite ?: false
        }
        // Re-applies the play/pause icon 100 ms later on the main thread, so it reads isPlaying at
        // that moment. This is skipped when mh is null.
        mh?.postDelayed({
            // The delayed refresh is moved onto the main thread before it touches the view.
            CoroutineScope(Dispatchers.Main).launch {
                playView?.apply {
                    mSkinAttr.apply(this, mSkinCore.getSkinDelegate())
                }
            }
        }, 100L)
        mIcon?.let {
            RadioRes.require().handleOnline(song?.path) { source, bmp ->
                it.background = BitmapDrawable(bmp)
                // Falls back to the default online title when no source is resolved. The artist
                // line joins country, local and type with spaces, and any missing part becomes
                // empty: with only country "X" set, it reads "X  ".
                titleView?.text = source?.title ?: getString(R.string.mode_online_title)
                artistView?.text =
                    "${source?.country ?: ""} ${source?.local ?: ""} ${source?.type ?: ""}"
            }
        }
    }

    /**
     * Ignores the source and the state and only refreshes the play/pause icon.
     */
    override fun onlineChanged(source: RadioSource?, state: Int) {
        playView?.also {
            mSkinAttr.apply(it, mSkinCore.getSkinDelegate())
        }
    }

    companion object {
        val TAG = "StyleOnlineWidget"
    }
}
