/*
 * Base for card fragments that all return the shared MediaExpand singleton as their expand
 * fragment. On the first request a card registers itself there under bindId. While a call is
 * active it also sets the media type to bindId. On attach, expand runs only when the pip window is
 * not showing.
 */
package com.valdetra.launcher8.style

import android.content.Context
import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.base.CardModel
import com.valdetra.launcher8.style.media.MediaExpand
import com.valdetra.manger.module.bt.BluetoothModel
import com.valdetra.manger.module.main.MainModel

abstract class CardFragment : StyleFragment, CardModel {
    constructor() : super()
    constructor(contentLayoutId: Int) : super(contentLayoutId)

    open val bindId: Int = 0

    override fun expand() {

    }

    private val mediaExpand = MediaExpand.me

    val bluetoothModel by lazy {
        LauncherApplication.me.getViewModel<BluetoothModel>()
    }
    val mainModel by lazy {
        LauncherApplication.me.getViewModel<MainModel>()
    }

    override fun expandFragment(): ExpandFragment {
        // A null call state counts as not calling.
        if (bluetoothModel.isCalling().value == true) {
            mediaExpand.mediaType = bindId
        }
        // Only the first card registered for a bindId is kept.
        if (mediaExpand.mCards.indexOfKey(bindId) < 0) {
            mediaExpand.mCards.put(bindId, this)

        }
        return mediaExpand
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (StyleModel.pipWindowShowing.value == false) {
            expand()
        }
    }



}
