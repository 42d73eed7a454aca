/*
 * When a track-info lookup fails, this runnable closes the player's dialog 3 and shows a long
 * toast with the unable_to_get_track_info message.
 */
package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

import android.widget.Toast;

final class ShowLoadErrorRunnable implements Runnable {
    final Audioplayer_1611909761_c0f0f9e6b1 player;

    ShowLoadErrorRunnable(Audioplayer_1611909761_c0f0f9e6b1 audioplayer) {
        this.player = audioplayer;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
