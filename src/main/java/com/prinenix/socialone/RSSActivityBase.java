/*
 * Base activity for feed screens: fetches an RSS document over HTTP on a background thread, parses
 * its item elements into a MatrixCursor and hands that cursor to the subclass's adapter on the UI
 * thread. The cursor field is shared between a refresh and openEntry, which turns one row into
 * extras for the content activity. Subclasses provide the feed address, layouts, adapter access
 * and the refresh-state callbacks; onCreate installs the adapter before the first refresh so that
 * the results have somewhere to go.
 */
package com.prinenix.socialone;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/**
 * RSSActivityBase
 * 
 * Base of the RSS feed screens: fetches the feed, keeps its entries in a cursor, opens an entry.
 * Subclasses supply the list, its adapter and the refresh display through the hooks below.
 */
public abstract class RSSActivityBase extends SherlockActivity {

	private static final String TAG = "RSSActivityBase";

	public enum LinkAction {
		OPEN_LINK_IN_APP
	}

	/* The entry columns after _id; each is also the extra that openEntry passes on. */
	static final String[] ENTRY_COLUMNS = { "title", "link", "date", "description" };

	/* The RSS item elements read into ENTRY_COLUMNS, in the same order. */
	private static final List<String> ITEM_ELEMENTS = Arrays.asList("title", "link", "pubDate", "description");

	/* One row per feed entry: _id and ENTRY_COLUMNS. */
	protected Cursor entriesCursor = newEntriesCursor();

	protected abstract LinkAction getLinkAction();

	protected abstract boolean usesCards();

	protected abstract boolean isMediaEnabled();

	protected abstract String getFeedUrl();

	protected abstract int getEntryLayoutId();

	protected abstract ListView getEntryListView();

	protected abstract RssListAdapter getEntryAdapter();

	protected abstract boolean isClassicTheme();

	protected abstract void setEntryAdapter(RssListAdapter adapter);

	protected abstract void refreshStarted();

	protected abstract void refreshFinished();

	protected abstract Class<?> getContentActivityClass();

	protected abstract Intent getUpIntent();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter starts on the empty cursor, so the list stays empty until the first fetch
		// arrives.
		setEntryAdapter(new RssListAdapter(this, entriesCursor, getEntryLayoutId()));
		refreshFeed(false);
	}

	/**
	 * Fetches the feed off the main thread and shows its entries; on failure shows a message and
	 * keeps the entries shown. fromPull: a released pull has already shown the refreshing state.
	 */
	protected void refreshFeed(final boolean fromPull) {
		if (!fromPull) {
			refreshStarted();
		}
		// The URL is read on the UI thread before the worker starts, so the worker never calls
		// into the subclass.
		final String feedUrl = getFeedUrl();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Cursor fetched = null;
				try {
					fetched = fetchEntries(feedUrl);
				} catch (IOException e) {
					Log.w(TAG, "Unable to fetch " + feedUrl, e);
				} catch (XmlPullParserException e) {
					Log.w(TAG, "Unable to parse " + feedUrl, e);
				}
				// A final copy is needed because the inner Runnable can capture only final locals.
				final Cursor entries = fetched;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (entries != null) {
							// The field is replaced before the adapter's cursor, so openEntry
							// reads the same rows the list shows; changeCursor closes the old
							// cursor.
							entriesCursor = entries;
							getEntryAdapter().changeCursor(entries);
						} else {
							Toast.makeText(RSSActivityBase.this, R.string.rss_refresh_failed,
									Toast.LENGTH_LONG).show();
						}
						// Runs on success and on failure, so the refreshing state always ends.
						refreshFinished();
					}
				});
			}
		}).start();
	}

	private static MatrixCursor newEntriesCursor() {
		// CursorAdapter needs an _id column, so _id is column 0 and the entry columns follow from
		// column 1.
		final String[] columns = new String[ENTRY_COLUMNS.length + 1];
		columns[0] = "_id";
		System.arraycopy(ENTRY_COLUMNS, 0, columns, 1, ENTRY_COLUMNS.length);
		return new MatrixCursor(columns);
	}

	private static Cursor fetchEntries(String feedUrl) throws IOException, XmlPullParserException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
		try {
			final InputStream in = connection.getInputStream();
			try {
				return parseEntries(in);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/* Reads the item elements of an RSS document; anything else than <rss> at the root is refused. */
	private static Cursor parseEntries(InputStream in) throws IOException, XmlPullParserException {
		final XmlPullParser parser = Xml.newPullParser();
		// A null encoding lets the parser work it out from the document.
		parser.setInput(in, null);
		// nextTag skips the prolog and whitespace to the root element, and require then throws
		// XmlPullParserException unless it is rss.
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, "rss");
		final MatrixCursor cursor = newEntriesCursor();
		Object[] row = null;
		int event;
		while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG) {
				// indexOf gives -1 for elements outside the list, item itself included.
				final int column = ITEM_ELEMENTS.indexOf(parser.getName());
				if ("item".equals(parser.getName())) {
					// The _id is the number of rows already added, so rows are numbered 0, 1, 2 in
					// feed order; fields missing from an item stay empty strings.
					row = new Object[] { cursor.getCount(), "", "", "", "" };
				} else if (row != null && column >= 0) {
					// column + 1 skips the _id slot, and nextText reads the text and moves to the
					// end tag; for example <pubDate> Mon </pubDate> puts "Mon" in the date column.
					row[column + 1] = parser.nextText().trim();
				}
			} else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && row != null) {
				cursor.addRow(row);
				row = null;
			}
		}
		return cursor;
	}

	/* Opens the entry at the given cursor row; rows outside the cursor are ignored. */
	protected void openEntry(int row) {
		if (!entriesCursor.moveToPosition(row)) {
			return;
		}
		final Intent intent = new Intent(this, getContentActivityClass());
		// Extras are keyed by column name (title, link, date, description), the same keys
		// RSSClassicContentActivity reads.
		for (String column : ENTRY_COLUMNS) {
			intent.putExtra(column, entriesCursor.getString(entriesCursor.getColumnIndexOrThrow(column)));
		}
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The home button starts the subclass's up intent rather than finishing this
				// activity.
				startActivity(getUpIntent());
				return true;
			case R.id.refresh:
				refreshFeed(false);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
