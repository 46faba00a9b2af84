package com.dalnetor.lumba;

final class Audioplayer_1588840249_633ffd6a79$17 implements
		TrackInfoCallback {
	final Audioplayer_1588840249_633ffd6a79 audioplayer;
	final AudioItem item;

	Audioplayer_1588840249_633ffd6a79$17(
			Audioplayer_1588840249_633ffd6a79 outer, AudioItem audioItem) {
		this.audioplayer = outer;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown. A null result still opens the dialog, with
		// artist, album and genre left empty.
		this.audioplayer.removeDialog(3);
		this.audioplayer.access$5300(this.audioplayer);
		this.audioplayer.trackInfoTitle = this.item.title;
		if (trackinfo != null) {
			this.audioplayer.trackInfoArtist = trackinfo.artist;
			this.audioplayer.trackInfoAlbum = trackinfo.album;
			this.audioplayer.trackInfoGenre = trackinfo.genre;
		} else {
			this.audioplayer.trackInfoArtist = "";
			this.audioplayer.trackInfoAlbum = "";
			this.audioplayer.trackInfoGenre = "";
		}
		// The comment field is always cleared, whether or not track info arrived.
		this.audioplayer.trackInfoComment = "";
		this.audioplayer.trackInfoLocation = this.item.source;
		this.audioplayer.access$5100(this.audioplayer);
		this.audioplayer.showingTrackInfo = true;
		this.audioplayer.access$5500(this.audioplayer);
		this.audioplayer.showDialog(2);
	}
}
