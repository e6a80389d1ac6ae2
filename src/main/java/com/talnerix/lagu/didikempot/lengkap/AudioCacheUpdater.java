/*
 * Records a finished download in a saved cache. The map comes from AudioCacheService's registry if
 * registered there; otherwise it is read from its file, or started empty when no file exists. The
 * map is then updated and written back. Any other read or write failure becomes ERROR, which
 * carries only KEY. Intents with another action return before the service enters the foreground.
 */
package com.talnerix.lagu.didikempot.lengkap;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache that is not the current one: marks KEY downloaded
 * at PATH in the cache AUDIO_CACHE_FILENAME and saves that cache to its file, then broadcasts
 * SAVED with KEY, PATH and the autoplay extras, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.talnerix.lagu.didikempot.lengkap.";
    public static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = PREFIX + "extra.KEY";
    private static final String EXTRA_PATH = PREFIX + "extra.PATH";
    private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        startForeground(R.id.audio_cache_updater_notification,
                AudioCacheSaver.createNotification(this));
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent broadcast;
        try {
            AudioCacheMap map = AudioCacheService.findCache(fileName);
            if (map == null) {
                // A map built here is never registered, so it exists only for this write.
                map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                try {
                    // A file that is not a cache, or is cut short, throws IOException here, which
                    // skips the update and reports ERROR.
                    map.readFrom(this, fileName);
                } catch (FileNotFoundException e) {
                    // no file yet: start a new cache.
                }
            }
            // setPath and setDownloaded add KEY through obtain if the map lacks it. setStatus runs
            // last, so a registered map's status listener is notified only after the path and flag
            // are set.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The whole map is rewritten, not only this item.
            map.writeTo(this, fileName);

            broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra(EXTRA_PATH, path);
            broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            // The autoplay flag (default false) and the PendingIntent are only passed on to
            // receivers.
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        } catch (IOException e) {
            broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY is added after the try, so both SAVED and ERROR carry it.
        broadcast.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
