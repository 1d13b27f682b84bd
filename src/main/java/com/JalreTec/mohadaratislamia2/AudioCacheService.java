/*
 * Keeps an in-memory map of audio cache items for the active cache file and coordinates four
 * helper services around it: FileDownloader fetches items, AudioCacheSaver and AudioCacheLoader
 * write and read whole maps, and AudioCacheUpdater records downloads that belong to a different
 * cache file. Requests arrive through public methods on a bound instance or through start intents
 * in onStartCommand, and results come back as local broadcasts to the four receivers registered in
 * onCreate. Those receivers update the map, the pending-key set and the active-download counter,
 * then re-broadcast simpler events for the UI. When the last tracked download ends, the map is
 * saved if it changed and the foreground notification is removed. Maps are shared across instances
 * through a static table keyed by cache file name, which is how loader and saver replies find the
 * map they worked on.
 */
package com.JalreTec.mohadaratislamia2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements MetadataLoader so callers can query item state and progress; it is reached either by
 * binding (onBind hands out a binder wrapping this instance) or by start intents carrying one of
 * the ACTION_* values below.
 */
public class AudioCacheService extends Service implements MetadataLoader {
    // Intent actions
    private static final String ACTION_START = "com.example.mohadaratislamia2.AudioCache.action.START",
             ACTION_DOWNLOAD = "com.example.mohadaratislamia2.AudioCache.action.DOWNLOAD",
             ACTION_DELETE = "com.example.mohadaratislamia2.AudioCache.action.DELETE",
             ACTION_SAVE_CACHE = "com.example.mohadaratislamia2.AudioCache.action.SAVE_CACHE",
             ACTION_LOAD_CACHE = "com.example.mohadaratislamia2.AudioCache.action.LOAD_CACHE",
             ACTION_SET_ITEM = "com.example.mohadaratislamia2.AudioCache.action.SET_ITEM";

