// Working replacement for the media app's client library: an online radio station row of the
// media provider (table "radio" of content://com.valdetra.media); the path is the stream url.
package com.valdetra.media.entities;

public class RadioSource extends MediaSource {
    private final String title;
    private final String country;
    private final String local;
    private final String type;
    private final String icon;

    public RadioSource(Long id, String path, String title, String country, String local,
            String type, String icon, boolean favorite) {
        super(id, path, title, null, null, favorite);
        this.title = title;
        this.country = country;
        this.local = local;
        this.type = type;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public String getCountry() {
        return country;
    }

    /** Region or city inside the country. */
    public String getLocal() {
        return local;
    }

    /** Genre of the station, e.g. "News". */
    public String getType() {
        return type;
    }

    /** Icon name in the skin, e.g. "fm_news.png". */
    public String getIcon() {
        return icon;
    }
}
