// Working replacement for the syu recyclerview library's grid layout manager: the launcher's app grids,
// laid out by AndroidX's GridLayoutManager with the given number of columns.
package syu.recyclerview.layoutmanager

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

class JGridLayoutManager(context: Context, spanCount: Int) : GridLayoutManager(context, spanCount)
