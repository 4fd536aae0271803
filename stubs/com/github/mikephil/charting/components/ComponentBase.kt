// Working replacement for MPAndroidChart's chart component base (not served by any registry): a part
// of the chart that can be switched off, with its text colour and size (pixels).
package com.github.mikephil.charting.components

import android.content.res.Resources
import android.graphics.Color

abstract class ComponentBase {
    var isEnabled = true
    var textColor = Color.BLACK
    var textSize = 10f * Resources.getSystem().displayMetrics.density
}
