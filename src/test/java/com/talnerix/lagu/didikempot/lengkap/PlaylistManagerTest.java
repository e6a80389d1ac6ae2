/*
 * Tests the three playlist managers through one reflective harness, because their static playlist
 * accessors differ in name (setCurrentPlaylist in some, setPlaylist in others). create registers a
 * local broadcast receiver for the manager's broadcast actions and builds the service; handle
 * calls its onHandleIntent directly, idles the main looper and reduces each broadcast to its
 * action suffix and STATUS extra. Actions and broadcast names are built from a prefix derived from
 * each class's simple name. Before each test every manager's static playlist is cleared.
 */
package com.talnerix.lagu.didikempot.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The three managers' jobs, each run as the IntentService worker runs it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Common prefix of every extra key; all three managers are given extras under the same names.
     */
    private static final String X = "com.talnerix.lagu.didikempot.lengkap.PlaylistManager.extra.";
    private static final Class<?>[] MANAGERS = {Audioplayer_1585098499_e6626c1eac_PlaylistManager.class,
            Audioplayer_1585098503_2bf6ada48b_PlaylistManager.class, Audioplayer_1585098506_51468a420d_PlaylistManager.class};
    /**
     * The manager used by the tests that check a single manager.
     */
    private static final Class<?> M503 = MANAGERS[1];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Collects every broadcast the registered filter lets through; handle clears it before each
     * job.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void clearPlaylists() throws Exception {
        for (Class<?> c : MANAGERS) {
            current(c, "set").invoke(null, (Playlist) null);
        }
    }

    private static Method current(Class<?> c, String verb) throws Exception {
        // Setters take one Playlist and getters take nothing.
        Class<?>[] args = verb.equals("set") ? new Class<?>[] {Playlist.class} : new Class<?>[0];
        try {
            // Tries the CurrentPlaylist pair first and falls back to the plain Playlist pair for
            // managers that lack it.
            return c.getDeclaredMethod(verb + "CurrentPlaylist", args);
        } catch (NoSuchMethodException e) {
            return c.getDeclaredMethod(verb + "Playlist", args);
        }
    }

    private static String prefix(Class<?> c) {
        // For example, Audioplayer_1585098503_2bf6ada48b_PlaylistManager becomes
        // "com.talnerix.lagu.didikempot.lengkap.Audioplayer_1585098503_2bf6ada48b.PlaylistManager.",
        // to which "action." or "broadcast." and a name are appended.
        return "com.talnerix.lagu.didikempot.lengkap." + c.getSimpleName().replace("_PlaylistManager", ".PlaylistManager.");
    }

    private IntentService create(Class<?> c) {
        IntentFilter filter = new IntentFilter();
        // A broadcast that carries CATEGORY_DEFAULT only matches a filter that lists that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix(c) + "broadcast." + b);
        }
        // Unregistering first keeps a single registration when create runs several times in one
        // test, so each broadcast is recorded once.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // create() only runs onCreate, so no worker thread picks up jobs on its own; handle runs
        // them instead.
        return (IntentService) Robolectric.buildService(c.asSubclass(IntentService.class)).create().get();
    }

    private Intent intent(Class<?> c, String action, String file) {
        return new Intent(prefix(c) + "action." + action, null, app, c).putExtra(X + "FILENAME", file);
    }

    private Intent expand(Class<?> c, String file) {
        // Expansion builds the playlist from the four catalogue resource arrays and, with
        // SAVE_AFTER_EXPANDING, saves it under the given file name.
        return intent(c, "EXPAND", file).putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", R.array.catalogue_files).putExtra(X + "TITLES_RES_ID", R.array.catalogue_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.catalogue_descriptions).putExtra(X + "TRACK_TYPES_RES_ID", R.array.catalogue_types);
    }

    /** Runs the intent through onHandleIntent and returns "BROADCAST STATUS" of each broadcast sent. */
    private List<String> handle(IntentService service, Intent intent) throws Exception {
        received.clear();
        // Looked up on the manager's own class, where each declares onHandleIntent.
        Method m = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        m.invoke(service, intent);
        // Local broadcasts are delivered through the main looper, so idling here lets the receiver
        // see them before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> result = new ArrayList<>();
        for (Intent i : received) {
            // For example, an action ending in "broadcast.PLAYLIST_SAVED" with no STATUS extra
            // becomes "PLAYLIST_SAVED null".
            result.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + " " + i.getStringExtra(X + "STATUS"));
        }
        return result;
    }

    private static Object servicePlaylist() throws Exception {
        // AudioService keeps its playlist in a static field, read here by reflection.
        Field playlist = AudioService.class.getDeclaredField("playlist");
        playlist.setAccessible(true);
        return playlist.get(null);
    }

    private static Playlist source() {
        // Every metadata field gets a distinct value so the load round trip can compare each one.
        Playlist p = new Playlist("pl-1", "Sample Artist");
        p.description = "Lagu";
        p.artist = "Sample";
        p.artwork = "art.png";
        p.album = "Album";
        p.genre = "Sample genre";
        p.folder = "sample";
        return p;
    }

    @Test
    public void expandSavesAndTheSavedFileLoadsBackThroughEachManager() throws Exception {
        String[] files = app.getResources().getStringArray(R.array.catalogue_files);
        for (Class<?> c : MANAGERS) {
            IntentService manager = create(c);
            current(c, "set").invoke(null, source());
            // Expanding broadcasts EXPANDED and then SAVED, both without a status.
            assertEquals(List.of("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), handle(manager, expand(c, "saved")));
            assertEquals("pl-1", received.get(0).getStringExtra(X + "PLAYLIST_ID"));
            Playlist expanded = (Playlist) current(c, "get").invoke(null);
            assertEquals("pl-1 Sample Artist art.png Sample genre", expanded.id + " " + expanded.title + " " + expanded.artwork + " " + expanded.genre);
            // The manager must hand its expanded playlist object itself to AudioService, not a
            // copy.
            assertSame(c.getSimpleName(), expanded, servicePlaylist());
            // Clearing the manager's playlist makes the following load's result come only from the
            // saved file.
            current(c, "set").invoke(null, (Playlist) null);

            // A fresh service instance loads the file written by the expansion.
            assertEquals(List.of("PLAYLIST_LOADED null"), handle(create(c), intent(c, "LOAD", "saved")));
            assertEquals("pl-1", received.get(0).getStringExtra(X + "PLAYLIST_ID"));
            Playlist loaded = (Playlist) current(c, "get").invoke(null);
            for (String field : new String[] {"id", "title", "description", "artist", "artwork", "album", "genre", "folder"}) {
                assertEquals(c.getSimpleName() + " " + field, Playlist.class.getField(field).get(expanded), Playlist.class.getField(field).get(loaded));
            }
            assertEquals(files.length, loaded.tracks.size());
            AudioItem last = loaded.tracks.get(files.length - 1);
            // The last track's location comes from catalogue_files, and its title, description and
            // type are expected as "Track three", "Sample track" and "audio/wav".
            assertEquals(files[files.length - 1] + " Track three Sample track audio/wav", last.location + " " + last.title + " " + last.description + " " + last.type);
        }
        // After its jobs, the e6626c1eac manager's preferences hold FRESH under "STATUS".
        assertEquals("FRESH", app.getSharedPreferences(Audioplayer_1585098499_e6626c1eac_PlaylistManager.getPrefsName(), 0).getString("STATUS", null));
    }

    @Test
    public void loadReportsWhyNothingLoaded() throws Exception {
        // Written directly through PlaylistStorage, without any manager.
        new Playlist.PlaylistStorage(source()).writePlaylist(app, "old");
        // The pause makes the file at least 10 ms old, past the 1 ms maximum age given below, so
        // the load reports STALE.
        Thread.sleep(10);
        IntentService manager = create(M503);
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), handle(manager, intent(M503, "LOAD", "old").putExtra(X + "MAX_AGE_MILLISECS", 1L)));
        // A file that does not exist gives NOT_FOUND, which is also kept as the readable status.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(manager, intent(M503, "LOAD", "missing")));
        assertEquals(PlaylistStatus.NOT_FOUND, Audioplayer_1585098503_2bf6ada48b_PlaylistManager.readStatus(app));
        // An empty file name ends in an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        assertEquals(List.of("ERROR ERROR_LOADING"), handle(manager, intent(M503, "LOAD", "")));

        try (RandomAccessFile file = new RandomAccessFile(app.getFileStreamPath("old"), "rw")) {
            // Cutting off the last three bytes leaves a truncated file, which must load as
            // ERROR_LOADING.
            file.setLength(file.length() - 3);
        }
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), handle(manager, intent(M503, "LOAD", "old")));
        // A failed load leaves no job marked as running.
        assertFalse(Audioplayer_1585098503_2bf6ada48b_PlaylistManager.isLoadingOrExpanding(app));

        // a file of another format fails without throwing
        try (OutputStream out = app.openFileOutput("other", Context.MODE_PRIVATE)) {
            out.write("not a playlist file".getBytes());
        }
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), handle(manager, intent(M503, "LOAD", "other")));
        assertFalse(Audioplayer_1585098503_2bf6ada48b_PlaylistManager.isLoadingOrExpanding(app));
        assertEquals(null, Audioplayer_1585098503_2bf6ada48b_PlaylistManager.getPlaylist());
    }

    @Test
    public void expandAndSaveNeedAPlaylistAndAName() throws Exception {
        IntentService manager = create(M503);
        // With no current playlist, expansion fails with ERROR_EXPANDING and saving with
        // ERROR_SAVING.
        assertEquals(List.of("ERROR ERROR_EXPANDING"), handle(manager, expand(M503, "p")));
        assertEquals(List.of("ERROR ERROR_SAVING"), handle(manager, intent(M503, "SAVE", "p")));
        Audioplayer_1585098503_2bf6ada48b_PlaylistManager.setPlaylist(source());
        // With a playlist but no file name, saving still fails, and no file named "p" is written
        // by any of these jobs.
        assertEquals(List.of("ERROR ERROR_SAVING"), handle(manager, intent(M503, "SAVE", null)));
        assertFalse(app.getFileStreamPath("p").exists());
    }

    @Test
    public void cancelReceivedByOnStartCommandCancelsTheJobs() throws Exception {
        new Playlist.PlaylistStorage(source()).writePlaylist(app, "p");
        for (Class<?> c : MANAGERS) {
            IntentService manager = create(c);
            // The cancel goes through onStartCommand, as a real start delivers it, and takes
            // effect on the jobs run afterwards through onHandleIntent.
            manager.onStartCommand(intent(c, "CANCEL", null), 0, 1);
            // The cancelled load leaves the current playlist null.
            assertEquals(List.of("ERROR CANCELLED_LOADING"), handle(manager, intent(c, "LOAD", "p")));
            assertEquals(null, current(c, "get").invoke(null));
            current(c, "set").invoke(null, source());
            // a cancel taken before the build starts skips it
            assertEquals("ERROR CANCELLED_EXPANDING", handle(manager, expand(c, "q")).get(0));
            // Even the cancelled expansion's broadcast names the playlist it was asked to expand.
            assertEquals("pl-1", received.get(0).getStringExtra(X + "PLAYLIST_ID"));
        }
        // None of the cancelled expansions saved file "q".
        assertFalse(app.getFileStreamPath("q").exists());
    }
}
