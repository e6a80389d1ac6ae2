package com.talnerix.lagu.didikempot.lengkap;

final class Audioplayer_1585098506_51468a420d$17
	implements TrackInfoListener
{
	final Audioplayer_1585098506_51468a420d this$0;
	final AudioItem val$audioItem;
	
	Audioplayer_1585098506_51468a420d$17(Audioplayer_1585098506_51468a420d audioplayer_1585098506_51468a420d,
		AudioItem audioitem)
	{
		this.this$0 = audioplayer_1585098506_51468a420d;
		this.val$audioItem = audioitem;
	}
					
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{	
		// dialog 3: track info progress, dialog 2: track info
		this.this$0.removeDialog(3);
		Audioplayer_1585098506_51468a420d.access$5300(this.this$0);
		// Title and description always come from the audio item, whether or not track info was
		// found.
		this.this$0.trackTitle = this.val$audioItem.title;
		
		// A null trackInfo blanks artist, album and genre instead of keeping values from an
		// earlier track.
		if (trackInfo != null)
		{
			this.this$0.trackArtist = trackInfo.artist;
			this.this$0.trackAlbum = trackInfo.album;
			this.this$0.trackGenre = trackInfo.genre;
		}
		else
		{
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackGenre = "";
		}
		
		// Details are always cleared on this path.
		this.this$0.trackDetails = "";
		this.this$0.trackDescription = this.val$audioItem.description;
		Audioplayer_1585098506_51468a420d.access$5100(this.this$0);
		// showTrackInfo is set before dialog 2 is shown.
		this.this$0.showTrackInfo = true;
		Audioplayer_1585098506_51468a420d.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
