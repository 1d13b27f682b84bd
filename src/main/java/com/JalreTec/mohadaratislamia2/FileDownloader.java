package com.JalreTec.mohadaratislamia2;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on the IntentService worker
 * thread. The data goes to TO_PATH + ".part" first, which is renamed to TO_PATH once complete, so
 * TO_PATH only ever holds a whole file. Progress and the outcome go out as local broadcasts, each
 * carrying FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT and TIMESTAMP as
 * received.
 * <p>
 * CANCEL is acted on in onStartCommand, on the main thread, because queued intents wait behind the
 * running download. It cancels every download of FROM_URI requested at or before the cancel's
 * TIMESTAMP: the running one stops at its next read, a queued one is dropped when its turn comes.
 * The CANCEL intent itself is still queued, so the IntentService stops only after it, and
 * onHandleIntent ignores it.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL =
            "com.example.mohadaratislamia2.FileDownloader.action.CANCEL";

    private static final String EXTRA_FROM_URI = "com.example.mohadaratislamia2.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.example.mohadaratislamia2.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.example.mohadaratislamia2.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.example.mohadaratislamia2.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.example.mohadaratislamia2.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.example.mohadaratislamia2.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.example.mohadaratislamia2.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.example.mohadaratislamia2.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = "com.example.mohadaratislamia2.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES =
            "com.example.mohadaratislamia2.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.example.mohadaratislamia2.extra.TOTAL_BYTES";

    private static final String BROADCAST_DOWNLOADED =
            "com.example.mohadaratislamia2.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING =
            "com.example.mohadaratislamia2.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS =
            "com.example.mohadaratislamia2.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_CANCELLED =
            "com.example.mohadaratislamia2.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR =
            "com.example.mohadaratislamia2.FileDownloader.broadcast.ERROR";

    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;
    /**
     * With no Content-Length, progress is broadcast once per this many bytes.
     */
    private static final long PROGRESS_STEP_BYTES = 64 * 1024;

    /**
     * FROM_URI to the TIMESTAMP of its latest CANCEL. Written on the main thread, read on the
     * worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        if (isCancelled(intent)) {
            broadcast(reply(BROADCAST_CANCELLED, intent));
            return;
        }
        broadcast(reply(BROADCAST_DOWNLOADING, intent));
        download(intent, fromUri, new File(toPath));
    }

    private void download(Intent request, String fromUri, File target) {
        final File temp = new File(target.getPath() + ".part");
        final File folder = target.getParentFile();
        if (folder != null) {
            folder.mkdirs();
        }
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        boolean cancelled = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                broadcastError(request, getString(R.string.cache_download_http_error, fromUri, code,
                        connection.getResponseMessage() != null ? connection.getResponseMessage() : ""));
                return;
            }
            String contentType = connection.getContentType();
            if (isUnacceptable(contentType, request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES))) {
                broadcastError(request, getString(R.string.cache_download_unacceptable_type, fromUri,
                        contentType));
                return;
            }
            long totalBytes = connection.getContentLength();
            if (totalBytes < 0) {
                // Unknown length: 0 makes the service's notification show no bar
                totalBytes = 0;
            }
            in = connection.getInputStream();
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            long progressBytes = 0;
            long lastStep = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                if (isCancelled(request)) {
                    cancelled = true;
                    break;
                }
                out.write(buffer, 0, count);
                progressBytes += count;
                // About one broadcast per percent, or per PROGRESS_STEP_BYTES with no length
                long step = totalBytes > 0 ? progressBytes * 100 / totalBytes : progressBytes / PROGRESS_STEP_BYTES;
                if (step != lastStep) {
                    lastStep = step;
                    broadcastProgress(request, progressBytes, totalBytes);
                }
            }
            out.close();
            out = null;
            if (!cancelled && isCancelled(request)) {
                cancelled = true;
            }
            if (cancelled) {
                temp.delete();
                broadcast(reply(BROADCAST_CANCELLED, request));
                return;
            }
            broadcastProgress(request, progressBytes, totalBytes > 0 ? totalBytes : progressBytes);
            if (!temp.renameTo(target)) {
                broadcastError(request, getString(R.string.cache_download_failed, fromUri,
                        target.getPath()));
                return;
            }
            broadcast(reply(BROADCAST_DOWNLOADED, request));
        } catch (IOException e) {
            broadcastError(request, getString(R.string.cache_download_failed, fromUri,
                    e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
        } finally {
            close(in);
            close(out);
            if (connection != null) {
                connection.disconnect();
            }
            // Left over only when the download did not complete
            temp.delete();
        }
    }

    /**
     * @return whether a CANCEL for this request's FROM_URI came at or after its TIMESTAMP
     */
    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    /**
     * @return whether the media type of contentType (parameters and case ignored) is in the list
     */
    private static boolean isUnacceptable(String contentType, ArrayList<String> unacceptable) {
        if (contentType == null || unacceptable == null) {
            return false;
        }
        String mediaType = contentType;
        int semicolon = mediaType.indexOf(';');
        if (semicolon >= 0) {
            mediaType = mediaType.substring(0, semicolon);
        }
        mediaType = mediaType.trim().toLowerCase(Locale.US);
        for (String type : unacceptable) {
            if (type != null && mediaType.equals(type.trim().toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Nothing more to do
            }
        }
    }

    /**
     * A broadcast of the given action with the request's identifying extras.
     */
    private static Intent reply(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        intent.putExtra(EXTRA_TIMESTAMP, request.getLongExtra(EXTRA_TIMESTAMP, 0));
        return intent;
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent intent = reply(BROADCAST_PROGRESS, request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = reply(BROADCAST_ERROR, request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        broadcaster.sendBroadcast(intent);
    }
}
