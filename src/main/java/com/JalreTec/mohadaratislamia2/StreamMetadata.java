package com.JalreTec.mohadaratislamia2;

/**
 * What a SHOUTcast server reports on its 7.html status page: listener counts, bitrate, whether
 * the source is connected, and the title of the song playing.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * 1 while the source is connected to the server, 0 when it is not.
     */
    public int status;
    private final String title;

    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    /**
     * The song title, or "" when the server gave none.
     */
    public String getTitle() {
        return title != null ? title : "";
    }

    /**
     * One shared instance with no data. The screens compare against it by identity.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }
}
