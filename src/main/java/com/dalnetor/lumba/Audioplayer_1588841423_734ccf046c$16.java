package com.dalnetor.lumba;

/**
 * Listener bound to one AudioItem; results go to access$3300 along with that item.
 */
final class Audioplayer_1588841423_734ccf046c$16 implements TrackLookup.TrackLookupListener {
    final AudioItem val$item;
    final Audioplayer_1588841423_734ccf046c this$0;

    @Override
    public final void onResult(TrackLookupResult trackloolupresult)
    {
        Audioplayer_1588841423_734ccf046c.access$3300(this$0, val$item, trackloolupresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message in lookupError; other errors are dropped.
        if (i == -3 || i == -1)
        {
            this$0.lookupError = s;
        }
    }

    Audioplayer_1588841423_734ccf046c$16(Audioplayer_1588841423_734ccf046c audioplayer_1588841423_734ccf046c, AudioItem audioitem)
    {
        this$0 = audioplayer_1588841423_734ccf046c;
        val$item = audioitem;
    }
}
