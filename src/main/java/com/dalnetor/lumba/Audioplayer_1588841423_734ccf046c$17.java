package com.dalnetor.lumba;

/**
 * Fills the info fields for one item, then replaces dialog 3 with dialog 2.
 */
final class Audioplayer_1588841423_734ccf046c$17 implements TrackInfoCallback {
    final AudioItem val$item;
    final Audioplayer_1588841423_734ccf046c this$0;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audioplayer_1588841423_734ccf046c.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        // A null trackinfo still shows the dialog, with empty artist, album and year.
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        // The comment is always empty. Title and description always come from the item, never from
        // trackinfo.
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audioplayer_1588841423_734ccf046c.access$5100(this$0);
        this$0.trackInfoShown = true;
        Audioplayer_1588841423_734ccf046c.access$5500(this$0);
        this$0.showDialog(2);
    }

    Audioplayer_1588841423_734ccf046c$17(Audioplayer_1588841423_734ccf046c audioplayer_1588841423_734ccf046c, AudioItem audioitem)
    {
        this$0 = audioplayer_1588841423_734ccf046c;
        val$item = audioitem;
    }
}
