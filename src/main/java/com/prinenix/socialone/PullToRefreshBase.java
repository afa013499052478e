package com.prinenix.socialone;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * PullToRefreshBase
 * 
 * Holds a scrolling view with a header row. Pulling down from the top stretches the header, and
 * releasing the pull past the header's height starts a refresh: c() shows it, the listener's a()
 * runs, and d() ends it.
 */
public abstract class PullToRefreshBase extends LinearLayout {

	/* Called when a pull is released past the header. */
	public interface b {
		void a();
	}

	/* The header row: says what a pull does and shows a refresh in progress. */
	protected final TextView headerView;

	private final View refreshableView;

	private b onRefreshListener = null;

	/* From c() until d(): a pull meanwhile starts nothing. */
	boolean refreshing = false;

	/* Where the pull started, or -1 when no pull is in progress. */
	private float pullStartY = -1;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		final int padding = (int) (15 * getResources().getDisplayMetrics().density);
		headerView = new TextView(context);
		headerView.setGravity(Gravity.CENTER);
		headerView.setPadding(0, padding, 0, padding);
		headerView.setText(R.string.pull_to_refresh_pull);
		refreshableView = createRefreshableView(context);
		refreshableView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				onPull(event);
				return false;
			}
		});
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/* Makes the view this one holds; it shows headerView as its first row. */
	protected abstract View createRefreshableView(Context context);

	/* Whether the view is scrolled to its top, so a pull down can start. */
	protected abstract boolean isReadyForPull();

	public final View getRefreshableView() {
		return refreshableView;
	}

	public final void setOnRefreshListener(b listener) {
		onRefreshListener = listener;
	}

	/* Shows the refreshing state. */
	public final void c() {
		refreshing = true;
		pullStartY = -1;
		setHeaderPull(0);
		headerView.setText(R.string.pull_to_refresh_refreshing);
	}

	/* Ends the refreshing state. */
	public final void d() {
		refreshing = false;
		headerView.setText(R.string.pull_to_refresh_pull);
	}

	private void onPull(MotionEvent event) {
		if (refreshing) {
			return;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				pullStartY = isReadyForPull() ? event.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (pullStartY >= 0) {
					setHeaderPull(event.getY() - pullStartY);
					headerView.setText(isPastHeader(event) ? R.string.pull_to_refresh_release : R.string.pull_to_refresh_pull);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (pullStartY >= 0 && isPastHeader(event)) {
					c();
					if (onRefreshListener != null) {
						onRefreshListener.a();
					}
				}
				// Falls through: the pull is over.
			case MotionEvent.ACTION_CANCEL:
				pullStartY = -1;
				setHeaderPull(0);
				break;
		}
	}

	/* The header follows the finger at half its speed. */
	private boolean isPastHeader(MotionEvent event) {
		return (event.getY() - pullStartY) / 2 > headerView.getHeight();
	}

	private void setHeaderPull(float distance) {
		final int padding = headerView.getPaddingBottom();
		headerView.setPadding(0, padding + (int) Math.max(0, distance / 2), 0, padding);
	}

}
