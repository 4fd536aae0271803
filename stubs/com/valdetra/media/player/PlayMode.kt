// Working replacement for the media app's client library: the player's play modes, in the order
// the mode button steps through them.
package com.valdetra.media.player

enum class PlayMode {
    /** Through the list once, stop after the last item. */
    LIST,
    /** Through the list, starting again after the last item. */
    LOOP,
    /** The current item over and over. */
    SINGLE,
    /** A random item of the list after each one. */
    SHUFFLE;

    fun next(): PlayMode = entries[(ordinal + 1) % entries.size]
}
