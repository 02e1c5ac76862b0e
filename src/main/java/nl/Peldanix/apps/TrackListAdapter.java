/*
 * Rows are built lazily. onCreateViewHolder inflates the screen's row layout, and onBindViewHolder
 * fills in the title, the description and a status looked up in AudioCacheMap.shared() by the
 * track's uri, hiding any empty text. The playlist field is the only data source and may be null,
 * which shows no rows; setPlaylist swaps it and redraws everything. ViewHolder is an inner class,
 * so its click and context-menu callbacks reach the adapter's listeners with the row's position at
 * the time of the event.
 */
package nl.Peldanix.apps;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in list order, one row per track, inflated from the row layout the
 * screen passes in (ids row_title, row_description and row_status). A tap on a row goes to the
 * OnTrackClickListener and a long press builds the row's context menu through the
 * ContextMenuListener; both get the row's list position. The status text of a row comes from
 * the shared cache map (AudioCacheMap.shared()).
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    /**
     * Called while a row's context menu is built. The screen adds its items with
     * menu.add(group, position, 0, title) and handles them in onContextItemSelected.
     */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Kept for the string lookups in statusText.
     */
    private final Context context;
    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Any layout works as long as it holds TextViews with the three row ids; a missing id is found
     * as null and skipped when binding.
     */
    private final int rowLayoutRes;
    /**
     * Replaced by setPlaylist; changes made inside the playlist show only after a notify call.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, OnTrackClickListener clickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Shows another playlist (or none, for null) and redraws every row.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds every visible row, without item animations.
        notifyDataSetChanged();
    }

    /**
     * @return the track at a list position, or null when there is none
     */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false, the RecyclerView adds the row itself while parent still
        // supplies the layout params.
        return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // Null fields become empty strings, which setText then hides.
        String title = (item != null && item.title != null) ? item.title : "";
        String description = (item != null && item.description != null) ? item.description : "";
        String status = (item != null) ? statusText(item) : "";

        setText(holder.titleView, title);
        setText(holder.descriptionView, description);
        setText(holder.statusView, status);
    }

    /**
     * Sets the text and hides a view with nothing to show.
     */
    private static void setText(TextView view, String text) {
        if (view != null) {
            view.setText(text);
            // GONE rather than INVISIBLE, so an empty line takes no room; a recycled row gets
            // VISIBLE back when its new text is not empty.
            view.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The play state of the track if it is playing, paused or streaming, else "Downloaded" while
     * the cache marks its file as there, else the download state; empty when the cache knows
     * nothing to show. A DOWNLOADED status without the mark (the sync cleared it because the file
     * is gone) shows nothing.
     */
    private String statusText(AudioItem item) {
        AudioCacheMap cache = AudioCacheMap.shared();
        // hasItem is checked first, so a track the cache has never seen shows no status.
        if (cache == null || item.uri == null || !cache.hasItem(item.uri)) {
            return "";
        }
        CacheItem cacheItem = cache.getItem(item.uri);
        if (cacheItem == null) {
            return "";
        }
        CacheItem.CacheStatus status = cacheItem.status;
        // The play states come first, so a downloaded track that is playing shows Playing, not
        // Downloaded.
        if (status == CacheItem.CacheStatus.PLAYING) {
            return context.getString(R.string.track_status_playing);
        }
        if (status == CacheItem.CacheStatus.STREAMING) {
            return context.getString(R.string.track_status_streaming);
        }
        if (status == CacheItem.CacheStatus.PAUSED) {
            return context.getString(R.string.track_status_paused);
        }
        // The downloaded mark outranks the download states, so a track whose file is there shows
        // Downloaded even when its status is ERROR or CANCELLED.
        if (cacheItem.downloaded) {
            return context.getString(R.string.track_status_downloaded);
        }
        if (status == CacheItem.CacheStatus.QUEUED) {
            return context.getString(R.string.track_status_queued);
        }
        if (status == CacheItem.CacheStatus.DOWNLOADING) {
            return context.getString(R.string.track_status_downloading);
        }
        if (status == CacheItem.CacheStatus.CANCELLED) {
            return context.getString(R.string.track_status_cancelled);
        }
        if (status == CacheItem.CacheStatus.ERROR) {
            return context.getString(R.string.track_status_error);
        }
        return "";
    }

    /**
     * One row. It passes its current adapter position to the listeners.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;
        final TextView statusView;

        ViewHolder(View itemView) {
            super(itemView);
            // The casts assume these ids are TextViews; an absent id gives null, which setText
            // handles.
            titleView = (TextView) itemView.findViewById(R.id.row_title);
            descriptionView = (TextView) itemView.findViewById(R.id.row_description);
            statusView = (TextView) itemView.findViewById(R.id.row_status);
            itemView.setOnClickListener(this);
            // Also makes the row long-clickable; the menu items reach the activity's
            // onContextItemSelected.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // The position is read at click time rather than at bind time, so a row that has
                // moved since binding reports where it is now.
                clickListener.onTrackClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // NO_POSITION arises while the row is being removed or after a data change that has
            // not been laid out yet; no menu items are added then.
            if (contextMenuListener != null && position != RecyclerView.NO_POSITION) {
                contextMenuListener.onCreateContextMenu(menu, position);
            }
        }
    }
}
