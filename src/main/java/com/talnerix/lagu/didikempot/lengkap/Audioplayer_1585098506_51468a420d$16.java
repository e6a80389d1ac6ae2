package com.talnerix.lagu.didikempot.lengkap;

final class Audioplayer_1585098506_51468a420d$16
	implements WebRequest.ResultListener
{
	final Audioplayer_1585098506_51468a420d this$0;
	final AudioItem val$audioItem;
	
	Audioplayer_1585098506_51468a420d$16(Audioplayer_1585098506_51468a420d audioplayer_1585098506_51468a420d,
		AudioItem audioitem)
	{
		this.this$0 = audioplayer_1585098506_51468a420d;
		this.val$audioItem = audioitem;
	}
	
	@Override
	public final void onResult(RequestResult requestResult)
	{
		// Forwards the result to the outer activity together with the item captured at creation.
		Audioplayer_1585098506_51468a420d.access$3300(this.this$0, this.val$audioItem, requestResult);
	}
	
	@Override
	public final void onStatus(String responseBody, int statusCode)
	{
		// Only status codes -3 and -1 keep the response body. Every other status leaves
		// lastResponseBody unchanged.
		if (statusCode == -3 || statusCode == -1)
		{
			this.this$0.lastResponseBody = responseBody;
		}
	}
}
