package com.talnerix.lagu.didikempot.lengkap;

final class Audioplayer_1585098503_2bf6ada48b$18 implements Runnable
{
    final Audioplayer_1585098503_2bf6ada48b this$0;
    final AudioItem val$a;
    
    Audioplayer_1585098503_2bf6ada48b$18(final Audioplayer_1585098503_2bf6ada48b this$0, final AudioItem val$a) {
        this.this$0 = this$0;
        this.val$a = val$a;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1585098503_2bf6ada48b.access$5300(this.this$0);
        // Here access$5500 runs before the info fields are set, while in the TrackInfoListener it
        // runs after them.
        Audioplayer_1585098503_2bf6ada48b.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$a.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoComment = "";
        this.this$0.infoLocation = this.val$a.location;
        Audioplayer_1585098503_2bf6ada48b.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
