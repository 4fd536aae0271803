// Stand-in for the HMI library's window (com.valdetra.hmi): a fragment holding the WebView that
// shows the HMI page. Subclasses load the page, register with InfoManager and get the page's
// events in onReceive.
package com.valdetra.hmi

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import syu.base.BaseFragment

abstract class BaseHmiWindow : BaseFragment(), InfoManager.JsInfoReceiver {

    /** Made with the view; kept until the fragment is destroyed, so subclasses can unregister. */
    var mWebView: HmiWebView? = null
        private set

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mWebView?.destroy()
        return HmiWebView(inflater.context).also { mWebView = it }
    }

    override fun onResume() {
        super.onResume()
        mWebView?.onResume()
    }

    override fun onPause() {
        mWebView?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        mWebView?.destroy()
        mWebView = null
    }
}
