/*
 * Drives the playback service through one play-then-stop cycle under Robolectric, with the media
 * player shadowed so no real audio is fetched. The test registers media info for the track URL and
 * a create listener that collects each player's shadow, seeds the service's playlist, then starts
 * the service with a play intent and checks the foreground notification and the player's state. A
 * second start command carrying a stop intent must end the player, drop foreground status and make
 * the service stop itself.
 */
package com.talnerix.lagu.didikempot.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    @Test
    public void playsTheTrackInTheForegroundUntilStopped() {
        String url = "http://127.0.0.1/tracks/track2.wav";
        // The shadow player only knows media registered for its data source; this entry describes
        // the track as 60000 ms long and prepared with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener is the test's only handle on the player the service creates internally;
        // index 0 below is the first player built.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The playlist's title, "Sample Artist", is what the notification's text line is expected
        // to show.
        AudioService.onPlaylistLoaded(new Playlist("pl-1", "Sample Artist"));

        Intent play = new Intent(AudioService.ACTION_PLAY, Uri.parse(url), RuntimeEnvironment.getApplication(), AudioService.class)
                .putExtra(AudioService.EXTRA_TITLE, "Track two");
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class, play).create().startCommand(0, 1);
        // Idling runs whatever the service posted to the main looper before the checks read the
        // notification and player state.
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        // The title comes from EXTRA_TITLE and the text from the playlist title; joining them with
        // " / " gives a single string to compare.
        assertEquals("Track two / Sample Artist", notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals(State.STARTED, players.get(0).getState());

        // The same service instance receives the stop, as a second startService call would deliver
        // it; start id 2 follows the 1 given to the play command.
        controller.withIntent(new Intent(AudioService.ACTION_STOP)).startCommand(0, 2);
        assertEquals(State.END, players.get(0).getState());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
