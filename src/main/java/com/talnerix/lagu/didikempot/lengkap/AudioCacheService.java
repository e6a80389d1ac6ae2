/*
 * Keeps the current audio cache map and turns the local broadcasts of separate downloader, saver,
 * loader and updater services into AudioCache broadcasts for the rest of the app. Each
 * enqueueDownload call that is not already pending shows a foreground notification and adds one to
 * activeDownloads. The downloader and updater receivers take that count back down, and when it
 * reaches zero the current cache is saved if lastChangeTime is newer than lastSavedTime. Caches
 * are kept by name in a static registry, so selectCache can save one map and switch to another
 * without reloading it. onCreate must run before any of this, since it creates broadcastManager
 * and registers the four receivers.
 */
package com.talnerix.lagu.didikempot.lengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages a cache of audio data downloaded from the network.
 */
public class AudioCacheService extends Service implements AudioCacheInterface {
    /**
     * Static, so it is shared by every instance of the service. It is null until the first
     * registerCache call, and findCache returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Set in onCreate. Every broadcast this class sends goes through it, so only receivers in the
     * same process see them.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Non-null only while registered: onCreate creates a receiver only when its field is null, and
     * onDestroy unregisters it and sets the field back to null.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /*
     * names of the caches currently being saved and loaded.
     * notice these are set as soon as the task is started, not when the
     * task is finished.
     */
    private String savingFileName;
    /**
     * An empty string, not null, means idle. startLoader refuses to start a loader for the name
     * held here, so a second request for the same file is dropped.
     */
    private String loadingFileName;
    /**
     * URLs whose download result this service still expects. It is filled by enqueueDownload and
     * by DOWNLOADING broadcasts, and it is set back to null once empty, so every read goes through
     * isPendingDownload.
     */
    private Set<String> pendingDownloads;
    /**
     * One count per enqueueDownload call that got past the pending check. finishActiveDownload
     * lowers it and keeps it from going below zero.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Tags each download and cancel request with the cache it belongs to. An empty value makes
     * selectCache switch without saving.
     */
    private String currentCacheName = "";
    /**
     * When non-empty, the saver receiver starts loading this cache once the current save finishes,
     * is cancelled or fails.
     */
    private String queuedCacheName = "";
    /**
     * Compared with lastSavedTime by hasUnsavedChanges. It is stamped on every item status change
     * and after every load that is applied.
     */
    private long lastChangeTime;
    private long lastSavedTime;

    /**
     * Optional extra listener. It is called after the status broadcast and skipped while null.
     */
    private AudioCacheInterface.StatusListener statusListener;

