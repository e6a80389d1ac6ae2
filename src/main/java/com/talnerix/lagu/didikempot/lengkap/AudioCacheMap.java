package com.talnerix.lagu.didikempot.lengkap;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps URLs to their cached items, least recently used first.
 * Past its capacity the least recently used item is dropped and its file deleted.
 * Every method is synchronized, since the services use a map on worker threads.
 */
public class AudioCacheMap {
    /**
     * Hears about items dropped from the map and whether their files were deleted.
     */
    public interface DeleteListener {
        void onDeleted(String url, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // marks the start of a saved cache file.
    private static final int FILE_FORMAT = 0x41434d31;

    public DeleteListener deleteListener;
    public AudioCacheInterface.StatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                String path = eldest.getValue().path;
                File file = new File(path);
                boolean deleted = !file.exists() || file.delete();
                if (AudioCacheMap.this.deleteListener != null) {
                    AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), path, deleted);
                }
                return true;
            }
        };
    }

    // the item for the URL, added if it is not in the map yet.
    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String url) {
        return getItem(url).status;
    }

    public synchronized void setStatus(String url, CacheItem.Status status) {
        obtain(url).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(url, status);
        }
    }

    public synchronized void setProgress(String url, int progress) {
        obtain(url).progress = progress;
    }

    public synchronized void setProgress(String url, int progress, CacheItem.Status status) {
        obtain(url).progress = progress;
        setStatus(url, status);
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        obtain(url).downloaded = downloaded;
    }

    /**
     * Whether the URL's download is complete.
     */
    public synchronized boolean isCached(String url) {
        return getItem(url).downloaded;
    }

    public synchronized String getPath(String url) {
        return getItem(url).path;
    }

    public synchronized void setPath(String url, String path) {
        obtain(url).path = path;
    }

    public synchronized String getFileName(String url) {
        String path = getItem(url).path;
        return path.length() > 0 ? new File(path).getName() : "";
    }

    /**
     * The folder on external storage that holds the downloaded files.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache")
                .getAbsolutePath();
    }

    /**
     * A path in the cache folder named after the URL's last segment,
     * with a counter added when a file or another item already has that name.
     */
    public synchronized String createPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() <= 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String directory = getDirectory();
        String path = new File(directory, name).getAbsolutePath();
        for (int counter = 1; isTaken(url, path); counter++) {
            path = new File(directory, base + "-" + counter + extension).getAbsolutePath();
        }
        return path;
    }

    private boolean isTaken(String url, String path) {
        if (new File(path).exists()) {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(url) && path.equals(entry.getValue().path)) {
                return true;
            }
        }
        return false;
    }

    // the items, least recently used first, as copies.
    private synchronized List<Map.Entry<String, CacheItem>> copyItems() {
        List<Map.Entry<String, CacheItem>> copies = new ArrayList<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            CacheItem copy = new CacheItem();
            copy.path = item.path;
            copy.downloaded = item.downloaded;
            copy.progress = item.progress;
            copy.status = item.status;
            copies.add(new AbstractMap.SimpleEntry<>(entry.getKey(), copy));
        }
        return copies;
    }

    /**
     * Put the other map's items into this one, replacing items of the same URL.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> copies = other.copyItems();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Write the items to the app's private file of the given name.
     */
    public void writeTo(Context context, String fileName) throws IOException {
        List<Map.Entry<String, CacheItem>> copies = copyItems();
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            out.writeInt(FILE_FORMAT);
            out.writeInt(copies.size());
            for (Map.Entry<String, CacheItem> entry : copies) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().path);
                out.writeBoolean(entry.getValue().downloaded);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Add the items of the app's private file of the given name, whose status is READY then.
     * A missing file throws FileNotFoundException; a file that is not a cache, or is cut short,
     * throws IOException.
     */
    public void readFrom(Context context, String fileName) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(fileName)));
        try {
            if (in.readInt() != FILE_FORMAT) {
                throw new IOException("not an audio cache file: " + fileName);
            }
            int count = in.readInt();
            List<Map.Entry<String, CacheItem>> read = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                CacheItem item = new CacheItem();
                String url = in.readUTF();
                item.path = in.readUTF();
                item.downloaded = in.readBoolean();
                read.add(new AbstractMap.SimpleEntry<>(url, item));
            }
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : read) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        } finally {
            in.close();
        }
    }
}
