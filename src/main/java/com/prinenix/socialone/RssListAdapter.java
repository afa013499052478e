/*
 * Cursor adapter for the entry list: newView inflates the row layout given at construction, and
 * bindView fills its title and date views from the cursor's title and date columns.
 */
package com.prinenix.socialone;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

/**
 * RssListAdapter
 * 
 * Shows the title and date of each feed entry in the given row layout.
 */
public class RssListAdapter extends CursorAdapter {

	private final int layoutId;

	public RssListAdapter(Context context, Cursor cursor, int layoutId) {
		// Flags 0 register no content observer and turn off auto-requery, so new rows arrive only
		// through changeCursor.
		super(context, cursor, 0);
		this.layoutId = layoutId;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(layoutId, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view.findViewById(R.id.rss_entry_title)).setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
		((TextView) view.findViewById(R.id.rss_entry_date)).setText(cursor.getString(cursor.getColumnIndexOrThrow("date")));
	}

}
