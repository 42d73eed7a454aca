/*
 * Switches the player to a loaded track without metadata. It closes dialog 3, dismisses progress
 * and resets playback, then takes the source and path from the item and blanks the title, artist,
 * album and extra fields. It refreshes the view and marks the track ready before showing dialog 2.
 */
package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

final class ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1611909761_c0f0f9e6b1 player;
    final AudioItem item;

    ShowTrackInfoRunnable(Audioplayer_1611909761_c0f0f9e6b1 audioplayer, AudioItem audio) {
        this.player = audioplayer;
        item = audio;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Audioplayer_1611909761_c0f0f9e6b1.dismissProgress(this.player);
        Audioplayer_1611909761_c0f0f9e6b1.resetPlayback(this.player);
        this.player.infoSource = item.source;
        this.player.infoTitle = "";
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoExtra = "";
        this.player.trackPath = item.path;
        Audioplayer_1611909761_c0f0f9e6b1.refreshTrackView(this.player);
        this.player.trackReady = true;
        this.player.showDialog(2);
    }
}
