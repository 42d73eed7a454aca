package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

final class Audioplayer_1604014491_5231a3d7a5$18 implements Runnable {
	final Audioplayer_1604014491_5231a3d7a5 outer;
	final AudioItem audioItem;
Audioplayer_1604014491_5231a3d7a5$18(Audioplayer_1604014491_5231a3d7a5 outer, AudioItem audioItem){
		this.outer = outer;
		this.audioItem = audioItem;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1604014491_5231a3d7a5.dismissProgress(outer);
		Audioplayer_1604014491_5231a3d7a5.resetPlayback(outer);
		outer.infoTitle = audioItem.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoExtra = "";
		outer.infoDescription = audioItem.description;
		Audioplayer_1604014491_5231a3d7a5.refreshTrackView(outer);
		outer.trackReady = true;
		outer.showDialog(2);
		return;
	}
}
