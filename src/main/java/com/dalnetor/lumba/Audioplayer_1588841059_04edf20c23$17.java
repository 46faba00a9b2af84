package com.dalnetor.lumba;

/**
 * Fills the player's track fields for one item. Title and path always come from the item. Artist,
 * album and genre are empty strings when trackInfo is null, and the comment is always cleared.
 */
final class Audioplayer_1588841059_04edf20c23$17 implements TrackInfoCallback {
    final Audioplayer_1588841059_04edf20c23 audioplayer;
    final AudioItem item;

    Audioplayer_1588841059_04edf20c23$17(Audioplayer_1588841059_04edf20c23 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audioplayer.removeDialog(3);
        Audioplayer_1588841059_04edf20c23.access$5300(this.audioplayer);
        this.audioplayer.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.audioplayer.trackArtist = trackInfo.artist;
            this.audioplayer.trackAlbum = trackInfo.album;
            this.audioplayer.trackGenre = trackInfo.genre;
        } else {
            this.audioplayer.trackArtist = "";
            this.audioplayer.trackAlbum = "";
            this.audioplayer.trackGenre = "";
        }
        this.audioplayer.trackComment = "";
        this.audioplayer.trackPath = this.item.source;
        Audioplayer_1588841059_04edf20c23.access$5100(this.audioplayer);
        // Set before access$5500 and showDialog(2). In $18 access$5500 runs before the fields are
        // filled.
        this.audioplayer.trackInfoPending = true;
        Audioplayer_1588841059_04edf20c23.access$5500(this.audioplayer);
        this.audioplayer.showDialog(2);
    }
}
