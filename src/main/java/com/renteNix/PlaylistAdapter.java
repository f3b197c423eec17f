/*
 * Binds each row of the given layout to a playlist position: the title and description come from
 * the item, and the title is bold when Playlist.isCurrent says so. Click and context-menu
 * listeners are attached once per view holder and look up the holder's position when they fire, so
 * recycled rows report their current position. setPlaylist swaps the data and redraws every row.
 */
package com.renteNix;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the screen's row layout, the current track in bold. A tap goes to
 * the click listener, a long press opens the track's context menu through the menu listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

  interface ItemClickListener {
    void onItemClick(int position);
  }

  interface ContextMenuListener {
    void onCreateTrackContextMenu(ContextMenu menu, int position);
  }

  static class TrackHolder extends RecyclerView.ViewHolder {
    final TextView title;
    final TextView description;

    TrackHolder(View row) {
      super(row);
      title = (TextView) row.findViewById(R.id.row_title);
      description = (TextView) row.findViewById(R.id.row_description);
    }
  }

  private final LayoutInflater inflater;
  private final ItemClickListener clickListener;
  private final ContextMenuListener menuListener;
  private final int rowLayoutRes;
  private Playlist playlist;

  public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
      Playlist playlist, int rowLayoutRes) {
    this.inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
    this.rowLayoutRes = rowLayoutRes;
  }

  /**
   * Redraws all rows, since the new list may differ anywhere.
   */
  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  /** The item of a row; null when there is none. */
  public AudioItem getItem(int position) {
    return (playlist != null) ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    // Without a playlist the list shows no rows.
    return (playlist != null) ? playlist.size() : 0;
  }

  @Override
  public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    final TrackHolder holder = new TrackHolder(inflater.inflate(rowLayoutRes, parent, false));
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The position is read at click time, not captured at bind time; RecyclerView gives
        // NO_POSITION (-1) for a holder being removed, and Playlist.getItem(-1) returns null.
        clickListener.onItemClick(holder.getAdapterPosition());
      }
    });
    holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
      }
    });
    return holder;
  }

  @Override
  public void onBindViewHolder(TrackHolder holder, int position) {
    AudioItem item = playlist.getItem(position);
    holder.title.setText(item.title);
    // Rows are recycled, so the typeface is set both ways each time to clear a bold left from an
    // earlier binding.
    holder.title.setTypeface(null, playlist.isCurrent(position) ? Typeface.BOLD : Typeface.NORMAL);
    holder.description.setText(item.description);
  }
}
