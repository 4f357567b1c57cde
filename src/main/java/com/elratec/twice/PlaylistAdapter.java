/*
 * Binds each track of the current Playlist to a row view and forwards clicks and long presses,
 * with the row's index, to the two listeners given at construction. A row shows a play or pause
 * icon only when the playlist marks it current and the player is not stopped. setPlaylist swaps
 * the data and redraws every row. The static addTrackItems builds context menu items whose group
 * id picks the action and whose item id carries the row index, so a chosen item leads back to both
 * action and track.
 */
package com.elratec.twice;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description, and the play or pause state of the current track. A
 * click plays the row's track, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface PlaylistItemListener {
        void onPlaylistItem(int index);
    }

    public interface PlaylistContextListener {
        void onPlaylistContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final PlaylistItemListener itemListener;
    private final PlaylistContextListener contextListener;
    private final int rowLayout;
    /**
     * Not final: setPlaylist replaces it, and null is allowed, giving an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemListener itemListener,
            PlaylistContextListener contextListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.itemListener = itemListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ, so every row is rebound rather than a changed range.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        return playlist != null ? playlist.get(index) : null;
    }

    /**
     * Adds the playback and download items (groups 11 to 19) that apply to a row's track: pause,
     * stop and rewind for the track that plays, download or cancel or the downloaded file's items
     * for a remote file.
     */
    static void addTrackItems(ContextMenu menu, int index, AudioItem item, AudioCacheService cache, boolean current) {
        // Each item's group id selects the action and its item id is the row index, so one handler
        // can tell both from the chosen item; play is always offered.
        menu.add(14, index, 0, R.string.audio_context_menu_play);
        if (current) {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
        }
        if (item.isDownloadable() && !item.type.isLiveStream()) {
            // Without a cache the status counts as NONE, which leads to the plain download items
            // below.
            CacheItem.Status status = cache != null ? cache.getItem(item.uri).status : CacheItem.Status.NONE;
            // A cached file wins over any status and offers playing or deleting the download; a
            // queued or running download offers only cancel; anything else offers downloading,
            // with or without playing.
            if (cache != null && cache.isCached(item.uri)) {
                menu.add(15, index, 0, R.string.audio_context_menu_play_download);
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            } else if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is still
        // passed so the row's layout params are resolved against it.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // Shows the pause icon when paused and the play icon while playing.
        if (playlist.isCurrent(position) && playlist.playerState != AudioService.PlaybackState.Stopped) {
            holder.state.setImageResource(playlist.playerState == AudioService.PlaybackState.Paused
                    ? R.drawable.ic_pause : R.drawable.ic_play);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so the text of every row lines
            // up.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            state = (ImageView) view.findViewById(R.id.row_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's position at click time, so it follows inserts or
            // moves made after binding.
            itemListener.onPlaylistItem(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextListener.onPlaylistContextMenu(menu, getAdapterPosition());
        }
    }
}
