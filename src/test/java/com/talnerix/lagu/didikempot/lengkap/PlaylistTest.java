/*
 * Checks the playlist builder and storage directly, without any manager: the builder gives null
 * when the catalogue arrays differ in length or after a cancel, and a storage read whose state is
 * set to CANCELLED between the header and body reads gives null.
 */
package com.talnerix.lagu.didikempot.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the managers rest on: unequal catalogue arrays and cancelling. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String[] TWO = {"a", "b"};

    @Test
    public void builderGivesNullForUnequalArraysOrWhenCancelled() {
        // The third array has one element against two in the others, so build returns null.
        assertNull(new Playlist.PlaylistBuilder("id", "t").addTracks(TWO, TWO, new String[] {"a"}, TWO).build());
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "t").addTracks(TWO, TWO, TWO, TWO);
        // After addTracks the builder is still in its adding state, so a cancel before build still
        // takes effect.
        assertTrue(builder.isAddingTracks());
        builder.cancel();
        assertNull(builder.build());
        // Four equal arrays of two entries give two tracks.
        assertEquals(2, new Playlist.PlaylistBuilder("id", "t").addTracks(TWO, TWO, TWO, TWO).build().tracks.size());
    }

    @Test
    public void cancelStopsARead() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Playlist playlist = new Playlist("id", "t");
        playlist.tracks.add(new AudioItem("http://127.0.0.1/a.wav", "a", null, "audio/wav"));
        new Playlist.PlaylistStorage(playlist).writePlaylist(app, "p");
        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        // Reading only the header leaves the storage in its reading state, ready for readPlaylist.
        storage.readHeader(app, "p");
        assertTrue(storage.isReading());
        // Setting the state between the header and body reads makes readPlaylist return null and
        // leaves the storage cancelled.
        storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        assertNull(storage.readPlaylist(app));
        assertTrue(storage.isCancelled());
    }
}
