package com.JalreTec.mohadaratislamia2;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The podcast settings screen (options menu entry preferences). Its one setting, the play mode,
 * is kept in the default shared preferences, where both screens read it through getPlayMode.
 */
public class PodcastPreferences extends PreferenceActivity {
    static final String KEY_PLAY_MODE = "play_mode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.ui_preferences_title);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    /**
     * The chosen play mode, STREAM until one is chosen.
     */
    public static PlayMode getPlayMode(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAY_MODE, PlayMode.STREAM.name());
        return PlayMode.valueOf(name);
    }
}
