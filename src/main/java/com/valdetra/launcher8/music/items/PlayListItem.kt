/*
 * The same row as AudioItem, but a tap plays within list 1.
 */
package com.valdetra.launcher8.music.items

/**
 * A row of MusicBrowser's play list (list 1).
 */
class PlayListItem : AudioItem() {
    override val listId = 1
}
