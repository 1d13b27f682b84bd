package com.JalreTec.mohadaratislamia2;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A list of tracks with a cursor (currentTrack) and the play modes. Both screens and AudioService
 * share one instance, so the fields are public. PlaylistExpander builds one from the track
 * resource arrays, fetching podcast feeds, and PlaylistLoader reads and writes the JSON playlist
 * file.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * MANUAL is the user pressing next; AUTOMATIC is a track that ended.
     */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    public enum CreationMode { AUTOMATIC, MANUAL }

    /**
     * The track type (in the X_track_types arrays) of a feed that is fetched and expanded.
     */
    private static final String TYPE_PODCAST = "podcast";

    public List<AudioItem> items = new ArrayList<>();
    public String id;
    public String name;
    /**
     * Asset uris are relative to this folder inside the app's assets.
     */
    public String folder;
    /**
     * The screen this playlist belongs to; the player's notification opens it.
     */
    public String activityClassName;
    public AudioService.State playerState = AudioService.State.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * A permutation of the item indexes, walked by next and previous in SHUFFLE mode.
     */
    public ArrayList<Integer> shuffleOrder = new ArrayList<>();
    public CreationMode creationMode = CreationMode.AUTOMATIC;
    /**
     * Index into items, not into shuffleOrder.
     */
    public int currentTrack;
    /**
     * Playback position in the current track, in ms.
     */
    public int trackPosition;

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * @return the item at index, or null when index is out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * @return the uri of the item at index, or null when index is out of range.
     */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * @return the index of the first item that is the same track, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the index of the first item with this uri, or -1.
     */
    public int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * @return the current index, or -1 when the cursor is not on an item.
     */
    public int getCurrentIndex() {
        return isValidIndex(currentTrack) ? currentTrack : -1;
    }

    public void setCurrentIndex(int index) {
        currentTrack = index;
    }

    /**
     * @return the current item, or null.
     */
    public AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    public boolean isCurrent(int index) {
        return index != -1 && index == getCurrentIndex();
    }

    /**
     * Move the cursor to the next track. In SHUFFLE mode the next track is the one after the
     * current one in shuffleOrder. AUTOMATIC (a track ended) obeys repeatMode: OFF stops after the
     * last track, ONE_TRACK stays on the current one, ALL_TRACKS wraps to the first. MANUAL always
     * moves and wraps.
     *
     * @return the new current index, or -1 when there is none; the cursor is then left as it was.
     */
    public int next(AdvanceType type) {
        int count = size();
        if (count == 0) {
            return -1;
        }
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentTrack)) {
            return currentTrack;
        }
        boolean shuffled = isShuffled();
        // From -1 (no current track) the first position follows.
        int position = (shuffled ? shuffleOrder.indexOf(currentTrack) : getCurrentIndex()) + 1;
        if (position >= count) {
            if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentTrack = shuffled ? shuffleOrder.get(position) : position;
        return currentTrack;
    }

    /**
     * Move the cursor to the previous track, in shuffleOrder when shuffling. Wraps from the first
     * track to the last.
     *
     * @return the new current index, or -1 for an empty playlist.
     */
    public int previous() {
        int count = size();
        if (count == 0) {
            return -1;
        }
        boolean shuffled = isShuffled();
        int position = (shuffled ? shuffleOrder.indexOf(currentTrack) : getCurrentIndex()) - 1;
        if (position < 0) {
            position = count - 1;
        }
        currentTrack = shuffled ? shuffleOrder.get(position) : position;
        return currentTrack;
    }

    /**
     * True in SHUFFLE mode. A shuffle order that does not fit the items (they changed since) is
     * made again first.
     */
    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return true;
    }

    /**
     * Fill shuffleOrder with a new random permutation of the item indexes.
     */
    public void shuffle() {
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * @return true when other is the same playlist (same id), whatever its content.
     */
    public boolean matches(Playlist other) {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * @return true when other is the same playlist with the same tracks in the same order.
     */
    public boolean contentEquals(Playlist other) {
        if (!matches(other) || size() != other.size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true when the track arrays hold a podcast feed, which must be fetched and expanded
     * into its episodes.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PODCAST.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Debug hook, called before the screens hand a playlist to the service. It does nothing.
     */
    public static void logState() {
    }

    /**
     * @return the item for one entry of the track arrays; type is asset, url, stream or podcast.
     */
    private static AudioItem createItem(String file, String title, String description, String type) {
        AudioItem item = new AudioItem();
        item.uri = file;
        item.title = title;
        item.description = description;
        item.type = AudioItem.Type.valueOf(type.toUpperCase(Locale.US));
        return item;
    }

    private static String entry(String[] array, int index) {
        return array != null && index < array.length ? array[index] : "";
    }

    /**
     * Builds a playlist from the four track arrays (files, titles, descriptions, types; the same
     * index is one entry). fromResources only copies the entries. addTracks also fetches each
     * podcast feed and adds its episodes in place of the feed. Runs on one thread; cancel may be
     * called from another.
     */
    public static class PlaylistExpander {
        private enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        private static final int TIMEOUT_MILLIS = 15000;

        public String id;
        public String name;
        public CreationMode creationMode = CreationMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        // No track is current until one is played (Playlist.getCurrentIndex() gives -1).
        public int currentTrack = -1;
        public int trackPosition;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile ExpanderState state = ExpanderState.PENDING;
        // Set by addTracks, so build can tell an expansion that found nothing from a template.
        private boolean tracksAdded;
        // Set when a feed cannot be fetched or read, which fails the whole expansion.
        private boolean feedFailed;

        /**
         * For a screen; the id and the rest are set through the fields.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Add the entries of the four track arrays, without any network access: a podcast entry
         * stays one PODCAST item.
         *
         * @return this
         */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                                              int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(createItem(files[i], entry(titles, i), entry(descriptions, i), entry(types, i)));
            }
            return this;
        }

        /**
         * Add the entries of the track arrays. An asset, url or stream entry is one item. A
         * podcast entry is fetched and adds one URL item per episode of the feed; a feed that
         * cannot be fetched or read fails the expansion (build gives null). Blocks while
         * fetching, so not for the main thread.
         *
         * @return this
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == ExpanderState.CANCELLED) {
                return this;
            }
            state = ExpanderState.RUNNING;
            tracksAdded = true;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                String type = entry(types, i);
                if (TYPE_PODCAST.equals(type)) {
                    addFeed(files[i]);
                } else {
                    items.add(createItem(files[i], entry(titles, i), entry(descriptions, i), type));
                }
            }
            if (state == ExpanderState.RUNNING) {
                state = ExpanderState.DONE;
            }
            return this;
        }

        /**
         * Fetch an RSS 2.0 feed and add an item for each of its episodes (each item element with
         * an enclosure).
         */
        private void addFeed(String feedUrl) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    feedFailed = true;
                    return;
                }
                InputStream in = connection.getInputStream();
                try {
                    parseFeed(in);
                } finally {
                    in.close();
                }
            } catch (IOException | XmlPullParserException ex) {
                ex.printStackTrace();
                feedFailed = true;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private void parseFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            AudioItem item = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT && !isCancelled()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("item".equals(tag)) {
                        item = new AudioItem();
                        item.type = AudioItem.Type.URL;
                    } else if (item != null) {
                        if ("title".equals(tag)) {
                            item.title = parser.nextText().trim();
                        } else if ("description".equals(tag)) {
                            item.description = parser.nextText().trim();
                        } else if ("pubDate".equals(tag)) {
                            item.date = parser.nextText().trim();
                        } else if ("author".equals(tag)) {
                            item.artist = parser.nextText().trim();
                        } else if ("enclosure".equals(tag)) {
                            item.uri = parser.getAttributeValue(null, "url");
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                    // An item without an enclosure has nothing to play.
                    if (item != null && item.uri != null) {
                        items.add(item);
                    }
                    item = null;
                }
                event = parser.next();
            }
        }

        /**
         * @return the playlist, or null when cancelled, when a feed failed or when addTracks found
         * no track.
         */
        public Playlist build() {
            if (isCancelled() || feedFailed || (tracksAdded && items.isEmpty())) {
                return null;
            }
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.DONE;
            }
            Playlist playlist = new Playlist();
            playlist.items = new ArrayList<>(items);
            playlist.id = id;
            playlist.name = name;
            // The folder is the part of id before its first "/" (id "Audio504395/playlist_0" gives
            // folder "Audio504395").
            if (id != null && id.indexOf('/') > 0) {
                playlist.folder = id.substring(0, id.indexOf('/'));
            }
            playlist.activityClassName = activityClassName;
            playlist.creationMode = creationMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.currentTrack = currentTrack;
            playlist.trackPosition = trackPosition;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        public boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Stop an expansion; a feed being read stops at its next element. build then returns null.
         */
        public void cancel() {
            state = ExpanderState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files folder. The file also holds
     * the time it was saved (timestampMillis), from which the manager tells a fresh file from a
     * stale one. The state may be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        private static final String CHARSET = "UTF-8";

        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file was saved: set by load from the file, and by save to the time of saving.
         */
        public long timestampMillis;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /**
         * @param playlist the playlist to save
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Read a playlist file. Afterwards timestampMillis is the time it was saved and
         * buildPlaylist returns its playlist. Nothing is read once cancelled.
         *
         * @param file path of the file; a relative one is inside the app's files folder
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is not a playlist file
         */
        public void load(Context context, String file) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                String text = readFile(resolve(context, file));
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                timestampMillis = json.getLong("timestamp");
                playlist = fromJson(json);
            } catch (IOException ex) {
                fail();
                throw ex;
            } catch (JSONException | IllegalArgumentException ex) {
                fail();
                throw new IOException("Not a playlist file: " + file, ex);
            }
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        /**
         * Write the playlist given to the constructor, with the time of saving.
         *
         * @param file path of the file; a relative one is inside the app's files folder
         * @throws IOException when it cannot be written
         */
        public void save(Context context, String file) throws IOException {
            state = LoaderState.RUNNING;
            timestampMillis = System.currentTimeMillis();
            OutputStream out = null;
            try {
                JSONObject json = toJson(playlist);
                json.put("timestamp", timestampMillis);
                out = new FileOutputStream(resolve(context, file));
                out.write(json.toString().getBytes(CHARSET));
            } catch (JSONException ex) {
                fail();
                throw new IOException("Cannot save playlist to " + file, ex);
            } catch (IOException ex) {
                fail();
                throw ex;
            } finally {
                if (out != null) {
                    out.close();
                }
            }
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        /**
         * @return the playlist read by load (or given to the constructor), or null.
         */
        public Playlist buildPlaylist(Context context) {
            return playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        private void fail() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.FAILED;
            }
        }

        private static File resolve(Context context, String file) {
            File f = new File(file);
            return f.isAbsolute() ? f : new File(context.getFilesDir(), file);
        }

        private static String readFile(File file) throws IOException {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString(CHARSET);
            } finally {
                in.close();
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // put with a null value leaves the key out; fromJson reads a missing key as null.
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("activityClassName", playlist.activityClassName);
            json.put("creationMode", playlist.creationMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("currentTrack", playlist.currentTrack);
            json.put("trackPosition", playlist.trackPosition);
            JSONArray order = new JSONArray();
            if (playlist.shuffleOrder != null) {
                for (Integer index : playlist.shuffleOrder) {
                    order.put(index.intValue());
                }
            }
            json.put("shuffleOrder", order);
            JSONArray items = new JSONArray();
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.items.get(i);
                JSONObject jsonItem = new JSONObject();
                jsonItem.put("title", item.title);
                jsonItem.put("artist", item.artist);
                jsonItem.put("album", item.album);
                jsonItem.put("year", item.year);
                jsonItem.put("date", item.date);
                jsonItem.put("uri", item.uri);
                jsonItem.put("description", item.description);
                jsonItem.put("type", item.type.name());
                items.put(jsonItem);
            }
            json.put("items", items);
            return json;
        }

        /**
         * The player state is not stored: a loaded playlist starts Stopped.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = string(json, "id");
            playlist.name = string(json, "name");
            playlist.folder = string(json, "folder");
            playlist.activityClassName = string(json, "activityClassName");
            playlist.creationMode = CreationMode.valueOf(json.getString("creationMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.currentTrack = json.getInt("currentTrack");
            playlist.trackPosition = json.getInt("trackPosition");
            JSONArray order = json.getJSONArray("shuffleOrder");
            for (int i = 0; i < order.length(); i++) {
                playlist.shuffleOrder.add(order.getInt(i));
            }
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject jsonItem = items.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.title = string(jsonItem, "title");
                item.artist = string(jsonItem, "artist");
                item.album = string(jsonItem, "album");
                item.year = string(jsonItem, "year");
                item.date = string(jsonItem, "date");
                item.uri = string(jsonItem, "uri");
                item.description = string(jsonItem, "description");
                item.type = AudioItem.Type.valueOf(jsonItem.getString("type"));
                playlist.items.add(item);
            }
            return playlist;
        }

        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
