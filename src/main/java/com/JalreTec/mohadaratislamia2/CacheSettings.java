package com.JalreTec.mohadaratislamia2;

import android.os.Environment;

/**
 * Static cache settings that need no Context.
 */
public class CacheSettings {
    /**
     * @return whether external storage, where AudioCacheMap.getDirectory() lives, is mounted
     * writable
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
