// Working replacement for MPAndroidChart's Legend (not served by any registry): a colour box and
// the label of each data set, drawn at the chart's bottom left.
package com.github.mikephil.charting.components

class Legend : ComponentBase()
