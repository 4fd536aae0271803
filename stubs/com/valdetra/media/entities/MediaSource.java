// Working replacement for the media app's client library: one playable item of the media
// provider (an audio file or an online radio stream), as read from content://com.valdetra.media.
package com.valdetra.media.entities;

import java.util.Objects;

public class MediaSource {
    private final Long id;
    private final String path;
    private final String displayName;
    private final String artist;
    private final Integer duration;
    private boolean favorite;

    public MediaSource(Long id, String path, String displayName, String artist, Integer duration,
            boolean favorite) {
        this.id = id;
        this.path = path;
        this.displayName = displayName;
        this.artist = artist;
        this.duration = duration;
        this.favorite = favorite;
    }

    /** Row id in the media provider. */
    public Long getId() {
        return id;
    }

    /** File path of an audio file, or the stream url of an online station. */
    public String getPath() {
        return path;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getArtist() {
        return artist;
    }

    /** Length in milliseconds; null when unknown (streams). */
    public Integer getDuration() {
        return duration;
    }

    public boolean getFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /** The same item of the provider: same kind, row id and path; the favourite flag is state. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MediaSource other = (MediaSource) o;
        return Objects.equals(id, other.id) && Objects.equals(path, other.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, path);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ", path=" + path + ", name=" + displayName
                + ", artist=" + artist + ", duration=" + duration + ", favorite=" + favorite + "}";
    }
}
