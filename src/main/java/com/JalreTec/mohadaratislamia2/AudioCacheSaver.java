package com.JalreTec.mohadaratislamia2;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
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
     * Writes cache to fileName in the app's files folder (context.getFileStreamPath(fileName))
     * through a temporary file renamed at the end, so the file is always whole. Holding the map's
     * lock throughout keeps two writers of one map in order: the later one writes the later state.
     */
    static void save(Context context, String fileName, AudioCacheMap cache) throws IOException {
        synchronized (cache) {
            File target = context.getFileStreamPath(fileName);
            File temp = File.createTempFile("." + fileName + ".", ".tmp", context.getFilesDir());
            try {
                FileOutputStream out = new FileOutputStream(temp);
                try {
                    cache.write(out);
                } finally {
                    out.close();
                }
                if (!temp.renameTo(target)) {
                    throw new IOException("Unable to write " + target);
                }
            } finally {
                temp.delete();
            }
        }
    }

    /**
     * The foreground notification of AudioCacheSaver and AudioCacheUpdater, on the audio cache
     * channel (created here too, in case the service has not made it).
     */
    static Notification buildNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.cache_saving))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
