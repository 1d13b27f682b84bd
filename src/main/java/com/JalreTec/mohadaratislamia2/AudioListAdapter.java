package com.JalreTec.mohadaratislamia2;

import android.content.Context;
import android.view.ContextMenu;

/**
 * The audio screen's track list. The current track's row also shows the player's state.
 */
public class AudioListAdapter extends ListItemAdapter {

    public interface TrackClickListener {
        void onTrackSelected(int trackIndex);
    }

    /**
     * Fills the context menu of a track row. Entries carry the row index as their item id.
     */
    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;

    public AudioListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
                            Playlist playlist) {
        super(context, playlist);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
    }

    @Override
    protected void bindDetails(TrackHolder holder, AudioItem item, boolean current) {
        TrackHolder.setLine(holder.dateView, null);
        TrackHolder.setLine(holder.statusView, current ? getPlayerStateLabel(playlist.playerState) : null);
    }

    @Override
    protected void onRowClick(int position) {
        clickListener.onTrackSelected(position);
    }

    @Override
    protected void onCreateRowMenu(ContextMenu menu, int position) {
        menuListener.onCreateTrackContextMenu(menu, position);
    }
}
