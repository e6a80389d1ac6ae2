package com.talnerix.lagu.didikempot.lengkap;

/**
 * The state of one cached URL: where its file is, whether the download
 * is complete, how far it has got and its status.
 */
public class CacheItem {
    public enum Status {
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY
    }

    public String path = "";
    public boolean downloaded;
    public int progress;
    public Status status = Status.READY;

    /**
     * An item for a URL that is not in the cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
