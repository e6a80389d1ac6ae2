/*
 * Runs downloads on the IntentService worker thread, which takes queued requests in order.
 * onStartCommand runs on the main thread before each request is queued and records or clears
 * cancellations in cancelledUris. onHandleIntent checks that set before starting, and copy checks
 * it after each read. Each outcome goes out as a local broadcast built by createBroadcast.
 */
package com.talnerix.lagu.didikempot.lengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, broadcasting DOWNLOADING, PROGRESS and
 * then DOWNLOADED, CANCELLED or ERROR. Every broadcast names FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.talnerix.lagu.didikempot.lengkap.";
    public static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    /**
     * A broadcast's action is this prefix plus a state name, for example the prefix followed by
     * PROGRESS.
     */
    private static final String BROADCAST_PREFIX = PREFIX + "FileDownloader.broadcast.";

    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = PREFIX + "extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    // bytes between PROGRESS broadcasts.
    private static final int PROGRESS_STEP = 64 * 1024;

    /*
     * URLs whose download is to stop. Set on the main thread by onStartCommand
     * and read by the download loop on the worker thread.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    /**
     * The class's simple name becomes the name of the IntentService worker thread.
     */
    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * Copies the three identifying extras from the request so that receivers can tell which
     * download a broadcast belongs to.
     */
    private Intent createBroadcast(Intent request, String name) {
        Intent broadcast = new Intent(BROADCAST_PREFIX + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        broadcast.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME,
                request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return broadcast;
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void broadcastError(Intent request, String reason) {
        Intent broadcast = createBroadcast(request, "ERROR");
        // The message is formatted from a string resource with the source URI and the given
        // reason.
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_download,
                request.getStringExtra(EXTRA_FROM_URI), reason));
        send(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents are still queued by super.onStartCommand, so they reach this method and
        // are dropped here.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            // Cancellation is handled in onStartCommand
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // cancelled while waiting in the queue.
        if (cancelledUris.remove(fromUri)) {
            send(createBroadcast(intent, "CANCELLED"));
            return;
        }
        // OVERWRITE defaults to false, so an existing file ends the request with ERROR and no
        // DOWNLOADING broadcast is sent.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && file.exists()) {
            broadcastError(intent, "file exists: " + file);
            return;
        }
        send(createBroadcast(intent, "DOWNLOADING"));

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status outside 200–299 is an error; for example, a 304 is reported with the
            // reason "HTTP 304".
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                broadcastError(intent, "HTTP " + status);
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptable != null) {
                // Only the media type before any parameters is compared, lowercased. For example,
                // "Audio/MPEG; charset=x" becomes "audio/mpeg", so the unacceptable list must hold
                // lowercase types to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    broadcastError(intent, contentType);
                    return;
                }
            }
            // copy returns false only when the download was cancelled mid-stream; the partly
            // written file is then removed.
            if (!copy(intent, connection, file)) {
                file.delete();
                send(createBroadcast(intent, "CANCELLED"));
                return;
            }
        } catch (IOException e) {
            // An IOException thrown during the copy has already deleted the partial file inside
            // copy. One thrown before the copy means no file was written.
            broadcastError(intent, e.toString());
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // putExtras copies every request extra into the broadcast; the three identifying extras
        // are overwritten with the same values.
        Intent downloaded = createBroadcast(intent, "DOWNLOADED");
        // pass on the request, AUTOPLAY and AUTOPLAY_INTENT among its extras.
        downloaded.putExtras(intent);
        send(downloaded);
    }

    /**
     * Copy the response to the file, broadcasting PROGRESS. Returns false when cancelled.
     * A partial file is deleted when the copy fails.
     */
    private boolean copy(Intent request, HttpURLConnection connection, File file)
            throws IOException {
        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        // getContentLength is -1 when the server sends no length. In that case bytes never equals
        // totalBytes, and progress is reported only every PROGRESS_STEP.
        long totalBytes = connection.getContentLength();
        long bytes = 0;
        long reportedBytes = 0;
        byte[] buffer = new byte[8192];
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            int count;
            // Loops until read returns -1; a read of zero bytes just continues.
            while ((count = in.read(buffer)) >= 0) {
                // remove both tests and consumes the cancel mark, so one CANCEL stops only the
                // download running now.
                if (cancelledUris.remove(fromUri)) {
                    return false;
                }
                out.write(buffer, 0, count);
                bytes += count;
                // Example with a known length of 100000 bytes and 8192-byte reads: the first
                // report comes at 65536 bytes. The second comes at 100000, because the total is
                // reached even though less than a full step has passed.
                if (bytes - reportedBytes >= PROGRESS_STEP || bytes == totalBytes) {
                    reportedBytes = bytes;
                    Intent progress = createBroadcast(request, "PROGRESS");
                    progress.putExtra(EXTRA_PROGRESS_BYTES, bytes);
                    progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                    send(progress);
                }
            }
        } catch (IOException e) {
            // The stream is closed before delete so that the file is released first; the close in
            // finally runs again afterwards.
            out.close();
            file.delete();
            throw e;
        } finally {
            out.close();
            in.close();
        }
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // the download loop of that URL stops, deletes its file and broadcasts CANCELLED.
                cancelledUris.add(fromUri);
            } else {
                // a new request is not stopped by an earlier CANCEL.
                cancelledUris.remove(fromUri);
            }
        }
        // super queues the intent for onHandleIntent on the worker thread and returns the restart
        // mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
