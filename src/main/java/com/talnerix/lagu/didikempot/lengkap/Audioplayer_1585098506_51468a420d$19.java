package com.talnerix.lagu.didikempot.lengkap;

import android.widget.Toast;

final class Audioplayer_1585098506_51468a420d$19
	implements Runnable
{
	final Audioplayer_1585098506_51468a420d this$0;
	
	Audioplayer_1585098506_51468a420d$19(Audioplayer_1585098506_51468a420d audioplayer_1585098506_51468a420d)
	{
		this.this$0 = audioplayer_1585098506_51468a420d;
	}
					
	/**
	 * On failure this only closes the progress dialog and shows a long toast; dialog 2 is not
	 * opened.
	 */
	@Override
	public final void run()
	{
		// dialog 3: track info progress
		this.this$0.removeDialog(3);	
		Toast.makeText(this.this$0,R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show(); 
	}
}
