/*
 * Binds each track of a Playlist to a row inflated from the given layout, filling its title and
 * description and marking the current track's row activated. Taps and long-press context menus are
 * passed on with the row's position at the moment of the event. setPlaylist swaps the whole list
 * and redraws every row.
 */
package com.JalsaVo.Fullalbum;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a RecyclerView, one row a track with its title and description, the
 * current track's row activated. A tap on a row, and the context menu of a long press, go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Row> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		/** Fills the context menu of the track at position. */
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	static class Row extends RecyclerView.ViewHolder {

		final TextView title;
		final TextView description;

		Row(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.row_title);
			description = (TextView) view.findViewById(R.id.row_description);
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayout;
	/**
	 * Not final, because setPlaylist can swap it; every count and bind reads from whichever
	 * playlist is set then.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
			ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
		inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Redraws all rows, so counts, texts and the activated row all follow the new playlist.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist.size();
	}

	@Override
	public Row onCreateViewHolder(ViewGroup parent, int viewType) {
		// The view is not attached to parent here, because the RecyclerView adds it itself.
		final Row row = new Row(inflater.inflate(rowLayout, parent, false));
		row.itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The position is read when the tap happens rather than stored at creation, since
				// a holder is reused for other positions.
				itemClickListener.onItemClick(row.getAdapterPosition());
			}
		});
		row.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateContextMenu(menu, row.getAdapterPosition());
			}
		});
		return row;
	}

	@Override
	public void onBindViewHolder(Row row, int position) {
		AudioItem item = playlist.getItem(position);
		row.title.setText(item.title);
		row.description.setText(item.description);
		// Set both ways, so a reused row that was once current loses its activation.
		row.itemView.setActivated(position == playlist.getCurrentIndex());
	}
}
