/*
 * RecyclerView adapter that draws one row per track of a Playlist and reads the playlist's current
 * index and playerState on every bind. It holds no copy of the tracks, so after the playlist
 * changes, setPlaylist or a notify call is needed to redraw. Row taps and long presses reach the
 * screen only as adapter positions, through the two listener interfaces.
 */
package com.mivorio.dev445584.app458852;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track: its title, and its description or, on the current row, whether it plays.
 * A tap selects the track; a long press opens its context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {

	interface TrackSelectionListener {
		void onTrackSelected(int position);
	}

	interface TrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final TrackSelectionListener onSelect;
	private final TrackContextMenuListener onMenu;
	private final int rowLayoutRes;
	/**
	 * May be null; the list is then empty, and getItem returns null.
	 */
	private Playlist playlist;

	AudioListAdapter(Context context, TrackSelectionListener onSelect, TrackContextMenuListener onMenu, Playlist playlist, int rowLayoutRes) {
		this.context = context;
		this.onSelect = onSelect;
		this.onMenu = onMenu;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinds every row, because the current row and its state text may have moved.
		notifyDataSetChanged();
	}

	AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.getTrackCount();
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		// Reached only when getItemCount is above zero, so playlist is non-null here.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		String state = item.description;
		// Only the current row replaces its description, and only while Playing or Paused; in
		// Preparing or Stopped it keeps its description.
		if (playlist.isCurrentIndex(position) && playlist.playerState == AudioService.PlaybackState.Playing)
			state = context.getString(R.string.playing);
		else if (playlist.isCurrentIndex(position) && playlist.playerState == AudioService.PlaybackState.Paused)
			state = context.getString(R.string.paused);
		holder.state.setText(state);
		// The current row is highlighted in every state, even Stopped.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}

	class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView state;

		TrackHolder(View row) {
			super(row);
			// The row layout must contain android.R.id.text1 and text2, otherwise these are null
			// and binding fails.
			title = (TextView) row.findViewById(android.R.id.text1);
			state = (TextView) row.findViewById(android.R.id.text2);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition is RecyclerView.NO_POSITION (-1) for a row being removed, and
			// that value is passed on as it is.
			onSelect.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			onMenu.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
