/*
 * Writes a registered cache to disk while running in the foreground. It looks up the map by file
 * name in AudioCacheService, writes it with writeTo, and reports the outcome by local broadcast
 * before leaving the foreground. createNotification is shared with AudioCacheUpdater, so both
 * services post on the same channel with the same title.
 */
package com.talnerix.lagu.didikempot.lengkap;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to the app's private file of that name,
 * then broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.talnerix.lagu.didikempot.lengkap.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * The notification of the services started in the foreground for the audio cache,
     * on the "audio_cache" channel, which is created if missing.
     */
    static Notification createNotification(Context context) {
        String name = context.getString(R.string.audio_manager_notification_channel);
        // Notification channels exist only from Android O on. On older versions this step is
        // skipped, and NotificationCompat ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when it is missing, so an existing channel is kept as
            // is.
            if (notificationManager.getNotificationChannel("audio_cache") == null) {
                notificationManager.createNotificationChannel(new NotificationChannel(
                        "audio_cache", name, NotificationManager.IMPORTANCE_LOW));
            }
        }
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(name)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The service enters the foreground before the lookup and write, so it stays there for the
        // whole save.
        startForeground(R.id.audio_cache_saver_notification, createNotification(this));
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findCache(fileName);
        // ERROR is the default, so a file name with no registered cache is reported the same way
        // as a failed write.
        String result = "ERROR";
        if (map != null) {
            try {
                map.writeTo(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                // broadcast ERROR.
            }
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // Passing true also removes the notification, and this happens only after the broadcast is
        // sent.
        stopForeground(true);
    }
}
