/*
 * Snapshot of the session owner's package, label and icon; NONE carries the empty package, so
 * isValid() is false for it.
 */
package com.valdetra.launcher.media

import android.graphics.drawable.Drawable

/**
 * The app that owns the followed media session. An empty package means no session is followed.
 */
data class MediaApp(
    val packageName: String,
    val appTitle: CharSequence?,
    val appIcon: Drawable?,
) {
    fun isValid(): Boolean = packageName.isNotEmpty()

    companion object {
        val NONE = MediaApp("", null, null)
    }
}
