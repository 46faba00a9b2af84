package com.dalnetor.lumba;

/**
 * Listener for a lookup on one item. Only error codes -3 and -1 keep the message in lookupError.
 * Other codes are ignored.
 */
final class Audioplayer_1588841059_04edf20c23$16 implements TrackLookup.TrackLookupListener {
    final Audioplayer_1588841059_04edf20c23 audioplayer;
    final AudioItem item;

    Audioplayer_1588841059_04edf20c23$16(Audioplayer_1588841059_04edf20c23 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onResult(TrackLookupResult trackLookupResult) {
        Audioplayer_1588841059_04edf20c23.access$3300(this.audioplayer, this.item, trackLookupResult);
    }

    @Override
    public final void onError(String str, int i) {
        if (i == -3 || i == -1) {
            this.audioplayer.lookupError = str;
        }
    }
}
