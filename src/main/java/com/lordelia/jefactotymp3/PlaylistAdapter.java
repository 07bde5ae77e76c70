/*
 * Shows a Playlist in a RecyclerView, one row per track, inflating each row from a layout and
 * writing the track title into it. The current track is drawn bold on a tinted background. Clicks
 * and context-menu requests on a row go to the two listeners with the row's adapter position, and
 * setPlaylist swaps the list and redraws every row.
 */
package com.lordelia.jefactotymp3;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title, and the current track is marked.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;

        RowHolder(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.row_title);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(this.inflater.inflate(R.layout.audio_playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, int position) {
        // getItem gives null for an index outside the list, which leaves the row with an empty
        // title.
        AudioItem item = this.playlist.getItem(position);
        boolean current = this.playlist.isCurrent(position);
        holder.title.setText((item != null) ? item.title : "");
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Other rows get a fully transparent background, so a recycled view that once held the
        // current track loses its tint.
        holder.title.setBackgroundColor(current ? 0xFFFFE0B2 : 0x00000000);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind, so it stays
                // correct after rows move or are inserted.
                PlaylistAdapter.this.itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                PlaylistAdapter.this.contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        // With no playlist set there are no rows, so binding never runs against null.
        return (this.playlist != null) ? this.playlist.size() : 0;
    }
}
