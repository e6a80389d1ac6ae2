/*
 * Runs playlist loading, expanding and saving as queued jobs on an IntentService worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the action: LOAD reads a
 * stored playlist through Playlist.PlaylistStorage, EXPAND rebuilds the static current playlist
 * with tracks from string-array resources through Playlist.PlaylistBuilder, and SAVE writes the
 * current playlist. Each step records a PlaylistStatus in a field and in private
 * SharedPreferences, so the static queries can answer from any ContextWrapper. A CANCEL intent,
 * seen in onStartCommand on the main thread, flags the running job through volatile fields.
 */
package com.talnerix.lagu.didikempot.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585098499_e6626c1eac_PlaylistManager extends IntentService
{
    /**
     * Handled only in onStartCommand, never in onHandleIntent; its value is assigned in the static
     * block below.
     */
    private static final String ACTION_CANCEL;
    /**
     * Action names are matched with equals in onHandleIntent; an intent with any other action is
     * ignored there.
     */
    private static final String ACTION_EXPAND = "com.talnerix.lagu.didikempot.lengkap.Audioplayer_1585098499_e6626c1eac.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.talnerix.lagu.didikempot.lengkap.Audioplayer_1585098499_e6626c1eac.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.talnerix.lagu.didikempot.lengkap.Audioplayer_1585098499_e6626c1eac.PlaylistManager.action.SAVE";
    /**
     * Broadcast actions are sent through LocalBroadcastManager, so only receivers registered with
     * it inside this app see them.
     */
    public static final String BROADCAST_ERROR;
    public static final String BROADCAST_PLAYLIST_EXPANDED;
    public static final String BROADCAST_PLAYLIST_LOADED;
    public static final String BROADCAST_PLAYLIST_NOT_LOADED;
    public static final String BROADCAST_PLAYLIST_SAVED;
    private static final String EXTRA_DESCRIPTIONS_RES_ID;
    private static final String EXTRA_FILENAME;
    private static final String EXTRA_FILES_RES_ID;
    private static final String EXTRA_MAX_AGE_MILLISECS;
    private static final String EXTRA_PLAYLIST_ID;
    private static final String EXTRA_SAVE_AFTER_EXPANDING;
    /**
     * Carries PlaylistStatus.name() on ERROR and PLAYLIST_NOT_LOADED broadcasts, letting a
     * receiver tell why a job ended.
     */
    private static final String EXTRA_STATUS;
    private static final String EXTRA_TITLES_RES_ID;
    private static final String EXTRA_TRACK_TYPES_RES_ID;
    /**
     * Preference key under which setStatus persists the status and readStatus reads it back.
     */
    private static final String KEY_STATUS;
    private static final String TAG;
    /**
     * Static, so the playlist survives between queued jobs: LOAD and EXPAND replace it, SAVE and
     * EXPAND read it, and other classes reach it through getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread. Nothing in this
     * class clears it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because the worker thread creates these helpers while onStartCommand and onDestroy
     * read them on the main thread to cancel them.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistStorage playlistStorage;
    /**
     * In-memory copy of the last status passed to setStatus; the broadcast helpers read it for
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status;
    
    static {
        // The EXTRA keys use a shorter prefix than the action and broadcast names; senders and
        // receivers must use these exact strings.
        TAG = Audioplayer_1585098499_e6626c1eac_PlaylistManager.class.getSimpleName();
        EXTRA_FILENAME = "com.talnerix.lagu.didikempot.lengkap.PlaylistManager.extra.FILENAME";
        EXTRA_PLAYLIST_ID = "com.talnerix.lagu.didikempot.lengkap.PlaylistManager.extra.PLAYLIST_ID";
        EXTRA_FILES_RES_ID = "com.talnerix.lagu.didikempot.lengkap.PlaylistManager.extra.FILES_RES_ID";
        EXTRA_TITLES_RES_ID = "com.talnerix.lagu.didikempot.lengkap.PlaylistManager.extra.TITLES_RES_ID";
        EXTRA_DESCRIPTIONS_RES_ID = "com.talnerix.lagu.didikempot.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        EXTRA_TRACK_TYPES_RES_ID = "com.talnerix.lagu.didikempot.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        EXTRA_MAX_AGE_MILLISECS = "com.talnerix.lagu.didikempot.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
        EXTRA_SAVE_AFTER_EXPANDING = "com.talnerix.lagu.didikempot.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        EXTRA_STATUS = "com.talnerix.lagu.didikempot.lengkap.PlaylistManager.extra.STATUS";
        KEY_STATUS = "STATUS";
        BROADCAST_PLAYLIST_LOADED = "com.talnerix.lagu.didikempot.lengkap.Audioplayer_1585098499_e6626c1eac.PlaylistManager.broadcast.PLAYLIST_LOADED";
        BROADCAST_PLAYLIST_EXPANDED = "com.talnerix.lagu.didikempot.lengkap.Audioplayer_1585098499_e6626c1eac.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        BROADCAST_ERROR = "com.talnerix.lagu.didikempot.lengkap.Audioplayer_1585098499_e6626c1eac.PlaylistManager.broadcast.ERROR";
        BROADCAST_PLAYLIST_SAVED = "com.talnerix.lagu.didikempot.lengkap.Audioplayer_1585098499_e6626c1eac.PlaylistManager.broadcast.PLAYLIST_SAVED";
        BROADCAST_PLAYLIST_NOT_LOADED = "com.talnerix.lagu.didikempot.lengkap.Audioplayer_1585098499_e6626c1eac.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        ACTION_CANCEL = "com.talnerix.lagu.didikempot.lengkap.Audioplayer_1585098499_e6626c1eac.PlaylistManager.action.CANCEL";
    }
    
    public Audioplayer_1585098499_e6626c1eac_PlaylistManager() {
        // The name passed to IntentService labels its worker thread.
        super(Audioplayer_1585098499_e6626c1eac_PlaylistManager.TAG);
        // Only the field is set here; the persisted value is untouched, so readStatus keeps
        // returning whatever an earlier job stored.
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Builds a LOAD request for the given file. A maximum age of 0 turns off the staleness check
     * in loadPlaylist, whereas an intent without that extra gets the 86400000 ms (one day) default
     * in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        // This literal equals ACTION_LOAD, so onHandleIntent routes the intent to the load branch.
        final Intent intent = new Intent("com.talnerix.lagu.didikempot.lengkap.Audioplayer_1585098499_e6626c1eac.PlaylistManager.action.LOAD", null, context, Audioplayer_1585098499_e6626c1eac_PlaylistManager.class);
        intent.putExtra(Audioplayer_1585098499_e6626c1eac_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Audioplayer_1585098499_e6626c1eac_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null on cancel, loader failure, staleness, a missing file or an IO error. The cancel
     * path sets no status; onHandleIntent then reports CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        // The storage object is kept in a field so onStartCommand and onDestroy can mark it
        // CANCELLED while readHeader or readPlaylist runs.
        this.playlistStorage = new Playlist.PlaylistStorage();
        if (this.playlistStorage != null) {
            try {
                final long currentTimeMillis = System.currentTimeMillis();
                // Only the header is read first, so a stale or cancelled playlist is rejected
                // before its tracks are read.
                this.playlistStorage.readHeader(this, fileName);
                if (this.playlistStorage.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (this.playlistStorage.isCancelled() || this.playlistStorage.hasFailed()) {
                    return null;
                }
                // A positive maximum age rejects playlists saved too long ago or with a future timestamp
                final long age = currentTimeMillis - this.playlistStorage.timestamp;
                // Example: with maxAge 86400000 and a timestamp 90000000 ms ago, age is 90000000,
                // above the limit, so the result is STALE. A timestamp 5000 ms in the future gives
                // age -5000, also STALE.
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                final Playlist playlist = this.playlistStorage.readPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                return playlist;
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return null;
    }
    
    /**
     * Reads the status written by saveStatus, or UNKNOWN if none was stored.
     * PlaylistStatus.valueOf throws IllegalArgumentException if the stored string is not a
     * constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preference file name must match the one in saveStatus and getPrefsName, or readers
        // and writer would use separate files.
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.talnerix.lagu.didikempot.lengkap.Audioplayer_1585098499_e6626c1eac.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(Audioplayer_1585098499_e6626c1eac_PlaylistManager.KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(Audioplayer_1585098499_e6626c1eac_PlaylistManager.KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audioplayer_1585098499_e6626c1eac_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * Null playlist or a null or empty file name yields ERROR_SAVING without touching storage;
     * otherwise the status goes SAVING, then SAVED or ERROR_SAVING, each followed by the matching
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        }
        else {
            this.setStatus(PlaylistStatus.SAVING);
            // Kept in a field like the loader, so cancellation can reach it; onDestroy skips it
            // while the status is SAVING.
            this.playlistStorage = new Playlist.PlaylistStorage(playlist);
            if (this.playlistStorage == null) {
                return;
            }
            try {
                this.playlistStorage.writePlaylist(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(fileName);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(fileName, null);
            }
        }
    }
    
    /**
     * Every transition goes through here, so the field and the persisted value stay in step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus(Audioplayer_1585098499_e6626c1eac_PlaylistManager.KEY_STATUS, status);
    }

    /**
     * Sends the current status, so callers set the status first. Null file name or id leaves that
     * extra out.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1585098499_e6626c1eac_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1585098499_e6626c1eac_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(Audioplayer_1585098499_e6626c1eac_PlaylistManager.EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(Audioplayer_1585098499_e6626c1eac_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1585098499_e6626c1eac_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1585098499_e6626c1eac_PlaylistManager.EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * commit() writes synchronously on the calling thread, so when setStatus returns the new
     * status is already readable through readStatus.
     */
    private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.talnerix.lagu.didikempot.lengkap.Audioplayer_1585098499_e6626c1eac.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getPrefsName() { return "com.talnerix.lagu.didikempot.lengkap.Audioplayer_1585098499_e6626c1eac.PlaylistManager"; }

    /**
     * These queries read the persisted status, so they work without a running instance and reflect
     * the last job even after the service has stopped.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    public void onCreate() {
        super.onCreate();
        // Must be set before any job runs, because every broadcast goes through this manager.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Stops helpers still working when the service is destroyed. A running save is not cancelled,
     * and an expander counts as running only while adding tracks or building.
     */
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING && this.playlistStorage != null && (this.playlistStorage.isReading() || this.playlistStorage.isWriting())) {
            this.playlistStorage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isAddingTracks() || this.playlistExpander.isBuilding())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Runs on the worker thread, one intent at a time. The LOAD branch ends with exactly one of
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audioplayer_1585098499_e6626c1eac_PlaylistManager.ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(Audioplayer_1585098499_e6626c1eac_PlaylistManager.EXTRA_FILENAME);
                // A missing extra means one day; createLoadIntent always supplies 0, which
                // disables the age check.
                final long maxAge = intent.getLongExtra(Audioplayer_1585098499_e6626c1eac_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(fileName, maxAge);
                // Cancellation is checked after the load and wins over its result, so a playlist
                // read just before a cancel is discarded and reported as CANCELLED_LOADING.
                if (this.cancelled || (this.playlistStorage != null && this.playlistStorage.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audioplayer_1585098499_e6626c1eac_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced and AudioService is told before the
                        // broadcast goes out, so receivers already see the new playlist through
                        // getCurrentPlaylist.
                        Audioplayer_1585098499_e6626c1eac_PlaylistManager.currentPlaylist = playlist;
                        AudioService.onPlaylistLoaded(playlist);
                        broadcastIntent.putExtra(Audioplayer_1585098499_e6626c1eac_PlaylistManager.EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(Audioplayer_1585098499_e6626c1eac_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                }
                // Reached when loadPlaylist returned null without a cancellation; EXTRA_STATUS
                // then holds the status loadPlaylist left, such as STALE or NOT_FOUND.
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Audioplayer_1585098499_e6626c1eac_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(Audioplayer_1585098499_e6626c1eac_PlaylistManager.EXTRA_STATUS, this.status.name());
                broadcastIntent.putExtra(Audioplayer_1585098499_e6626c1eac_PlaylistManager.EXTRA_FILENAME, fileName);
                this.broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            if (Audioplayer_1585098499_e6626c1eac_PlaylistManager.ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by an earlier LOAD, EXPAND or
                // setCurrentPlaylist; with none, the branch reports ERROR_EXPANDING with no id.
                final Playlist currentPlaylist = Audioplayer_1585098499_e6626c1eac_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent; the four ids name
                    // string arrays passed together to addTracks.
                    final int filesResId = intent.getIntExtra(Audioplayer_1585098499_e6626c1eac_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Audioplayer_1585098499_e6626c1eac_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Audioplayer_1585098499_e6626c1eac_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Audioplayer_1585098499_e6626c1eac_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(Audioplayer_1585098499_e6626c1eac_PlaylistManager.EXTRA_FILENAME);
                    boolean saveAfterExpanding;
                    // Only an empty file name forces false. A null name still reads the extra, so
                    // a true flag with no name leads savePlaylist to report ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra(Audioplayer_1585098499_e6626c1eac_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    else {
                        saveAfterExpanding = false;
                    }
                    Playlist expanded;
                    // A cancel that arrived before this point ends the job before any resources
                    // are read.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The builder takes id and title from the current playlist and copies
                            // description, artwork, artist and genre next, so the expanded
                            // playlist keeps the same identity and metadata.
                            this.playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (this.playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.playlistExpander.description = currentPlaylist.description;
                                this.playlistExpander.artwork = currentPlaylist.artwork;
                                this.playlistExpander.artist = currentPlaylist.artist;
                                this.playlistExpander.genre = currentPlaylist.genre;
                                expanded = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                            else {
                                expanded = null;
                            }
                        }
                        else {
                            expanded = null;
                        }
                    }
                    else {
                        expanded = null;
                    }
                    // A cancel during addTracks or build is checked before the result, so a partly
                    // built playlist is never published.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and the
                        // broadcast sent.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audioplayer_1585098499_e6626c1eac_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1585098499_e6626c1eac_PlaylistManager.currentPlaylist = expanded;
                            broadcastIntent.putExtra(Audioplayer_1585098499_e6626c1eac_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs only after the EXPANDED broadcast, so receivers learn of the
                        // new playlist before a later PLAYLIST_SAVED or ERROR broadcast.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expanded, fileName);
                        }
                        return;
                    }
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
            else if (Audioplayer_1585098499_e6626c1eac_PlaylistManager.ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // The file name comes straight from the intent; savePlaylist rejects a null or
                // empty name and reports ERROR_SAVING.
                this.savePlaylist(Audioplayer_1585098499_e6626c1eac_PlaylistManager.currentPlaylist, intent.getStringExtra(Audioplayer_1585098499_e6626c1eac_PlaylistManager.EXTRA_FILENAME));
            }
        }
    }
    
    /**
     * Called on the main thread for every start, so a CANCEL can reach a job still running on the
     * worker thread, which onHandleIntent could not do while busy.
     */
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && Audioplayer_1585098499_e6626c1eac_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStorage != null) {
                this.playlistStorage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent is also passed on and queued; onHandleIntent matches none of its
        // actions and does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
