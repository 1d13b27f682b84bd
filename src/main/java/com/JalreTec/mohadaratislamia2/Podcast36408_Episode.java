package com.JalreTec.mohadaratislamia2;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.TextView;

import java.util.Date;

/**
 * One podcast episode: its title, date and description. Opened by Podcast36408 with the
 * episode's index in the extra "TRACK_INDEX"; the playlist is the one the screen handed to
 * Podcast36408_PlaylistManager.setCurrentPlaylist just before. Up closes it.
 */
public class Podcast36408_Episode extends AndromoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast36408_activity_title);
        int index = getIntent().getIntExtra("TRACK_INDEX", -1);
        Playlist playlist = Podcast36408_PlaylistManager.getCurrentPlaylist();
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        TextView titleView = (TextView) findViewById(R.id.episode_title);
        if (item == null) {
            titleView.setText(R.string.error_could_not_get_selected_item);
            return;
        }
        titleView.setText(item.title);
        ((TextView) findViewById(R.id.episode_date)).setText(formatDate(item.date));
        ((TextView) findViewById(R.id.episode_description)).setText(item.description);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_episode);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * The date as Podcast36408 shows it when sharing. Empty when the episode has none.
     */
    private String formatDate(String date) {
        if (date == null || date.length() == 0) {
            return "";
        }
        Date parsed = DateParser.parse(date);
        return DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
    }
}
