// Working replacement for the syu base library's fragment: a main-thread handler that lives as long as
// the fragment, and the helpers the launcher's fragments use to swap fragments in their containers.
package syu.base

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.annotation.AnimRes
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

open class BaseFragment : Fragment {
    constructor() : super()
    constructor(@LayoutRes contentLayoutId: Int) : super(contentLayoutId)

    /** Main-thread handler; null before onCreate and after onDestroy, when nothing should be posted. */
    var mh: Handler? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        mh = Handler(Looper.getMainLooper())
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        mh?.removeCallbacksAndMessages(null)
        mh = null
        super.onDestroy()
    }

    /** Back press handed down by the activity; true when this fragment consumed it. */
    open fun onBackPressed(): Boolean = false

    /** The fragment now shown in container [id] of [fm], or null when the container is empty. */
    fun currentShowFragment(fm: FragmentManager, @IdRes id: Int): Fragment? = fm.findFragmentById(id)

    /** Puts [fragment] into child container [id] unless it is already the one shown there. */
    fun replayContent(
        @IdRes id: Int,
        fragment: Fragment,
        @AnimRes enter: Int = 0,
        @AnimRes exit: Int = 0
    ) {
        if (childFragmentManager.findFragmentById(id) == fragment) return
        childFragmentManager.beginTransaction()
            .setCustomAnimations(enter, exit)
            .replace(id, fragment)
            .setReorderingAllowed(true)
            .commitAllowingStateLoss()
    }

    /** Replaces [from] by [to] in the container [from] sits in. */
    fun startFragmentWithAnimator(from: Fragment, to: Fragment, @AnimRes enter: Int, @AnimRes exit: Int) {
        from.parentFragmentManager.beginTransaction()
            .setCustomAnimations(enter, exit)
            .replace(from.id, to)
            .setReorderingAllowed(true)
            .commitAllowingStateLoss()
    }

    /**
     * Runs [onAction] whenever a fragment result with the key [action] is set on this FragmentManager,
     * while this fragment is at least started.
     */
    fun FragmentManager.setFragmentManagerObserver(action: String, onAction: () -> Unit) {
        setFragmentResultListener(action, this@BaseFragment) { _, _ -> onAction() }
    }
}
