package com.JalreTec.mohadaratislamia2;

import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks behind the track info dialog. The work runs in load() on a background thread;
 * the callback hears onStart before it, then onDone or onError. A cancelled task reports nothing.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Boolean> {
    private static int lastRequestId;

    protected final MetadataLoader callback;
    protected final int requestId;
    private String error;

    protected MetadataTask(MetadataLoader callback) {
        this.callback = callback;
        this.requestId = ++lastRequestId;
    }

    /**
     * Opens or fetches the source; throws when that fails.
     */
    protected abstract void load(P source) throws IOException;

    @Override
    protected void onPreExecute() {
        callback.onStart(requestId);
    }

    @Override
    protected Boolean doInBackground(P... params) {
        try {
            load(params[0]);
            return Boolean.TRUE;
        } catch (IOException | RuntimeException e) {
            // MediaMetadataRetriever reports a source it cannot read with a RuntimeException.
            error = e.getMessage() != null ? e.getMessage() : e.toString();
            return Boolean.FALSE;
        }
    }

    @Override
    protected void onPostExecute(Boolean loaded) {
        if (loaded.booleanValue()) {
            callback.onDone(requestId);
        } else {
            callback.onError(requestId, error);
        }
    }
}
