// Working replacement for the media app's client library: MediaFiles holds the marker the media
// scanner writes into a tag (artist, album, title) that the file does not carry.
package com.valdetra.media

object MediaFiles {
    const val UNKNOWN = "<unknown>"
}
