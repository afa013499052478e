/*
 * Runs Rss60469 under Robolectric against the feed file that StubServer serves from stubs/www,
 * with the server started once for the class. Each test builds the activity, waits out its first
 * refresh, and may then rewrite the feed file to add an item, break it or delete it. The file's
 * text is read before each test and written back after it, so no test sees another's edits.
 * Refreshes come from a pull gesture or the options menu and are awaited by polling the pull view
 * while idling the main looper. Rows are read through the list's adapter, whose position 0 is the
 * header.
 */
package com.prinenix.socialone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Rss60469 on the stand-in server's feed: listing, refreshing, opening and sharing its entries. */
@RunWith(RobolectricTestRunner.class)
public class RssTest {

	/**
	 * The path is relative to the working directory, the same file StubServer serves by default.
	 */
	private static final File FEED = new File("stubs/www/rss60469.xml");

	/**
	 * Also the base that addItem edits, so a second addItem replaces the first item instead of
	 * adding to it.
	 */
	private String original;
	private Rss60469 activity;
	private PullToRefreshListView pull;
	private ListView list;

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start();
	}

	@Before
	public void open() throws Exception {
		original = Files.readString(FEED.toPath());
		activity = Robolectric.buildActivity(Rss60469.class).setup().get();
		pull = (PullToRefreshListView) activity.findViewById(R.id.pull_refresh_list);
		list = activity.getEntryListView();
		// Setup can leave a refresh running, so waiting here means every test starts from the
		// three loaded entries.
		awaitRefresh();
	}

	@After
	public void restoreFeed() throws Exception {
		Files.writeString(FEED.toPath(), original);
	}

	/**
	 * Polls up to 250 times at 20 ms, about 5 s, idling the main looper each pass so results
	 * posted back from the fetch get run; the assertion fails the test if the refresh never ends.
	 */
	private void awaitRefresh() throws InterruptedException {
		for (int i = 0; i < 250 && pull.isRefreshing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(pull.isRefreshing());
	}

	private void addItem(String title) throws Exception {
		// The item has only a title and no link. If the original lacks exactly two spaces before
		// the closing channel tag, nothing is replaced and the feed is written back unchanged.
		Files.writeString(FEED.toPath(), original.replace("  </channel>",
				"<item><title>" + title + "</title></item></channel>"));
	}

	private void refreshFromMenu() throws InterruptedException {
		// The activity fills a fresh menu so that the refresh item exists, then that item is
		// selected as the action bar would select it.
		final MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(R.id.refresh));
		awaitRefresh();
	}

	private String rowTitle(int position) {
		// Inflates a new row with no view to reuse instead of reading laid-out children.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.rss_entry_title)).getText().toString();
	}

	private void touch(int action, float y) {
		// Down time 0, x fixed at 50 and no meta state; only the action and y vary.
		pull.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 50, y, 0));
	}

	@Test
	public void listsFeedUnderHeader() {
		assertEquals(1, list.getHeaderViewsCount());
		assertEquals(1, list.getFooterViewsCount());
		// 5 is the header, three entries and the footer.
		assertEquals(5, list.getCount());
		assertEquals("First entry", rowTitle(1));
		assertEquals("Third entry", rowTitle(3));
	}

	@Test
	public void pullAndMenuFetchAgain() throws Exception {
		addItem("Fourth entry");
		// The first move starts the drag, the next pulls the header, the last goes past it.
		touch(MotionEvent.ACTION_DOWN, 10);
		touch(MotionEvent.ACTION_MOVE, 60);
		touch(MotionEvent.ACTION_MOVE, 70);
		touch(MotionEvent.ACTION_MOVE, 800);
		// Releasing past the header triggers the refresh that awaitRefresh waits for.
		touch(MotionEvent.ACTION_UP, 800);
		awaitRefresh();
		assertEquals("Fourth entry", rowTitle(4));

		addItem("Fifth entry");
		refreshFromMenu();
		// Since addItem starts from the original, the feed now has Fifth instead of Fourth:
		// header, four entries and footer make 6, and Fifth sits at position 4.
		assertEquals(6, list.getCount());
		assertEquals("Fifth entry", rowTitle(4));
	}

	@Test
	public void failedRefreshKeepsRows() throws Exception {
		Files.writeString(FEED.toPath(), "not a feed");
		refreshFromMenu();
		// A body that doesn't parse leaves the old rows in place, 5 as before.
		assertEquals("Unable to refresh the feed", ShadowToast.getTextOfLatestToast());
		assertEquals(5, list.getCount());

		// Clearing toasts makes the next assertion prove a second toast rather than reread the
		// first.
		ShadowToast.reset();
		// StubServer answers a missing file with 404; the @After write creates the file again.
		Files.delete(FEED.toPath());
		refreshFromMenu();
		assertEquals("Unable to refresh the feed", ShadowToast.getTextOfLatestToast());
		assertEquals("Second entry", rowTitle(2));
	}

	@Test
	public void tapOpensEntryButNotHeader() {
		// Position 0 is the header, so no activity may start.
		list.performItemClick(null, 0, 0);
		assertNull(shadowOf(activity).getNextStartedActivity());

		list.performItemClick(null, 2, 0);
		final Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(RSSClassicContentActivity.class.getName(), intent.getComponent().getClassName());
		// The content screen is built from the started intent, so everything it shows must travel
		// in that intent.
		final RSSClassicContentActivity content = Robolectric.buildActivity(RSSClassicContentActivity.class, intent).setup().get();
		assertEquals("Second entry", ((TextView) content.findViewById(R.id.rss_content_title)).getText().toString());
		assertEquals("Tue, 08 Dec 2026 10:30:00 GMT", ((TextView) content.findViewById(R.id.rss_content_date)).getText().toString());
		assertEquals("The second entry of the feed.", ((TextView) content.findViewById(R.id.rss_content_text)).getText().toString());
		assertEquals("http://localhost:8073/news/2.html", ((TextView) content.findViewById(R.id.rss_content_link)).getText().toString());
	}

	private String longPressShare(int position) {
		// Calls the listener directly; the activity is expected to start a chooser that wraps the
		// send intent in EXTRA_INTENT.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
		final Intent chooser = shadowOf(activity).getNextStartedActivity();
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void longPressSharesLinkAndTitle() throws Exception {
		// The shared text is the link, a colon and space, then the title.
		assertEquals("http://localhost:8073/news/1.html: First entry", longPressShare(1));

		addItem("No link");
		refreshFromMenu();
		// An item without a link shares only its title.
		assertEquals("No link", longPressShare(4));
	}
}
