package com.JalreTec.mohadaratislamia2;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.ContextMenu;

import java.util.Date;

/**
 * The podcast screen's episode list. Each row also shows the episode's date and, once the screen
 * hands over the cache service, the episode's cache state and stored playback position.
 */
public class ActivityHooks extends ListItemAdapter {

    private final TrackHolder.TrackClickListener clickListener;
    private final TrackHolder.TrackMenuListener menuListener;
    /**
     * Answers getState and getProgress by episode uri. Null while no cache service is bound.
     */
    private MetadataLoader statusListener;

    public ActivityHooks(Context context, TrackHolder.TrackClickListener clickListener,
                         TrackHolder.TrackMenuListener menuListener, Playlist playlist, AudioCacheService cacheService) {
        super(context, playlist);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.statusListener = cacheService;
    }

    /**
     * The cache service answers for the rows' cache state and progress.
     */
    public void setCacheService(AudioCacheService cacheService) {
        setStatusListener(cacheService);
    }

    /**
     * null detaches the rows from the cache; they then show no cache state.
     */
    public void setStatusListener(MetadataLoader statusListener) {
        this.statusListener = statusListener;
        notifyDataSetChanged();
    }

    /**
     * The date is shown as Podcast36408 shows it when sharing. An episode without a date has no
     * date line.
     */
    @Override
    protected void bindDetails(TrackHolder holder, AudioItem item, boolean current) {
        String date = null;
        if (item.date != null && item.date.length() > 0) {
            Date parsed = DateParser.parse(item.date);
            date = DateUtils.formatDateTime(context, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
        }
        TrackHolder.setLine(holder.dateView, date);
        String status = null;
        if (statusListener != null && item.uri != null) {
            status = getCacheStateLabel(statusListener.getState(item.uri));
            int progress = statusListener.getProgress(item.uri);
            if (progress > 0) {
                String resume = context.getString(R.string.ui_row_resume_at, TimeFormatter.format(progress));
                status = status != null ? context.getString(R.string.ui_row_status_pair, status, resume) : resume;
            }
        }
        TrackHolder.setLine(holder.statusView, status);
    }

    @Override
    protected void onRowClick(int position) {
        clickListener.onEpisodeClick(position);
    }

    @Override
    protected void onCreateRowMenu(ContextMenu menu, int position) {
        menuListener.populateContextMenu(menu, position);
    }

    /**
     * States that say nothing to the listener (NONE, READY, STOPPED, CANCELLED) show no label.
     */
    private String getCacheStateLabel(CacheItem.State state) {
        switch (state) {
            case QUEUED:
                return context.getString(R.string.ui_cache_queued);
            case DOWNLOADING:
                return context.getString(R.string.ui_cache_downloading);
            case DOWNLOADED:
                return context.getString(R.string.ui_cache_downloaded);
            case PLAYING:
                return context.getString(R.string.ui_row_playing);
            case STREAMING:
                return context.getString(R.string.ui_cache_streaming);
            case PAUSED:
                return context.getString(R.string.ui_row_paused);
            case ERROR:
                return context.getString(R.string.ui_cache_error);
            default:
                return null;
        }
    }
}
