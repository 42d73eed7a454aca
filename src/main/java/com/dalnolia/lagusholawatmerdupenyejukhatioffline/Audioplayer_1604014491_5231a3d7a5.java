package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

import android.content.Intent;

/**
 * The second player screen: the first one with its own playlist manager, and a track info that
 * takes the title and description from the playlist and adds the genre.
 */
public class Audioplayer_1604014491_5231a3d7a5 extends Audioplayer_1611909761_c0f0f9e6b1 {
    String infoGenre = "";
    String infoDescription = "";

    @Override
    Intent loadIntent() {
        return Audioplayer_1604014491_5231a3d7a5_PlaylistManager.loadIntent(this, playlistFile());
    }

    @Override
    String actionPrefix() {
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
        return new Audioplayer_1604014491_5231a3d7a5$16(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1604014491_5231a3d7a5$17(this, item);
    }

    @Override
    Runnable tagsUnreadable(AudioItem item) {
        return new Audioplayer_1604014491_5231a3d7a5$18(this, item);
    }

    @Override
    Runnable trackUnreadable() {
        return new Audioplayer_1604014491_5231a3d7a5$19(this);
    }

    @Override
    String trackInfoText() {
        return getString(R.string.track_info_details, infoTitle, infoDescription, infoArtist, infoAlbum, infoGenre, infoExtra);
    }
}
