package com.JalreTec.mohadaratislamia2;

/**
 * How a podcast episode is played, as chosen in PodcastPreferences: streamed from its URL, or
 * downloaded to the cache first and played from there.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD_AND_PLAY
}
