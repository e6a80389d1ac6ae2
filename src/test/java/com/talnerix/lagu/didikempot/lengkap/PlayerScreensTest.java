/*
 * Exercises both player screens end to end under Robolectric: listing tracks, tapping tracks,
 * long-pressing for track info, and the failure paths. launch builds a screen and then runs by
 * hand every service it started, because Robolectric only records started services; runService
 * calls onHandleIntent directly and idles the main looper so the resulting broadcasts reach the
 * screen. Work that finishes on background threads is waited for with await, which polls while
 * idling the looper. closeScreens destroys every launched screen and resets the managers' static
 * playlists after each test.
 */
package com.talnerix.lagu.didikempot.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {
    /**
     * Location of the first catalogue track, as the long-press info expects; metadata and read
     * failures are registered against this exact string.
     */
    private static final String SONG = "http://localhost:8089/tracks/track1.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every launched screen is kept here so closeScreens can destroy it.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void closeScreens() {
        // LocalBroadcastManager and the managers' playlists are static: they outlive a test.
        for (ActivityController<?> screen : screens) {
            screen.destroy();
        }
        // Clearing the static playlists stops a later test's screens from picking up a playlist
        // set here.
        Audioplayer_1585098503_2bf6ada48b_PlaylistManager.setPlaylist(null);
        Audioplayer_1585098506_51468a420d_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void screensListTheCatalogueAfterLoadFindsNoPlaylist() {
        // With no saved playlist file, both screens show the titles from catalogue_titles, in
        // order.
        List<String> catalogue = Arrays.asList(app.getResources().getStringArray(R.array.catalogue_titles));
        assertEquals(catalogue, shown(launch(Audioplayer_1585098503_2bf6ada48b.class).trackList));
        assertEquals(catalogue, shown(launch(Audioplayer_1585098506_51468a420d.class).trackList));
    }

    @Test
    public void tapPlaysAudioAndKeepsTheOtherOutcomes() throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /song.wav answers as audio; any other path gets an HTML page, which the screens
            // are expected to show as a message rather than play.
            boolean audio = exchange.getRequestURI().getPath().equals("/song.wav");
            byte[] body = (audio ? "RIFF" : "<p>page</p>").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", audio ? "audio/wav" : "text/html");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Binding and then closing a socket frees a local port that is left closed, so requests to
        // the dead URL fail to connect.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String dead = "http://127.0.0.1:" + closed.getLocalPort() + "/gone.wav";
        closed.close();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // The playlist is saved under the screen's own file name first, so launching the
            // screen loads these three tracks instead of the catalogue.
            Audioplayer_1585098503_2bf6ada48b_PlaylistManager.setPlaylist(playlist(base, dead));
            // The action is built from the manager's prefix, and the filename extra is spelled out
            // in full.
            runService(new Intent(Audioplayer_1585098503_2bf6ada48b_PlaylistManager.getActionPrefix() + "action.SAVE", null, app, Audioplayer_1585098503_2bf6ada48b_PlaylistManager.class)
                    .putExtra("com.talnerix.lagu.didikempot.lengkap.PlaylistManager.extra.FILENAME", Audioplayer_1585098503_2bf6ada48b.PLAYLIST_FILENAME));
            Audioplayer_1585098503_2bf6ada48b a503 = launch(Audioplayer_1585098503_2bf6ada48b.class);
            // This screen reports failure text in lastErrorMessage; the other screen keeps it in
            // lastResponseBody.
            checkTaps(a503.trackList, base, () -> a503.lastErrorMessage);

            // The same setup for the second screen, through its own manager's constants.
            Audioplayer_1585098506_51468a420d_PlaylistManager.setCurrentPlaylist(playlist(base, dead));
            runService(new Intent(Audioplayer_1585098506_51468a420d_PlaylistManager.ACTION_SAVE, null, app, Audioplayer_1585098506_51468a420d_PlaylistManager.class)
                    .putExtra(Audioplayer_1585098506_51468a420d_PlaylistManager.EXTRA_FILENAME, Audioplayer_1585098506_51468a420d.PLAYLIST_FILENAME));
            Audioplayer_1585098506_51468a420d a506 = launch(Audioplayer_1585098506_51468a420d.class);
            checkTaps(a506.trackList, base, () -> a506.lastResponseBody);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void longPressShowsProgressThenTheTrackInfo() throws Exception {
        // Only the first track's location gets tags; the second has none, so its info shows just
        // the fields that need no tags.
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample Artist");
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_GENRE, "Sample genre");
        String track2 = "http://localhost:8089/tracks/track2.wav";
        Audioplayer_1585098503_2bf6ada48b a503 = launch(Audioplayer_1585098503_2bf6ada48b.class);
        // The first screen shows Title, Artist, Year and Location, while the second shows Genre
        // and Description and no Location; the timed-out case is the untagged form for track one.
        checkInfo(a503.trackList, "Title: Track one\nArtist: Sample Artist\nYear: 1999\nLocation: " + SONG,
                "Title: Track two\nLocation: " + track2, "Title: Track one\nLocation: " + SONG);
        // The flag stays set while the info dialog shows and is cleared once the dialog is
        // dismissed and the looper runs.
        assertTrue(a503.showingTrackInfo);
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a503.showingTrackInfo);

        Audioplayer_1585098506_51468a420d a506 = launch(Audioplayer_1585098506_51468a420d.class);
        checkInfo(a506.trackList, "Title: Track one\nArtist: Sample Artist\nGenre: Sample genre\nDescription: Sample track",
                "Title: Track two\nDescription: Sample track", "Title: Track one\nDescription: Sample track");
    }

    /** Tagged and untagged tracks, then tags that come after the time-out. */
    private void checkInfo(RecyclerView list, String tagged, String untagged, String timedOut) {
        // The first long press shows a ProgressDialog until the tags arrive.
        list.getChildAt(0).performLongClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        await(() -> infoShown(tagged));
        list.getChildAt(1).performLongClick();
        await(() -> infoShown(untagged));
        // The queue's lock keeps the reading thread from posting its answer before the time-out.
        synchronized (Looper.getMainLooper().getQueue()) {
            list.getChildAt(0).performLongClick();
            // Advancing the clock by 10 s while the lock is held lets the screen's time-out fire
            // first, so the dialog shows only the untagged text.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertTrue(infoShown(timedOut));
        }
        // Once the lock is released, the reading thread's answer is delivered and a dialog with
        // the tagged text becomes the latest one.
        await(() -> infoShown(tagged));
    }

    private static boolean infoShown(String text) {
        // A ProgressDialog is also an AlertDialog, so it is excluded explicitly; only a showing
        // info dialog with exactly this message counts.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()
                && text.equals(shadowOf((AlertDialog) dialog).getMessage().toString());
    }

    @Test
    public void unreadableTrackShowsAToastAndNoInfo() {
        // Makes every metadata read for SONG throw, for both screens in the loop.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(SONG), new IllegalArgumentException("unreadable"));
        for (Class<? extends Activity> cls : Arrays.asList(Audioplayer_1585098503_2bf6ada48b.class, Audioplayer_1585098506_51468a420d.class)) {
            ShadowToast.reset();
            // The list is found below through the content view's first child, so one lookup serves
            // both activity classes.
            Activity activity = launch(cls);
            ((RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performLongClick();
            await(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            // After the toast no dialog exists under id 3, and even once 10 s have passed none
            // appears under id 2.
            assertNull(shadowOf(activity).getDialogById(3));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertNull(shadowOf(activity).getDialogById(2));
        }
    }

    /**
     * Three tracks, one per outcome: audio that plays, an HTML page despite its audio/wav type,
     * and a URL that cannot connect.
     */
    private Playlist playlist(String base, String dead) {
        Playlist playlist = new Playlist("saved", "Saved");
        playlist.tracks.add(new AudioItem(base + "/song.wav", "Song", "", "audio/wav"));
        playlist.tracks.add(new AudioItem(base + "/page.html", "Page", "", "audio/wav"));
        playlist.tracks.add(new AudioItem(dead, "Gone", "", "audio/wav"));
        return playlist;
    }

    private void checkTaps(RecyclerView list, String base, Supplier<String> message) {
        assertEquals(Arrays.asList("Song", "Page", "Gone"), shown(list));
        list.getChildAt(0).performClick();
        Intent[] play = new Intent[1];
        // The play intent follows a background request's answer, so its arrival is polled; the
        // one-element array lets the lambda keep the intent it found.
        await(() -> (play[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(AudioService.ACTION_PLAY, play[0].getAction());
        assertEquals(base + "/song.wav", play[0].getDataString());
        assertEquals("Song", play[0].getStringExtra(AudioService.EXTRA_TITLE));
        list.getChildAt(1).performClick();
        // Tapping the page track surfaces the page's HTML body as the message.
        await(() -> "<p>page</p>".equals(message.get()));
        list.getChildAt(2).performClick();
        // The dead URL must replace the page body with some other non-null message; its exact text
        // depends on the connection error.
        await(() -> !"<p>page</p>".equals(message.get()));
        assertNotNull(message.get());
    }

    /**
     * Reads only the rows currently laid out and treats each child as a TextView.
     */
    private static List<String> shown(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /** Starts the screen and runs the services it starts, as the host would. */
    private <T extends Activity> T launch(Class<T> cls) {
        ActivityController<T> screen = Robolectric.buildActivity(cls).setup();
        screens.add(screen);
        // Loops until no recorded start is left, so any start made while an earlier one was
        // handled is also run.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            runService(intent);
        }
        return screen.get();
    }

    private void runService(Intent intent) {
        // Only the two screens' managers are expected here; any other component is built as the
        // 506 manager.
        if (intent.getComponent().getClassName().equals(Audioplayer_1585098503_2bf6ada48b_PlaylistManager.class.getName())) {
            // onHandleIntent runs on the test thread instead of an IntentService worker, so the
            // job has finished before the looper is idled.
            Robolectric.buildService(Audioplayer_1585098503_2bf6ada48b_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        } else {
            Robolectric.buildService(Audioplayer_1585098506_51468a420d_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) {
        // Polls up to 300 times, 10 ms apart, about 3 s in all, idling the main looper each time
        // so results posted from other threads are delivered.
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 300) {
                throw new AssertionError("not done in 3 s");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
