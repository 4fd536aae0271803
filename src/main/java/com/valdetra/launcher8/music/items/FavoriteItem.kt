/*
 * The same row as AudioItem, but a tap plays within list 3.
 */
package com.valdetra.launcher8.music.items

/**
 * A row of MusicBrowser's favorites list (list 3).
 */
class FavoriteItem : AudioItem() {
    override val listId = 3
}
