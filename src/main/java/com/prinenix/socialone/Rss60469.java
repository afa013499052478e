/*
 * Shows entries from one RSS feed in a pull-to-refresh list and supplies RSSActivityBase with the
 * feed URL, row layout, list view, adapter and refresh callbacks. onCreate wires the view and its
 * listeners before calling super.onCreate, so pullRefreshListView is set by the time the base
 * runs. A tap opens an entry and a long press shares it; both map list positions to cursor rows
 * through offset. The scroll position is saved with the instance state and reapplied on the next
 * resume.
 */
package com.prinenix.socialone;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class Rss60469 extends RSSActivityBase implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	
	/**
	 * Static, so every instance of this activity shares it.
	 */
	private static ThemeUtils.ThemeHelper themeHelper = new ThemeUtils.ThemeHelper();

	private PullToRefreshListView pullRefreshListView;

	/**
	 * Either flag picks the media row layouts in getEntryLayoutId.
	 */
	private boolean useCards = true;
	private boolean mediaEnabled = false;
	
	RSSActivityBase.LinkAction linkAction = RSSActivityBase.LinkAction.OPEN_LINK_IN_APP;
	
	@Override
	protected final RSSActivityBase.LinkAction getLinkAction() {
		return linkAction;
	}
	
	@Override
	protected final boolean usesCards() {
		return useCards;
	}
	
	@Override
	protected final boolean isMediaEnabled() {
		return mediaEnabled;
	}
	
	@Override
	protected final String getFeedUrl() {
		return getString(R.string.Rss60469_rss_feed_url);
	}

	/**
	 * A value of 1 gives card rows with no dividers; 0 gives plain rows with a 2 px colored
	 * divider.
	 */
	private int viewStyle = 1;
	
	@Override
	protected final int getEntryLayoutId() {
		// With the defaults (useCards true, viewStyle 1), this returns rss_media_entry_row_card.
		return (useCards || mediaEnabled) ? (viewStyle == 1 ? R.layout.rss_media_entry_row_card : R.layout.rss_media_entry_row) : (viewStyle == 1 ? R.layout.rss_entry_row_card : R.layout.rss_entry_row);
	}
	
	@Override
	protected final ListView getEntryListView() {
		return (pullRefreshListView != null ? pullRefreshListView.getRefreshableView() : null);
	}
	
	@Override
	protected final RssListAdapter getEntryAdapter() {
		if (pullRefreshListView != null) {
			final ListView listView = pullRefreshListView.getRefreshableView();
			// The cast expects the list's adapter to be a HeaderViewListAdapter; the
			// RssListAdapter is the one it wraps.
			return listView != null ? (RssListAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() : null;
		}
		return null;
	}
	
	@Override
	protected final boolean isClassicTheme() {
		return themeHelper.isThemeSelected(this, "classic");
	}
	
	@Override
	protected final void setEntryAdapter(RssListAdapter adapter) {
		if (pullRefreshListView != null) {
			final ListView listView = pullRefreshListView.getRefreshableView();
			if (listView != null) {
				listView.setAdapter(adapter);
			}
		}
	}
	
	@Override
	protected final void refreshStarted() {
		if (pullRefreshListView != null) {
			pullRefreshListView.setRefreshing();
		}
	}
	
	@Override
	protected final void refreshFinished() {
		if (pullRefreshListView != null) {
			pullRefreshListView.onRefreshComplete();
		}
	}
	
	@Override
	protected final Class<?> getContentActivityClass() {
		return RSSClassicContentActivity.class;
	}

	@Override
	protected final Intent getUpIntent() {
		final Intent intent = new Intent(this, Rss60469.class);
		// CLEAR_TOP returns to an existing instance of this activity instead of stacking a new
		// one; the HomeAsUp extra marks this kind of launch.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("HomeAsUp", true);
		return intent;
	}

	/* Added to list positions to get the matching cursor row */
	private int offset = 0;
	
	private static final String LIST_STATE_BUNDLE_KEY = "listState";
	
	private Parcelable listState = null;	/*< Used to store the scroll position of the list */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.rss_list_rss60469);
		
		pullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        
        // offset becomes -1, so list position 1 maps to cursor row 0.
        --offset;
        
		if (pullRefreshListView != null) {
			// A pull gesture calls refreshFeed(true); refreshStarted and refreshFinished drive the
			// list's refresh indicator.
			pullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public final void onRefresh(PullToRefreshBase<ListView> refreshView) {
					Rss60469.this.refreshFeed(true);
				}
			});
	        final ListView listView = pullRefreshListView.getRefreshableView();
	        if (listView != null) {
	        	listView.setFooterDividersEnabled(false);
	            if (viewStyle == 0) {
	            	listView.setDivider(new ColorDrawable(getResources().getColor(R.color.list_divider_color)));
	            	listView.setDividerHeight(2);
	            } else if (viewStyle == 1) {
	            	listView.setDivider(null);
	            	listView.setDividerHeight(0);
	            }
	            listView.setOnItemLongClickListener(this);
	            listView.setOnItemClickListener(this);
	        }
		}
        
        // Called last, once the list view and its listeners are in place.
        super.onCreate(savedInstanceState);
        
	}
	
	@Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Position 3 opens cursor row 2; position 0 passes -1.
        openEntry(offset + position);
    }
    
	@Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
		final int index = offset + position;
		// Skips positions that map below row 0. Shares the link, ": " and the title, or the title
		// alone when the link is empty.
		if (index >= 0) {
			final Cursor c = entriesCursor;
			// Moves the inherited entriesCursor to the row before reading its link and title
			// columns.
			c.moveToPosition(index);
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			String link = c.getString(c.getColumnIndexOrThrow("link"));
			if (!link.equals("")) {
				link += ": ";
			}
			intent.putExtra(Intent.EXTRA_TEXT, link + c.getString(c.getColumnIndexOrThrow("title")));
			startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
		}
		// Returns true even for skipped positions, so the long press is consumed and no click
		// follows it.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		/* Save the scroll position of the list. */
		if (pullRefreshListView != null) {
			// Taken from the inner ListView; when pullRefreshListView is null, the previously kept
			// state (possibly null) is stored instead.
			listState = pullRefreshListView.getRefreshableView().onSaveInstanceState();
		}
		outState.putParcelable(LIST_STATE_BUNDLE_KEY, listState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Only stored here; onResume applies it.
		listState = savedInstanceState.getParcelable(LIST_STATE_BUNDLE_KEY);
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		// Applied once and then cleared, so later resumes do not jump back to an old position.
		if (listState != null) {
			if (pullRefreshListView != null) {
				pullRefreshListView.getRefreshableView().onRestoreInstanceState(listState);
			}
			listState = null;
		}
		super.onResume();
	}

}
