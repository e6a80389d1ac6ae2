package com.talnerix.lagu.didikempot.lengkap;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of an audio file, as MediaMetadataRetriever reads them.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
    public String genre;

    /**
     * Reads the tags of the file at location on a new thread. The listener hears the info, or
     * null when the file has none of the tags; onFailure runs when the file can't be read. Both
     * run on the main thread.
     */
    static void read(final String location, final TrackInfoListener listener, final Runnable onFailure) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final TrackInfo trackInfo;
                try {
                    trackInfo = read(location);
                } catch (RuntimeException | IOException e) {
                    handler.post(onFailure);
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTrackInfo(trackInfo);
                    }
                });
            }
        }).start();
    }

    private static TrackInfo read(final String location) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (location.startsWith("http://") || location.startsWith("https://")) {
                retriever.setDataSource(location, new HashMap<String, String>());
            } else {
                retriever.setDataSource(location);
            }
            TrackInfo trackInfo = new TrackInfo();
            trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            trackInfo.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            trackInfo.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            if (trackInfo.artist == null && trackInfo.album == null && trackInfo.year == null && trackInfo.genre == null) {
                return null;
            }
            return trackInfo;
        } finally {
            retriever.release();
        }
    }

    /**
     * Adds the label with its value as a line of a track info text, unless the value is empty.
     */
    static void appendLine(final Context context, final StringBuilder text, final int labelResId, final String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        if (text.length() > 0) {
            text.append('\n');
        }
        text.append(context.getString(labelResId, value));
    }
}
