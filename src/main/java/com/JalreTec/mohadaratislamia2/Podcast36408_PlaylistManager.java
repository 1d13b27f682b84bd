package com.JalreTec.mohadaratislamia2;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

/**
 * The podcast screen's playlist manager. It runs the same LOAD, EXPAND, SAVE and CANCEL requests
 * as Audio504395_PlaylistManager, under its own prefix, with its own status preferences and its
 * own current playlist. The static helpers hide the parent's same-named ones, because the screen
 * calls them on this class.
 */
public class Podcast36408_PlaylistManager extends Audio504395_PlaylistManager {
    private static final String ACTION_LOAD = "com.example.mohadaratislamia2.Podcast36408.PlaylistManager.action.LOAD";
    private static final String PREFS_NAME = "com.example.mohadaratislamia2.Podcast36408.PlaylistManager";
    /**
     * Static for the same reason as the parent's: it outlives a service instance.
     */
    private static Playlist currentPlaylist;

    public Podcast36408_PlaylistManager() {
        super("Podcast36408_PlaylistManager");
    }

    /**
     * Create an intent to load a playlist file through this manager.
     *
     * @param context  The context the intent is created for.
     * @param filename path to the playlist file to load; may be relative to the apps' root directory.
     * @return The primed intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = Audio504395_PlaylistManager.createLoadIntent(context, filename);
        intent.setAction(ACTION_LOAD);
        intent.setClass(context, Podcast36408_PlaylistManager.class);
        return intent;
    }

    static PlaylistStatus readStatus(ContextWrapper ctx) {
        return readStatus(ctx, PREFS_NAME);
    }

    /**
     * @return the prefix of this manager's action and broadcast names.
     */
    public static String getPrefix() {
        return "com.example.mohadaratislamia2.Podcast36408.PlaylistManager.";
    }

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
    protected String prefix() {
        return getPrefix();
    }

    @Override
    protected String prefsName() {
        return PREFS_NAME;
    }

    @Override
    protected Playlist current() {
        return currentPlaylist;
    }

    @Override
    protected void setCurrent(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
