package com.dalnetor.lumba;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG).
 */
final class Audioplayer_1588841059_04edf20c23$19 implements Runnable {
    final Audioplayer_1588841059_04edf20c23 audioplayer;

    Audioplayer_1588841059_04edf20c23$19(Audioplayer_1588841059_04edf20c23 audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, 1).show();
    }
}
