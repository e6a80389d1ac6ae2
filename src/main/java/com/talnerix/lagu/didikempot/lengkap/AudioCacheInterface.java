package com.talnerix.lagu.didikempot.lengkap;

/**
 * The audio cache as AudioCacheService provides it.
 */
public interface AudioCacheInterface {
    /**
     * Hears every status change of a cached item.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
