package com.dalnetor.lumba;

final class Audioplayer_1588840249_633ffd6a79$16 implements TrackLookup.TrackLookupListener {
	final Audioplayer_1588840249_633ffd6a79 audioplayer;
	final AudioItem item;

	Audioplayer_1588840249_633ffd6a79$16(
			Audioplayer_1588840249_633ffd6a79 outer, AudioItem audioItem) {
		this.audioplayer = outer;
		this.item = audioItem;
	}

	@Override
	public final void onResult(TrackLookupResult tlres) {
		audioplayer.access$3300(this.audioplayer, this.item, tlres);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep the message. Other error codes are ignored.
		if (code == -3 || code == -1) {
			this.audioplayer.trackInfoError = message;
		}
	}
}
