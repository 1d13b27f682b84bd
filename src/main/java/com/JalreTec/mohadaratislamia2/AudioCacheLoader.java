package com.JalreTec.mohadaratislamia2;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder into a new AudioCacheMap and registers
 * it with AudioCacheService.registerCache under that name before replying LOADED, so the service
 * finds it there. Other replies: FILE_NOT_FOUND when there is no such file, ERROR when it cannot be
 * read or does not hold AudioCacheMap's stored form. Every reply carries FILENAME and
 * MERGE_AND_DELETE as received.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.example.mohadaratislamia2.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE =
            "com.example.mohadaratislamia2.extra.MERGE_AND_DELETE";

    private static final String BROADCAST_LOADED =
            "com.example.mohadaratislamia2.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND =
            "com.example.mohadaratislamia2.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR =
            "com.example.mohadaratislamia2.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            AudioCacheService.registerCache(fileName, read(this, fileName));
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            action = BROADCAST_ERROR;
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * @return the map stored in fileName in the app's files folder, with no listeners
     * @throws FileNotFoundException when there is no such file
     * @throws IOException when it cannot be read or holds something else
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        if (!context.getFileStreamPath(fileName).exists()) {
            throw new FileNotFoundException(fileName);
        }
        FileInputStream in = context.openFileInput(fileName);
        try {
            return AudioCacheMap.read(in, AudioCacheService.getMaxCacheSize());
        } finally {
            in.close();
        }
    }
}
