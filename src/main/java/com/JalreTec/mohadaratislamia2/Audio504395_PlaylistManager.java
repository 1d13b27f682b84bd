package com.JalreTec.mohadaratislamia2;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.JalreTec.mohadaratislamia2.Playlist.PlaylistExpander;
import com.JalreTec.mohadaratislamia2.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. CANCEL is
 * acted on in onStartCommand instead, on the main thread. Each status change is written to
 * SharedPreferences. Results go out through LocalBroadcastManager, so only receivers in this
 * process see them.
 */
public class Audio504395_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.example.mohadaratislamia2.Audio504395.PlaylistManager.action.LOAD";
    private static final String EXTRA_FILENAME = "com.example.mohadaratislamia2.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.mohadaratislamia2.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_EXPAND = "com.example.mohadaratislamia2.Audio504395.PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.example.mohadaratislamia2.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.mohadaratislamia2.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.mohadaratislamia2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.mohadaratislamia2.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.mohadaratislamia2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_SAVE = "com.example.mohadaratislamia2.Audio504395.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.mohadaratislamia2.Audio504395.PlaylistManager.action.CANCEL";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;
    private static final String EXTRA_STATUS = "com.example.mohadaratislamia2.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.mohadaratislamia2.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS_PREF = "STATUS";
    private static final String PREFS_NAME = "com.example.mohadaratislamia2.Audio504395.PlaylistManager";
    private LocalBroadcastManager broadcastManager;
    /**
     * This is the in-memory copy. setStatus keeps the SharedPreferences copy in step with it, and
     * the static helpers read that copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    // Volatile because they are read from the main thread while the worker thread uses them.
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Static, so the playlist outlives a service instance and is shared with callers. It is set by
     * broadcastLoaded, broadcastExpanded and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio504395_PlaylistManager() {
        super("Audio504395_PlaylistManager");
    }

    /**
     * For a subclass manager, whose worker thread gets its own name.
     */
    protected Audio504395_PlaylistManager(String name) {
        super(name);
    }

    /**
     * Create an intent with the appropriate parameters to load a playlist asynchronously.
     *
     * @param context  The context the intent is created for.
     * @param filename path to the playlist file to load; may be relative to the apps' root directory.
     * @return The primed intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent playlist_intent = new Intent(ACTION_LOAD, null, context, Audio504395_PlaylistManager.class);
        playlist_intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check.
        playlist_intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return playlist_intent;
    }

    /**
     * Load a playlist from a playlist file.
     *
     * @param filename path to the playlist file; may be relative to the apps' root directory.
     * @param maxAgeMSecs treat the file as stale if older than this many milliseconds; 0 disables the check.
     * @return The newly loaded playlist, or null.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMSecs) {
        loader = new PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null without changing the status, so it stays
                // as the caller set it.
                if (loader.isCancelled()) {
                    return playlist;
                } else if (loader.isFailed()) {
                    return playlist;
                } else {
                    long loadedAgeMSecs = now - loader.timestampMillis;
                    // Example: now = 100000, timestamp = 40000, so the age is 60000 ms. With
                    // maxAgeMSecs = 30000 the file is STALE. A negative age means the file's
                    // timestamp is after now, and that also counts as stale.
                    if (maxAgeMSecs > 0 && (loadedAgeMSecs < 0 || loadedAgeMSecs > maxAgeMSecs)) {
                        // If loadedAge < 0, there is something wrong with the clock.
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }
                playlist = loader.buildPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the PLAYLIST_LOADED broadcast and before
                // currentPlaylist is updated.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException ex) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            // Both catch blocks fall through to here. They assigned the field directly, and this
            // call persists that value.
            setStatus(status);
        }
        return playlist;
    }

    /**
     * Save a playlist to a playlist file.
     *
     * @param playlist The playlist to be saved
     * @param filename path to the playlist file; may be relative to the apps' root directory.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to the error path.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        //If we get here, the file wasn't saved.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // If the filename is null, it is left out of the error broadcast.
        broadcastError(filename, null);
    }

    /**
     * Read the playlist-manager status from SharedPreferences.
     *
     * @param ctx The context in which it is run (service/activity).
     * @return one of the playlist-manager status values
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        return readStatus(ctx, PREFS_NAME);
    }

    /**
     * Read the status from the named preferences file, so a subclass manager can read its own.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx, String prefsName) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF)) {
            String strStatus = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(strStatus);
        }
        return status;
    }

    /**
     * @return the prefix of the playlist-manager action and broadcast names.
     */
    public static String getPrefix() {
        // Every action constant starts with this string, and broadcast actions are built by
        // appending to it. It must stay in step with those constants.
        return "com.example.mohadaratislamia2.Audio504395.PlaylistManager.";
    }

    /**
     * The members below are what a subclass manager overrides to run the same requests under its
     * own prefix, with its own status preferences and its own current playlist. The static
     * helpers, which the screens call, are hidden by same-named ones in the subclass.
     *
     * @return the prefix of this manager's action and broadcast names.
     */
    protected String prefix() {
        return getPrefix();
    }

    /**
     * @return the name of the SharedPreferences file that holds this manager's status.
     */
    protected String prefsName() {
        return PREFS_NAME;
    }

    protected Playlist current() {
        return currentPlaylist;
    }

    protected void setCurrent(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @param baseAction one of the ACTION_ constants
     * @return true when action is that action under this manager's prefix.
     */
    private boolean isAction(String baseAction, String action) {
        return (prefix() + baseAction.substring(getPrefix().length())).equals(action);
    }

    /**
     * Set the playlist-manager status in a member variable, and also save it in SharedPreferences.
     *
     * @param status The new status value, one of the enum values.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREF, status);
    }

    /**
     * Broadcast that the playlist was saved.
     *
     * @param playlistFile The playlist filename, may be relative to the app's root directory
     */
    private void broadcastSaved(String playlistFile) {
        Intent intent = new Intent();
        intent.setAction(prefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save an updated playlist-manager status in SharedPreferences.
     *
     * @param key   Preference key, usually STATUS_PREF
     * @param value New status value, one of the enum values
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(prefsName(), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously. The new status is therefore stored before any
                // broadcast that follows, so a receiver calling readStatus sees it.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast the current error status, including the filename and/or the playlist ID when known.
     *
     * @param filename   The playlist filename, may be relative to the app's root directory, or null.
     * @param playlistID The playlist ID, or null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(prefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These read the persisted status, so callers need only a context and no running service
     * instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this manager, so they depend on onCreate having run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so a save in progress is not marked cancelled
        // when the service stops.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
                this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (isAction(ACTION_LOAD, action)) {
            setStatus(PlaylistStatus.LOADING);
            final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent. createLoadIntent always
            // sends 0.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (playlistFilename == null || "".equals(playlistFilename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }
            Playlist playlist = loadPlaylistFile(playlistFilename, maxAge);
            // This is checked even when a playlist was loaded, so a cancelled load reports
            // CANCELLED_LOADING instead of PLAYLIST_LOADED. The expander check also covers one
            // left over from an earlier EXPAND in this instance.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
                    (this.expander != null && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }
            if (playlist != null) {
                broadcastLoaded(playlist, playlistFilename);
            } else {
                // The status extra tells receivers why the load produced no playlist, for example
                // NOT_FOUND, ERROR_LOADING or STALE.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(prefix() + "broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                broadcastManager.sendBroadcast(notLoadedIntent);
            }
        } else if (isAction(ACTION_EXPAND, action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = current();
            String[] fileNames, trackTitles, trackDescriptions, trackTypes;
            int filesResID, titlesResID, descriptionsResID, typesResID;
            String filename = null;
            Playlist newPlaylist = null;
            boolean saveAfterExpanding = false;
            Resources resources = null;
            String playlistID;
            if (playlist != null) {
                playlistID = playlist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this check. savePlaylist then rejects it and reports
            // ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
            } else if (playlist != null) {
                resources = getResources();
                if (resources != null) {
                    expander = new PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        fileNames = resources.getStringArray(filesResID);
                        trackTitles = resources.getStringArray(titlesResID);
                        trackDescriptions = resources.getStringArray(descriptionsResID);
                        trackTypes = resources.getStringArray(typesResID);
                        // The expanded playlist belongs to the same screen as the old one.
                        expander.activityClassName = playlist.activityClassName;
                        // Carries over the playback state so the expanded playlist resumes where
                        // the old one was.
                        expander.shuffleMode = playlist.shuffleMode;
                        expander.repeatMode = playlist.repeatMode;
                        expander.currentTrack = playlist.currentTrack;
                        expander.trackPosition = playlist.trackPosition;
                        newPlaylist = expander.addTracks(fileNames, trackTitles, trackDescriptions, trackTypes).build();
                    }
                }
            }
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
                return;
            }
            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(newPlaylist);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
                return;
            }
            if (newPlaylist != null) {
                // This also replaces currentPlaylist. Until this point, getCurrentPlaylist still
                // returns the playlist before expansion.
                broadcastExpanded(newPlaylist);
            }
            // Saving happens only after EXPANDED has been broadcast. The status then moves on to
            // SAVING, and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
                savePlaylist(newPlaylist, filename);
            }
        } else if (isAction(ACTION_SAVE, action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds. If it is null, the result is ERROR_SAVING.
            savePlaylist(current(), intent.getStringExtra(EXTRA_FILENAME));
        } else if (isAction(ACTION_CANCEL, action)) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (isAction(ACTION_CANCEL, action)) {
                // CANCEL is handled here rather than in onHandleIntent. Queued intents wait behind
                // the running one, so handling it there would come too late to stop a load or
                // expansion in progress. The shown code never clears this flag, so any later LOAD
                // or EXPAND handled by this instance reports cancelled.
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued. onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcast the newly loaded playlist.
     *
     * @param playlist         The loaded playlist
     * @param playlistFilename The playlist filename, may be relative to the app's root directory
     */
    private void broadcastLoaded(Playlist playlist, String playlistFilename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(prefix() + "broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            //Update the current playlist
            setCurrent(playlist);
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcast the newly expanded playlist.
     *
     * @param playlist The expanded playlist
     */
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(prefix() + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            //Update the current playlist
            setCurrent(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
