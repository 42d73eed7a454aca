/*
 * Reads a track's title, artist, album and genre tags from a MediaMetadataRetriever into an
 * immutable value in which a missing tag is an empty string.
 */
package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track; a missing tag is "".
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String genre;

    private TrackInfo(String title, String artist, String album, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /** The tags of the retriever's track, or null when it has none of them. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        // extractMetadata gives null for a tag the track lacks. Only when all four are null is
        // there nothing to report, so a track with just a title yields that title and three empty
        // strings.
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        if (title == null && artist == null && album == null && genre == null) {
            return null;
        }
        return new TrackInfo(title == null ? "" : title, artist == null ? "" : artist,
                album == null ? "" : album, genre == null ? "" : genre);
    }
}
