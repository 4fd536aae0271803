// Working replacement for the syu recyclerview library's linear layout manager: the launcher's vertical
// lists, laid out by AndroidX's LinearLayoutManager (callers cast it back to LinearLayoutManager).
package syu.recyclerview.layoutmanager

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

class JLinearLayoutManager(context: Context) : LinearLayoutManager(context)
