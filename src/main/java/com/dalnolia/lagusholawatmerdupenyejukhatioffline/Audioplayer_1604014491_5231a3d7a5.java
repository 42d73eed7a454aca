/*
 * A player screen that reuses the base player and plugs its own playlist manager and its own
 * track-info pieces into the base's hook methods. The base calls loadIntent, actionPrefix,
 * managerClass and the playlist accessors when it loads, listens and expands, so this screen's
 * playlist traffic goes through its own manager and file. When a track loads, TrackLoadForwarder
 * hands it to the base's handleTrackResult. That method reads the tags in the background and then
 * runs one of the three pieces on the main thread. Those pieces fill the info fields, including
 * infoGenre and infoDescription, which trackInfoText formats into dialog 2.
 */
package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

import android.content.Intent;
import android.widget.Toast;

/**
 * The second player screen: the first one with its own playlist manager, and a track info that
 * takes the title and description from the playlist and adds the genre.
 */
public class Audioplayer_1604014491_5231a3d7a5 extends Audioplayer_1611909761_c0f0f9e6b1 {
    /**
     * These are set by the info pieces below and read by trackInfoText. They start empty so the
     * text can be formatted before any track has been read.
     */
    String infoGenre = "";
    String infoDescription = "";

    @Override
    Intent loadIntent() {
        // playlistFile() takes this class's simple name, so this screen keeps its playlist in
        // "playlist_Audioplayer_1604014491_5231a3d7a5", apart from the base screen's file.
        return Audioplayer_1604014491_5231a3d7a5_PlaylistManager.loadIntent(this, playlistFile());
    }

    @Override
    String actionPrefix() {
        // The base uses this prefix for its broadcast filter and for the EXPAND action, so only
        // this manager's broadcasts reach this screen.
        return Audioplayer_1604014491_5231a3d7a5_PlaylistManager.getPackagePrefix();
    }

    @Override
    Class<?> managerClass() {
        return Audioplayer_1604014491_5231a3d7a5_PlaylistManager.class;
    }

    @Override
    void setLoadedPlaylist(Playlist playlist) {
        Audioplayer_1604014491_5231a3d7a5_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    Playlist loadedPlaylist() {
        return Audioplayer_1604014491_5231a3d7a5_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    TrackLoader.TrackLoadListener trackLoadListener(AudioItem item) {
        // loadTrack calls this on each tap, so every listener carries the item that was tapped.
        return new TrackLoadForwarder(this, item);
    }

    /**
     * The base's readTrack creates these on its background thread. onPostExecute then runs them on
     * the main thread.
     */
    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new TrackDetailsCallback(this, item);
    }

    @Override
    Runnable tagsUnreadable(AudioItem item) {
        return new ShowBlankDetailsRunnable(this, item);
    }

    @Override
    Runnable trackUnreadable() {
        return new ShowInfoErrorRunnable(this);
    }

    @Override
    String trackInfoText() {
        // Unlike the base text, this one leaves out infoSource and adds the genre and description.
        // The argument order must match the placeholders of R.string.track_info_details.
        return getString(R.string.track_info_details, infoTitle, infoDescription, infoArtist, infoAlbum, infoGenre, infoExtra);
    }

    /**
     * Forwards a loaded track to the outer class along with the AudioItem captured when the listener
     * was created.
     */
    static final class TrackLoadForwarder implements TrackLoader.TrackLoadListener {
        final Audioplayer_1604014491_5231a3d7a5 outer;
        final AudioItem audioItem;

        TrackLoadForwarder(Audioplayer_1604014491_5231a3d7a5 outer, AudioItem audioItem) {
            this.outer = outer;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackLoaded(TrackResult trackResult) {
            // handleTrackResult stores the result's path on both the item and trackPath, which
            // readTrack and playPause then use.
            Audioplayer_1604014491_5231a3d7a5.handleTrackResult(outer, audioItem, trackResult);
        }

        @Override
        public final void onLoadFailed(String failMessage, int errorStatus) {
            // Only statuses -3 and -1 record the message in errorMessage. Any other failure is
            // ignored.
            switch (errorStatus) {
                case -3: case -1:
                    // loadTrack cleared errorMessage, so only this load's message is stored here,
                    // where showErrorMessage can read it.
                    outer.errorMessage = failMessage;
                    break;
            }
        }
    }

    static final class TrackDetailsCallback implements TrackInfoCallback {
        final Audioplayer_1604014491_5231a3d7a5 outer;
        final AudioItem audioItem;

        TrackDetailsCallback(Audioplayer_1604014491_5231a3d7a5 outer, AudioItem audioItem) {
            this.outer = outer;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown.
            outer.removeDialog(3);
            // This hides the loading view. onPostExecute has already hidden it, so a second hide
            // changes nothing.
            Audioplayer_1604014491_5231a3d7a5.dismissProgress(outer);
            // Title and description always come from audioItem. Artist, album and genre come from
            // trackInfo, or are blank when it is null. The comment is always blank.
            outer.infoTitle = audioItem.title;
            if (trackInfo != null) {
                outer.infoArtist = trackInfo.artist;
                outer.infoAlbum = trackInfo.album;
                outer.infoGenre = trackInfo.genre;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }
            outer.infoExtra = "";
            outer.infoDescription = audioItem.description;
            // This runs after infoTitle is set, so now_playing shows the new title, or infoSource
            // when the title is empty.
            Audioplayer_1604014491_5231a3d7a5.refreshTrackView(outer);
            // Unlike the fallback runnable, trackReady is set before resetPlayback runs.
            outer.trackReady = true;
            Audioplayer_1604014491_5231a3d7a5.resetPlayback(outer);
            // showDialog(2) runs the base's onPrepareDialog, which reads the fields and trackReady
            // set above, so the play button is enabled.
            outer.showDialog(2);
        }
    }

    static final class ShowBlankDetailsRunnable implements Runnable {
        final Audioplayer_1604014491_5231a3d7a5 outer;
        final AudioItem audioItem;

        ShowBlankDetailsRunnable(Audioplayer_1604014491_5231a3d7a5 outer, AudioItem audioItem) {
            this.outer = outer;
            this.audioItem = audioItem;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            Audioplayer_1604014491_5231a3d7a5.dismissProgress(outer);
            // Releasing the player here makes the next play tap build a new player for the new
            // trackPath.
            Audioplayer_1604014491_5231a3d7a5.resetPlayback(outer);
            outer.infoTitle = audioItem.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoExtra = "";
            outer.infoDescription = audioItem.description;
            Audioplayer_1604014491_5231a3d7a5.refreshTrackView(outer);
            // This must be set before showDialog(2), or onPrepareDialog would leave the play
            // button disabled.
            outer.trackReady = true;
            outer.showDialog(2);
        }
    }

    static final class ShowInfoErrorRunnable implements Runnable {
        final Audioplayer_1604014491_5231a3d7a5 outer;

        ShowInfoErrorRunnable(Audioplayer_1604014491_5231a3d7a5 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // trackReady stays false, as loadTrack left it, so playPause ignores taps until
            // another track loads.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
        }
    }
}
