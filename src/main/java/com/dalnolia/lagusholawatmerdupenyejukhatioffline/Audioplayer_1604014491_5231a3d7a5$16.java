package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

/**
 * Forwards a loaded track to the outer class along with the AudioItem captured when the listener
 * was created.
 */
final class Audioplayer_1604014491_5231a3d7a5$16 implements TrackLoader.TrackLoadListener {
	final Audioplayer_1604014491_5231a3d7a5 outer;
	final AudioItem audioItem;
Audioplayer_1604014491_5231a3d7a5$16(Audioplayer_1604014491_5231a3d7a5 outer, AudioItem audioItem){
		this.outer = outer;
		this.audioItem = audioItem;
	}
	@Override
	public final void onTrackLoaded(TrackResult trackResult){
		Audioplayer_1604014491_5231a3d7a5.handleTrackResult(outer, audioItem, trackResult);
	}
	@Override
	public final void onLoadFailed(String failMessage, int errorStatus) {
		// Only statuses -3 and -1 record the message in errorMessage. Any other failure is
		// ignored.
		switch (errorStatus){
			case (-3): case (-1):
				outer.errorMessage = failMessage;
				break;
		}
	}
}
