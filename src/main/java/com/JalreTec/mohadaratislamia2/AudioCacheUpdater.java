package com.JalreTec.mohadaratislamia2;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one: the download
 * began while AUDIO_CACHE_FILENAME was current. SET_DOWNLOADED takes that file's map (the one
 * registered under its name, else the one in the file, else a new one), marks KEY available and
 * DOWNLOADED with its file at PATH, and saves the file. Started with startForegroundService, so it
 * runs in the foreground until its queue is done. Replies SAVED with KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT as received (the service fires the auto-play intent from it), or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED =
            "com.example.mohadaratislamia2.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.example.mohadaratislamia2.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.example.mohadaratislamia2.extra.KEY";
    private static final String EXTRA_PATH = "com.example.mohadaratislamia2.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.example.mohadaratislamia2.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.example.mohadaratislamia2.extra.AUTOPLAY_INTENT";

    private static final String BROADCAST_SAVED =
            "com.example.mohadaratislamia2.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR =
            "com.example.mohadaratislamia2.AudioCacheUpdater.broadcast.ERROR";

    private static final int NOTIFICATION_ID = 0x0cac0002;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action;
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                }
            }
            cache.setPath(key, path);
            cache.setAvailable(key, true);
            cache.setState(key, CacheItem.State.DOWNLOADED);
            AudioCacheSaver.save(this, fileName, cache);
            action = BROADCAST_SAVED;
        } catch (IOException e) {
            action = BROADCAST_ERROR;
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
        reply.putExtra(EXTRA_KEY, key);
        if (BROADCAST_SAVED.equals(action)) {
            reply.putExtra(EXTRA_PATH, path);
            reply.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) {
                reply.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
