/*
 * Checks AudioCacheMap's eviction, merging and file naming. The first test counts evictions
 * through a listener that records each URL joined with its deleted flag. The last test takes the
 * name for a new file from the URL's final path segment and skips names already held in the map or
 * present on disk.
 */
package com.talnerix.lagu.didikempot.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void leastRecentlyUsedItemGoesFirst() throws Exception {
        List<String> dropped = new ArrayList<>();
        // Capacity 2, so a third item forces one out.
        AudioCacheMap map = new AudioCacheMap(2, (url, path, deleted) -> dropped.add(url + deleted));
        File file = File.createTempFile("song", ".wav");
        map.setPath("a", file.getPath());
        map.setPath("b", "");
        // Reading a makes it the most recently used, leaving b the oldest: adding c drops b, then
        // adding d drops a, giving "btrue" and then "atrue".
        map.getStatus("a");
        map.setStatus("c", CacheItem.Status.QUEUED);
        map.setDownloaded("d", true);
        assertEquals(Arrays.asList("btrue", "atrue"), dropped);
        // Evicting a also deleted its file from disk.
        assertFalse(file.exists());
        assertTrue(map.contains("c") && map.contains("d"));
    }

    @Test
    public void mergeReplacesItemsOfTheSameUrl() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        AudioCacheMap other = new AudioCacheMap(8, null);
        map.setPath("a", "/old");
        map.setPath("b", "/b");
        other.setPath("a", "/new");
        other.setDownloaded("a", true);
        // The merge keeps b and overwrites a's path and downloaded flag with the values from
        // other.
        map.mergeFrom(other);
        assertEquals("/new", map.getPath("a"));
        assertTrue(map.isCached("a"));
        assertEquals("/b", map.getPath("b"));
    }

    @Test
    public void createPathAddsACounterWhenTheNameIsTaken() throws Exception {
        AudioCacheMap map = new AudioCacheMap(8, null);
        File directory = new File(map.getDirectory());
        // The query string is not part of the name; the file is named after the last path segment.
        String first = map.createPath("http://h/x/song.wav?id=1");
        assertEquals(new File(directory, "song.wav").getPath(), first);
        map.setPath("http://h/y/song.wav", first);
        directory.mkdirs();
        // song.wav is now held by the y URL and song-1.wav exists on disk, so the next free name
        // is song-2.wav; a URL that already has a path gets that same path back.
        new File(directory, "song-1.wav").createNewFile();
        assertEquals(new File(directory, "song-2.wav").getPath(), map.createPath("http://h/x/song.wav"));
        assertEquals(first, map.createPath("http://h/y/song.wav"));
    }
}
