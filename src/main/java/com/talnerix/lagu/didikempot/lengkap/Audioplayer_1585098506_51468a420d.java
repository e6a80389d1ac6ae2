/*
 * Drives one playlist screen on top of PlayerScreen. On create it registers a local broadcast
 * receiver and asks the playlist manager service to load the saved playlist. A missing or failed
 * load makes it expand the catalogue arrays into a new playlist, and a loaded or expanded playlist
 * fills the track adapter. A tap resolves the track's location with a WebRequest and hands the
 * resulting URL to AudioService. A long press reads the track's tags, and whichever callback runs
 * either fills the shared track fields and shows dialog 2, or reports with a toast that no info
 * could be read.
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
public class Audioplayer_1585098506_51468a420d extends PlayerScreen {
    static final String PLAYLIST_FILENAME = "Audioplayer_1585098506_51468a420d.playlist";
    static final String PLAYLIST_ID = "Audioplayer_1585098506_51468a420d";

    /**
     * Holds the response body from PlayOnResult.onStatus, kept only for the two status codes
     * checked there.
     */
    String lastResponseBody;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackDetails;
    String trackDescription;
    /**
     * Set true each time dialog 2 is shown with new info, and false when it is dismissed.
     */
    boolean showTrackInfo;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // An ERROR action expands the catalogue only when its status extra names
            // ERROR_LOADING; any other error status falls through both branches and changes
            // nothing.
            if (Audioplayer_1585098506_51468a420d_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(action)
                    || (Audioplayer_1585098506_51468a420d_PlaylistManager.ACTION_ERROR.equals(action)
                    && PlaylistStatus.ERROR_LOADING.name().equals(intent.getStringExtra(Audioplayer_1585098506_51468a420d_PlaylistManager.EXTRA_STATUS)))) {
                expandCatalogue();
            } else if (Audioplayer_1585098506_51468a420d_PlaylistManager.ACTION_PLAYLIST_LOADED.equals(action)
                    || Audioplayer_1585098506_51468a420d_PlaylistManager.ACTION_PLAYLIST_EXPANDED.equals(action)) {
                // The tracks come from the manager's current playlist, not from the intent;
                // expandCatalogue makes its own playlist current before the expansion starts.
                trackAdapter.setTracks(Audioplayer_1585098506_51468a420d_PlaylistManager.getCurrentPlaylist().tracks);
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Audioplayer_1585098506_51468a420d_PlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1585098506_51468a420d_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1585098506_51468a420d_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        filter.addAction(Audioplayer_1585098506_51468a420d_PlaylistManager.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load service is started, so no result broadcast
        // can arrive before anything listens.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1585098506_51468a420d_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy keeps late broadcasts away from a destroyed screen;
        // PlayerScreen's onDestroy then cancels any pending time-out.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * No playlist on file: builds one from the catalogue and saves it for the next start.
     */
    private void expandCatalogue() {
        // The empty playlist, with this screen's id and the app name as title, is made current
        // first; the receiver reads tracks from the current playlist once ACTION_PLAYLIST_EXPANDED
        // arrives.
        Audioplayer_1585098506_51468a420d_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.app_name)));
        Intent intent = new Intent(Audioplayer_1585098506_51468a420d_PlaylistManager.ACTION_EXPAND, null, this, Audioplayer_1585098506_51468a420d_PlaylistManager.class);
        // The four catalogue arrays are passed as resource ids rather than as their contents.
        intent.putExtra(Audioplayer_1585098506_51468a420d_PlaylistManager.EXTRA_FILES_RES_ID, R.array.catalogue_files);
        intent.putExtra(Audioplayer_1585098506_51468a420d_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.catalogue_titles);
        intent.putExtra(Audioplayer_1585098506_51468a420d_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.catalogue_descriptions);
        intent.putExtra(Audioplayer_1585098506_51468a420d_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.catalogue_types);
        intent.putExtra(Audioplayer_1585098506_51468a420d_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        // With this flag and the file name, the expanded playlist is saved under
        // PLAYLIST_FILENAME, the same name onCreate loads, so later starts find it on file.
        intent.putExtra(Audioplayer_1585098506_51468a420d_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    @Override
    public void onTrackClick(final AudioItem item) {
        // The listener keeps the screen and the item, so the result can play the track under the
        // item's title.
        new WebRequest(item.location, new PlayOnResult(this, item));
    }

    @Override
    public void onTrackLongClick(final AudioItem item) {
        // ShowItemInfo is the time-out, ShowTrackInfo receives the tags and ReportNoTrackInfo runs
        // on failure; PlayerScreen posts the time-out after 10000 ms and cancels it if the read
        // fails.
        readTrackInfo(item, new ShowItemInfo(this, item),
                new ShowTrackInfo(this, item),
                new ReportNoTrackInfo(this));
    }

    @Override
    void onTrackInfoDismissed() {
        showTrackInfo = false;
    }

    /**
     * Plays the track at the URL the request ended at.
     */
    static void playTrack(final Audioplayer_1585098506_51468a420d activity, final AudioItem item, final RequestResult result) {
        // Only the title comes from the item; AudioService gets the request's URL as the intent's
        // data.
        activity.startService(new Intent(AudioService.ACTION_PLAY, Uri.parse(result.url), activity, AudioService.class)
                .putExtra(AudioService.EXTRA_TITLE, item.title));
    }

    /**
     * Makes dialog 2's text from the track fields, one line each, leaving out empty ones.
     */
    static void makeTrackInfoText(final Audioplayer_1585098506_51468a420d activity) {
        StringBuilder text = new StringBuilder();
        TrackInfo.appendLine(activity, text, R.string.track_info_title, activity.trackTitle);
        TrackInfo.appendLine(activity, text, R.string.track_info_artist, activity.trackArtist);
        TrackInfo.appendLine(activity, text, R.string.track_info_album, activity.trackAlbum);
        TrackInfo.appendLine(activity, text, R.string.track_info_genre, activity.trackGenre);
        TrackInfo.appendLine(activity, text, R.string.track_info_description, activity.trackDescription);
        // Stored in the base-class field that onCreateDialog reads when it builds dialog 2, so
        // this must run before that dialog is recreated.
        activity.trackInfoText = text.toString();
    }

    static final class PlayOnResult
        implements WebRequest.ResultListener
    {
        final Audioplayer_1585098506_51468a420d activity;
        final AudioItem item;

        PlayOnResult(Audioplayer_1585098506_51468a420d activity,
            AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(RequestResult requestResult)
        {
            playTrack(this.activity, this.item, requestResult);
        }

        @Override
        public final void onStatus(String responseBody, int statusCode)
        {
            // Status codes -3 and -1 keep the response body on the screen; any other code is
            // ignored.
            if (statusCode == -3 || statusCode == -1)
            {
                this.activity.lastResponseBody = responseBody;
            }
        }
    }

    /**
     * The tag listener of a long press: it fills the track fields from the tags read and shows
     * dialog 2.
     */
    static final class ShowTrackInfo
        implements TrackInfoListener
    {
        final Audioplayer_1585098506_51468a420d activity;
        final AudioItem item;

        ShowTrackInfo(Audioplayer_1585098506_51468a420d activity,
            AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // dialog 3: track info progress, dialog 2: track info
            this.activity.removeDialog(3);
            // Cancelling the pending time-out stops ShowItemInfo from later replacing these tags
            // with the item's bare info.
            this.activity.cancelTrackInfoTimeout();
            this.activity.trackTitle = this.item.title;

            // A null result still shows the dialog, with artist, album and genre blank, just as
            // ShowItemInfo does.
            if (trackInfo != null)
            {
                this.activity.trackArtist = trackInfo.artist;
                this.activity.trackAlbum = trackInfo.album;
                this.activity.trackGenre = trackInfo.genre;
            }
            else
            {
                this.activity.trackArtist = "";
                this.activity.trackAlbum = "";
                this.activity.trackGenre = "";
            }

            this.activity.trackDetails = "";
            this.activity.trackDescription = this.item.description;
            makeTrackInfoText(this.activity);
            this.activity.showTrackInfo = true;
            // Removing dialog 2 before showing it makes onCreateDialog build it again with the new
            // trackInfoText; otherwise a managed dialog shown again is reused with its old
            // message.
            this.activity.removeDialog(2);
            this.activity.showDialog(2);
        }
    }

    static final class ShowItemInfo
        implements Runnable
    {
        final Audioplayer_1585098506_51468a420d activity;
        final AudioItem item;

        ShowItemInfo(Audioplayer_1585098506_51468a420d activity,
            AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Shows dialog 2 with only the item's title and description, with artist, album, genre and
         * details all blank. Unlike ShowTrackInfo, dialog 2 is removed here before the track fields
         * are assigned.
         */
        @Override
        public final void run()
        {
            // dialog 3: track info progress, dialog 2: track info
            this.activity.removeDialog(3);
            // When the handler fires, this runnable is itself the stored time-out, so cancelling
            // here only clears that stored reference.
            this.activity.cancelTrackInfoTimeout();
            // Dialog 2 is still rebuilt with the new text, because makeTrackInfoText runs before
            // showDialog.
            this.activity.removeDialog(2);
            this.activity.trackTitle = this.item.title;
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
            this.activity.trackDetails = "";
            this.activity.trackDescription = this.item.description;
            makeTrackInfoText(this.activity);
            this.activity.showTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * The read-failure callback; PlayerScreen cancels the time-out before it runs, so only the
     * progress dialog needs closing.
     */
    static final class ReportNoTrackInfo
        implements Runnable
    {
        final Audioplayer_1585098506_51468a420d activity;

        ReportNoTrackInfo(Audioplayer_1585098506_51468a420d activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            // dialog 3: track info progress
            this.activity.removeDialog(3);
            // Neither dialog 2 nor the track fields change, so any earlier track info stays as it
            // was.
            Toast.makeText(this.activity,R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
        }
    }
}
