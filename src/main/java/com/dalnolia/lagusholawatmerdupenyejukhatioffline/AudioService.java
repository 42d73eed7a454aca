package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

/**
 * Keeps the playlist that a playlist manager last loaded or expanded.
 */
final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