    /**
     * Listen for when items are removed from the cache
     * and broadcast a message to indicate the removed item.
     */
    private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public final void onDeleted(
                        String fromUri,
                        String path,
                        boolean success) {
                    // On success, listeners get a DELETED broadcast with the URI and path. On
                    // failure they get an ERROR broadcast whose FILE extra is the URI and whose
                    // message names the path.
                    if (success) {
                        broadcastDeleted(fromUri, path);
                    } else {
                        // broadcast an error message.
                        broadcastErrorMessage(
                                fromUri,
                                getString(R.string.unable_to_delete_file,
                                        path));
                    }
                }
            };

    /**
     * Java runs field initializers in order, so deleteListener above is already set when this map
     * is built. Moving this line above it would pass null. The status listener is attached later,
     * in onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    /**
     * Attached to whichever map becomes current: in onCreate, in switchCache and in the loader's
     * merge path. Status changes from a map are therefore only heard while that map is current.
     */
    private AudioCacheInterface.StatusListener itemStatusListener =
            new AudioCacheInterface.StatusListener() {
                @Override
                public final void onStatusChanged(
                        String key,
                        CacheItem.Status status) {
                    // A status change marks the cache dirty, so the next finishActiveDownload or
                    // onDestroy saves it.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastStatusChange(key, status);
                    if (statusListener != null) {
                        statusListener.onStatusChanged(key, status);
                    }
                }
            };

    /**
     * Each call adds one to activeDownloads. The same notification id is reused by the PROGRESS
     * handler, so progress updates replace this notification instead of adding new ones.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that belong to a cache other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            if ("com.talnerix.lagu.didikempot.lengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra(
                        "com.talnerix.lagu.didikempot.lengkap.extra.KEY");
                // Results without a key are dropped before any autoplay or broadcast happens.
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra(
                        "com.talnerix.lagu.didikempot.lengkap.extra.PATH");
                boolean autoplay = intent.getBooleanExtra(
                        "com.talnerix.lagu.didikempot.lengkap.extra.AUTOPLAY",
                        false);
                // The autoplay PendingIntent is sent before the DOWNLOADED broadcast. If it has
                // been cancelled, the exception is swallowed and processing goes on.
                if (autoplay) {
                    PendingIntent pendingIntent = intent.getParcelableExtra(
                            "com.talnerix.lagu.didikempot.lengkap.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // ignore
                        }
                    }
                }
                // Only keys this service counted may lower activeDownloads, so a result for a URL
                // it never counted cannot end another download's notification. The DOWNLOADED
                // broadcast is sent either way.
                if (isPendingDownload(key)) {
                    removePendingDownload(key);
                    broadcastDownloaded(key, path);
                    finishActiveDownload();
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if ("com.talnerix.lagu.didikempot.lengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra(
                        "com.talnerix.lagu.didikempot.lengkap.extra.KEY");
                // Cancelled and failed updates only clear the bookkeeping. Nothing is broadcast
                // for them.
                if (key == null || key.length() <= 0
                        || !isPendingDownload(key)) {
                    return;
                }
                removePendingDownload(key);
                finishActiveDownload();
            } else if ("com.talnerix.lagu.didikempot.lengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra(
                        "com.talnerix.lagu.didikempot.lengkap.extra.KEY");
                if (key == null || key.length() <= 0
                        || !isPendingDownload(key)) {
                    return;
                }
                removePendingDownload(key);
                finishActiveDownload();
            }
        }
    }

    /**
     * Every outcome of a save clears savingFileName and then starts loading queuedCacheName if one
     * is waiting. Only SAVED moves lastSavedTime forward.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.talnerix.lagu.didikempot.lengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra(
                        "com.talnerix.lagu.didikempot.lengkap.extra.FILENAME");
                // Results for any file other than the one last passed to startSaver are ignored,
                // so a late result from an older save cannot clear the current one.
                if (fileName == null || !fileName.equals(savingFileName)) {
                    return;
                }
                // Example: a change stamped at 1000 and a save finishing at 1500 gives 1000 >
                // 1500, which is false, so hasUnsavedChanges stays false until the next status
                // change.
                lastSavedTime = System.currentTimeMillis();
                broadcastSaved(fileName);
                // startSaver refuses a name equal to savingFileName, so this reset is what allows
                // the same cache to be saved again.
                savingFileName = "";

                if (queuedCacheName != null && queuedCacheName.length() > 0) {
                    // automatically load the new cache.
                    startLoader(queuedCacheName);
                    queuedCacheName = "";
                }
            } else if ("com.talnerix.lagu.didikempot.lengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra(
                        "com.talnerix.lagu.didikempot.lengkap.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) {
                    return;
                }
                broadcastCancelled(fileName);
                savingFileName = "";
                // load the new cache even though we haven't saved
                // the old one.
                if (queuedCacheName != null && queuedCacheName.length() > 0) {
                    // automatically load the new cache.
                    startLoader(queuedCacheName);
                    queuedCacheName = "";
                }
            } else if ("com.talnerix.lagu.didikempot.lengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra(
                        "com.talnerix.lagu.didikempot.lengkap.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) {
                    return;
                }
                // broadcastError sends an empty FILE extra, so listeners cannot tell which save
                // failed.
                broadcastError();
                savingFileName = "";
                // load the new cache even though we haven't saved
                // the old one.
                if (queuedCacheName != null && queuedCacheName.length() > 0) {
                    // automatically load the new cache.
                    startLoader(queuedCacheName);
                    queuedCacheName = "";
                }
            }
        }
    }

    /**
     * Works in two modes chosen by MERGE_AND_DELETE. The normal mode applies a load of the current
     * cache. The other mode folds an older cache file, requested by loadIfNotFound, into the
     * current cache and then removes it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            boolean mergeAndDelete;
            if ("com.talnerix.lagu.didikempot.lengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra(
                        "com.talnerix.lagu.didikempot.lengkap.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0) {
                    return;
                }
                mergeAndDelete = intent.getBooleanExtra(
                        "com.talnerix.lagu.didikempot.lengkap.extra.MERGE_AND_DELETE",
                        false);
                // The merge expects findCache(fileName) to return the loaded map. If nothing is
                // registered under that name, nothing changes and no LOADED broadcast is sent.
                if (mergeAndDelete) {
                    boolean deleted = false;
                    // only if not the same as the old one
                    if (!fileName.equals(currentCacheName)) {
                        AudioCacheMap newMap = findCache(fileName);
                        if (newMap != null) {
                            // The listeners move to the loaded map because it is about to become
                            // the current cache.
                            newMap.deleteListener = deleteListener;
                            newMap.statusListener = itemStatusListener;
                            if (newMap != cache && cache != null) {
                                // put items from the old complete
                                // cache into the new map
                                // replacing previous items.
                                newMap.mergeFrom(cache);
                            }
                            // mergeFrom above copies the current entries over the file's entries,
                            // so the current cache wins where both hold the same key. The combined
                            // map then becomes current.
                            cache = newMap;
                            // It is registered under the current name, not the file name, so the
                            // merged entries are saved as part of the current cache.
                            registerCache(currentCacheName, cache);

                            // delete the cache file
                            File file = getFileStreamPath(fileName);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The delete runs asynchronously and its result is ignored.
                            String filePath = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleteTask(
                                        new FileDeleteTask.Listener() {
                                    @Override
                                    public final void onComplete(
                                            boolean deleted) {}
                                })
                                        .execute(filePath);
                            }

                            // Records the name so that loadIfNotFound does not request this merge
                            // again.
                            markNotFound(AudioCacheService.this, fileName);
                            // After this removal the merged map is reachable only under the
                            // current cache name.
                            if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
                                cacheRegistry.remove(fileName);
                            }
                            deleted = true;
                        }
                    }
                    // The change stamp makes the next saveIfChanged write the merged entries to
                    // the current cache file.
                    if (deleted) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                } else if (fileName.equals(currentCacheName)) {
                    // Passing true merges the entries gathered in the placeholder map while
                    // loading into the loaded map. If nothing is registered under the name,
                    // switchCache builds a fresh map, and its startLoader call returns at once
                    // because loadingFileName still equals the name.
                    switchCache(fileName, true);
                    // this cache is loaded now, so it no longer waits in the queue.
                    if (fileName.equals(queuedCacheName)) {
                        queuedCacheName = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    loadingFileName = "";
                }
            } else if ("com.talnerix.lagu.didikempot.lengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra(
                        "com.talnerix.lagu.didikempot.lengkap.extra.FILENAME");
                // Only a cancel for the file being loaded is reported, and clearing the name lets
                // the same file be loaded again.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.talnerix.lagu.didikempot.lengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra(
                        "com.talnerix.lagu.didikempot.lengkap.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra(
                        "com.talnerix.lagu.didikempot.lengkap.extra.MERGE_AND_DELETE",
                        false);
                // A missing file in merge mode is recorded like a finished merge, so
                // loadIfNotFound stops asking for it. Nothing is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.talnerix.lagu.didikempot.lengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra(
                        "com.talnerix.lagu.didikempot.lengkap.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra(
                        "com.talnerix.lagu.didikempot.lengkap.extra.MERGE_AND_DELETE",
                        false);
                // Merge-mode errors are neither broadcast nor recorded, so a later loadIfNotFound
                // call for the same name tries again.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Each downloader broadcast carries AUDIO_CACHE_FILENAME, the cache that was current when the
     * request was sent. loadedMatchesCurrent tells whether that cache is still current. Results
     * for other caches still update the current map when it holds the URL, and DOWNLOADED ones are
     * also passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String loadedCacheName =
                    intent.getStringExtra(
                            "com.talnerix.lagu.didikempot.lengkap.extra.AUDIO_CACHE_FILENAME");
            boolean loadedMatchesCurrent =
                    loadedCacheName != null
                            && loadedCacheName.equals(currentCacheName);

            if ("com.talnerix.lagu.didikempot.lengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.talnerix.lagu.didikempot.lengkap.extra.FROM_URI");
                // A download is accepted if it belongs to the current cache or if the current map
                // already holds the URL. Anything else is left alone.
                if (fromUri == null || fromUri.length() <= 0
                        || (!loadedMatchesCurrent
                        && !cache.contains(fromUri))) {
                    return;
                }
                String toPath = intent.getStringExtra(
                        "com.talnerix.lagu.didikempot.lengkap.extra.TO_PATH");
                cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                // Recording the URL here means the later result ends the foreground count. A URL
                // added earlier by enqueueDownload is not added twice, since a set keeps one copy.
                addPendingDownload(fromUri);

                // Rebroadcasts the start under the AudioCache action with the same URI and target
                // path.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.talnerix.lagu.didikempot.lengkap.AudioCache.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(
                        "com.talnerix.lagu.didikempot.lengkap.extra.FROM_URI",
                        fromUri);
                broadcastIntent.putExtra(
                        "com.talnerix.lagu.didikempot.lengkap.extra.TO_PATH",
                        toPath);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            if ("com.talnerix.lagu.didikempot.lengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.talnerix.lagu.didikempot.lengkap.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // setStatus fires itemStatusListener, which stamps lastChangeTime, so
                // finishActiveDownload below will save the new path state.
                if (loadedMatchesCurrent || cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra(
                            "com.talnerix.lagu.didikempot.lengkap.extra.TO_PATH");
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra(
                            "com.talnerix.lagu.didikempot.lengkap.extra.AUTOPLAY",
                            false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.talnerix.lagu.didikempot.lengkap.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // only downloads counted by this service end the
                    // foreground notification.
                    boolean updateCacheFile =
                            loadedMatchesCurrent || isPendingDownload(fromUri);

                    // updateCacheFile must be computed before this removal, because after it
                    // isPendingDownload returns false for the URL.
                    removePendingDownload(fromUri);
                    broadcastDownloaded(fromUri, toPath);

                    if (updateCacheFile) {
                        finishActiveDownload();
                    }
                }

                // This runs even when the block above already updated the current map, so a URL
                // held by both caches is recorded in each.
                if (!loadedMatchesCurrent) {
                    String toPath = intent.getStringExtra(
                            "com.talnerix.lagu.didikempot.lengkap.extra.TO_PATH");
                    /*
                     * the download belongs to a cache that is not the
                     * current one, so let the updater record it in that
                     * cache's file.
                     */
                    if (loadedCacheName != null
                            && !loadedCacheName.isEmpty()
                            && fromUri != null
                            && !fromUri.isEmpty()
                            && toPath != null
                            && !toPath.isEmpty()) {
                        // The updater needs a cache name, a key and a path. If any of them is
                        // missing, the download is not recorded in the other cache's file.
                        Intent updateIntent =
                                new Intent(
                                        "com.talnerix.lagu.didikempot.lengkap.AudioCacheUpdater.action.SET_DOWNLOADED",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheUpdater.class);
                        // pass on the autoplay parameters.
                        if (intent != null) {
                            // Copying every incoming extra carries AUTOPLAY and AUTOPLAY_INTENT
                            // along. The puts that follow then set the cache name, key and path.
                            updateIntent.putExtras(intent.getExtras());
                        }
                        updateIntent.putExtra(
                                "com.talnerix.lagu.didikempot.lengkap.extra.AUDIO_CACHE_FILENAME",
                                loadedCacheName);
                        updateIntent.putExtra(
                                "com.talnerix.lagu.didikempot.lengkap.extra.KEY",
                                fromUri);
                        updateIntent.putExtra(
                                "com.talnerix.lagu.didikempot.lengkap.extra.PATH",
                                toPath);
                        // The updater reports back through the SAVED, CANCELLED and ERROR
                        // broadcasts handled by AudioCacheUpdaterReceiver.
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            } else if ("com.talnerix.lagu.didikempot.lengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.talnerix.lagu.didikempot.lengkap.extra.FROM_URI");
                long progressBytes =
                        intent.getLongExtra(
                                "com.talnerix.lagu.didikempot.lengkap.extra.PROGRESS_BYTES",
                                0);
                long totalBytes =
                        intent.getLongExtra(
                                "com.talnerix.lagu.didikempot.lengkap.extra.TOTAL_BYTES",
                                0);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (loadedMatchesCurrent || cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra(
                            "com.talnerix.lagu.didikempot.lengkap.extra.TO_PATH");
                    String fileName = "";
                    if (toPath != null) {
                        // The file name is the part after the last forward slash, or else after
                        // the last backslash. Example: "/data/x/song.mp3" gives "song.mp3", and a
                        // path with neither separator is used as it is.
                        int index = toPath.lastIndexOf('/');
                        if (index < 0) {
                            index = toPath.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            fileName = toPath.substring(index + 1);
                        } else {
                            fileName = toPath;
                        }
                    }
                    // The builder is shared, so this content text and progress stay on it until
                    // enqueueDownload resets the text to "".
                    Notification notification =
                            getNotificationBuilder()
                                    .setContentText(fileName)
                                    .setProgress(
                                            (int) totalBytes, (int) progressBytes, false)
                                    .build();
                    // Uses the foreground notification's id, so this replaces it in place.
                    notificationManager.notify(
                            R.id.audio_download_notification, notification);
                }
            } else if ("com.talnerix.lagu.didikempot.lengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.talnerix.lagu.didikempot.lengkap.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (loadedMatchesCurrent || cache.contains(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    // A cancel for the current cache ends the active download even if the URL was
                    // not recorded as pending. finishActiveDownload clamps the count at zero.
                    if (loadedMatchesCurrent || isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        finishActiveDownload();
                    }
                } else if (isPendingDownload(fromUri)) {
                    // a download of a cache switched away from still ends here.
                    removePendingDownload(fromUri);
                    finishActiveDownload();
                }
            } else if ("com.talnerix.lagu.didikempot.lengkap.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.talnerix.lagu.didikempot.lengkap.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // The downloader's message goes into the FILE extra of the ERROR broadcast.
                // Without a message, the generic error with an empty FILE is sent.
                if (loadedMatchesCurrent || cache.contains(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);

                    String errorMessage =
                            intent.getStringExtra(
                                    "com.talnerix.lagu.didikempot.lengkap.extra.ERROR_MESSAGE");
                    if (errorMessage != null
                            && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.talnerix.lagu.didikempot.lengkap.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(
                                "com.talnerix.lagu.didikempot.lengkap.extra.FILE",
                                errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    // Same rule as for cancels: only the current cache's downloads, or ones this
                    // service counted, lower activeDownloads.
                    if (loadedMatchesCurrent || isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        finishActiveDownload();
                    }
                } else if (isPendingDownload(fromUri)) {
                    // a download of a cache switched away from still ends here.
                    removePendingDownload(fromUri);
                    finishActiveDownload();
                }
            }
        }
    }

    /**
     * Built once and reused. The channel id "audio_cache" matches the channel onCreate creates on
     * Android O and later, and setOnlyAlertOnce keeps progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    private void removePendingDownload(String url) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(url);
            // An empty set goes back to null, which isPendingDownload treats as having no pending
            // downloads.
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    final boolean isPendingDownload(String url) {
        return pendingDownloads != null
                && url != null && pendingDownloads.contains(url);
    }

    /**
     * Example: with two downloads the first finish takes the count from 2 to 1 and does nothing
     * else. The second takes it to 0, saves if changed and leaves the foreground. Extra calls stay
     * clamped at 0.
     */
    private void finishActiveDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            // Passing true also removes the download notification.
            stopForeground(true);
        }
    }

    /**
     * A null map removes the name, and an empty or null name is ignored. ConcurrentHashMap rejects
     * null keys and values, which these checks avoid.
     */
    public static void registerCache(String name, AudioCacheMap map) {
        if (name == null
                || name.length() <= 0) {
            return;
        }
        if (cacheRegistry == null) {
            // concurrent map for the registry.
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (cacheRegistry != null) {
            if (map != null) {
                cacheRegistry.put(name, map);
            } else {
                cacheRegistry.remove(name);
            }
        }
    }

    public static AudioCacheMap findCache(String name) {
        if (name == null
                || name.length() <= 0
                || cacheRegistry == null) {
            return null;
        }
        return cacheRegistry.get(name);
    }

    // remember that a cache has been merged or was not found
    private static void markNotFound(Context context, String name) {
        // The flag is stored as "notfound_" followed by the name, in the preferences file that
        // loadIfNotFound reads. apply() updates the in-memory copy at once and writes to disk
        // later.
        if (name == null || name.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + name, true);
                editor.apply();
            }
        }
    }

    /*
     * methods to get and set status for items in the cache map.
     */
    public final boolean hasItem(String url) {
        // These accessors forward to the current map. After onDestroy sets cache to null, they
        // return false, an empty string or CacheItem.empty(), and the setters do nothing.
        if (cache != null) {
            return cache.contains(url);
        }
        return false;
    }

    public final CacheItem getCacheItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final void setItemProgress(
            String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    public final void setItemProgressWithStatus(
            String fromUri, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgress(fromUri, progress, status);
        }
    }

    public final void setItemStatus(
            String fromUri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    public final boolean isCached(String url) {
        if (cache != null) {
            return cache.isCached(url);
        }
        return false;
    }

    public final String getItemPath(String url) {
        if (cache != null) {
            return cache.getPath(url);
        }
        return "";
    }

    public final void setItemComplete(
            String fromUri, boolean complete) {
        if (cache != null) {
            cache.setDownloaded(fromUri, complete);
        }
    }

    public final String getItemFileName(String url) {
        if (cache != null) {
            return cache.getFileName(url);
        }
        return "";
    }

    /**
     * Every broadcast here goes through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * in-process receivers whose filters match see it.
     */
    final void broadcastLoaded(String cacheName) {
        Intent intent = new Intent();
        intent.setAction("com.talnerix.lagu.didikempot.lengkap.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.talnerix.lagu.didikempot.lengkap.extra.FILENAME",
                cacheName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String cacheName) {
        Intent intent = new Intent();
        intent.setAction("com.talnerix.lagu.didikempot.lengkap.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.talnerix.lagu.didikempot.lengkap.extra.FILENAME",
                cacheName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra is empty, so this broadcast does not say which file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.talnerix.lagu.didikempot.lengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // add an empty file name.
        intent.putExtra(
                "com.talnerix.lagu.didikempot.lengkap.extra.FILE",
                "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this also carries the message in ERROR_MESSAGE and names the file or
     * URI in FILE.
     */
    final void broadcastErrorMessage(
            String fileName,
            String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.talnerix.lagu.didikempot.lengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.talnerix.lagu.didikempot.lengkap.extra.ERROR_MESSAGE",
                errorMessage);
        intent.putExtra(
                "com.talnerix.lagu.didikempot.lengkap.extra.FILE",
                fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(
            String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.talnerix.lagu.didikempot.lengkap.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.talnerix.lagu.didikempot.lengkap.extra.FROM_URI",
                fromUri);
        intent.putExtra(
                "com.talnerix.lagu.didikempot.lengkap.extra.TO_PATH",
                toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(
            String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.talnerix.lagu.didikempot.lengkap.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.talnerix.lagu.didikempot.lengkap.extra.FROM_URI",
                fromUri);
        intent.putExtra(
                "com.talnerix.lagu.didikempot.lengkap.extra.TO_PATH",
                toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(
            String fromUri, String toUri) {
        Intent intent = new Intent();
        intent.setAction("com.talnerix.lagu.didikempot.lengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.talnerix.lagu.didikempot.lengkap.extra.FROM_URI",
                fromUri);
        intent.putExtra(
                "com.talnerix.lagu.didikempot.lengkap.extra.TO_PATH",
                toUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.talnerix.lagu.didikempot.lengkap.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.talnerix.lagu.didikempot.lengkap.extra.FILENAME",
                fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name and the URL under the FILE key, so receivers must turn
     * the name back into a CacheItem.Status themselves.
     */
    private void broadcastStatusChange(
            String url,
            CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.talnerix.lagu.didikempot.lengkap.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.talnerix.lagu.didikempot.lengkap.extra.STATUS",
                status.name());
        intent.putExtra(
                "com.talnerix.lagu.didikempot.lengkap.extra.FILE",
                url);
        broadcastManager.sendBroadcast(intent);
    }

    private boolean hasUnsavedChanges() {
        // Both values are wall-clock milliseconds. A change and a save in the same millisecond
        // count as saved.
        return lastChangeTime > lastSavedTime;
    }

    /**
     * load and merge a cache that is not loaded as the current cache yet
     * and then delete it.
     */
    public final void loadIfNotFound(String cacheName) {
        // cacheName must be non-null, because its length is read at once. An empty name does
        // nothing.
        if (cacheName.length() > 0) {
            // check whether the cache has already been merged or was not found.
            boolean loaded = false;
            if (cacheName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    // The flag is set by markNotFound after a merge finishes or after the loader
                    // reports the file missing.
                    loaded = prefs.getBoolean("notfound_" + cacheName, false);
                }
            }
            // The current cache is never merged into itself. The loader's result arrives in
            // AudioCacheLoaderReceiver's merge branch.
            if (!loaded && !cacheName.equals(currentCacheName)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra(
                        "com.talnerix.lagu.didikempot.lengkap.extra.FILENAME",
                        cacheName);
                loadIntent.putExtra(
                        "com.talnerix.lagu.didikempot.lengkap.extra.MERGE_AND_DELETE",
                        true);
                startService(loadIntent);
            }
        }
    }

    final void startLoader(String cacheName) {
        // An empty name, or the name already loading, is ignored.
        if (cacheName == null
                || cacheName.length() <= 0
                || cacheName.equals(loadingFileName)) {
            // already loading the given file.
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(
                "com.talnerix.lagu.didikempot.lengkap.extra.FILENAME",
                cacheName);
        // Set before the service starts, so a second request for the same name returns early even
        // before the loader has answered.
        loadingFileName = cacheName;
        startService(intent);
        if (cacheName.equals(queuedCacheName)) {
            queuedCacheName = "";
        }
    }

    private void startSaver(String cacheName, AudioCacheMap map) {
        // A save is started only for a real name and map, and only if that name is not already
        // being saved.
        if (cacheName != null
                && cacheName.length() > 0
                && map != null
                && !cacheName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Registered before the saver starts, so findCache returns this map under the name
            // while the save runs.
            registerCache(cacheName, map);
            intent.putExtra(
                    "com.talnerix.lagu.didikempot.lengkap.extra.FILENAME",
                    cacheName);
            savingFileName = cacheName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private void saveCache(String cacheName) {
        // Always writes the current map, so SAVE_CACHE with another name stores the current
        // contents under that name.
        startSaver(cacheName, cache);
    }

    /**
     * Make the named cache the current one, saving the current cache first.
     */
    public final void selectCache(String newCacheName) {
        // An empty name, or reselecting the current cache, is ignored. While cache is null, even
        // the current name goes on to be switched to.
        if (newCacheName.length() <= 0
                || (cache != null && newCacheName.equals(currentCacheName))) {
            return;
        }
        if (cache != null) {
            // With no name for the current cache there is nothing to save under. Passing true
            // merges its entries into the selected cache instead.
            if (currentCacheName == null || currentCacheName.length() <= 0) {
                /*
                 * no current cache name,
                 * so just switch to the new cache without saving anything
                 * and return.
                 */
                switchCache(newCacheName, true);
                return;
            }
            // put the current cache in the registry
            // and save it.
            AudioCacheService.registerCache(currentCacheName, cache);
            saveCache(currentCacheName);
        }
        switchCache(newCacheName, false);
    }

    /**
     * Convenience method for querying the cache directory.
     */
    public final String getCacheDirectory() {
        // The directory comes from the current map. It is empty after onDestroy has cleared it.
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * Try to download a file unless it is already cached or being downloaded.
     */
    public final boolean enqueueDownload(
            String url,
            boolean overwrite,
            boolean autoplay,
            PendingIntent onComplete) {
        // A URL already pending is reported as queued without a second count or a second download.
        if (isPendingDownload(url)) {
            return true;
        }
        // The count goes up before the checks below. Each later exit either leaves a pending
        // download, whose result lowers the count, or calls finishActiveDownload itself.
        startForegroundNotification(
                getNotificationBuilder()
                        .setContentText(
                                "")
                        .build());
        if (cache != null
                && url != null
                && url.length() > 0) {
            // With overwrite off, a cached entry whose file still exists is not downloaded again.
            // If the file has gone, the code falls through to download it again.
            if (!overwrite && cache.isCached(url)) {
                String fileName = cache.getPath(url);
                File cachedFile = new File(fileName);
                if (cachedFile.exists()) {
                    /*
                     * the file is already cached, so don't download.
                     * just update our cache.
                     */
                    cache.setStatus(url, CacheItem.Status.READY);
                    broadcastAlreadyInCache(url, fileName);
                    finishActiveDownload();
                    return true;
                }
                /*
                 * the cached file is missing,
                 * so download it again.
                 */
            }
            boolean externalStorageAvailable =
                    StorageUtils.isStorageReady();

            // When storage is not ready, nothing is queued, the count is given back and false is
            // returned.
            if (externalStorageAvailable) {
                cache.setStatus(url, CacheItem.Status.QUEUED);
                // ensure the directory exists.
                File dir = new File(cache.getDirectory());
                dir.mkdirs();
                // A fresh target path is made and stored before the intent is built, so TO_PATH
                // below reads that new path.
                String cacheFile = cache.createPath(url);
                cache.setPath(url, cacheFile);

                // start a download for this URL.
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(
                        "com.talnerix.lagu.didikempot.lengkap.extra.FROM_URI",
                        url);
                intent.putExtra(
                        "com.talnerix.lagu.didikempot.lengkap.extra.TO_PATH",
                        cache.getPath(url));
                intent.putExtra(
                        "com.talnerix.lagu.didikempot.lengkap.extra.ACCEPT_HEADER",
                        "audio/*");
                intent.putExtra(
                        "com.talnerix.lagu.didikempot.lengkap.extra.AUTOPLAY",
                        autoplay);
                // set the current cache name so that our broadcast handler
                // can tell which cache the download belongs to.
                intent.putExtra(
                        "com.talnerix.lagu.didikempot.lengkap.extra.AUDIO_CACHE_FILENAME",
                        currentCacheName);
                // The timestamp goes with each request, and cancelDownload sends one too.
                intent.putExtra(
                        "com.talnerix.lagu.didikempot.lengkap.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (onComplete != null) {
                    intent.putExtra(
                            "com.talnerix.lagu.didikempot.lengkap.extra.AUTOPLAY_INTENT",
                            onComplete);
                }
                /*
                 * we manage the local cache file ourselves,
                 * so we don't need the overwrite behavior
                 * provided by the downloader
                 */
                intent.putExtra(
                        "com.talnerix.lagu.didikempot.lengkap.extra.OVERWRITE",
                        false);

                /*
                 * reject responses with these mime types.
                 */
                ArrayList<String> unacceptableMimeTypes =
                        new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(
                        "com.talnerix.lagu.didikempot.lengkap.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);

                startService(intent);

                // The URL is recorded only after the downloader service has been asked to start.
                // The DOWNLOADING broadcast may record it again.
                addPendingDownload(url);
                return true;
            }
        }
        finishActiveDownload();
        return false;
    }

    /**
     * Enqueue a download with the default options.
     */
    public final boolean download(String url) {
        // Defaults: no overwrite, no autoplay and no completion intent.
        return enqueueDownload(url, false, false, null);
    }

    /**
     * Try to cancel the current download identified by the given URL.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null
                && fromUri != null
                && fromUri.length() > 0) {
            CacheItem.Status status = cache.getStatus(fromUri);
            // Only queued or downloading items are cancelled. The downloader's CANCELLED broadcast
            // then updates the status and the count in FileDownloaderReceiver.
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent =
                        new Intent(
                                "com.talnerix.lagu.didikempot.lengkap.FileDownloader.action.CANCEL",
                                null,
                                getApplicationContext(),
                                FileDownloader.class);
                intent.putExtra(
                        "com.talnerix.lagu.didikempot.lengkap.extra.FROM_URI",
                        fromUri);
                intent.putExtra(
                        "com.talnerix.lagu.didikempot.lengkap.extra.TIMESTAMP",
                        System.currentTimeMillis());
                intent.putExtra(
                        "com.talnerix.lagu.didikempot.lengkap.extra.AUDIO_CACHE_FILENAME",
                        currentCacheName);
                startService(intent);
            }
        }
    }

    /**
     * Try to delete the current download associated with the given URL.
     */
    public final boolean deleteCacheItem(String key) {
        if (cache == null
                || key == null
                || key.length() <= 0) {
            return false;
        }
        // Storage must be ready and the item must be cached, or false is returned with nothing
        // changed.
        if (!StorageUtils.isStorageReady()) {
            return false;
        }
        boolean success = cache.isCached(key);
        if (!success) {
            return false;
        }
        // A cached item with an empty path still returns true, with its entry untouched.
        final String path = cache.getPath(key);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                // The file is deleted asynchronously, so true means the deletion has started. Its
                // outcome comes later as a DELETED or ERROR broadcast, and the entry stays in the
                // map marked not downloaded.
                new FileDeleteTask(
                        new FileDeleteTask.Listener() {
                            @Override
                            public final void onComplete(
                                    boolean success) {
                                if (success) {
                                    cache.setDownloaded(key, false);
                                    cache.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    // broadcast an error message.
                                    broadcastErrorMessage(
                                            key,
                                            getString(R.string.unable_to_delete_file,
                                                    path));
                                }
                            }
                        })
                        .execute(path);
            } else {
                // When the file is already gone, the entry is reset at once and no DELETED
                // broadcast is sent.
                cache.setDownloaded(key, false);
                cache.setStatus(key, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /**
     * Try to save any unsaved cache changes.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // The save uses currentCacheName, and startSaver ignores an empty name, so an unnamed
            // cache is never saved this way.
            startSaver(currentCacheName, cache);
        }
    }

    static int getDefaultCapacity() {
        // Every map created by this class uses this capacity.
        return 1024;
    }

    /**
     * Make the named cache the current one, loading it from disk
     * if it is not registered yet.
     */
    private void switchCache(
            String newCacheName,
            boolean mergeCurrent) {
        AudioCacheMap newMap = findCache(newCacheName);
        // An unregistered cache gets an empty map that is registered at once, so repeated switches
        // find it while loading runs. In this branch the current entries are not merged whatever
        // mergeCurrent says, and they are merged when the load arrives.
        if (newMap == null) {
            cache = new AudioCacheMap(
                    AudioCacheService.getDefaultCapacity(), deleteListener);
            cache.statusListener = itemStatusListener;
            registerCache(newCacheName, cache);
            startLoader(newCacheName);
        } else {
            // attach our listeners to the newly selected map.
            newMap.deleteListener = deleteListener;
            newMap.statusListener = itemStatusListener;
            // Entries from the current map overwrite the selected map's entries with the same key.
            if (mergeCurrent
                    && cache != null && newMap != cache) {
                /*
                 * put items from the current cache into the new map
                 * replacing previous items.
                 */
                newMap.mergeFrom(cache);
            }
            cache = newMap;
        }
        // The name changes in both branches, so loader results are matched against the new name
        // from here on.
        currentCacheName = newCacheName;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(
                this);

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The channel is quiet: low
        // importance, hidden on the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel =
                    new NotificationChannel(
                            "audio_cache",
                            name,
                            importance);
            channel.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally provides a map. This replaces it if it is missing or is
        // AudioCacheMap.EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(
                    AudioCacheService.getDefaultCapacity(), deleteListener);
        }
        // The initializer could not attach this listener, so status changes are only broadcast
        // from this point on.
        cache.statusListener = itemStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter =
                    new IntentFilter("com.talnerix.lagu.didikempot.lengkap.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.talnerix.lagu.didikempot.lengkap.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.talnerix.lagu.didikempot.lengkap.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.talnerix.lagu.didikempot.lengkap.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.talnerix.lagu.didikempot.lengkap.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter =
                    new IntentFilter("com.talnerix.lagu.didikempot.lengkap.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.talnerix.lagu.didikempot.lengkap.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.talnerix.lagu.didikempot.lengkap.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(
                        saverReceiver, saverFilter);
                // Resetting the names when the receivers are registered means no old save or load
                // blocks a new one.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loadFilter =
                    new IntentFilter("com.talnerix.lagu.didikempot.lengkap.AudioCacheLoader.broadcast.LOADED");
            loadFilter.addAction("com.talnerix.lagu.didikempot.lengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadFilter.addAction("com.talnerix.lagu.didikempot.lengkap.AudioCacheLoader.broadcast.CANCELLED");
            loadFilter.addAction("com.talnerix.lagu.didikempot.lengkap.AudioCacheLoader.broadcast.ERROR");
            loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(
                        loaderReceiver, loadFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter =
                    new IntentFilter("com.talnerix.lagu.didikempot.lengkap.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.talnerix.lagu.didikempot.lengkap.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.talnerix.lagu.didikempot.lengkap.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(
                        updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent ignored) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent ignored) {
        // Returning true asks Android to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no late result can change state while the
        // service shuts down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // A save started here happens after the saver receiver is gone, so its result is not
        // observed by this service.
        saveIfChanged();

        // Listeners are detached so the map, which may stay in the registry, cannot call back into
        // a destroyed service.
        if (cache != null) {
            // ensure that no more statuses are broadcast by the cache.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null, since the action is read and compared
        // without checks.
        String action = intent.getAction();
        if (action.equals(
                "com.talnerix.lagu.didikempot.lengkap.AudioCache.action.START")) {
            // the service is already set up in onCreate.
        } else if (action.equals(
                "com.talnerix.lagu.didikempot.lengkap.AudioCache.action.SAVE_CACHE")) {
            String newCacheName =
                    intent.getStringExtra(
                            "com.talnerix.lagu.didikempot.lengkap.extra.FILENAME");
            // A SAVE_CACHE request without a name saves under the current name. If both names are
            // empty, startSaver ignores the request.
            if ((newCacheName == null || newCacheName.length() == 0)
                    && currentCacheName != null && currentCacheName.length() > 0) {
                /*
                 * without a file name,
                 * save the current cache.
                 */
                newCacheName = currentCacheName;
            }
            boolean ifChanged = intent.getBooleanExtra(
                    "com.talnerix.lagu.didikempot.lengkap.extra.ONLY_IF_CHANGED",
                    false);
            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
            // save.
            if (!ifChanged || hasUnsavedChanges()) {
                saveCache(newCacheName);
            }
        } else if (action.equals(
                "com.talnerix.lagu.didikempot.lengkap.AudioCache.action.LOAD_CACHE")) {
            String newCacheName =
                    intent.getStringExtra(
                            "com.talnerix.lagu.didikempot.lengkap.extra.FILENAME");
            if ((newCacheName == null || newCacheName.length() == 0)
                    && currentCacheName != null && currentCacheName.length() > 0) {
                /*
                 * without a file name,
                 * load the current cache.
                 */
                newCacheName = currentCacheName;
            }
            // This only starts the loader. The result is applied only if the name is still the
            // current cache when LOADED arrives.
            startLoader(newCacheName);
        } else if (action.equals(
                "com.talnerix.lagu.didikempot.lengkap.AudioCache.action.SET_ITEM")) {
            // not handled here.
        } else {
            if (action.equals(
                    "com.talnerix.lagu.didikempot.lengkap.AudioCache.action.DOWNLOAD")) {
                String url =
                        intent.getStringExtra(
                                "com.talnerix.lagu.didikempot.lengkap.extra.FROM_URI");
                boolean overwrite =
                        intent.getBooleanExtra(
                                "com.talnerix.lagu.didikempot.lengkap.extra.OVERWRITE",
                                false);
                boolean autoplay =
                        intent.getBooleanExtra(
                                "com.talnerix.lagu.didikempot.lengkap.extra.AUTOPLAY",
                                false);
                PendingIntent onComplete =
                        intent.getParcelableExtra(
                                "com.talnerix.lagu.didikempot.lengkap.extra.AUTOPLAY_INTENT");
                enqueueDownload(url, overwrite, autoplay, onComplete);
            } else if (action.equals(
                    "com.talnerix.lagu.didikempot.lengkap.AudioCache.action.DELETE")) {
                String fromUri = intent.getStringExtra(
                        "com.talnerix.lagu.didikempot.lengkap.extra.FROM_URI");
                deleteCacheItem(fromUri);
            }
        }
        // START_NOT_STICKY: if the system kills the service, it is not restarted unless new start
        // intents arrive.
        return START_NOT_STICKY;
    }
}
