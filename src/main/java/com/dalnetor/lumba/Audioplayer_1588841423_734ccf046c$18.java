package com.dalnetor.lumba;

/**
 * Shows the same dialog as the callback without any track info. Only the title and description are
 * filled, both from the item.
 */
final class Audioplayer_1588841423_734ccf046c$18
    implements Runnable
{

    final AudioItem val$item;
    final Audioplayer_1588841423_734ccf046c this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1588841423_734ccf046c.access$5300(this$0);
        Audioplayer_1588841423_734ccf046c.access$5500(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audioplayer_1588841423_734ccf046c.access$5100(this$0);
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }

    Audioplayer_1588841423_734ccf046c$18(Audioplayer_1588841423_734ccf046c audioplayer_1588841423_734ccf046c, AudioItem audioitem)
    {
        this$0 = audioplayer_1588841423_734ccf046c;
        val$item = audioitem;
    }
}
