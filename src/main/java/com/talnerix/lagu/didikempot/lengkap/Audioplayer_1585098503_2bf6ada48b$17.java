package com.talnerix.lagu.didikempot.lengkap;

final class Audioplayer_1585098503_2bf6ada48b$17 implements TrackInfoListener
{
    final Audioplayer_1585098503_2bf6ada48b this$0;
    final AudioItem val$a;
    
    Audioplayer_1585098503_2bf6ada48b$17(final Audioplayer_1585098503_2bf6ada48b this$0, final AudioItem val$a) {
        this.this$0 = this$0;
        this.val$a = val$a;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        this.this$0.removeDialog(3);
        Audioplayer_1585098503_2bf6ada48b.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$a.title;
        // A null trackInfo leaves artist, album and year empty. The title and location always come
        // from the item.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoYear = trackInfo.year;
        }
        else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoLocation = this.val$a.location;
        Audioplayer_1585098503_2bf6ada48b.access$5100(this.this$0);
        // This flag is set before showDialog(2) so that it is already true when the dialog is
        // built.
        this.this$0.showingTrackInfo = true;
        Audioplayer_1585098503_2bf6ada48b.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
