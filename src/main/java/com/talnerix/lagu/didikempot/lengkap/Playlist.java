package com.talnerix.lagu.didikempot.lengkap;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title, metadata and tracks.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String artist;
    public String artwork;
    public String album;
    public String genre;
    public String folder;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads and writes a playlist in a private file of the Context. The file holds a format mark,
     * the time it was saved, then the playlist: id, title, metadata, the number of tracks and each
     * track's location, title, description and type. A string is a flag telling whether it is
     * null, followed by its UTF text when it is not.
     */
    public static class PlaylistStorage {
        public enum StorageState {
            IDLE,
            READING,
            WRITING,
            DONE,
            FAILED,
            CANCELLED
        }

        private static final int FORMAT_MARK = 0x504c5331; // "PLS1"

        /**
         * Set to CANCELLED from another thread to stop a read between tracks.
         */
        public volatile StorageState state = StorageState.IDLE;
        /**
         * The save time read by readHeader, in milliseconds since the epoch.
         */
        public long timestamp;

        private Playlist playlist;
        private DataInputStream in;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isReading() {
            return state == StorageState.READING;
        }

        public boolean isWriting() {
            return state == StorageState.WRITING;
        }

        public boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == StorageState.FAILED;
        }

        public void writePlaylist(Context context, String name) throws IOException {
            state = StorageState.WRITING;
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE)));
            try {
                timestamp = System.currentTimeMillis();
                out.writeInt(FORMAT_MARK);
                out.writeLong(timestamp);
                writeString(out, playlist.id);
                writeString(out, playlist.title);
                writeString(out, playlist.description);
                writeString(out, playlist.artist);
                writeString(out, playlist.artwork);
                writeString(out, playlist.album);
                writeString(out, playlist.genre);
                writeString(out, playlist.folder);
                out.writeInt(playlist.tracks.size());
                for (AudioItem item : playlist.tracks) {
                    writeString(out, item.location);
                    writeString(out, item.title);
                    writeString(out, item.description);
                    writeString(out, item.type);
                }
                out.close();
                state = StorageState.DONE;
            } catch (IOException e) {
                state = StorageState.FAILED;
                throw e;
            } finally {
                out.close();
            }
        }

        /**
         * Reads the whole file, closes it and reads the header into timestamp; readPlaylist reads
         * the rest. A file that does not start with the format mark ends FAILED without throwing.
         */
        public void readHeader(Context context, String name) throws IOException {
            state = StorageState.READING;
            try {
                FileInputStream file = context.openFileInput(name);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = file.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    file.close();
                }
                in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
                if (in.readInt() != FORMAT_MARK) {
                    in = null;
                    state = StorageState.FAILED;
                    return;
                }
                timestamp = in.readLong();
            } catch (IOException e) {
                in = null;
                state = StorageState.FAILED;
                throw e;
            }
        }

        /**
         * Returns null when the read is cancelled; a truncated or corrupt file throws IOException.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                Playlist result = new Playlist(readString(), readString());
                result.description = readString();
                result.artist = readString();
                result.artwork = readString();
                result.album = readString();
                result.genre = readString();
                result.folder = readString();
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    if (state == StorageState.CANCELLED) {
                        return null;
                    }
                    result.tracks.add(new AudioItem(readString(), readString(), readString(), readString()));
                }
                if (state == StorageState.READING) {
                    state = StorageState.DONE;
                }
                return result;
            } catch (IOException e) {
                state = StorageState.FAILED;
                throw e;
            } finally {
                in = null;
            }
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }

        private String readString() throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }
    }

    /**
     * Makes a playlist from four parallel arrays of track files, titles, descriptions and types,
     * with the id, title and metadata given. Its cancel may come from another thread.
     */
    public static class PlaylistBuilder {
        private enum BuildState {
            IDLE,
            ADDING_TRACKS,
            BUILDING,
            DONE
        }

        public String description;
        public String artist;
        public String artwork;
        public String album;
        public String genre;
        public String folder;

        private final String id;
        private final String title;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private volatile BuildState state = BuildState.IDLE;
        private volatile boolean cancelled;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Takes the tracks; build makes them into AudioItems.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            state = BuildState.ADDING_TRACKS;
            return this;
        }

        /**
         * Returns null when cancelled or when the four arrays differ in length.
         */
        public Playlist build() {
            state = BuildState.BUILDING;
            Playlist playlist = null;
            if (files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
                playlist = new Playlist(id, title);
                playlist.description = description;
                playlist.artist = artist;
                playlist.artwork = artwork;
                playlist.album = album;
                playlist.genre = genre;
                playlist.folder = folder;
                for (int i = 0; i < files.length && !cancelled; i++) {
                    playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
                }
            }
            state = BuildState.DONE;
            return cancelled ? null : playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isAddingTracks() {
            return state == BuildState.ADDING_TRACKS;
        }

        public boolean isBuilding() {
            return state == BuildState.BUILDING;
        }
    }
}
