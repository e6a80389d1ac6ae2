/*
 * Plays one URL at a time in a foreground service, reusing one MediaPlayer across plays. A PLAY
 * intent posts the notification, then creates or resets the player and prepares the new source
 * asynchronously; onPrepared starts playback. A STOP intent, the end of a track, or a
 * setDataSource failure releases the player and ends the service. The playlist title in the
 * notification comes from a static field that the playlist managers set, read once per play.
 */
package com.talnerix.lagu.didikempot.lengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays a track's URL in the foreground. The notification names the track and the title of the
 * playlist the playlist managers last loaded or expanded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    public static final String ACTION_PLAY = "com.talnerix.lagu.didikempot.lengkap.AudioService.action.PLAY";
    public static final String ACTION_STOP = "com.talnerix.lagu.didikempot.lengkap.AudioService.action.STOP";
    public static final String EXTRA_TITLE = "com.talnerix.lagu.didikempot.lengkap.AudioService.extra.TITLE";

    private static final String CHANNEL_ID = "audio_service";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Static because the playlist managers report it whether or not this service is running.
     */
    private static volatile Playlist playlist;

    private MediaPlayer player;

    public static void onPlaylistLoaded(Playlist playlist) {
        // Both callbacks only replace the shared playlist. The next play picks up the new title,
        // but a notification already shown keeps the old one.
        AudioService.playlist = playlist;
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels exist only from Android O on. Creating a channel again with an existing id does
        // not add a second one, so doing this on every onCreate is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel =
                    new NotificationChannel(
                            CHANNEL_ID,
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents with no action or another action are ignored. START_NOT_STICKY asks the system
        // not to recreate the service after it is killed.
        if (intent != null) {
            if (ACTION_PLAY.equals(intent.getAction())) {
                play(intent.getDataString(), intent.getStringExtra(EXTRA_TITLE));
            } else if (ACTION_STOP.equals(intent.getAction())) {
                stop();
            }
        }
        return START_NOT_STICKY;
    }

    private void play(String url, String trackTitle) {
        // The volatile field is read once into a local, so the null check and the title read see
        // the same playlist.
        Playlist current = playlist;
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(trackTitle)
                .setContentText(current != null ? current.title : null)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .build();
        // The service enters the foreground before the asynchronous prepare. A second PLAY
        // replaces the notification because the id is the same.
        startForeground(NOTIFICATION_ID, notification);

        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
        } else {
            // reset returns a reused player to its idle state, which setDataSource requires; any
            // track still playing or preparing is dropped.
            player.reset();
        }
        try {
            player.setDataSource(url);
            // prepareAsync returns at once, and playback begins later in onPrepared.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // A bad source ends the service and removes its notification instead of leaving a
            // foreground service with nothing playing.
            stop();
        }
    }

    private void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The end of a track stops the service; nothing here moves on to another track.
        stop();
    }

    @Override
    public void onDestroy() {
        // Covers destruction without a prior stop, for example by the system, so the player is
        // still released.
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
