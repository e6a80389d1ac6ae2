package com.talnerix.lagu.didikempot.lengkap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

/**
 * What the two player screens share: the list of their playlist's tracks, the track info dialogs
 * (2 shows the info text, 3 shows that the tags are being read) and the time-out that shows an
 * item's own info when its tags come slowly.
 */
abstract class PlayerScreen extends Activity implements TrackAdapter.Listener {
    static final int MIN_COLUMNS = 2;
    static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;

    RecyclerView trackList;
    TrackAdapter trackAdapter;
    /**
     * The text makeTrackInfoText made from the info fields; dialog 2 shows it.
     */
    String trackInfoText;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable trackInfoTimeout;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackList = new RecyclerView(this);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, MIN_COLUMNS));
        trackAdapter = new TrackAdapter(this);
        trackList.setAdapter(trackAdapter);
        setContentView(trackList);
    }

    @Override
    protected void onDestroy() {
        cancelTrackInfoTimeout();
        super.onDestroy();
    }

    /**
     * Shows dialog 3 and reads the item's tags for the listener; the time-out runs if they come
     * slowly, the failure if they can't be read.
     */
    final void readTrackInfo(final AudioItem item, final Runnable timeout, final TrackInfoListener listener, final Runnable failure) {
        showDialog(3);
        cancelTrackInfoTimeout();
        trackInfoTimeout = timeout;
        handler.postDelayed(timeout, TRACK_INFO_TIMEOUT_MILLIS);
        TrackInfo.read(item.location, listener, new Runnable() {
            @Override
            public void run() {
                // A failure shows no info, so the time-out must not show it either.
                cancelTrackInfoTimeout();
                failure.run();
            }
        });
    }

    final void cancelTrackInfoTimeout() {
        if (trackInfoTimeout != null) {
            handler.removeCallbacks(trackInfoTimeout);
            trackInfoTimeout = null;
        }
    }

    /**
     * Dialog 2 was dismissed: the track info no longer shows.
     */
    abstract void onTrackInfoDismissed();

    @Override
    protected Dialog onCreateDialog(final int id) {
        if (id == 2) {
            Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialogInterface) {
                    onTrackInfoDismissed();
                }
            });
            return dialog;
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }
}
