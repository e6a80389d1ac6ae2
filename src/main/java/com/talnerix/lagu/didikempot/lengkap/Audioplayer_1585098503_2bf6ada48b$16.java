package com.talnerix.lagu.didikempot.lengkap;

final class Audioplayer_1585098503_2bf6ada48b$16 implements WebRequest.ResultListener
{
    final Audioplayer_1585098503_2bf6ada48b this$0;
    final AudioItem val$a;
    
    Audioplayer_1585098503_2bf6ada48b$16(final Audioplayer_1585098503_2bf6ada48b this$0, final AudioItem val$a) {
        this.this$0 = this$0;
        this.val$a = val$a;
    }
    
    @Override
    public final void onResult(final RequestResult loadResult) {
        Audioplayer_1585098503_2bf6ada48b.access$3300(this.this$0, this.val$a, loadResult);
    }
    
    @Override
    public final void onStatus(final String message, final int code) {
        // Only codes -3 and -1 record a message. Other codes are dropped without any effect.
        if (code == -3 || code == -1) {
            this.this$0.lastErrorMessage = message;
        }
    }
}
