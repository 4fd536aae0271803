// Stand-in for the system's task embedding (com.valdetra.embed): a PiP window fragment that shows
// an app's task inside the launcher, with an overlay (the subclass's layout) over it. Here an app
// launched "in the window" is started through the fragment's context (Fragment.startActivity);
// the real embedding is the system's.
package com.valdetra.embed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.valdetra.utils.Utils
import syu.base.BaseFragment
import syu.base.PipWindow

abstract class EmbeddedWindow : BaseFragment(), PipWindow {

    /** Whether touches on the window go to the embedded app; read when the view is set up. */
    var isHandleTouch = true

    var embeddedTaskView: EmbeddedTaskView? = null
        private set

    private var overlay: View? = null

    private val focusListener = ViewTreeObserver.OnWindowFocusChangeListener { onFocusChanged(it) }

    /** The layout shown over the task while the app list is expanded; 0 for none. */
    open fun overlayWindow(): Int = 0

    /** The package of the app the window shows by default. */
    open fun defLaunchApp(): String = Utils.getPropForString("persist.launcher.embedded_pkg", "")

    /** The activity of the default app, empty when any activity of its package counts. */
    open fun defClazz(): String = Utils.getPropForString("persist.launcher.embedded_cls", "")

    /** Told when the launcher's window gains or loses input focus (to the embedded app or another). */
    open fun onFocusChanged(hasFocus: Boolean) {}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context = inflater.context
        val root = FrameLayout(context)
        embeddedTaskView = EmbeddedTaskView(context).also { root.addView(it, MATCH_PARENT, MATCH_PARENT) }
        overlay = FrameLayout(context).apply {
            id = R.id.overlay_window
            visibility = View.GONE
            if (overlayWindow() != 0) inflater.inflate(overlayWindow(), this, true)
        }.also { root.addView(it, MATCH_PARENT, MATCH_PARENT) }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        embeddedTaskView?.handleTouch = isHandleTouch
        view.viewTreeObserver.addOnWindowFocusChangeListener(focusListener)
    }

    override fun onDestroyView() {
        view?.viewTreeObserver?.removeOnWindowFocusChangeListener(focusListener)
        embeddedTaskView = null
        overlay = null
        super.onDestroyView()
    }

    /** Shows the overlay with the apps that can open in the window. */
    open fun expandAvailableApps() {
        overlay?.visibility = View.VISIBLE
    }

    open fun closeAvailableApps() {
        overlay?.visibility = View.GONE
    }

    override fun onShowWindow() {
        embeddedTaskView?.visibility = View.VISIBLE
    }

    override fun onHideWindow() {
        embeddedTaskView?.visibility = View.INVISIBLE
    }
}
