package com.dalnetor.lumba;

/**
 * Ties a lookup to the AudioItem it was started for, so the result reaches the outer instance
 * together with that item.
 */
final class Audioplayer_1588837093_3afd6ae740$16
    implements TrackLookup.TrackLookupListener {

  final /* synthetic */ Audioplayer_1588837093_3afd6ae740 this$0;
  final /* synthetic */ AudioItem val$item;

  Audioplayer_1588837093_3afd6ae740$16
        (final Audioplayer_1588837093_3afd6ae740 this$0, final AudioItem item) {
    super();
    this.this$0 = this$0;
    this.val$item = item;
  }

  @Override
  public final void onResult(TrackLookupResult result) {
    Audioplayer_1588837093_3afd6ae740.access$3300(this.this$0,
        this.val$item, result);
  }

  @Override
  public final void onError(String message, int result) {
    // Only these result codes keep the message.
    if (result == -3 || result == -1)
      {
        // Any other result code leaves the stored lookupMessage unchanged.
        this.this$0.lookupMessage = message;
      }
  }
}
