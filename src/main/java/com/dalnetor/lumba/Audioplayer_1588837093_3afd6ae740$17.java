package com.dalnetor.lumba;

  final class Audioplayer_1588837093_3afd6ae740$17
      implements TrackInfoCallback {

    final /* synthetic */ Audioplayer_1588837093_3afd6ae740 this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1588837093_3afd6ae740$17
        (final Audioplayer_1588837093_3afd6ae740 this$0, final AudioItem item) {
      super();
      this.this$0 = this$0;
      this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
      this.this$0.removeDialog(3);
      Audioplayer_1588837093_3afd6ae740.access$5300(this.this$0);
      this.this$0.editTitle = this.val$item.title;
      if (result != null) {
        this.this$0.editArtist = result.artist;
        this.this$0.editAlbum = result.album;
        this.this$0.editGenre = result.genre;
      }
      else {
        this.this$0.editArtist = "";
        this.this$0.editAlbum = "";
        this.this$0.editGenre = "";
      }

      // The comment is always cleared, even when a result was found.
      this.this$0.editComment = "";
      this.this$0.editSource = this.val$item.source;
      Audioplayer_1588837093_3afd6ae740.access$5100(this.this$0);
      this.this$0.editingTrackInfo = true;
      Audioplayer_1588837093_3afd6ae740.access$5500(this.this$0);
      this.this$0.showDialog(2);
    }
}
