package com.prinenix.socialone;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * PullToRefreshListView
 * 
 * A pull-to-refresh ListView: the header row is the list's first row.
 */
public class PullToRefreshListView extends PullToRefreshBase {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View createRefreshableView(Context context) {
		final ListView listView = new ListView(context);
		listView.setId(android.R.id.list);
		listView.addHeaderView(headerView);
		return listView;
	}

	@Override
	protected boolean isReadyForPull() {
		final ListView listView = (ListView) getRefreshableView();
		return listView.getFirstVisiblePosition() == 0
				&& (listView.getChildCount() == 0 || listView.getChildAt(0).getTop() >= listView.getPaddingTop());
	}

}
