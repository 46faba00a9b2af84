package com.dalnetor.lumba;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a toast instead of the info dialog.
 */
final class Audioplayer_1588841423_734ccf046c$19
    implements Runnable
{

    final Audioplayer_1588841423_734ccf046c this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1588841423_734ccf046c$19(Audioplayer_1588841423_734ccf046c audioplayer_1588841423_734ccf046c)
    {
        this$0 = audioplayer_1588841423_734ccf046c;
    }
}
