package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

import android.widget.Toast;

final class Audioplayer_1604014491_5231a3d7a5$19 implements Runnable {
	final Audioplayer_1604014491_5231a3d7a5 outer;
Audioplayer_1604014491_5231a3d7a5$19(Audioplayer_1604014491_5231a3d7a5 outer){
		this.outer = outer;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
