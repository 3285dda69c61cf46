/*
 * Adapts a Playlist to a RecyclerView. The row count and the items come from the playlist, and
 * rows are inflated from the layout id given at construction. Each row's holder passes taps and
 * context-menu creation to the two listeners, with the row's adapter position. setPlaylist swaps
 * the data and redraws every row, and a null playlist shows no rows.
 */
package com.mivorio.dev341420.app748147;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks in the row layout a screen passes: each row shows the track's title
 * and description, the current track in bold. A tap and a long press go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the adapter position of a tapped row.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Lets the screen fill the context menu of the row at the given position.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * Not final, because setPlaylist replaces it. Null is allowed and means an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this, the list keeps showing rows bound from the old playlist.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Null while no playlist is set. Otherwise this returns whatever Playlist.getItem gives
        // for the position.
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // Zero rows while the playlist is null, so onBindViewHolder, which reads the playlist
        // without a null check, is not reached then.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. The parent only supplies
        // layout params.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // The typeface is set on every bind, not only for the current row, because holders are
        // reused and a recycled bold row would otherwise stay bold.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // A null or empty description is hidden with GONE, so the row takes no space for it.
        holder.description.setVisibility(item.description == null || item.description.isEmpty() ? View.GONE : View.VISIBLE);
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            // The whole row is the tap and long-press target, not just its text views.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is the row's position in the current data. It can be
            // RecyclerView.NO_POSITION while the data is changing.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
