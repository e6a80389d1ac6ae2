package com.talnerix.lagu.didikempot.lengkap;

public interface TrackInfoListener {
    /**
     * Called on the main thread; trackInfo is null when the file has no tags.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
