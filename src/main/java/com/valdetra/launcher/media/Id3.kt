/*
 * Immutable snapshot that MediaManager publishes through mId3; NONE stands for no followed
 * session, with both texts null.
 */
package com.valdetra.launcher.media

import android.media.session.PlaybackState

/**
 * What the followed session is playing: its title and artist, and its PlaybackState state
 * (PlaybackState.STATE_PLAYING is 3).
 */
data class Id3(
    val title: CharSequence?,
    val artist: CharSequence?,
    val playState: Int,
) {
    companion object {
        val NONE = Id3(null, null, PlaybackState.STATE_NONE)
    }
}
