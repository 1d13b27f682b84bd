package com.JalreTec.mohadaratislamia2;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file in the app's
 * files folder, in AudioCacheMap's stored form. Started with startForegroundService, so it runs in
 * the foreground until its queue is done. Replies SAVED, CANCELLED (no map registered under the
 * name, nothing written) or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.example.mohadaratislamia2.extra.FILENAME";

    private static final String BROADCAST_SAVED =
            "com.example.mohadaratislamia2.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED =
            "com.example.mohadaratislamia2.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR =
            "com.example.mohadaratislamia2.AudioCacheSaver.broadcast.ERROR";

    /**
     * The channel AudioCacheService creates for its download notification.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    private static final int NOTIFICATION_ID = 0x0cac0001;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String action;
        if (cache == null) {
            action = BROADCAST_CANCELLED;
        } else {
            try {
                save(this, fileName, cache);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                action = BROADCAST_ERROR;
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Writes cache to fileName in the app's files folder (context.getFileStreamPath(fileName)).
     * Holding the map's lock throughout keeps two writers of one map in order: the later one
     * writes the later state.
     */
    static void save(Context context, String fileName, AudioCacheMap cache) throws IOException {
        synchronized (cache) {
            FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                cache.write(out);
            } finally {
                out.close();
            }
        }
    }

    /**
     * The foreground notification of AudioCacheSaver and AudioCacheUpdater, on the audio cache
     * channel that AudioCacheService creates.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.cache_saving))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
