package com.JalreTec.mohadaratislamia2;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, given its URL.
 */
public class HttpMetadataTask extends MetadataTask<String> {
    public HttpMetadataTask(MetadataLoader callback) {
        super(callback);
    }

    @Override
    protected void load(String url) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
        } finally {
            retriever.release();
        }
    }
}
