/*
 * The adapter keeps one Playlist reference, which setPlaylist can swap while rows are bound.
 * getItemCount and getItem allow a null playlist, but onBindViewHolder reads it unchecked; with a
 * count of zero RecyclerView never binds a row. Each TrackViewHolder finds its three views once
 * and reports taps and context menus by adapter position. Row layouts may leave out the
 * description and play_state views, since binding checks both for null. The context menu gets the
 * listener's items first and then, for downloadable items only, the cache actions.
 */
package com.mivorio.dev452380.app468571;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row layout each (title_text, description_text, and play_state
 * marking the current track as playing or paused). A tap reports the row to the
 * ItemClickListener; a long press builds the row's context menu through the TrackMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final TrackMenuListener menuListener;
    /**
     * Layout resource inflated for every row; it must contain title_text, because binding sets the
     * title without a null check.
     */
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, TrackMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, because the current index and player state are read only at bind
        // time.
        notifyDataSetChanged();
    }

    /**
     * Returns Object, so callers cast it to AudioItem; null when no playlist is set.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies layout params, but attachToRoot is false because RecyclerView
        // attaches the row itself.
        return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        if (holder.description != null) {
            holder.description.setText(item.description);
            // A null or empty description uses GONE, so the row takes no space for it.
            holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        boolean current = playlist.isCurrentIndex(position);
        // The activated state lets the row's background mark the current track.
        holder.itemView.setActivated(current);
        if (holder.playState != null) {
            AudioService.PlaybackState state = playlist.playerState;
            // INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned. The icon
            // shows only on the current row when playback is not Stopped.
            holder.playState.setVisibility(current && state != AudioService.PlaybackState.Stopped ? View.VISIBLE : View.INVISIBLE);
            // Paused shows the pause icon and any other state shows the play icon, e.g. the
            // current row while Paused shows a pause icon.
            holder.playState.setImageResource(state == AudioService.PlaybackState.Paused
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        }
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView playState;

        TrackViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title_text);
            description = (TextView) view.findViewById(R.id.description_text);
            playState = (ImageView) view.findViewById(R.id.play_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is passed unchanged, even when the row is no longer in the adapter.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The listener adds its items before the cache groups below, so they come first in the
            // menu.
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
            // The screens handle the cache groups 11 (download, then play) to 19 (delete the
            // download) in onContextItemSelected
            AudioItem item = (AudioItem) getItem(getAdapterPosition());
            // getItem gives null when no playlist is set, so no cache items are added then.
            if (item != null && item.isDownloadable()) {
                // Group ids 11 to 19 name the action and the item id carries the adapter position,
                // so the handler reads both back from the MenuItem.
                menu.add(11, getAdapterPosition(), 0, R.string.audio_context_menu_download);
                menu.add(12, getAdapterPosition(), 0, R.string.audio_context_menu_download_only);
                menu.add(13, getAdapterPosition(), 0, R.string.audio_context_menu_cancel_download);
                menu.add(14, getAdapterPosition(), 0, R.string.audio_context_menu_play);
                menu.add(15, getAdapterPosition(), 0, R.string.audio_context_menu_resume);
                menu.add(16, getAdapterPosition(), 0, R.string.audio_context_menu_pause);
                menu.add(17, getAdapterPosition(), 0, R.string.audio_context_menu_stop);
                menu.add(18, getAdapterPosition(), 0, R.string.audio_context_menu_clear_last_position);
                menu.add(19, getAdapterPosition(), 0, R.string.audio_context_menu_delete_download);
            }
        }
    }
}
