/*
 * Shows the online radio card, with a per-view MediaPresenter bound to the radio service and its
 * three buttons. Play-state and online callbacks are taken only while the fragment is resumed.
 * Each callback refreshes the play button through NegativeOnlineSkinAttr, which is also registered
 * with SkinCore so that skin changes redraw it. That attribute reads state from the
 * application-wide presenter returned by getGlobalOnline, not from the per-view one. The station
 * title, description line and logo come from RadioRes, keyed by the playing source's path.
 */
package com.valdetra.launcher8.style.negative

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.R
import com.valdetra.launcher8.utils.RadioRes
import com.valdetra.media.entities.MediaSource
import com.valdetra.media.entities.RadioSource
import com.valdetra.media.player.IPlayer
import com.valdetra.media.service.MediaPresenter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import qin.skin.SkinCore

import syu.base.BaseFragment

class NegativeOnline : BaseFragment(R.layout.style_negative_online), MediaPresenter.OnPlayStateChangedListener,
    IPlayer.OnlineCallback {
    private var mOnline: MediaPresenter? = null
    var playView: ImageView? = null
    var titleView: TextView? = null
    var artistView: TextView? = null
    var mIcon: ImageView? = null
    var onlineState: Int = 0
    val mSkinCore: SkinCore by lazy {
        SkinCore.skinCore()
    }
    /**
     * Holds a reference back to this fragment so it can reach getGlobalOnline. The play icon is
     * its default drawable.
     */
    internal val mSkinAttr: NegativeOnlineSkinAttr = NegativeOnlineSkinAttr(this, R.drawable.icon_style_media_play)

    internal  fun getGlobalOnline(): MediaPresenter {
        return LauncherApplication.me.onlinePresenter
    }

    companion object{ const val TAG = "NegativeMusic"}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        playView = view.findViewById(R.id.media_play_pause)
        titleView = view.findViewById(R.id.media_title)
        artistView = view.findViewById(R.id.media_artist)
        mIcon = view.findViewById(R.id.media_icon)
        mIcon?.setOnClickListener {
            val intent = Intent("com.valdetra.online")
            intent.setPackage("com.valdetra.media")
            startActivity(intent)
        }

        // Registering with the skin core lets a skin switch re-run mSkinAttr on the button.
        playView?.let {
            mSkinCore.addSkinAttr(it, mSkinAttr)
        }

        mOnline = MediaPresenter(
            requireContext(),
            "com.valdetra.media.online.OnlineRadioService",
            requireView().findViewById(R.id.media_play_pause),
            requireView().findViewById(R.id.media_next),
            requireView().findViewById(R.id.media_prev)
        )
    }

    override fun onResume() {
        mOnline?.registerOnPlayStateChangedListener(this)
        mOnline?.registerOnlineCallback(this)
        super.onResume()
        // The skin is reapplied after super.onResume so the button reflects any state change that
        // arrived while paused, when no callbacks were registered.
        playView?.let { mSkinAttr.apply(it,  mSkinCore.skinDelegate) }
    }

    override fun onPause() {
        mOnline?.unregisterOnPlayStateChangedListener(this)
        mOnline?.unregisterOnlineCallback(this)
        super.onPause()
    }

    override fun onDestroyView() {
        // Releases the presenter that onViewCreated bound for this view.
        mOnline?.unbind()
        super.onDestroyView()
    }

    override fun onChanged(isPlaying: Boolean, song: MediaSource?) {
        Log.e("Online", "NegativeOnline onChanged <<${song is RadioSource}>>${isPlaying}  ${song} ")
        mh?.postDelayed({
            // The icon is reapplied from a Main-dispatcher coroutine. It reads the global
            // presenter, so the isPlaying argument plays no part in it.
            CoroutineScope(Dispatchers.Main).launch {
                playView?.let { mSkinAttr.apply(it, mSkinCore.skinDelegate) }
            }
        }, 100)

        // Missing fields become empty strings, so country "FR", no local and type "News" give "FR
        // News". A null station title falls back to the localized online title.
        RadioRes.require().handleOnline(song?.path){ data: RadioSource?, bmp: Bitmap ->
            titleView?.text = data?.title ?: getString(R.string.mode_online_title)

            val country = data?.country ?: ""
            val local = data?.local ?: ""
            val type = data?.type ?: ""

            artistView?.text = "$country $local $type"
            mIcon?.setImageBitmap(bmp)
        }

    }

    /**
     * Both arguments are ignored, because the attribute re-reads the loading and playing state
     * itself.
     */
    override fun onlineChanged(source: RadioSource?, state: Int) {
        playView?.let { mSkinAttr.apply(it, mSkinCore.skinDelegate) }
    }
}
