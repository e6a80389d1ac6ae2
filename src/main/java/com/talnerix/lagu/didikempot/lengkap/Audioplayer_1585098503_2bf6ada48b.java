/*
 * A screen for one fixed playlist. On create it registers for the playlist manager's broadcasts
 * and then asks the manager to load the saved playlist. If nothing loads, or loading fails with
 * ERROR_LOADING, it asks the manager to expand the catalogue arrays into a new playlist and save
 * it; a load or an expansion then refills the track list. A tap goes through a WebRequest whose
 * result starts AudioService. A long press goes through readTrackInfo with three static callbacks
 * that fill the activity's info fields directly and show dialog 2 or a toast.
 */
package com.talnerix.lagu.didikempot.lengkap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

/**
 * Lists the tracks of this screen's playlist. A tap plays a track through AudioService once a
 * WebRequest finds it is audio; a long press shows the track's info.
 */
public class Audioplayer_1585098503_2bf6ada48b extends PlayerScreen {
    /**
     * The same file name is the load source in onCreate and the save target after expanding.
     */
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
    /**
     * Set to true just before dialog 2 is shown, and back to false by onTrackInfoDismissed.
     */
    boolean showingTrackInfo;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // The prefix comes from the same manager method used when the filter was built in
            // onCreate, so the action names match.
            String prefix = Audioplayer_1585098503_2bf6ada48b_PlaylistManager.getActionPrefix();
            // A general ERROR broadcast leads to expansion only when its STATUS extra names
            // ERROR_LOADING; any other error leaves the list untouched.
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)
                    || ((prefix + "broadcast.ERROR").equals(action)
                    && PlaylistStatus.ERROR_LOADING.name().equals(intent.getStringExtra(EXTRA_PREFIX + "STATUS")))) {
                expandCatalogue();
            } else if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (prefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // Both outcomes replace the adapter's tracks with the tracks of the manager's
                // current playlist.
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
        // The receiver is registered before the load service is started, so the manager's reply
        // finds it in place.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1585098503_2bf6ada48b_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // This unregisters the receiver registered in onCreate, so no broadcasts reach the screen
        // after it is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * No playlist on file: builds one from the catalogue and saves it for the next start.
     */
    private void expandCatalogue() {
        // An empty playlist with this screen's id, titled with the app name, is set on the manager
        // before the EXPAND request is started.
        Audioplayer_1585098503_2bf6ada48b_PlaylistManager.setPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.app_name)));
        Intent intent = new Intent(Audioplayer_1585098503_2bf6ada48b_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audioplayer_1585098503_2bf6ada48b_PlaylistManager.class);
        // The four catalogue arrays are passed as resource ids, not contents. SAVE_AFTER_EXPANDING
        // together with PLAYLIST_FILENAME directs the save to the same file that onCreate loads.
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
        // The request object is not kept. Its listener plays from result.url, which can differ
        // from item.location.
        new WebRequest(item.location, new PlayOnResult(this, item));
    }

    @Override
    public void onTrackLongClick(final AudioItem item) {
        // readTrackInfo decides which callback runs. ShowItemInfo uses only the item,
        // ShowTrackInfo adds the read artist, album and year, and ReportNoTrackInfo only shows a
        // toast.
        readTrackInfo(item, new ShowItemInfo(this, item),
                new ShowTrackInfo(this, item),
                new ReportNoTrackInfo(this));
    }

    @Override
    void onTrackInfoDismissed() {
        showingTrackInfo = false;
    }

    /**
     * Plays the track at the URL the request ended at.
     */
    static void playTrack(final Audioplayer_1585098503_2bf6ada48b activity, final AudioItem item, final RequestResult result) {
        // The URL travels as the intent's data, which AudioService reads with getDataString; the
        // item title becomes the notification title.
        activity.startService(new Intent(AudioService.ACTION_PLAY, Uri.parse(result.url), activity, AudioService.class)
                .putExtra(AudioService.EXTRA_TITLE, item.title));
    }

    /**
     * Makes dialog 2's text from the info fields, one line each, leaving out empty ones.
     */
    static void makeTrackInfoText(final Audioplayer_1585098503_2bf6ada48b activity) {
        StringBuilder text = new StringBuilder();
        TrackInfo.appendLine(activity, text, R.string.track_info_title, activity.infoTitle);
        TrackInfo.appendLine(activity, text, R.string.track_info_artist, activity.infoArtist);
        TrackInfo.appendLine(activity, text, R.string.track_info_album, activity.infoAlbum);
        TrackInfo.appendLine(activity, text, R.string.track_info_year, activity.infoYear);
        TrackInfo.appendLine(activity, text, R.string.track_info_location, activity.infoLocation);
        // The text is stored on the activity; both info callbacks call this before showDialog(2),
        // so the dialog shows the newly filled fields.
        activity.trackInfoText = text.toString();
    }

    static final class PlayOnResult implements WebRequest.ResultListener
    {
        final Audioplayer_1585098503_2bf6ada48b activity;
        final AudioItem item;

        PlayOnResult(final Audioplayer_1585098503_2bf6ada48b activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(final RequestResult result) {
            playTrack(this.activity, this.item, result);
        }

        @Override
        public final void onStatus(final String message, final int code) {
            // Only codes -3 and -1 record a message. Other codes are dropped without any effect.
            if (code == -3 || code == -1) {
                // Only the latest qualifying message is kept, since each one overwrites the last.
                this.activity.lastErrorMessage = message;
            }
        }
    }

    static final class ShowTrackInfo implements TrackInfoListener
    {
        final Audioplayer_1585098503_2bf6ada48b activity;
        final AudioItem item;

        ShowTrackInfo(final Audioplayer_1585098503_2bf6ada48b activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
            this.activity.removeDialog(3);
            // The timeout is cancelled on this path and in ShowItemInfo, but not in
            // ReportNoTrackInfo.
            this.activity.cancelTrackInfoTimeout();
            this.activity.infoTitle = this.item.title;
            // A null trackInfo leaves artist, album and year empty. The title and location always come
            // from the item.
            if (trackInfo != null) {
                this.activity.infoArtist = trackInfo.artist;
                this.activity.infoAlbum = trackInfo.album;
                this.activity.infoYear = trackInfo.year;
            }
            else {
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
                this.activity.infoYear = "";
            }
            this.activity.infoComment = "";
            this.activity.infoLocation = this.item.location;
            makeTrackInfoText(this.activity);
            // This flag is set before showDialog(2) so that it is already true when the dialog is
            // built.
            this.activity.showingTrackInfo = true;
            // showDialog reuses an earlier dialog with the same id, so removing it first makes the
            // dialog be built again with the new text.
            this.activity.removeDialog(2);
            this.activity.showDialog(2);
        }
    }

    static final class ShowItemInfo implements Runnable
    {
        final Audioplayer_1585098503_2bf6ada48b activity;
        final AudioItem item;

        ShowItemInfo(final Audioplayer_1585098503_2bf6ada48b activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            this.activity.cancelTrackInfoTimeout();
            // Here dialog 2 is removed before the info fields are set, while in ShowTrackInfo it
            // is removed after them.
            this.activity.removeDialog(2);
            this.activity.infoTitle = this.item.title;
            // Artist, album and year are cleared here rather than read, so earlier track data does
            // not carry over.
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
            this.activity.infoComment = "";
            this.activity.infoLocation = this.item.location;
            makeTrackInfoText(this.activity);
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    static final class ReportNoTrackInfo implements Runnable
    {
        final Audioplayer_1585098503_2bf6ada48b activity;

        ReportNoTrackInfo(final Audioplayer_1585098503_2bf6ada48b activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // This path leaves the info fields and showingTrackInfo unchanged.
            this.activity.removeDialog(3);
            // Dialog 3 is removed first, then the message is shown.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
