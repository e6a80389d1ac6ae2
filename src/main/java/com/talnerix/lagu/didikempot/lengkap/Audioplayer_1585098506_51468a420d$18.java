package com.talnerix.lagu.didikempot.lengkap;

final class Audioplayer_1585098506_51468a420d$18
	implements Runnable
{
	final Audioplayer_1585098506_51468a420d this$0;
	final AudioItem val$audioItem;
	
	Audioplayer_1585098506_51468a420d$18(Audioplayer_1585098506_51468a420d audioplayer_1585098506_51468a420d,
		AudioItem audioitem)
	{
		this.this$0 = audioplayer_1585098506_51468a420d;
		this.val$audioItem = audioitem;
	}
	
	
	/**
	 * Shows dialog 2 with only the item's title and description, with artist, album, genre and
	 * details all blank. Unlike the listener path, access$5500 runs here before the track fields
	 * are assigned.
	 */
	@Override
	public final void run()
	{
		// dialog 3: track info progress, dialog 2: track info
		this.this$0.removeDialog(3);
		Audioplayer_1585098506_51468a420d.access$5300(this.this$0);
		Audioplayer_1585098506_51468a420d.access$5500(this.this$0);
		this.this$0.trackTitle = this.val$audioItem.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackGenre = "";
		this.this$0.trackDetails = "";
		this.this$0.trackDescription = this.val$audioItem.description;
		Audioplayer_1585098506_51468a420d.access$5100(this.this$0);
		this.this$0.showTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
