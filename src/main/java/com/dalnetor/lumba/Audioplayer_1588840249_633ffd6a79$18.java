package com.dalnetor.lumba;

final class Audioplayer_1588840249_633ffd6a79$18 implements Runnable {
	final Audioplayer_1588840249_633ffd6a79 audioplayer;
	final AudioItem item;

	Audioplayer_1588840249_633ffd6a79$18(
			Audioplayer_1588840249_633ffd6a79 outer, AudioItem audioItem) {
		this.audioplayer = outer;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// This fills the same fields as the track-info callback but with no lookup data.
		// access$5500 runs here before the fields are set.
		this.audioplayer.removeDialog(3);
		this.audioplayer.access$5300(this.audioplayer);
		this.audioplayer.access$5500(this.audioplayer);
		this.audioplayer.trackInfoTitle = this.item.title;
		this.audioplayer.trackInfoArtist = "";
		this.audioplayer.trackInfoAlbum = "";
		this.audioplayer.trackInfoGenre = "";
		this.audioplayer.trackInfoComment = "";
		this.audioplayer.trackInfoLocation = this.item.source;
		this.audioplayer.access$5100(this.audioplayer);
		this.audioplayer.showingTrackInfo = true;
		// Dialog 2 is shown only after every field has been set.
		this.audioplayer.showDialog(2);
	}
}
