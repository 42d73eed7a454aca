package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

final class Audioplayer_1604014491_5231a3d7a5$17 implements TrackInfoCallback {
	final Audioplayer_1604014491_5231a3d7a5 outer;
	final AudioItem audioItem;
Audioplayer_1604014491_5231a3d7a5$17(Audioplayer_1604014491_5231a3d7a5 outer, AudioItem audioItem){
		this.outer = outer;
		this.audioItem = audioItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		Audioplayer_1604014491_5231a3d7a5.dismissProgress(outer);
		// Title and description always come from audioItem. Artist, album and genre come from
		// trackInfo, or are blank when it is null. The comment is always blank.
		outer.infoTitle = audioItem.title;
		if (trackInfo != null){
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
		Audioplayer_1604014491_5231a3d7a5.refreshTrackView(outer);
		// Unlike the fallback runnable, trackReady is set before resetPlayback runs.
		outer.trackReady = true;
		Audioplayer_1604014491_5231a3d7a5.resetPlayback(outer);
		outer.showDialog(2);
		return;
	}
}
