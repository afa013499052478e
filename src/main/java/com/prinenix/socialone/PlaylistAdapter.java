/*
 * List adapter over a Playlist: the row count and items come from the playlist, row ids are
 * positions, and each row shows the track's title, bold for the current track. setPlaylist swaps
 * the playlist and redraws the list.
 */
package com.prinenix.socialone;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with title and description; the current track's title
 * is bold.
 */
public class PlaylistAdapter extends BaseAdapter {
	
	private final LayoutInflater inflater;
	/**
	 * May be null; the list is then empty.
	 */
	private Playlist playlist;
	
	public PlaylistAdapter(Context context, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
	}
	
	/*
	 * Shows another playlist, or the same one after its current track changed.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// notifyDataSetChanged makes the list rebind its rows, which reads the current track again
		// for the bold title.
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return (playlist != null) ? playlist.size() : 0;
	}
	
	@Override
	public AudioItem getItem(int position) {
		return (playlist != null) ? playlist.getItem(position) : null;
	}
	
	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so ids shift when tracks are added or removed.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when the list offers one; otherwise inflates the row layout
		// without attaching it to parent.
		final View row = (convertView != null) ? convertView
				: inflater.inflate(R.layout.playlist_row, parent, false);
		final AudioItem item = getItem(position);
		final TextView titleView = (TextView) row.findViewById(R.id.row_title);
		final TextView descriptionView = (TextView) row.findViewById(R.id.row_description);
		
		titleView.setText(item.getTitle());
		titleView.setTypeface(null, playlist.isCurrentTrack(position) ? Typeface.BOLD : Typeface.NORMAL);
		descriptionView.setText(item.getDescription());
		return row;
	}
}
