/*
 * Receives the result of a track-info lookup and applies it to the player. When info is non-null,
 * the title, artist and album come from it; otherwise they are blanked. The extra field is always
 * cleared, and the source and path come from the item. The view is refreshed and the track marked
 * ready before playback is reset and dialog 2 is shown.
 */
package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

final class TrackInfoAdapter implements TrackInfoCallback {
    final Audioplayer_1611909761_c0f0f9e6b1 player;
    final AudioItem item;

    TrackInfoAdapter(Audioplayer_1611909761_c0f0f9e6b1 audioplayer, AudioItem audio) {
        this.player = audioplayer;
        item = audio;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.player.removeDialog(3);
        Audioplayer_1611909761_c0f0f9e6b1.dismissProgress(this.player);
        this.player.infoSource = item.source;
        if (info != null) {
            this.player.infoTitle = info.title;
            this.player.infoArtist = info.artist;
            this.player.infoAlbum = info.album;
        } else {
            this.player.infoTitle = "";
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
        }
        this.player.infoExtra = "";
        this.player.trackPath = item.path;
        Audioplayer_1611909761_c0f0f9e6b1.refreshTrackView(this.player);
        this.player.trackReady = true;
        Audioplayer_1611909761_c0f0f9e6b1.resetPlayback(this.player);
        this.player.showDialog(2);
    }
}
