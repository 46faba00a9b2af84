package com.dalnetor.lumba;

import android.widget.Toast;

final class Audioplayer_1588837093_3afd6ae740$19
    implements Runnable {

  final /* synthetic */ Audioplayer_1588837093_3afd6ae740 this$0;

  Audioplayer_1588837093_3afd6ae740$19(final Audioplayer_1588837093_3afd6ae740 this$0) {
    super();
    this.this$0 = this$0;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
