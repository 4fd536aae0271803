// Working replacement for the radio app's client library: a station record of the radio provider
// (content://com.valdetra.radio: table "station" by city and frequency, or table "local_assert",
// the stations with local cover files), also used for a tuner channel shown in a list.
package com.valdetra.radio.entities;

public class RadioStation {
    private Integer id;
    private Integer freq;
    private String title;
    private String cover;
    private String url;
    private boolean favorite;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /** Frequency in the tuner's units (10 kHz for FM, e.g. 8750; kHz for AM). */
    public Integer getFreq() {
        return freq;
    }

    public void setFreq(Integer freq) {
        this.freq = freq;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Cover: a skin drawable name or an image file path. */
    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    /** Stream url of the station's online counterpart, if any. */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean getFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    @Override
    public String toString() {
        return "RadioStation{id=" + id + ", freq=" + freq + ", title=" + title + ", cover=" + cover
                + ", url=" + url + ", favorite=" + favorite + "}";
    }
}
