/*
 * Shows or hides the picture-in-picture pinned stack through a reflected setPinnedStackVisible
 * call on the activity manager service. The lifecycle variants also cap a fragment's state. Hiding
 * caps it at STARTED with commitNow, so the pause happens before the call returns, and showing
 * restores RESUMED with an asynchronous commit.
 */
package com.valdetra.launcher8

import android.app.ActivityManager
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import syu.reflex.ReflexMethod

object PipAccessibility {
    /**
     * Looked up once by reflection on ActivityManager.getService and reused by every call.
     */
    private val activityManager by lazy {
        ReflexMethod("getService").setupClass(ActivityManager::class.java).call()
    }

    fun hideWithLifecycle(workspace: Fragment) {
        Log.i("PipAccessibility","hideWithLifecycle")
        setPinnedStackVisible(false)
        workspace.parentFragmentManager.beginTransaction()
            .setMaxLifecycle(workspace, Lifecycle.State.STARTED)
            .commitNow()
    }

    fun showWithLifecycle(workspace: Fragment) {
        Log.i("PipAccessibility","showWithLifecycle")
        setPinnedStackVisible()
        workspace.parentFragmentManager.beginTransaction()
            .setMaxLifecycle(workspace, Lifecycle.State.RESUMED)
            .commit()
    }

    fun hidePip() {
        Log.i("PipAccessibility","hidePip")
        setPinnedStackVisible(false)

    }

    fun showPip() {
        Log.i("PipAccessibility","showPip")
        setPinnedStackVisible(true)
    }

    /**
     * visible defaults to true, so a call with no argument shows the stack.
     */
    private fun setPinnedStackVisible(visible: Boolean = true) {
        ReflexMethod("setPinnedStackVisible").target(activityManager).params(visible).call()
    }
}
