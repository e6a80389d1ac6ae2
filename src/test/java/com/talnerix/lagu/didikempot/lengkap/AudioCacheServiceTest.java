/*
 * Drives AudioCacheService under Robolectric against a local HTTP server on a free port: paths
 * ending in .html answer with an HTML content type, paths containing "missing" answer 404, and all
 * others answer 200 with four bytes of audio/wav. Robolectric only records startService calls, so
 * each test starts the service with start(), sends work through method calls or action intents,
 * and then calls host() to run the queued IntentServices on the test thread. The receiver appends
 * the last dot-separated part of each local broadcast action to seen, and the tests check the
 * exact order of these events.
 */
package com.talnerix.lagu.didikempot.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the service's action, extra and broadcast names.
     */
    private static final String P = "com.talnerix.lagu.didikempot.lengkap.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> seen = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            seen.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;

    @Before
    public void setUp() throws Exception {
        // With storage mounted, downloads are accepted; the no-storage case is set up inside its
        // own test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work runs at once on the calling thread, so its results are in place when the
        // next line of a test runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port; url() reads it back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith(".html") ? "Text/HTML; charset=UTF-8" : "audio/wav");
            // The declared length of 4 matches the four bytes written next.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, 4);
            exchange.getResponseBody().write("RIFF".getBytes());
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String name : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE ERROR DELETED SAVED LOADED".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // An intent that carries a category only matches a filter that lists it, so the default
        // category is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Assumes every test called start(), since controller is only set there.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService start() {
        Intent intent = new Intent(P + "AudioCache.action.START");
        controller = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
        // The first command starts the service; onBind then returns the ServiceBinder, through
        // which the test reaches the running instance.
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(intent)).getService();
    }

    private void command(String action, String extra, String value) {
        // Later commands go to the same service instance with start id 2.
        controller.withIntent(new Intent(P + "AudioCache.action." + action)
                .putExtra(P + "extra." + extra, value)).startCommand(0, 2);
    }

    /** Plays the host: runs each IntentService started so far, in turn, on this thread. */
    private void host() throws Exception {
        // Idling first lets main-thread posts issue their startService calls before the queue is
        // drained.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Services started while one of them runs are picked up by this same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            run(intent);
        }
    }

    @SuppressWarnings("unchecked")
    private void run(Intent intent) throws Exception {
        Class<IntentService> type = (Class<IntentService>) Class.forName(intent.getComponent().getClassName());
        // Each intent gets a freshly created service that is destroyed after its single
        // onHandleIntent call.
        ServiceController<IntentService> service = Robolectric.buildService(type, intent).create();
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service.get(), intent);
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadCachesTheFileOnceAndAutoplays() throws Exception {
        AudioCacheService service = start();
        String url = url("song.wav");
        // With AUTOPLAY set, the service sends this pending intent when the file is ready, which
        // Robolectric records as an activity start whose action is "play".
        PendingIntent play = PendingIntent.getActivity(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD")
                .putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play)).startCommand(0, 2);
        host();
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), seen);
        assertTrue(service.isCached(url));
        assertEquals("song.wav", service.getItemFileName(url));
        assertEquals(4, new File(service.getItemPath(url)).length());
        assertEquals("play", shadowOf(app).getNextStartedActivity().getAction());

        // A second request for a cached URL is accepted but only reports ALREADY_IN_CACHE, and no
        // foreground notification is left afterwards.
        assertTrue(service.download(url));
        host();
        assertEquals("ALREADY_IN_CACHE", seen.get(2));
        assertEquals(CacheItem.Status.READY, service.getCacheItem(url).status);
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void htmlOrMissingPageIsAnErrorAndNoStorageNoDownload() throws Exception {
        AudioCacheService service = start();
        // A non-audio content type and a 404 status both end in ERROR, with nothing cached and no
        // file on disk.
        for (String url : new String[] {url("page.html"), url("missing.wav")}) {
            assertTrue(service.download(url));
            host();
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url).status);
            assertFalse(service.isCached(url));
            assertFalse(new File(service.getItemPath(url)).exists());
        }
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), seen);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Without mounted storage, download returns false at once.
        assertFalse(service.download(url("song.wav")));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void cancelDownloadCancelsTheQueuedDownload() throws Exception {
        AudioCacheService service = start();
        String url = url("song.wav");
        service.download(url);
        service.cancelDownload(url);
        // The first queued intent is the download; the intent queued by cancelDownload is
        // delivered through startCommand to the same FileDownloader before it handles the
        // download, so the download ends CANCELLED and leaves no file.
        Intent download = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, download).create();
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        downloader.get().onHandleIntent(download);
        host();
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(url).status);
        assertFalse(new File(service.getItemPath(url)).exists());
    }

    @Test
    public void cancelStopsARunningDownloadAndDeletesItsPart() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Promises 200000 bytes but sends only half of them, then blocks until release is counted
        // down, so the download is left mid-file.
        server.createContext("/slow/", exchange -> {
            exchange.sendResponseHeaders(200, 200000);
            exchange.getResponseBody().write(new byte[100000]);
            exchange.getResponseBody().flush();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            exchange.getResponseBody().write(new byte[100000]);
            exchange.close();
        });
        AudioCacheService service = start();
        String url = url("slow/song.wav");
        service.download(url);
        Intent download = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, download).create();
        // The download runs on its own thread so this thread can cancel it while it is blocked.
        Thread worker = new Thread(() -> downloader.get().onHandleIntent(download));
        worker.start();
        File part = new File(service.getItemPath(url));
        // Waits at most 1000 × 10 ms for the partial file to reach the first 100000 bytes.
        for (int i = 0; i < 1000 && part.length() < 100000; i++) {
            Thread.sleep(10);
        }
        service.cancelDownload(url);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Releasing the server only after the cancel lets the worker finish, waiting at most ten
        // seconds for it; the partial file must then be gone.
        release.countDown();
        worker.join(10000);
        host();
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(url).status);
        assertFalse(part.exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        AudioCacheService service = start();
        String url = url("song.wav");
        service.download(url);
        host();
        String path = service.getItemPath(url);
        command("DELETE", "FROM_URI", url);
        host();
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
        // Index 2 follows the DOWNLOADING and DOWNLOADED events of the download above.
        assertEquals("DELETED", seen.get(2));
    }

    @Test
    public void cacheSurvivesSaveAndLoadAndSelectCacheSwitches() throws Exception {
        AudioCacheService service = start();
        String url = url("song.wav");
        service.download(url);
        host();
        String path = service.getItemPath(url);
        command("SAVE_CACHE", "FILENAME", "a1");
        host();
        // only the file is left, as in a new process.
        AudioCacheService.registerCache("a1", null);
        // Since the registered map was dropped, selecting a1 has to read the saved file, which
        // produces LOADED.
        service.selectCache("a1");
        host();
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED", "LOADED"), seen);
        assertTrue(service.isCached(url));
        assertEquals(path, service.getItemPath(url));

        // Switching caches first saves a1, then fails to load a2, which has no file, leaving an
        // empty cache.
        service.selectCache("a2");
        host();
        assertEquals(Arrays.asList("SAVED", "ERROR"), seen.subList(4, 6));
        assertFalse(service.isCached(url));
        // No host() call is needed here: a1 is registered in memory again after the load, so
        // switching back is immediate.
        service.selectCache("a1");
        assertTrue(service.isCached(url));
    }

    @Test
    public void loadIfNotFoundMergesASavedCacheOnceAndDeletesIt() throws Exception {
        // Writes a capacity-8 map holding one downloaded item to the app file "old", as a cache
        // saved earlier.
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.setPath("http://old/a.wav", "/old/a.wav");
        saved.setDownloaded("http://old/a.wav", true);
        saved.writeTo(app, "old");
        AudioCacheService service = start();
        String url = url("song.wav");
        service.download(url);
        host();
        service.loadIfNotFound("old");
        host();
        assertEquals("LOADED", seen.get(2));
        assertTrue(service.isCached("http://old/a.wav"));
        assertTrue(service.isCached(url));
        // The saved file is deleted after its items are merged, so the second call below finds
        // nothing and starts no service.
        assertFalse(app.getFileStreamPath("old").exists());
        service.loadIfNotFound("old");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInItsFile() throws Exception {
        AudioCacheService service = start();
        String url = url("song.wav");
        // b1 has no saved file, so selecting it reports ERROR.
        service.selectCache("b1");
        host();
        PendingIntent play = PendingIntent.getActivity(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        service.enqueueDownload(url, false, true, play);
        Intent download = shadowOf(app).getNextStartedService();
        // Selecting b2 saves b1 and fails to load b2; the download queued for b1 then runs,
        // reports DOWNLOADED and saves b1 again, and the autoplay intent still fires.
        service.selectCache("b2");
        host();
        run(download);
        host();
        assertEquals(Arrays.asList("ERROR", "SAVED", "ERROR", "DOWNLOADED", "SAVED"), seen);
        assertEquals("play", shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(service.isCached(url));

        // Dropping b1 from memory and selecting it again reads its file, which now holds the
        // download.
        AudioCacheService.registerCache("b1", null);
        service.selectCache("b1");
        host();
        assertTrue(service.isCached(url));
    }

    @Test
    public void failedDownloadForAnotherCacheEndsTheNotification() throws Exception {
        AudioCacheService service = start();
        service.selectCache("c1");
        host();
        service.download(url("missing.wav"));
        Intent download = shadowOf(app).getNextStartedService();
        service.selectCache("c2");
        host();
        run(download);
        // The failed download for c1, run while c2 is selected, is no longer pending and leaves no
        // foreground notification.
        assertFalse(service.isPendingDownload(url("missing.wav")));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void pastCapacityTheLeastRecentItemIsDeleted() throws Exception {
        // The map is registered before the service starts, so selecting "small" uses this
        // capacity-1 map.
        AudioCacheService.registerCache("small", new AudioCacheMap(1, null));
        AudioCacheService service = start();
        service.selectCache("small");
        service.download(url("first.wav"));
        host();
        String path = service.getItemPath(url("first.wav"));
        service.download(url("second.wav"));
        host();
        // Adding the second item to the capacity-1 map evicts the first and deletes its file.
        assertEquals("DELETED", seen.get(3));
        assertFalse(new File(path).exists());
        assertFalse(service.hasItem(url("first.wav")));
        assertTrue(service.isCached(url("second.wav")));
    }
}
