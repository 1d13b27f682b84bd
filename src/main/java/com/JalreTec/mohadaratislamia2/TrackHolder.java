package com.JalreTec.mohadaratislamia2;

import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

/**
 * One row of a track list (layout audio_list_row): title, an optional date line and an optional
 * status line. A tap hands the row's position to the adapter's click method. A long press opens
 * the window's context menu for the row, which the adapter's menu method fills; the chosen entry
 * then reaches the activity's onContextItemSelected.
 */
public class TrackHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener {

    /**
     * What the podcast screen does when an episode row is tapped.
     */
    public interface TrackClickListener {
        void onEpisodeClick(int index);
    }

    /**
     * Fills the context menu of an episode row. Entries carry the row index as their item id.
     */
    public interface TrackMenuListener {
        void populateContextMenu(ContextMenu menu, int index);
    }

    final TextView titleView;
    final TextView dateView;
    final TextView statusView;
    private final ListItemAdapter adapter;

    TrackHolder(View row, ListItemAdapter adapter) {
        super(row);
        this.adapter = adapter;
        titleView = (TextView) row.findViewById(R.id.row_title);
        dateView = (TextView) row.findViewById(R.id.row_date);
        statusView = (TextView) row.findViewById(R.id.row_status);
        row.setOnClickListener(this);
        // Also makes the row long-clickable. A long press then shows the context menu.
        row.setOnCreateContextMenuListener(this);
    }

    /**
     * The position the row had at the last layout, which is the row the user saw and touched.
     */
    @Override
    public void onClick(View view) {
        int position = getLayoutPosition();
        if (position != RecyclerView.NO_POSITION) {
            adapter.onRowClick(position);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        int position = getLayoutPosition();
        if (position != RecyclerView.NO_POSITION) {
            adapter.onCreateRowMenu(menu, position);
        }
    }

    /**
     * Shows text on a secondary line, or hides the line when there is none.
     */
    static void setLine(TextView view, CharSequence text) {
        if (text != null && text.length() > 0) {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setText("");
            view.setVisibility(View.GONE);
        }
    }
}
