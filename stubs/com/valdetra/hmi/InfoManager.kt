// Stand-in for the HMI library's message hub (com.valdetra.hmi): hands the events a page sends
// to the receivers registered for its WebView, on the main thread.
package com.valdetra.hmi

import android.os.Handler
import android.os.Looper
import android.webkit.WebView

class InfoManager private constructor() {

    fun interface JsInfoReceiver {
        fun onReceive(info: Info)
    }

    companion object {
        private val manager = InfoManager()

        @JvmStatic
        fun getManager(): InfoManager = manager
    }

    private val handler = Handler(Looper.getMainLooper())
    private val receivers = HashMap<WebView, MutableList<JsInfoReceiver>>()

    fun registerJsInfoReceiver(webView: WebView, receiver: JsInfoReceiver) {
        val list = receivers.getOrPut(webView) { mutableListOf() }
        if (!list.contains(receiver)) list.add(receiver)
    }

    fun unregisterJsInfoReceiver(webView: WebView, receiver: JsInfoReceiver) {
        receivers[webView]?.let {
            it.remove(receiver)
            if (it.isEmpty()) receivers.remove(webView)
        }
    }

    /** A page event from [webView]; may come from any thread. */
    fun dispatch(webView: WebView, info: Info) {
        handler.post {
            receivers[webView]?.toList()?.forEach { it.onReceive(info) }
        }
    }
}
