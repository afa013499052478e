/*
 * Builds the app's two launcher screens under Robolectric, each from the exact intent the launcher
 * would send. launcherIntent asks the package manager for MAIN/LAUNCHER activities of this
 * package, so a screen the manifest doesn't list fails with an AssertionError before it is built.
 * The radio screen needs its services bound first: bind() creates each service, takes its binder
 * from onBind and registers it with the shadow application for that intent. Then each test checks
 * the action bar title and the screen's initial views.
 */
package com.prinenix.socialone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockListActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * Starts each screen that the manifest lists for the launcher, as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	
	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start();
	}
	
	private static Intent launcherIntent(Class<? extends Activity> screen) {
		final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.prinenix.socialone");
		// setPackage limits the query to this app's activities.
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0)) {
			if (info.activityInfo.name.equals(screen.getName())) {
				// setClassName makes the intent explicit for the matched activity.
				return intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
			}
		}
		throw new AssertionError(screen.getName() + " is not a launcher activity");
	}
	
	/* The host's part: the services that the screen binds. */
	private static void bind(Class<? extends Service> service, String action) {
		// The registration only answers a bind whose intent equals this one, so action and
		// component must match what the activity passes.
		final Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), service);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
				intent.getComponent(), Robolectric.buildService(service).create().get().onBind(intent));
	}
	
	@Test
	public void radioScreenStartsWithActionBarListAndControls() {
		// Both services are registered before the activity is built.
		bind(AudioService.class, "com.prinenix.socialone.audio.action.START");
		bind(AudioCacheService.class, "com.prinenix.socialone.AudioCache.action.START");
		final Radio73799 radio = Robolectric.buildActivity(Radio73799.class, launcherIntent(Radio73799.class)).setup().get();
		// The cast reaches getSupportActionBar; the title comes from the app.
		assertEquals("Radio", ((SherlockListActivity) radio).getSupportActionBar().getTitle().toString());
		assertNotNull(radio.getListView());
		// Before playback starts, play is shown, pause is hidden and the clock reads 0:00.
		assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, radio.findViewById(R.id.pause).getVisibility());
		assertEquals("0:00", ((android.widget.TextView) radio.findViewById(R.id.time_current)).getText().toString());
	}
	
	@Test
	public void rssScreenStartsWithActionBarAndList() {
		final Rss60469 rss = Robolectric.buildActivity(Rss60469.class, launcherIntent(Rss60469.class)).setup().get();
		assertEquals("News", ((SherlockActivity) rss).getSupportActionBar().getTitle().toString());
		final ListView list = ((PullToRefreshListView) rss.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		// Only a header is asserted here, not the fetched rows.
		assertTrue(list.getHeaderViewsCount() > 0);
	}
}
