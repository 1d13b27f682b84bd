package com.JalreTec.mohadaratislamia2;

/**
 * One record of the audio cache, keyed in AudioCacheMap by the track's uri. fileName is the name of
 * the cached file inside AudioCacheMap.getDirectory() ("" while there is none); keep is true while
 * that file is a finished download the cache holds on to; progress is the stored playback position
 * in ms, -1 when there is none.
 */
public class CacheItem {
    /**
     * What is happening to the track: NONE for no record, READY for nothing under way, then the
     * download states (QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR) and the playback states
     * (PLAYING, STREAMING, PAUSED, STOPPED).
     */
    public enum State {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public String fileName = "";
    public State state = State.NONE;
    public boolean keep;
    public int progress = -1;

    /**
     * A new record with no file, state NONE and no position. A fresh one each call, so a caller
     * changing it changes nothing else.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
