package com.talnerix.lagu.didikempot.lengkap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

/**
 * Lists the tracks of this screen's playlist. A tap plays a track through AudioService once a
 * WebRequest finds it is audio; a long press shows the track's info.
 */
public class Audioplayer_1585098506_51468a420d extends Activity implements TrackAdapter.Listener {
    static final String PLAYLIST_FILENAME = "Audioplayer_1585098506_51468a420d.playlist";
    static final String PLAYLIST_ID = "Audioplayer_1585098506_51468a420d";
    static final int MIN_COLUMNS = 2;
    static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;

    RecyclerView trackList;
    TrackAdapter trackAdapter;

    String lastResponseBody;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackDetails;
    String trackDescription;
    /**
     * The text access$5100 made from the track fields; dialog 2 shows it.
     */
    String trackInfoText;
    boolean showTrackInfo;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable trackInfoTimeout;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (Audioplayer_1585098506_51468a420d_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(action)
                    || (Audioplayer_1585098506_51468a420d_PlaylistManager.ACTION_ERROR.equals(action)
                    && PlaylistStatus.ERROR_LOADING.name().equals(intent.getStringExtra(Audioplayer_1585098506_51468a420d_PlaylistManager.EXTRA_STATUS)))) {
                expandCatalogue();
            } else if (Audioplayer_1585098506_51468a420d_PlaylistManager.ACTION_PLAYLIST_LOADED.equals(action)
                    || Audioplayer_1585098506_51468a420d_PlaylistManager.ACTION_PLAYLIST_EXPANDED.equals(action)) {
                trackAdapter.setTracks(Audioplayer_1585098506_51468a420d_PlaylistManager.getCurrentPlaylist().tracks);
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackList = new RecyclerView(this);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, MIN_COLUMNS));
        trackAdapter = new TrackAdapter(this);
        trackList.setAdapter(trackAdapter);
        setContentView(trackList);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Audioplayer_1585098506_51468a420d_PlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1585098506_51468a420d_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1585098506_51468a420d_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        filter.addAction(Audioplayer_1585098506_51468a420d_PlaylistManager.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1585098506_51468a420d_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        access$5300(this);
        super.onDestroy();
    }

    /**
     * No playlist on file: builds one from the catalogue and saves it for the next start.
     */
    private void expandCatalogue() {
        Audioplayer_1585098506_51468a420d_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.app_name)));
        Intent intent = new Intent(Audioplayer_1585098506_51468a420d_PlaylistManager.ACTION_EXPAND, null, this, Audioplayer_1585098506_51468a420d_PlaylistManager.class);
        intent.putExtra(Audioplayer_1585098506_51468a420d_PlaylistManager.EXTRA_FILES_RES_ID, R.array.catalogue_files);
        intent.putExtra(Audioplayer_1585098506_51468a420d_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.catalogue_titles);
        intent.putExtra(Audioplayer_1585098506_51468a420d_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.catalogue_descriptions);
        intent.putExtra(Audioplayer_1585098506_51468a420d_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.catalogue_types);
        intent.putExtra(Audioplayer_1585098506_51468a420d_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(Audioplayer_1585098506_51468a420d_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    @Override
    public void onTrackClick(final AudioItem item) {
        new WebRequest(item.location, new Audioplayer_1585098506_51468a420d$16(this, item));
    }

    @Override
    public void onTrackLongClick(final AudioItem item) {
        showDialog(3);
        access$5300(this);
        trackInfoTimeout = new Audioplayer_1585098506_51468a420d$18(this, item);
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        TrackInfo.read(item.location, new Audioplayer_1585098506_51468a420d$17(this, item), new Runnable() {
            @Override
            public void run() {
                // A failure shows no info, so the time-out must not show it either.
                access$5300(Audioplayer_1585098506_51468a420d.this);
                new Audioplayer_1585098506_51468a420d$19(Audioplayer_1585098506_51468a420d.this).run();
            }
        });
    }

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
                    showTrackInfo = false;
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

    /**
     * Plays the track at the URL the request ended at.
     */
    static void access$3300(final Audioplayer_1585098506_51468a420d activity, final AudioItem item, final RequestResult result) {
        activity.startService(new Intent(AudioService.ACTION_PLAY, Uri.parse(result.url), activity, AudioService.class)
                .putExtra(AudioService.EXTRA_TITLE, item.title));
    }

    /**
     * Makes dialog 2's text from the track fields, one line each, leaving out empty ones.
     */
    static void access$5100(final Audioplayer_1585098506_51468a420d activity) {
        StringBuilder text = new StringBuilder();
        TrackInfo.appendLine(activity, text, R.string.track_info_title, activity.trackTitle);
        TrackInfo.appendLine(activity, text, R.string.track_info_artist, activity.trackArtist);
        TrackInfo.appendLine(activity, text, R.string.track_info_album, activity.trackAlbum);
        TrackInfo.appendLine(activity, text, R.string.track_info_genre, activity.trackGenre);
        TrackInfo.appendLine(activity, text, R.string.track_info_description, activity.trackDescription);
        activity.trackInfoText = text.toString();
    }

    static void access$5300(final Audioplayer_1585098506_51468a420d activity) {
        if (activity.trackInfoTimeout != null) {
            activity.handler.removeCallbacks(activity.trackInfoTimeout);
            activity.trackInfoTimeout = null;
        }
    }

    static void access$5500(final Audioplayer_1585098506_51468a420d activity) {
        activity.removeDialog(2);
    }
}
