package com.dalnetor.lumba;

import android.widget.Toast;

final class Audioplayer_1588840249_633ffd6a79$19 implements Runnable {
	final Audioplayer_1588840249_633ffd6a79 audioplayer;

	Audioplayer_1588840249_633ffd6a79$19(
			Audioplayer_1588840249_633ffd6a79 outer) {
		this.audioplayer = outer;
	}

	@Override
	public final void run() {
		this.audioplayer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
		Toast
				.makeText(this.audioplayer, R.string.unable_to_get_track_info,
						1).show();
	}
}
