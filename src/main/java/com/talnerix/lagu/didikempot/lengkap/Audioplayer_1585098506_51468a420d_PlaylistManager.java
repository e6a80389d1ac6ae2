/*
 * Runs playlist loading, expansion and saving as queued background work. Each request intent names
 * an action, onHandleIntent carries it out, and the outcome goes back to the app as a local
 * broadcast with the file path, playlist id or status name. Every step of progress goes through
 * setStatus, which writes it both to a field and to a private preferences file, so the static
 * readStatus helpers can report LOADING, EXPANDING or SAVING from any context. A loaded or
 * expanded playlist is kept in a static field shared with the static accessors and handed to
 * AudioService. A CANCEL request is caught in onStartCommand and flags the running storage or
 * builder so the current job stops early.
 */
package com.talnerix.lagu.didikempot.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, onHandleIntent runs on one worker thread and takes queued intents one at a
 * time, while onStartCommand and onDestroy run on the main thread; the fields touched from both
 * sides are volatile.
 */
public class Audioplayer_1585098506_51468a420d_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.talnerix.lagu.didikempot.lengkap.Audioplayer_1585098506_51468a420d.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.talnerix.lagu.didikempot.lengkap.PlaylistManager.extra.";

    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Results go out through LocalBroadcastManager, so only receivers registered in this app's
     * process get them; each carries CATEGORY_DEFAULT.
     */
    public static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Read only when the expand intent's file path is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Zero or a negative value turns off the age check in loadPlaylist; when the extra is absent a
     * load uses 1000*60*60*24 = 86,400,000 ms, one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Preferences file and key under which setStatus stores the status name and readStatus reads
     * it back.
     */
    public static final String PLAYLIST_MANAGER_PREF_FILE = "com.talnerix.lagu.didikempot.lengkap.Audioplayer_1585098506_51468a420d.PlaylistManager";
    public static final String PLAYLIST_STATUS_KEY = "STATUS";

    /**
     * Static so the playlist outlives each service instance; set by a successful load or expand,
     * and used as the source for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status, sent as the STATUS extra in error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    /**
     * The storage and builder of the job now running are kept in fields so onStartCommand and
     * onDestroy can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistStorage storage;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set by a CANCEL request and not cleared anywhere here, so later jobs in the same service
     * instance also see it.
     */
    private volatile boolean cancelled;

    public Audioplayer_1585098506_51468a420d_PlaylistManager() {
        super(Audioplayer_1585098506_51468a420d_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a LOAD request with a maximum age of 0, so the saved playlist is read whatever its
     * timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filePath) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585098506_51468a420d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filePath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null if the playlist is stale, missing or unreadable, with the status set to match.
     * If the header read is cancelled, null is returned and the status is left as the caller set
     * it; if it fails without throwing, the status is ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filePath, long expiryMillisecs) {
        Playlist playlist = null;
        // Stored in the field before reading so a CANCEL arriving mid-read can mark it.
        storage = new Playlist.PlaylistStorage();

        if (storage != null) {
            try {
                // Taken before readHeader, so the time the read takes does not count toward the
                // age.
                long currentTime = System.currentTimeMillis();
                storage.readHeader(this, filePath);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    // A positive maximum age rejects saved playlists that are too old or dated in the future
                    boolean fresh = true;
                    if (expiryMillisecs > 0) {
                        // Example: with a maximum age of 86,400,000 and a timestamp 90,000,000 ms
                        // in the past, age exceeds the limit and the status becomes STALE without
                        // reading the body.
                        long age = currentTime - storage.timestamp;
                        if (age < 0 || age > expiryMillisecs) {
                            fresh = false;
                        }
                    }

                    if (fresh) {
                        playlist = storage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the stored status, so it shows the service's latest setStatus from any component;
     * gives UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = wrapper.getSharedPreferences(Audioplayer_1585098506_51468a420d_PlaylistManager.PLAYLIST_MANAGER_PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(Audioplayer_1585098506_51468a420d_PlaylistManager.PLAYLIST_STATUS_KEY)) {
            result = PlaylistStatus.valueOf(prefs.getString(Audioplayer_1585098506_51468a420d_PlaylistManager.PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Broadcasts ACTION_PLAYLIST_SAVED on success; when the playlist is null, the path is null or
     * empty, or writing throws IOException, it sets ERROR_SAVING and broadcasts ACTION_ERROR.
     */
    private void savePlaylist(final Playlist playlist, final String filePath) {
        if (playlist != null && filePath != null && !"".equals(filePath)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistStorage(playlist);

            if (storage != null) {
                try {
                    storage.writePlaylist(this, filePath);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filePath);
                    // Returning here skips the error reporting below, which every other path
                    // reaches.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filePath, null);
    }

    /**
     * Status changes go through here so the field and the stored copy match.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(PLAYLIST_STATUS_KEY, status);
    }

    private void broadcastSaved(final String filePath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filePath);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREF_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the calling thread, so once setStatus returns a
                // readStatus call sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra takes the field as it is when sending, so each caller sets the failing
     * status first.
     */
    private void broadcastError(final String filePath, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        // Path and id are added only when known; an expand failure, for instance, sends just the
        // playlist id.
        if (filePath != null) {
            intent.putExtra(EXTRA_FILENAME, filePath);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These busy checks rest on the stored status only; a status such as EXPANDED or ERROR_SAVING
     * makes each of them return false.
     */
    static boolean isExpanding(final ContextWrapper wrapper) {
        return Audioplayer_1585098506_51468a420d_PlaylistManager.readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        PlaylistStatus status = Audioplayer_1585098506_51468a420d_PlaylistManager.readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        PlaylistStatus status = Audioplayer_1585098506_51468a420d_PlaylistManager.readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up before any intent is handled, since every broadcast uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a storage still reading or writing is
        // marked cancelled, and a builder still adding tracks or building is cancelled.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isReading() || storage.isWriting())) {
            storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        }
        if (builder != null && (builder.isAddingTracks() || builder.isBuilding())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filePath = intent.getStringExtra(EXTRA_FILENAME);
                // One day is the fallback only when the extra is absent; createLoadIntent always
                // supplies 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filePath == null || "".equals(filePath)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                } else {
                    Playlist playlist = loadPlaylist(filePath, maxAgeMillis);
                    // Cancellation wins over the load result: even a playlist already read is
                    // dropped and CANCELLED_LOADING is broadcast.
                    if (cancelled || (storage != null && storage.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filePath, null);
                    } else {
                        if (playlist == null) {
                            // Status tells receivers why nothing loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent returnIntent = new Intent();
                            returnIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            returnIntent.putExtra(EXTRA_STATUS, status.name());
                            returnIntent.putExtra(EXTRA_FILENAME, filePath);
                            broadcaster.sendBroadcast(returnIntent);
                        } else {
                            if (playlist != null) {
                                Intent returnIntent = new Intent();
                                returnIntent.setAction(ACTION_PLAYLIST_LOADED);
                                returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so receivers calling
                                // getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                AudioService.onPlaylistLoaded(playlist);
                                returnIntent.putExtra(EXTRA_FILENAME, filePath);
                                returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(returnIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The static field is read once, so the rest of the job keeps one source even if
                // setCurrentPlaylist replaces it meanwhile.
                Playlist srcPlaylist = currentPlaylist;

                if (srcPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = srcPlaylist.id;

                    // Each id must name a string array resource; a missing extra leaves 0.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filePath = intent.getStringExtra(EXTRA_FILENAME);

                    boolean savePlaylist = false;
                    // A null path passes this test and savePlaylist then reports it: with the flag
                    // true the status goes SAVING, then ERROR_SAVING, and ACTION_ERROR is
                    // broadcast.
                    if (!"".equals(filePath)) {
                        savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist playlist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                        return;
                    } else if (srcPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The new playlist keeps the source's id and title and copies its
                            // artist, artwork, album and genre; its tracks come from the four
                            // resource arrays.
                            builder = new Playlist.PlaylistBuilder(srcPlaylist.id, srcPlaylist.title);
                            if (builder != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descr = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                builder.artist = srcPlaylist.artist;
                                builder.artwork = srcPlaylist.artwork;
                                builder.album = srcPlaylist.album;
                                builder.genre = srcPlaylist.genre;
                                playlist = builder.addTracks(files, titles, descr, trackTypes).build();
                            }
                        }
                    }

                    // Builder cancellation is checked before the null result, so a cancelled build
                    // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent returnIntent = new Intent();
                            returnIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(returnIntent);
                        }

                        // Saving runs on the same worker thread after the expanded broadcast, so
                        // receivers get EXPANDED before SAVED or the save error.
                        if (savePlaylist) {
                            savePlaylist(playlist, filePath);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist the static field holds; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(Audioplayer_1585098506_51468a420d_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }

                // Stopping leads to onDestroy, which cancels anything still running; the intent is
                // still passed on to super below.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
