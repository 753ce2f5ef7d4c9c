/*
 * Binds a playlist to a RecyclerView. Each row is inflated from the given layout, filled from the
 * track at its position and marked activated when that position is the playlist's current one. Row
 * taps and long-presses are forwarded to the listeners by adapter position. A null playlist shows
 * as an empty list.
 */
package com.calneNor;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Shows a playlist's tracks, one row each with the track's title and description. */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

	/** Told the position of a row that was tapped. */
	public interface OnItemClickListener {
		void onItemClicked(int position);
	}

	/** Fills the context menu of a row that was long-pressed. */
	public interface ContextMenuListener {
		void populateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int layoutRes;
	private Playlist playlist;

	public AudioListAdapter(Context context, OnItemClickListener clickListener,
	                        ContextMenuListener menuListener, Playlist playlist, int layoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.layoutRes = layoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinds every visible row, which also moves the current-track highlight.
		notifyDataSetChanged();
	}

	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(inflater.inflate(layoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = (AudioItem) getItem(position);
		holder.title.setText(item != null ? item.title : "");
		holder.description.setText(item != null ? item.description : "");
		// Binding only happens for positions below getItemCount, so the playlist is non-null here.
		// The activated state marks the current track, and the row layout decides how that looks.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}

	final class ViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		ViewHolder(View row) {
			super(row);
			// The row layout given to the adapter must contain title_text and description_text
			// views.
			title = (TextView) row.findViewById(R.id.title_text);
			description = (TextView) row.findViewById(R.id.description_text);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			if (clickListener != null) {
				// getAdapterPosition gives the row's current place in the data and can be
				// RecyclerView.NO_POSITION (-1) while the row is being removed, so listeners may
				// receive -1.
				clickListener.onItemClicked(getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
			if (menuListener != null) {
				menuListener.populateContextMenu(menu, getAdapterPosition());
			}
		}
	}
}
