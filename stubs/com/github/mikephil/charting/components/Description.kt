// Working replacement for MPAndroidChart's Description (not served by any registry): a text drawn
// at the chart's bottom right.
package com.github.mikephil.charting.components

class Description : ComponentBase() {
    /**
     * Starts empty here, so LineChart draws no description until text is set; MPAndroidChart's
     * Description starts with a placeholder label.
     */
    var text = ""
}
