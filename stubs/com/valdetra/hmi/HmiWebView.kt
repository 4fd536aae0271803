// Stand-in for the HMI library's WebView (com.valdetra.hmi): shows the HMI page and carries
// messages both ways.
//   page -> app: the page calls  HmiBridge.postMessage(event, value)  (bridge name BRIDGE_NAME);
//                the message reaches InfoManager, which hands it to the registered receivers.
//   app -> page: sendMessage2JsScript(event, value) evaluates  onHmiMessage(event, value)  on the
//                page (JS_FUNCTION); whatever that function returns is the reply.
package com.valdetra.hmi

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONObject

@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class HmiWebView(context: Context) : WebView(context) {

    companion object {
        const val BRIDGE_NAME = "HmiBridge"
        const val JS_FUNCTION = "onHmiMessage"
    }

    init {
        settings.javaScriptEnabled = true
        // The page draws the vehicle over the home screen.
        setBackgroundColor(Color.TRANSPARENT)
        // Added before any page loads, so the first page already sees it.
        addJavascriptInterface(Bridge(), BRIDGE_NAME)
    }

    /** Loads the HMI page at [url], e.g. "file:///android_asset/hmi/index.html". */
    fun loadData(url: String) {
        loadUrl(url)
    }

    /** Sends [event] with [value] to the page; [reply] gets what the page's function returned. */
    fun sendMessage2JsScript(event: String, value: String, reply: ValueCallback<String>? = null) {
        val script = "(typeof $JS_FUNCTION === 'function') ? " +
                "$JS_FUNCTION(${JSONObject.quote(event)}, ${JSONObject.quote(value)}) : null"
        evaluateJavascript(script, reply)
    }

    /** Called by the page on the WebView's JavaScript thread. */
    private inner class Bridge {
        @JavascriptInterface
        fun postMessage(event: String, value: String?) {
            InfoManager.getManager().dispatch(this@HmiWebView, Info(event, value))
        }
    }
}
