package com.talnerix.lagu.didikempot.lengkap;

import android.widget.Toast;

final class Audioplayer_1585098503_2bf6ada48b$19 implements Runnable
{
    final Audioplayer_1585098503_2bf6ada48b this$0;
    
    Audioplayer_1585098503_2bf6ada48b$19(final Audioplayer_1585098503_2bf6ada48b this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dialog 3 is removed first, then the message is shown for Toast.LENGTH_LONG, which is the
        // value 1.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
