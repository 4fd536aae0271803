// Stand-in for the system's task-embedding view (com.valdetra.embed): the area where the system
// draws the embedded app's task. The stand-in has no task surface; it takes the touches that
// would go to the embedded app.
package com.valdetra.embed

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout

class EmbeddedTaskView(context: Context) : FrameLayout(context) {

    /** The scale the system draws the embedded task at. */
    var scalingFactor = 1f

    /** Whether touches go to the embedded app; when false they fall through to the views below. */
    var handleTouch = true

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean = handleTouch
}
