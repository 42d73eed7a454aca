/*
 * Connects a TrackLoader to the player for one item. Successful results are passed, together with
 * the item, to handleTrackResult. On failure, the message is stored in the player only for codes
 * -3 and -1; any other code is ignored.
 */
package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

final class TrackLoadListenerAdapter implements TrackLoader.TrackLoadListener {
    final Audioplayer_1611909761_c0f0f9e6b1 player;
    final AudioItem item;

    TrackLoadListenerAdapter(Audioplayer_1611909761_c0f0f9e6b1 audioPlayer, AudioItem audio) {
        this.player = audioPlayer;
        item = audio;
    }

    @Override
    public final void onTrackLoaded(TrackResult result) {
        Audioplayer_1611909761_c0f0f9e6b1.handleTrackResult(player, item, result);
    }

    @Override
    public final void onLoadFailed(String errorMsg, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            player.errorMessage = errorMsg;
        }
    }
}
