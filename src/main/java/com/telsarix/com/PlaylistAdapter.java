package com.telsarix.com;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist in the track list: one row per track with its title and description. The
 * current track's row is activated and marks the player's state (playlist.playerState) with a
 * play or pause sign. A tap goes to the ItemClickListener; a long press opens the row's context
 * menu, filled by the ItemContextMenuListener, whose choice reaches the activity's
 * onContextItemSelected through the window.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

	/**
	 * Told when a row is tapped.
	 */
	public interface ItemClickListener {

		/**
		 * Called when a row is tapped.
		 *
		 * @param pos The row's adapter position (RecyclerView.NO_POSITION while it is unknown).
		 */
		void onItemClick(int pos);
	}

	/**
	 * Fills the context menu of a long-pressed row.
	 */
	public interface ItemContextMenuListener {

		/**
		 * Called when a row's context menu is created.
		 *
		 * @param menu The menu to fill.
		 * @param pos The row's adapter position.
		 */
		void onCreateItemContextMenu(ContextMenu menu, int pos);
	}

	/**
	 * Holds the views of one row.
	 */
	static class TrackHolder extends RecyclerView.ViewHolder {

		/* the track's title */
		final TextView title;

		/* the track's description */
		final TextView description;

		/**
		 * Finds the row's views.
		 *
		 * @param row A row inflated from audio_track_row.
		 */
		TrackHolder(View row) {
			super(row);
			title = row.findViewById(R.id.audio_track_row_title);
			description = row.findViewById(R.id.audio_track_row_description);
		}
	}

	/** The list shown; null shows no rows. */
	public Playlist playlist;

	/* inflates the rows */
	private final LayoutInflater inflater;

	/* told about taps */
	private final ItemClickListener clickListener;

	/* fills context menus */
	private final ItemContextMenuListener contextMenuListener;

	/**
	 * Creates the adapter.
	 *
	 * @param context The context the rows are inflated in.
	 * @param clickListener Told when a row is tapped.
	 * @param contextMenuListener Fills a long-pressed row's context menu.
	 * @param playlist The list to show, or null.
	 */
	public PlaylistAdapter(Context context, ItemClickListener clickListener,
			ItemContextMenuListener contextMenuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	/**
	 * Shows another list.
	 *
	 * @param playlist The list, or null.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final TrackHolder holder = new TrackHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		// A view with this listener is long-clickable, and its long click shows the context
		// menu through the window, which hands the choice to the activity.
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		final AudioItem item = playlist.getItem(position);
		holder.title.setText(item != null ? item.title : "");
		holder.description.setText(item != null ? item.description : "");

		// Mark the current track with the player's state.

		final boolean current = playlist.isCurrentIndex(position);
		int marker = 0;
		if (current) {
			switch (playlist.playerState) {
				case Preparing:
				case Playing:
					marker = R.drawable.ic_play_arrow_black_24dp;
					break;
				case Paused:
					marker = R.drawable.ic_pause_black_24dp;
					break;
				default:
					break;
			}
		}
		holder.itemView.setActivated(current);
		holder.title.setCompoundDrawablesWithIntrinsicBounds(marker, 0, 0, 0);
	}
}
