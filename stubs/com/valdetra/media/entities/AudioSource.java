// Working replacement for the media app's client library: an audio file row of the media
// provider (table "audio" of content://com.valdetra.media).
package com.valdetra.media.entities;

public class AudioSource extends MediaSource {
    public AudioSource(Long id, String path, String displayName, String artist, Integer duration,
            boolean favorite) {
        super(id, path, displayName, artist, duration, favorite);
    }
}
