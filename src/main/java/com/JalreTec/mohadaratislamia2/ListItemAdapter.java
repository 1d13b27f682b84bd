package com.JalreTec.mohadaratislamia2;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * What the two track lists share: one row per playlist item in TrackHolder rows, the current item
 * marked while the player is not stopped (bold title, activated row), and taps and long presses
 * handed to the subclass, which passes them on to its screen.
 */
public abstract class ListItemAdapter extends RecyclerView.Adapter<TrackHolder> {

    /**
     * Marks a screen that is told which row was tapped, through the click listener it hands the
     * adapter.
     */
    public interface ItemSelectionListener {
    }

    /**
     * Marks a screen that builds the rows' context menus and takes their entries in
     * onContextItemSelected.
     */
    public interface ContextMenuHost {
    }

    protected final Context context;
    protected Playlist playlist;

    protected ListItemAdapter(Context context, Playlist playlist) {
        this.context = context;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at position, or null when there is none.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(R.layout.audio_list_row, parent, false);
        return new TrackHolder(row, this);
    }

    /**
     * A track without a title shows its uri.
     */
    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrent(position) && playlist.playerState != AudioService.State.Stopped;
        holder.titleView.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setActivated(current);
        bindDetails(holder, item, current);
    }

    /**
     * Fills the row's date and status lines.
     */
    protected abstract void bindDetails(TrackHolder holder, AudioItem item, boolean current);

    protected abstract void onRowClick(int position);

    protected abstract void onCreateRowMenu(ContextMenu menu, int position);

    /**
     * The player state as the current row shows it. Nothing for Stopped.
     */
    protected String getPlayerStateLabel(AudioService.State state) {
        switch (state) {
            case Preparing:
                return context.getString(R.string.ui_row_preparing);
            case Playing:
                return context.getString(R.string.ui_row_playing);
            case Paused:
                return context.getString(R.string.ui_row_paused);
            default:
                return null;
        }
    }
}
