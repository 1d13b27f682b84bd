package com.JalreTec.mohadaratislamia2;

import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache: one CacheItem per track uri (the key). Records are kept in the order they were
 * last changed; a change (any set call) makes a record the most recently used. With more records
 * than maxSize the least recently used one goes, its file is deleted and deleteListener is told.
 * Every cached file lives in getDirectory(), so a record keeps only the file's name.
 * <p>
 * The methods are synchronized, so the service on the main thread and a worker thread may share a
 * map. The listeners are called outside the lock, on the main thread: a change made on a worker
 * thread posts its call to the main looper.
 * <p>
 * Stored form (write/read), UTF-8 JSON, records least recently used first:
 * {"items":[{"key":"http://...","fileName":"....mp3","state":"DOWNLOADED","keep":true,
 * "progress":-1}, ...]}
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * A placeholder for "no cache yet"; AudioCacheService replaces it with a real map. It has no size
     * limit (maxSize 0).
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The cache folder, under external storage, with no Context needed: the same place as the
     * app's getExternalFilesDir(null) + "/audio_cache".
     */
    private static final String CACHE_FOLDER =
            "Android/data/com.JalreTec.mohadaratislamia2/files/audio_cache";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public volatile MetadataLoader.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    /**
     * Largest number of records; 0 or less means no limit.
     */
    private final int maxSize;
    /**
     * Insertion order; every change removes and puts the record again, so the first one is the
     * least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * The other map's records join this one. On a clash the record that holds a cached file (keep)
     * wins; when both or neither do, the other map's record wins, because AudioCacheService always
     * passes its live in-memory map as other, and that is the newer one. Joined records become the
     * most recently used, in the other map's order.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // Copied under the other map's lock first, so the two locks are never held together.
        LinkedHashMap<String, CacheItem> otherItems = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                otherItems.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        List<String[]> evicted;
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                if (mine == null || !mine.keep || theirs.keep) {
                    items.remove(entry.getKey());
                    items.put(entry.getKey(), theirs);
                }
            }
            evicted = trim();
        }
        deleteFiles(evicted);
    }

    public synchronized boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * @return a copy of the record, or CacheItem.empty() when there is none
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheItem.State getState(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.state : CacheItem.State.NONE;
    }

    /**
     * Creates the record if there is none.
     */
    public void setState(String key, CacheItem.State state) {
        update(key, null, state, null, null);
    }

    /**
     * @return whether the record holds a finished download (its keep flag)
     */
    public synchronized boolean isAvailable(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.keep;
    }

    /**
     * Sets the keep flag. Creates the record if there is none.
     */
    public void setAvailable(String key, boolean available) {
        update(key, null, null, available, null);
    }

    /**
     * @param key a record's key, or a record's fileName (the screens' cache sync passes
     *            CacheItem.fileName)
     * @return the full path of the record's file in getDirectory(); for a plain file name with no
     * record, that name in getDirectory(); otherwise ""
     */
    public synchronized String getPath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return pathOf(item != null ? item.fileName : key);
    }

    /**
     * Keeps only the file name of path: every cached file lives in getDirectory(). Creates the
     * record if there is none.
     */
    public void setPath(String key, String path) {
        update(key, path != null ? new File(path).getName() : "", null, null, null);
    }

    /**
     * @return the name of the record's file, "" when there is none
     */
    public synchronized String getFileName(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.fileName != null ? item.fileName : "";
    }

    /**
     * @return the stored playback position in ms, -1 when there is none
     */
    public synchronized int getProgress(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.progress : -1;
    }

    /**
     * Creates the record if there is none.
     */
    public void setProgress(String key, int progress) {
        update(key, null, null, null, progress);
    }

    public void setProgressState(String key, int progress, CacheItem.State state) {
        update(key, null, state, null, progress);
    }

    /**
     * @return the cache folder on external storage (see CACHE_FOLDER); it may not exist yet
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getPath();
    }

    /**
     * @return a path in getDirectory() named after the SHA-1 of uri, with the extension of the
     * uri's last path segment, so one uri always gets the same file and two uris never share one
     */
    public String generatePath(String uri) {
        return new File(getDirectory(), sha1(uri) + extensionOf(uri)).getPath();
    }

    /**
     * Writes every record in the stored form described at the top of this class.
     */
    public void write(OutputStream out) throws IOException {
        JSONObject root = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject record = new JSONObject();
                    record.put("key", entry.getKey());
                    record.put("fileName", item.fileName != null ? item.fileName : "");
                    record.put("state", item.state.name());
                    record.put("keep", item.keep);
                    record.put("progress", item.progress);
                    array.put(record);
                }
            }
            root.put("items", array);
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
        out.write(root.toString().getBytes(UTF_8));
        out.flush();
    }

    /**
     * Reads a map written by write. The new map has no listeners.
     *
     * @throws IOException when the stream cannot be read or does not hold the stored form
     */
    public static AudioCacheMap read(InputStream in, int maxSize) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        try {
            JSONObject root = new JSONObject(new String(bytes.toByteArray(), UTF_8));
            JSONArray array = root.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject record = array.getJSONObject(i);
                String key = record.getString("key");
                CacheItem item = new CacheItem();
                item.fileName = record.optString("fileName", "");
                item.state = CacheItem.State.valueOf(record.getString("state"));
                item.keep = record.getBoolean("keep");
                item.progress = record.getInt("progress");
                map.items.remove(key);
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad audio cache content: " + e.getMessage());
        }
        List<String[]> evicted;
        synchronized (map) {
            evicted = map.trim();
        }
        map.deleteFiles(evicted);
        return map;
    }

    /**
     * Applies the non-null values to the record of key (created if absent), makes it the most
     * recently used, and tells statusListener when something changed.
     */
    private void update(String key, String fileName, CacheItem.State state, Boolean keep,
                        Integer progress) {
        if (key == null || key.length() == 0) {
            return;
        }
        boolean changed = false;
        CacheItem.State newState;
        List<String[]> evicted;
        synchronized (this) {
            CacheItem item = items.remove(key);
            if (item == null) {
                item = CacheItem.empty();
                changed = true;
            }
            items.put(key, item);
            if (fileName != null && !fileName.equals(item.fileName)) {
                item.fileName = fileName;
                changed = true;
            }
            if (state != null && state != item.state) {
                item.state = state;
                changed = true;
            }
            if (keep != null && keep != item.keep) {
                item.keep = keep;
                changed = true;
            }
            if (progress != null && progress != item.progress) {
                item.progress = progress;
                changed = true;
            }
            newState = item.state;
            evicted = trim();
        }
        if (changed) {
            notifyStatus(key, newState);
        }
        deleteFiles(evicted);
    }

    /**
     * Removes the least recently used records beyond maxSize. Call with the lock held.
     *
     * @return {key, path} of each removed record
     */
    private List<String[]> trim() {
        List<String[]> evicted = new ArrayList<>();
        if (maxSize > 0) {
            Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
            while (items.size() > maxSize && iterator.hasNext()) {
                Map.Entry<String, CacheItem> entry = iterator.next();
                evicted.add(new String[]{entry.getKey(), pathOf(entry.getValue().fileName)});
                iterator.remove();
            }
        }
        return evicted;
    }

    /**
     * Deletes the files of removed records and tells deleteListener of each. A record with no file,
     * or whose file is already gone, counts as deleted.
     */
    private void deleteFiles(List<String[]> evicted) {
        for (String[] record : evicted) {
            final String key = record[0];
            final String path = record[1];
            File file = new File(path);
            final boolean success = path.length() == 0 || !file.exists() || file.delete();
            final DeleteListener listener = deleteListener;
            if (listener != null) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDeleted(key, path, success);
                    }
                });
            }
        }
    }

    private void notifyStatus(final String key, final CacheItem.State state) {
        final MetadataLoader.StatusListener listener = statusListener;
        if (listener != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onStatusChanged(key, state);
                }
            });
        }
    }

    private static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * @return the path of a plain file name in getDirectory(), or "" for an empty name or one with
     * a path separator (a uri)
     */
    private String pathOf(String fileName) {
        if (fileName == null || fileName.length() == 0 || fileName.indexOf('/') >= 0) {
            return "";
        }
        return new File(getDirectory(), fileName).getPath();
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.fileName = item.fileName;
        copy.state = item.state;
        copy.keep = item.keep;
        copy.progress = item.progress;
        return copy;
    }

    /**
     * @return the extension of the uri's last path segment with its dot ("" when it has none)
     */
    private static String extensionOf(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        return dot >= 0 ? name.substring(dot) : "";
    }

    private static String sha1(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hash = digest.digest((text != null ? text : "").getBytes(UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has SHA-1
            throw new IllegalStateException(e);
        }
    }
}
