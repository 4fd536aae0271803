// Working replacement for the syu system UI helper: hides the status and navigation bars of the window
// that holds [view] (a swipe shows them for a moment) and shows them again.
package syu.utils

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class SystemUiHider(private val view: View) {

    fun setup() {
        ViewCompat.getWindowInsetsController(view)?.run {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    fun clear() {
        ViewCompat.getWindowInsetsController(view)?.show(WindowInsetsCompat.Type.systemBars())
    }
}
