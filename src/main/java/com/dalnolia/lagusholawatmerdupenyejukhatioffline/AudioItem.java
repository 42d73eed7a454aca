package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public final String title;
    public final String description;
    /** The file as the playlist lists it: an asset name or an http(s) URL. */
    public final String source;
    public final String type;
    /** Where the track is on this device once loaded. */
    public String path;

    AudioItem(String title, String description, String source, String type) {
        this.title = title;
        this.description = description;
        this.source = source;
        this.type = type;
    }
}
