package com.talnerix.lagu.didikempot.lengkap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Lists the tracks of this screen's playlist. A tap plays a track through AudioService once a
 * WebRequest finds it is audio; a long press shows the track's info.
 */
public class Audioplayer_1585098503_2bf6ada48b extends PlayerScreen {
    static final String PLAYLIST_FILENAME = "Audioplayer_1585098503_2bf6ada48b.playlist";
    static final String PLAYLIST_ID = "Audioplayer_1585098503_2bf6ada48b";

    private static final String EXTRA_PREFIX = "com.talnerix.lagu.didikempot.lengkap.PlaylistManager.extra.";

    String lastErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoLocation;
    boolean showingTrackInfo;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            String prefix = Audioplayer_1585098503_2bf6ada48b_PlaylistManager.getActionPrefix();
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)
                    || ((prefix + "broadcast.ERROR").equals(action)
                    && PlaylistStatus.ERROR_LOADING.name().equals(intent.getStringExtra(EXTRA_PREFIX + "STATUS")))) {
                expandCatalogue();
            } else if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (prefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                trackAdapter.setTracks(Audioplayer_1585098503_2bf6ada48b_PlaylistManager.getPlaylist().tracks);
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String prefix = Audioplayer_1585098503_2bf6ada48b_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter();
        filter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1585098503_2bf6ada48b_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * No playlist on file: builds one from the catalogue and saves it for the next start.
     */
    private void expandCatalogue() {
        Audioplayer_1585098503_2bf6ada48b_PlaylistManager.setPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.app_name)));
        Intent intent = new Intent(Audioplayer_1585098503_2bf6ada48b_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audioplayer_1585098503_2bf6ada48b_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.catalogue_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.catalogue_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.catalogue_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.catalogue_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    @Override
    public void onTrackClick(final AudioItem item) {
        new WebRequest(item.location, new Audioplayer_1585098503_2bf6ada48b$16(this, item));
    }

    @Override
    public void onTrackLongClick(final AudioItem item) {
        readTrackInfo(item, new Audioplayer_1585098503_2bf6ada48b$18(this, item),
                new Audioplayer_1585098503_2bf6ada48b$17(this, item),
                new Audioplayer_1585098503_2bf6ada48b$19(this));
    }

    @Override
    void onTrackInfoDismissed() {
        showingTrackInfo = false;
    }

    /**
     * Plays the track at the URL the request ended at.
     */
    static void access$3300(final Audioplayer_1585098503_2bf6ada48b activity, final AudioItem item, final RequestResult result) {
        activity.startService(new Intent(AudioService.ACTION_PLAY, Uri.parse(result.url), activity, AudioService.class)
                .putExtra(AudioService.EXTRA_TITLE, item.title));
    }

    /**
     * Makes dialog 2's text from the info fields, one line each, leaving out empty ones.
     */
    static void access$5100(final Audioplayer_1585098503_2bf6ada48b activity) {
        StringBuilder text = new StringBuilder();
        TrackInfo.appendLine(activity, text, R.string.track_info_title, activity.infoTitle);
        TrackInfo.appendLine(activity, text, R.string.track_info_artist, activity.infoArtist);
        TrackInfo.appendLine(activity, text, R.string.track_info_album, activity.infoAlbum);
        TrackInfo.appendLine(activity, text, R.string.track_info_year, activity.infoYear);
        TrackInfo.appendLine(activity, text, R.string.track_info_location, activity.infoLocation);
        activity.trackInfoText = text.toString();
    }

    static void access$5300(final Audioplayer_1585098503_2bf6ada48b activity) {
        activity.cancelTrackInfoTimeout();
    }

    static void access$5500(final Audioplayer_1585098503_2bf6ada48b activity) {
        activity.removeDialog(2);
    }
}
