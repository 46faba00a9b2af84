package com.dalnetor.lumba;

/**
 * Used when no track info is available. It keeps only the item's title and path, clears the other
 * fields, marks info pending and shows dialog 2.
 */
final class Audioplayer_1588841059_04edf20c23$18 implements Runnable {
    final Audioplayer_1588841059_04edf20c23 audioplayer;
    final AudioItem item;

    Audioplayer_1588841059_04edf20c23$18(Audioplayer_1588841059_04edf20c23 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        Audioplayer_1588841059_04edf20c23.access$5300(this.audioplayer);
        Audioplayer_1588841059_04edf20c23.access$5500(this.audioplayer);
        this.audioplayer.trackTitle = this.item.title;
        this.audioplayer.trackArtist = "";
        this.audioplayer.trackAlbum = "";
        this.audioplayer.trackGenre = "";
        this.audioplayer.trackComment = "";
        this.audioplayer.trackPath = this.item.source;
        Audioplayer_1588841059_04edf20c23.access$5100(this.audioplayer);
        this.audioplayer.trackInfoPending = true;
        this.audioplayer.showDialog(2);
    }
}
