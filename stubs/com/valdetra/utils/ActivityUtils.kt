// Working replacement for the maker's utility library (com.valdetra.utils): starting an activity
// where a missing app or a refused start is logged instead of thrown.
package com.valdetra.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.util.Log

object ActivityUtils {
    private const val TAG = "ActivityUtils"

    /** Starts the launch activity of packageName. */
    @JvmStatic
    fun startActivitySafely(context: Context, packageName: String) {
        val intent = context.packageManager.getLaunchIntentForPackage(packageName)
        if (intent == null) {
            Log.w(TAG, "no launch activity in $packageName")
            return
        }
        startActivitySafely(context, intent)
    }

    /** Starts intent in a new task when context is not an activity. */
    @JvmStatic
    fun startActivitySafely(context: Context, intent: Intent) {
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "cannot start $intent", e)
        } catch (e: SecurityException) {
            Log.w(TAG, "not allowed to start $intent", e)
        }
    }
}
