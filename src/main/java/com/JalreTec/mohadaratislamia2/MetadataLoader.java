package com.JalreTec.mohadaratislamia2;

/**
 * One interface with two uses, so every method has a default. AudioCacheService implements the
 * cache side (getProgress, getState) and hands out StatusListener calls; the metadata tasks report
 * through the task side (onStart, onError, onDone).
 */
public interface MetadataLoader {
    /**
     * @return the stored playback position of the track in ms, or -1 when there is none
     */
    default int getProgress(String key) {
        return -1;
    }

    /**
     * @return the cache state of the track, NONE when it has no record
     */
    default CacheItem.State getState(String key) {
        return CacheItem.State.NONE;
    }

    default void onStart(int requestId) {
    }

    default void onError(int requestId, String error) {
    }

    default void onDone(int requestId) {
    }

    /**
     * Told after a cache record changes, with the record's state.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.State state);
    }
}
