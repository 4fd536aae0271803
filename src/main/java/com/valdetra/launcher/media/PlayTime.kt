/*
 * Published by MediaManager as mPlayTime, which clamps the position to 0..duration; NONE has no
 * known length.
 */
package com.valdetra.launcher.media

/**
 * Length of the current item and how far it has played, both in milliseconds. Items of unknown
 * length (streams, nothing playing) are not valid.
 */
data class PlayTime(
    val duration: Long,
    val currentTimeMs: Long,
) {
    val isValid: Boolean
        get() = duration > 0

    companion object {
        val NONE = PlayTime(0, 0)
    }
}