    /**
     * Static, so it is shared by every instance in the process; keyed by cache file name and
     * created lazily by registerCache as a ConcurrentHashMap, so it stays null until the first
     * registration.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * savingFile and loadingFile hold the name of the save or load in flight ("" when none) and
     * are compared with the file name in each reply to drop stale ones; currentFile names the map
     * in cache; a non-empty queuedFile is loaded once the running save finishes.
     */
    private String savingFile, loadingFile, currentFile = "", queuedFile = "";
    /**
     * Incremented once per showForeground call and decremented when a tracked download ends; it is
     * clamped at zero, and reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Called by the map when it deletes an item's file: success becomes a DELETED broadcast,
     * failure an ERROR broadcast carrying the key and a readable message with the path.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built at construction, before onCreate, using the 1024 from getMaxCacheSize; onCreate
     * replaces it only when it is null or the shared EMPTY map.
     */
    private AudioCacheMap cache = new AudioCacheMap(getMaxCacheSize(), cacheListener);
    /**
     * Optional extra listener; statusListener forwards every change to it after broadcasting, and
     * only when it is non-null.
     */
    private MetadataLoader.StatusListener listener;
    /**
     * Millisecond timestamps: each status change or load stamps lastChangeTime, each confirmed
     * save stamps lastSaveTime. For example a change at 5000 and a save at 4000 leave unsaved
     * changes; a later save at 6000 clears them.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * Attached to whichever map becomes current, so any state change stamps lastChangeTime (making
     * the map due for saving) and sends STATUS_CHANGE with the state's enum name and the item key.
     */
    private final MetadataLoader.StatusListener statusListener = new MetadataLoader.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.State state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, state.name());
            intent.putExtra(EXTRA_FILE, key);
            broadcaster.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };
    /**
     * Keys whose download this service is tracking; created lazily as an ArraySet and reset to
     * null whenever it empties, so isPending can answer false without a lookup.
     */
    private Set<String> pendingUrls;
    /**
     * Assigned in onCreate; every broadcast sent and received here goes through this process-local
     * manager, so none leaves the app.
     */
    LocalBroadcastManager broadcaster;

    // Actions of other services
    private static final String ACTION_CANCEL =
            "com.example.mohadaratislamia2.FileDownloader.action.CANCEL";
    /**
     * Sent to AudioCacheUpdater when a finished download was started under a cache file other than
     * the current one.
     */
    private static final String ACTION_SET_DOWNLOADED =
            "com.example.mohadaratislamia2.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * Used both to create the channel on Android O and later and to build the download
     * notification, so the two must match.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    // Intent extras
    private static final String EXTRA_STATUS = "com.example.mohadaratislamia2.extra.STATUS";
    /**
     * With this set to true, ACTION_SAVE_CACHE saves only when hasUnsavedChanges reports a change
     * since the last confirmed save.
     */
    private static final String EXTRA_ONLY_IF_CHANGED =
            "com.example.mohadaratislamia2.extra.ONLY_IF_CHANGED";
    private static final String
                EXTRA_ACCEPT_HEADER = "com.example.mohadaratislamia2.extra.ACCEPT_HEADER",
            EXTRA_AUTOPLAY = "com.example.mohadaratislamia2.extra.AUTOPLAY",
            EXTRA_AUTOPLAY_INTENT = "com.example.mohadaratislamia2.extra.AUTOPLAY_INTENT",
            EXTRA_OVERWRITE = "com.example.mohadaratislamia2.extra.OVERWRITE",
            EXTRA_TIMESTAMP = "com.example.mohadaratislamia2.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.example.mohadaratislamia2.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Each download request carries the cache file that was current when it started; the
     * downloader echoes it back, and the receiver compares it with currentFile to decide whether
     * the result belongs to the active map.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.example.mohadaratislamia2.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_ERROR_MESSAGE = "com.example.mohadaratislamia2.extra.ERROR_MESSAGE";
    private static final String EXTRA_KEY = "com.example.mohadaratislamia2.extra.KEY";
    private static final String EXTRA_PATH = "com.example.mohadaratislamia2.extra.PATH";
    private static final String EXTRA_FILE = "com.example.mohadaratislamia2.extra.FILE";
    private static final String EXTRA_FILENAME = "com.example.mohadaratislamia2.extra.FILENAME";
    private static final String EXTRA_FROM_URI = "com.example.mohadaratislamia2.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.example.mohadaratislamia2.extra.TO_PATH";
    /**
     * Marks a loader request whose result is merged into the current map, after which the source
     * file is deleted, instead of replacing the map.
     */
    private static final String EXTRA_MERGE_AND_DELETE =
            "com.example.mohadaratislamia2.extra.MERGE_AND_DELETE";
    private static final String EXTRA_PROGRESS_BYTES =
            "com.example.mohadaratislamia2.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.example.mohadaratislamia2.extra.TOTAL_BYTES";

    // Broadcasts
    private static final String BROADCAST_STATUS_CHANGE =
            "com.example.mohadaratislamia2.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_ALREADY_IN_CACHE =
            "com.example.mohadaratislamia2.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_DOWNLOADING =
            "com.example.mohadaratislamia2.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_CANCELLED =
            "com.example.mohadaratislamia2.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.example.mohadaratislamia2.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_DOWNLOADED =
            "com.example.mohadaratislamia2.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_DELETED =
            "com.example.mohadaratislamia2.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_LOADED =
            "com.example.mohadaratislamia2.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_SAVED = "com.example.mohadaratislamia2.AudioCache.broadcast.SAVED";

    // Broadcasts from FileDownloader
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED =
            "com.example.mohadaratislamia2.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING =
            "com.example.mohadaratislamia2.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_PROGRESS =
            "com.example.mohadaratislamia2.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_BROADCAST_CANCELLED =
            "com.example.mohadaratislamia2.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR =
            "com.example.mohadaratislamia2.FileDownloader.broadcast.ERROR";

    // Broadcasts from AudioCacheSaver
    private static final String SAVER_BROADCAST_SAVED =
            "com.example.mohadaratislamia2.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED =
            "com.example.mohadaratislamia2.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR =
            "com.example.mohadaratislamia2.AudioCacheSaver.broadcast.ERROR";

    // Broadcasts from AudioCacheLoader
    private static final String LOADER_BROADCAST_LOADED =
            "com.example.mohadaratislamia2.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BROADCAST_FILE_NOT_FOUND =
            "com.example.mohadaratislamia2.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_BROADCAST_CANCELLED =
            "com.example.mohadaratislamia2.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR =
            "com.example.mohadaratislamia2.AudioCacheLoader.broadcast.ERROR";

    // Broadcasts from AudioCacheUpdater
    private static final String UPDATER_BROADCAST_SAVED =
            "com.example.mohadaratislamia2.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_BROADCAST_CANCELLED =
            "com.example.mohadaratislamia2.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_BROADCAST_ERROR =
            "com.example.mohadaratislamia2.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Handles replies from AudioCacheUpdater for downloads finished under another cache file.
     * SAVED may fire the autoplay intent and always re-broadcasts DOWNLOADED; SAVED, CANCELLED and
     * ERROR each release the key's tracking slot when the key is pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UPDATER_BROADCAST_SAVED.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                // A missing or empty key is ignored, so no broadcast is sent and no counter
                // changes.
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra(EXTRA_PATH);
                    final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        final PendingIntent autoplayPendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayPendingIntent != null) {
                            try {
                                // send throws CanceledException when the pending intent was
                                // cancelled by its owner; it is swallowed so the download is still
                                // reported and counted.
                                autoplayPendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing
                            }
                        }
                    }
                    // Only a pending key holds a slot in activeDownloads, so only then is the
                    // counter decremented; a key this instance never tracked is still reported but
                    // leaves the counter alone.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // The clamp keeps an extra reply from driving the counter negative; when
                        // the last download ends, the map is saved if changed and
                        // stopForeground(true) also removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                // Cancellation of a key that is not pending changes nothing, since this instance
                // never counted it.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if (UPDATER_BROADCAST_ERROR.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                // Same release path as cancellation; the updater's error is not re-broadcast here.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }

    }

    /**
     * Handles every FileDownloader event. A result applies to the current map when its echoed
     * cache file name equals currentFile, or, for any other file name, when the current map
     * already holds the key; anything else is ignored except the DOWNLOADED hand-off to
     * AudioCacheUpdater below.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String callerFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A null echoed name never matches, so the result then depends on cache.hasItem alone.
            boolean isCurrentFileName = callerFileName != null && callerFileName.equals(currentFile);
            // Marks the item DOWNLOADING, tracks the key and re-broadcasts the event with the
            // source URI and target path for the UI.
            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrentFileName || cache.hasItem(key))) {
                    final String path = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setState(key, CacheItem.State.DOWNLOADING);
                    // Tracking here lets later CANCELLED or ERROR replies release the key; the
                    // ArraySet ignores the duplicate when startDownload already added it.
                    addPending(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(EXTRA_FROM_URI, key);
                    downloadingIntent.putExtra(EXTRA_TO_PATH, path);
                    broadcaster.sendBroadcast(downloadingIntent);
                }
            }
            // Starts a new if chain rather than continuing the one above, but an intent has a
            // single action, so at most one branch runs.
            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrentFileName || cache.hasItem(key)) {
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The file is flagged as present locally before the state becomes
                        // DOWNLOADED, so anything reacting to the state change already finds it
                        // available.
                        cache.setAvailable(key, true);
                        cache.setState(key, CacheItem.State.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            final PendingIntent autoplayPendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayPendingIntent != null) {
                                try {
                                    autoplayPendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Do nothing
                                }
                            }
                        }
                        // Read before the key is removed from pendingUrls below, because removal
                        // would make isPending false and the counter would never be decremented.
                        boolean isPending = isCurrentFileName || isPending(key);
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // A download of the current file always counts as tracked, even when this
                        // instance did not add the key itself.
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result tagged with a different cache file is forwarded to
                    // AudioCacheUpdater so that file's stored map records it; this also runs when
                    // the current map holds the key and was updated above.
                    if (!isCurrentFileName) {
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The hand-off needs all three of the cache file name, key and path; if
                        // any is missing nothing is forwarded.
                        if (callerFileName != null && !callerFileName.isEmpty() &&
                                key != null && !key.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            // Explicit intent with the SET_DOWNLOADED action, so only
                            // AudioCacheUpdater receives it.
                            Intent updateIntent = new Intent(ACTION_SET_DOWNLOADED, null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, including the autoplay pending
                                // intent, so the updater can replay it in its SAVED reply.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            if (cache.hasItem(key)) {
                                // Handled above as well, autoplay included: it plays once.
                                updateIntent.removeExtra(EXTRA_AUTOPLAY);
                            }
                            // Restated under the names AudioCacheUpdater reads and echoes back in
                            // its replies (EXTRA_KEY and EXTRA_PATH rather than the downloader's
                            // URI and path extras).
                            updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, callerFileName);
                            updateIntent.putExtra(EXTRA_KEY, key);
                            updateIntent.putExtra(EXTRA_PATH, path);
                            // Start AudioCacheUpdater service to set download complete
                            // in the background
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                // Updates only the notification; the item's state and the counters are untouched.
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrentFileName || cache.hasItem(key))) {
                    final long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    final long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // Shows only the last path segment. For example "/data/cache/talk.mp3" becomes
                    // "talk.mp3", "C:\\x\\talk.mp3" becomes "talk.mp3" through the backslash
                    // fallback, a path with no separator is shown whole, and a null path shows "".
                    String leaf = "";
                    if (path != null) {
                        leaf = path;
                        int slashPos = leaf.lastIndexOf('/');
                        if (slashPos < 0) {
                            // Support Windows path separators - backslash
                            slashPos = leaf.lastIndexOf('\\');
                        }
                        if (slashPos >= 0) {
                            leaf = leaf.substring(slashPos + 1);
                        }
                    }
                    // Reuses the single shared builder so the same notification updates in place;
                    // both byte counts are cast to int, so 250000 of 1000000 shows a quarter-full
                    // bar, and a total of 0 gives a zero maximum.
                    Notification notification = getNotificationBuilder()
                            .setContentText(leaf)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Same id as startForeground, so this replaces the foreground notification
                    // rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrentFileName || cache.hasItem(key))) {
                    // The state is updated for any matching key, but the tracking slot is released
                    // only for the current file or a pending key.
                    cache.setState(key, CacheItem.State.CANCELLED);
                    if (isCurrentFileName || isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrentFileName || cache.hasItem(key))) {
                    // A non-empty downloader message is passed on as-is without a file extra;
                    // otherwise broadcastError sends a generic error with an empty file name.
                    cache.setState(key, CacheItem.State.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        broadcaster.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentFileName || isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheSaver that match savingFile; every outcome clears savingFile
     * so the same file can be saved again, then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SAVER_BROADCAST_SAVED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A reply for a file other than the one being saved is stale and ignored; only a
                // confirmed save stamps lastSaveTime, which makes hasUnsavedChanges false until
                // the next change.
                if (fileName != null && fileName.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(savedIntent);
                    savingFile = "";
                    // Start loading next cache file, if one was queued
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // startLoader itself clears queuedFile when the name matches, so the reset
                        // that follows is a second guard.
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    // Re-broadcast as the service's CANCELLED event with the same file name.
                    broadcastCancelled(fileName);
                    savingFile = "";
                    // Start loading next cache file, if one was queued
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if (SAVER_BROADCAST_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    // The generic error carries no file name, so listeners cannot tell a save
                    // failure from other errors.
                    broadcastError();
                    savingFile = "";
                    // Start loading next cache file, if one was queued
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheLoader. A merge reply folds another file's map into the
     * active one and retires that file; a plain reply for the current file swaps in the loaded
     * map; cancel, not-found and error replies clear loadingFile when they match it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LOADER_BROADCAST_LOADED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    // For a merge, the loaded map is expected under its own name in the static
                    // table; the current map's items are merged into it, and the result becomes
                    // the current map under currentFile.
                    if (mergeAndDelete) {
                        // Merge currently loaded cache with file loaded from storage
                        boolean success = false;
                        // Repeats the outer name check and also refuses to merge the current file
                        // into itself.
                        if (fileName != null && fileName.length() > 0 &&
                                !fileName.equals(currentFile)) {
                            // This local shadows the field, so the field is always written as
                            // AudioCacheService.this.cache in this block.
                            AudioCacheMap cache = getCache(fileName);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = cacheListener;
                                    cache.statusListener = statusListener;
                                    // Merging is skipped when the loaded map is already the
                                    // current object or no current map exists; the loaded map is
                                    // adopted either way.
                                    if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                        cache.merge(AudioCacheService.this.cache);
                                    }
                                    AudioCacheService.this.cache = cache;
                                    // Re-registers the merged map under the active file name, so
                                    // the active file's next save includes the merged items.
                                    registerCache(currentFile, AudioCacheService.this.cache);
                                }
                                // Delete the file so that we don't repeat this merge again
                                File oldCacheFile = getFileStreamPath(fileName);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the saved map is expected.
                                String oldCacheFilePath = oldCacheFile.getAbsolutePath();
                                if (oldCacheFile.exists()) {

                                    // Deleted off the main thread; the callback ignores the
                                    // result, so a failed delete is not reported.
                                    AsyncFileDeleter deleter = new AsyncFileDeleter(
                                            new AsyncFileDeleter.DeleteCallback() {
                                                @Override
                                                public void onComplete(boolean success) {
                                                }
                                            });
                                    deleter.execute(new String[]{oldCacheFilePath});
                                }
                                // Recorded in SharedPreferences so startMergeAndDelete will not
                                // request this file again, whether or not its deletion succeeds.
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && caches != null) {
                                    // Drops the table entry under the old name; the same map stays
                                    // reachable under currentFile.
                                    caches.remove(fileName);
                                }
                                // Only a map found in the table counts as success; otherwise no
                                // LOADED event is sent and the file is not marked.
                                success = true;
                            }
                        }
                        if (success) {
                            // Stamping the change time makes the merged map due for the next
                            // saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFile)) {
                        // Replace current cache
                        switchCache(fileName, true);
                        // Reset queued file
                        if (fileName.equals(queuedFile)) {
                            // Cleared here as well as in startLoader, so a finished load is not
                            // queued a second time.
                            queuedFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        // Plain loads of any file other than currentFile fall through without a
                        // broadcast, so only the active file's load is reported.
                        broadcastLoaded(fileName);
                        // Clearing allows startLoader to accept the same file again later.
                        loadingFile = "";
                    }
                }
            } else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Only the file actually loading can be cancelled; merge loads never set
                // loadingFile.
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing merge source is marked not found so startMergeAndDelete skips it from
                // then on; markNotFound ignores a null or empty name.
                final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    // Mark the file not found so we don't try to load it again
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if (LOADER_BROADCAST_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors during a merge load are dropped without marking the file, so a later
                // startMergeAndDelete can request it again.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Fixed capacity passed to every AudioCacheMap this service creates.
     */
    static int getMaxCacheSize() {
        return 1024;
    }

    /**
     * Each call adds one to the counter; repeated startForeground calls with the same id replace
     * the single notification.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * With a live instance the save runs directly; otherwise a start intent with ACTION_SAVE_CACHE
     * and only-if-changed set goes to the service, which starts it if it is not running.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent intent = new Intent(ACTION_SAVE_CACHE, null,
                    context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
            context.startService(intent);
        }
    }

    /**
     * Name of the private SharedPreferences file holding the not-found markers.
     */
    private static final String AUDIOCACHESERVICE_PREFERENCES = "AudioCacheService";
    /**
     * Marker keys are this prefix plus the cache file name, so a file named "a" is stored under
     * "notfound_a".
     */
    private static final String NOT_FOUND_KEY_PREFIX = "notfound_";

    /**
     * A null map removes the entry, and null or empty names are ignored entirely; both checks
     * matter because ConcurrentHashMap throws on null keys and values.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(fileName, cache);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    // Mark the file as not found (because not loaded or merge has been completed)
    private static void markNotFound(Context context, String fileName) {
        // apply() writes to disk in the background, but the in-memory preferences update at once,
        // so isMarkedNotFound sees the marker immediately.
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(AUDIOCACHESERVICE_PREFERENCES,
                    Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean(NOT_FOUND_KEY_PREFIX + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the name before the saver starts, so getCache(fileName) returns it;
     * a request for the file already being saved is dropped, and savingFile is set before the
     * start so the reply can be matched.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null &&
                !fileName.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cache);
            intent.putExtra(EXTRA_FILENAME, fileName);
            savingFile = fileName;
            // startForegroundService lets the saver start from the background on Android O and
            // later.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * An unregistered file gets a new empty map, or the current one when merging, registered
     * before the load starts. The loader's LOADED reply then finds it under that name.
     */
    private void switchCache(String fileName, boolean merge) {
        // A registered map means the file's data is already in memory, so no loader is needed.
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            // AudioCache not already loaded, start loading it
            if (!merge || this.cache == null) {
                this.cache = new AudioCacheMap(getMaxCacheSize(), cacheListener);
            }
            this.cache.statusListener = statusListener;
            registerCache(fileName, this.cache);
            // The load runs against the map just registered; its LOADED reply comes back through
            // AudioCacheLoaderReceiver, which calls this method again and takes the other branch.
            startLoader(fileName);
        } else {
            // Switch to cache associate with fileName
            cache.deleteListener = cacheListener;
            cache.statusListener = statusListener;
            // The current map is merged into the registered one only when asked and when they are
            // different objects.
            if (merge && this.cache != null && cache != this.cache) {
                cache.merge(this.cache);
            }
            this.cache = cache;
        }
        // Set in both branches, so later downloads and saves are tagged with the new file even
        // while its load is still running.
        currentFile = fileName;
    }

    // Return whether the file has been marked not found (because not loaded or merge has been
    // completed)
    private static boolean isMarkedNotFound(Context context, String fileName) {
        // False for a null or empty name and for any file never marked.
        boolean value = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(AUDIOCACHESERVICE_PREFERENCES,
                    Context.MODE_PRIVATE);
            if (preferences != null) {
                value = preferences.getBoolean(NOT_FOUND_KEY_PREFIX + fileName, false);
            }
        }
        return value;
    }

    /**
     * Returns null for a null or empty name, before any registration, and for unknown names.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && caches != null) {
            return caches.get(fileName);
        } else {
            return null;
        }
    }

    /**
     * Saves the current map under currentFile; when currentFile is empty, startSaving rejects the
     * name and nothing happens.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFile, cache);
        }
    }

    /**
     * Sent when startDownload finds the file already on disk, so listeners react as if it had just
     * been downloaded.
     */
    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Saves without checking hasUnsavedChanges, so switching away from a file always writes it.
     */
    private void saveCurrent() {
        registerCache(currentFile, cache);
        saveFile(currentFile);
    }

    /**
     * Equal timestamps count as saved; only a change stamped after the last confirmed save counts
     * as unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused for the foreground and progress notifications, so setContentText and
     * setProgress mutate shared state; startDownload resets the text to "" before each new
     * foreground start.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always writes the current map, whatever name is given; an ACTION_SAVE_CACHE with another
     * file name therefore saves the current map under that name.
     */
    private void saveFile(String fileName) {
        startSaving(fileName, cache);
    }

    /**
     * Adding a key that is already present leaves the set unchanged.
     */
    private void addPending(String key) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(key);
    }

    /**
     * Return the current download progress of the item
     * @param key the key of the item to check
     * @return the current download progress, or -1 if there is no cache
     */
    @Override
    public int getProgress(String key) {
        return cache != null ? cache.getProgress(key) : -1;
    }


    /**
     * Does nothing once onDestroy has nulled the map; the same holds for the other item setters
     * below.
     */
    public final void setItemProgress(final String key, final int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    /**
     * Sets progress and state through one map call rather than two separate setters.
     */
    public final void setItemProgressState(final String key, final int progress,
                                       final CacheItem.State state) {
        if (cache != null) {
            cache.setProgressState(key, progress, state);
        }
    }

    public final void setItemState(final String key, final CacheItem.State state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    /**
     * Sent on both paths: downloads finished for the current map and downloads AudioCacheUpdater
     * confirmed.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Download a file and put it in the cache.
     * @param fromUri the URI to download from
     * @param autoplay whether playback should be started automatically when the download completes
     * @return true if downloading or if already in the cache
     */
    public final boolean download(String fromUri, boolean autoplay) {
        // Never overwrites an existing file and carries no autoplay intent, so autoplay is
        // signalled only by the boolean extra.
        return startDownload(fromUri, false, autoplay, null);
    }

    /**
     * Returns true when the key is already pending, already on disk, or a download was just
     * started; false when there is no map, the URI is empty, or storage is unavailable. A new
     * download sets QUEUED, assigns a path, starts FileDownloader, goes foreground and tracks the
     * key.
     */
    public final boolean startDownload(final String fromUri, final boolean overwrite,
                                final boolean autoplay, final PendingIntent autoplayIntent) {
        // Check whether fromUri is already downloading
        if (isPending(fromUri)) {
            // A second request for a URI in flight is accepted without starting another download
            // or counting it again.
            return true;
        }
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // Both the available flag and the file on disk are required; if the flag is set but the
        // file is gone, the code falls through and downloads it again.
        if (!overwrite && cache.isAvailable(fromUri)) {
            String toPath = cache.getPath(fromUri);
            if (new File(toPath).exists()) {
                // Already in the cache
                cache.setState(fromUri, CacheItem.State.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }
        // When storage is unavailable the item's state is left untouched and false is returned.
        if (CacheSettings.isStorageAvailable()) {
            cache.setState(fromUri, CacheItem.State.QUEUED);
            // Ensure that the cache directory exists
            new File(cache.getDirectory()).mkdirs();
            // A fresh path is generated and stored even when overwriting, so the downloader writes
            // to the path the map now holds.
            final String toPath = cache.generatePath(fromUri);
            cache.setPath(fromUri, toPath);
            // Start the FileDownloader service to download the item
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            // Read back from the map, so the downloader receives the stored value, not the local
            // one.
            intent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
            intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
            // Tags the request with the current file, so results can be routed correctly even if
            // setCurrentFile switches files before the download ends.
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
            intent.putExtra(EXTRA_OVERWRITE, overwrite);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
            // The downloader is started with startService; this service then goes foreground
            // itself through showForeground.
            startService(intent);
            // Show the download notification with progress indicator until the download ends
            showForeground(getNotificationBuilder().setContentText("").build());
            // Handle broadcast messages
            addPending(fromUri);
            // The key is tracked only after the downloader has been started, so its replies find
            // it pending.
            return true;
        }
        return false;
    }

    /**
     * Return the current state of the item
     * @param key the key of the item to check
     * @return the current state of the item
     */
    @Override
    public CacheItem.State getState(String key) {
        // NONE is returned once onDestroy has nulled the map.
        return cache != null ? cache.getState(key) : CacheItem.State.NONE;
    }

    public final String getCacheDirectory() {
        // An empty string stands for no directory once the map is gone.
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * Used for deletions requested through deleteItem and for deletions the map reports to
     * cacheListener.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Keeping an item maps directly to its available flag; false unmarks it without deleting the
     * file.
     */
    public final void setItemKeep(final String key, final boolean keep) {
        if (cache != null) {
            cache.setAvailable(key, keep);
        }
    }

    /**
     * Carries an empty file name and no message, so receivers can only show a generic failure.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * A request for the file already loading is dropped; loadingFile is set before the start so
     * the reply can be matched, and a queued request for the same file is consumed.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            loadingFile = fileName;
            startService(intent);
            // Reset queued fileName to nothing if it was queued for this fileName
            if (fileName.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * Unlike broadcastError, this names the item key and carries a readable message.
     */
    final void broadcastErrorMessage(final String key, final String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, key);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * fileName must be non-null because length() is called on it. Files already marked not found
     * and the current file are skipped; loadingFile is not set, so this can run beside a regular
     * load, and the reply is told apart by the merge flag.
     */
    public final void startMergeAndDelete(final String fileName) {
        if (fileName.length() > 0 &&
                !isMarkedNotFound(this, fileName) &&
                !fileName.equals(currentFile)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(EXTRA_FILENAME, fileName);
            loaderIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(loaderIntent);
        }
    }

    /**
     * Set the active cache file
     * @param fileName the new active cache file
     */
    public final void setCurrentFile(final String fileName) {
        // A non-empty name is required and a null one throws. The same file is a no-op; with no
        // current file the loaded map is carried over into the new file; otherwise the current
        // file is saved first and the new file gets its own map. The map is null only after
        // onDestroy, when the switch happens without saving.
        if (fileName.length() > 0) {
            if (cache != null) {
                // AudioCache already loaded
                if (fileName.equals(currentFile)) {
                    return;
                } else if (currentFile == null || currentFile.length() <= 0) {
                    // No current cache file, merge the loaded cache into the new one
                    switchCache(fileName, true);
                    return;
                }
                // Save current cache file first
                saveCurrent();
            }
            // Reached when switching between two named files or after onDestroy; merge is false,
            // so the old file's items are not carried over.
            switchCache(fileName, false);
        }
    }

    /**
     * False for a null URI or when nothing is tracked.
     */
    final boolean isPending(final String fromUri) {
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

    /**
     * Cancels only QUEUED or DOWNLOADING items; the state is not changed here but later, when
     * FileDownloader replies CANCELLED.
     */
    public final void cancelDownload(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            final CacheItem.State state = cache.getState(fromUri);
            if (state == CacheItem.State.QUEUED ||
                    state == CacheItem.State.DOWNLOADING) {
                // Carries the current file name so the downloader's reply passes the
                // isCurrentFileName check.
                Intent intent = new Intent(ACTION_CANCEL, null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when the item is marked available: the file is then deleted asynchronously, or
     * the item is unmarked at once if its file is already gone; an empty path also returns true
     * without any change. Returns false when there is no map, the key is empty, storage is
     * unavailable, or the item is not marked available.
     */
    public final boolean deleteItem(final String key) {
        if (cache != null && key != null && key.length() > 0 && CacheSettings.isStorageAvailable()) {
            if (cache.isAvailable(key)) {
                final String path = cache.getPath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // onDestroy nulls the field before a deletion may end.
                        final AudioCacheMap cache = this.cache;
                        AsyncFileDeleter deleter = new AsyncFileDeleter(
                                new AsyncFileDeleter.DeleteCallback() {
                                    @Override
                                    public void onComplete(boolean success) {
                                        if (success) {
                                            // Runs after the delete finishes, on the local copy of
                                            // the map, so it works even if the field has since
                                            // been nulled.
                                            cache.setAvailable(key, false);
                                            cache.setState(key, CacheItem.State.READY);
                                            broadcastDeleted(key, path);
                                        } else {
                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                        deleter.execute(new String[]{path});
                    } else {
                        // Remove from cache if file does not exist
                        cache.setAvailable(key, false);
                        // READY matches the state the success callback sets after a real deletion.
                        cache.setState(key, CacheItem.State.READY);
                    }
                }
                // Return true if the file deletion was initiated or the file does not exist
                return true;
            }
        }
        // Return false if deletion was not possible
        return false;
    }

    /**
     * Get the AudioCacheItem for the specified key
     * @param key the key of the item to retrieve
     * @return the AudioCacheItem for the specified key
     */
    public final CacheItem getItem(final String key) {
        // CacheItem.empty() stands in for any key once the map is gone.
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    /**
     * Get whether the cache has the specified item
     * @param key the key of the item to check the cache for
     * @return whether the cache has the specified item
     */
    public final boolean hasItem(final String key) {
        return cache != null && cache.hasItem(key);
    }

    /**
     * Return whether the file is available locally
     * @param key the key of the item to check
     * @return whether the file is available locally
     */
    public final boolean isAvailable(final String key) {
        // False whenever no map is present.
        return cache != null ? cache.isAvailable(key) : false;
    }

    public final String getItemPath(final String key) {
        // An empty string once the map is gone.
        return cache != null ? cache.getPath(key) : "";
    }

    public final String getItemFileName(final String key) {
        // Same fallback as getItemPath when the map is gone.
        return cache != null ? cache.getFileName(key) : "";
    }

    /**
     * Sent for a regular load of the current file and for a merge, in the latter case with the
     * merged source file's name.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled saves and cancelled loads; only the file name tells them apart.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this instance is returned for each bind.
        return new AudioServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any receiver is registered or broadcast sent.
        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels are required from Android O; low importance, hidden on the lock
        // screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // make notification channel
            final NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Create a cache
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // Replaces the shared EMPTY map so changes never land on that shared object.
            cache = new AudioCacheMap(getMaxCacheSize(), cacheListener);
        }
        // Attached here because the field initializer created the map without a status listener.
        cache.statusListener = statusListener;
        // Create receiver for broadcasts from FileDownloader
        if (downloaderReceiver == null) {
            // Each receiver is registered once; the null checks prevent double registration if
            // onCreate runs again on the same instance.
            IntentFilter broadcastFilter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            broadcastFilter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            broadcastFilter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            broadcastFilter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            broadcastFilter.addAction(DOWNLOADER_BROADCAST_ERROR);
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, broadcastFilter);
            }
        }
        // Create a receiver for broadcasts from AudioCacheSaver
        if (saverReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(SAVER_BROADCAST_SAVED);
            broadcastFilter.addAction(SAVER_BROADCAST_CANCELLED);
            broadcastFilter.addAction(SAVER_BROADCAST_ERROR);
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, broadcastFilter);
                // Reset so no stale name blocks the first save.
                savingFile = "";
            }
        }
        // Create a receiver for broadcasts from AudioCacheLoader
        if (loaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(LOADER_BROADCAST_LOADED);
            broadcastFilter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            broadcastFilter.addAction(LOADER_BROADCAST_CANCELLED);
            broadcastFilter.addAction(LOADER_BROADCAST_ERROR);
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, broadcastFilter);
                // Reset so no stale name blocks the first load.
                loadingFile = "";
            }
        }
        // Create a receiver for broadcasts from AudioCacheUpdater
        if (updaterReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            broadcastFilter.addAction(UPDATER_BROADCAST_CANCELLED);
            broadcastFilter.addAction(UPDATER_BROADCAST_ERROR);
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, broadcastFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so the final save's reply is not handled by this
        // instance.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile lets the final saveIfChanged below start even if an earlier save
            // was still running.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saves the current map if it changed, while the map is still available.
        saveIfChanged();
        if (cache != null) {
            // Detach AudioCache listeners
            cache.statusListener = null;
            // Detaching stops the map, which stays in the static table, from calling back into
            // this destroyed instance.
            cache.deleteListener = null;
        }
        // With the map gone, the public getters return their defaults and the setters do nothing.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Adds nothing to the default handling.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null, since action.equals is called directly;
        // START_NOT_STICKY asks the system not to recreate the service after it is killed.
        String action = intent.getAction();
        // START and SET_ITEM only start the service; they change no state.
        if (action.equals(ACTION_START)) {
            // Nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty name falls back to currentFile.
            if ((fileName == null || fileName.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Without the only-if-changed flag the save always runs; saveFile writes the current
            // map under the chosen name.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            // A name that is still empty after the fallback makes startLoader do nothing.
            startLoader(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // Runs the same path as the bound startDownload; the return value is not reported
            // back.
            startDownload(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            // The key is read from EXTRA_FROM_URI, the same extra used for downloads.
            deleteItem(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Adds nothing to the default handling.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }
}
