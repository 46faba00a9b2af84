package com.dalnetor.lumba;

  final class Audioplayer_1588837093_3afd6ae740$18
      implements Runnable {

    final /* synthetic */ Audioplayer_1588837093_3afd6ae740 this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1588837093_3afd6ae740$18
        (final Audioplayer_1588837093_3afd6ae740 this$0, final AudioItem item) {
      super();
      this.this$0 = this$0;
      this.val$item = item;
    }

    @Override
    public final void run() {
      this.this$0.removeDialog(3);
      Audioplayer_1588837093_3afd6ae740.access$5300(this.this$0);
      Audioplayer_1588837093_3afd6ae740.access$5500(this.this$0);
      this.this$0.editTitle = this.val$item.title;
      this.this$0.editArtist = "";
      this.this$0.editAlbum = "";
      this.this$0.editGenre = "";
      this.this$0.editComment = "";
      this.this$0.editSource = this.val$item.source;
      Audioplayer_1588837093_3afd6ae740.access$5100(this.this$0);
      this.this$0.editingTrackInfo = true;
      this.this$0.showDialog(2);
    }
}
