/*
 * Robolectric tests of how Radio73799 and Radio73799_PlaylistManager load, expand and save the
 * playlist, plus Playlist's own advance rules. runManager runs each manager start intent
 * synchronously and logs the last segment of its action with the status the manager reports
 * afterwards, so "LOAD:NOT_FOUND" means a load found no saved file. start and leave assert the
 * exact sequence a screen start or stop produces, and start checks that the list shows every
 * shipped title in order.
 */
package com.prinenix.socialone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static final String FILE = "Radio73799_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// A new process: no playlist in the manager, and the screen's services are not bound.
		Radio73799_PlaylistManager.setCurrentPlaylist(null);
		// Unbindable actions make the screen's binds to the audio and cache services fail, so the
		// tests exercise the playlist flow without those services.
		shadowOf(app).declareActionUnbindable("com.prinenix.socialone.audio.action.START");
		shadowOf(app).declareActionUnbindable("com.prinenix.socialone.AudioCache.action.START");
	}

	/* Runs the manager requests started so far, as the host would, delivering their broadcasts. */
	private List<String> runManager() {
		final List<String> log = new ArrayList<String>();
		// Idling first delivers work the screen posted before its requests are read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(Radio73799_PlaylistManager.class.getName())) {
				final ServiceController<Radio73799_PlaylistManager> service =
						Robolectric.buildService(Radio73799_PlaylistManager.class, intent).create();
				service.get().onHandleIntent(intent);
				// Each request gets a fresh manager instance that is destroyed after handling it.
				service.destroy();
				final String action = intent.getAction();
				// For example, an action ending in ".EXPAND" followed by status SAVED logs
				// "EXPAND:SAVED".
				log.add(action.substring(action.lastIndexOf('.') + 1) + ":" + Radio73799_PlaylistManager.getStatus(app));
			}
			// Idling after each request delivers its broadcasts, which can start the next request,
			// so the loop runs the whole chain.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return log;
	}

	/* Starts the screen, runs the manager requests it makes and checks that every track is listed. */
	private ActivityController<Radio73799> start(String... expected) {
		final ActivityController<Radio73799> controller = Robolectric.buildActivity(Radio73799.class).setup();
		final Radio73799 activity = controller.get();
		assertEquals(Arrays.asList(expected), runManager());
		final String[] titles = app.getResources().getStringArray(R.array.Radio73799_track_titles);
		final ListAdapter adapter = activity.getListAdapter();
		assertEquals(titles.length, adapter.getCount());
		for (int i = 0; i < titles.length; i++) {
			final TextView title = (TextView) adapter.getView(i, null, activity.getListView()).findViewById(R.id.row_title);
			assertEquals(titles[i], title.getText().toString());
		}
		return controller;
	}

	/* Leaves the screen, which saves the playlist on stop. */
	private void leave(ActivityController<Radio73799> controller) {
		controller.pause().stop().destroy();
		assertEquals(Arrays.asList("SAVE:SAVED"), runManager());
	}

	@Test
	public void firstStartExpandsSavesAndListsTracks() {
		start("LOAD:NOT_FOUND", "EXPAND:SAVED");
		// Expanding writes the playlist file, and the file must not be empty.
		assertTrue(app.getFileStreamPath(FILE).length() > 0);
	}

	@Test
	public void laterStartLoadsSavedPlaylist() {
		leave(start("LOAD:NOT_FOUND", "EXPAND:SAVED"));
		Radio73799_PlaylistManager.setCurrentPlaylist(null);
		// The loaded playlist is saved again at once.
		start("LOAD:FRESH", "SAVE:SAVED");
	}

	@Test
	public void restartReloadsPlaylistSavedOnStop() {
		final ActivityController<Radio73799> controller = start("LOAD:NOT_FOUND", "EXPAND:SAVED");
		controller.pause().stop();
		assertEquals(Arrays.asList("SAVE:SAVED"), runManager());
		controller.restart().resume();
		assertEquals(Arrays.asList("LOAD:FRESH", "SAVE:SAVED"), runManager());
		assertEquals(app.getResources().getStringArray(R.array.Radio73799_track_titles).length,
				controller.get().getListAdapter().getCount());
	}

	@Test
	public void staleOrCorruptSavedPlaylistIsExpandedAgain() throws Exception {
		final File file = app.getFileStreamPath(FILE);
		// A truncated JSON object makes the load report ERROR_LOADING, and the screen falls back
		// to expanding.
		Files.write(file.toPath(), "{\"timestamp\":".getBytes(StandardCharsets.UTF_8));
		leave(start("LOAD:ERROR_LOADING", "EXPAND:SAVED"));
		// Saved 25 hours ago.
		final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// A timestamp 25 hours back makes the load report STALE and the screen expand again.
		json.put("timestamp", System.currentTimeMillis() - 25 * DateUtils.HOUR_IN_MILLIS);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		start("LOAD:STALE", "EXPAND:SAVED");
	}

	@Test
	public void saveWithoutFilenameFailsAndCancelStopsLoadAndExpand() {
		// A playlist built from a path alone has no file name to save under, so the save request
		// reports ERROR_SAVING.
		Radio73799_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(app)
				.setPath("Radio73799/radio_playlist_396483_352275_73799").build());
		final Radio73799_PlaylistManager manager =
				Robolectric.buildService(Radio73799_PlaylistManager.class).create().get();
		manager.onHandleIntent(new Intent(Radio73799_PlaylistManager.ACTION_SAVE_PLAYLIST));
		// The cancel arrives through onStartCommand, and afterwards both load and expand report a
		// CANCELLED status instead of running.
		manager.onStartCommand(new Intent(Radio73799_PlaylistManager.ACTION_CANCEL), 0, 1);
		manager.onHandleIntent(new Intent(Radio73799_PlaylistManager.ACTION_LOAD_PLAYLIST)
				.putExtra(Radio73799_PlaylistManager.EXTRA_FILENAME, FILE));
		manager.onHandleIntent(new Intent(Radio73799_PlaylistManager.ACTION_EXPAND_PLAYLIST));
		final List<String> errors = new ArrayList<String>();
		for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
			if (Radio73799_PlaylistManager.BROADCAST_ERROR.equals(broadcast.getAction())) {
				errors.add(broadcast.getStringExtra(Radio73799_PlaylistManager.EXTRA_STATUS));
			}
		}
		assertEquals(Arrays.asList("ERROR_SAVING", "CANCELLED_LOADING", "CANCELLED_EXPANDING"), errors);
	}

	@Test
	public void refreshExpandsAgainWithSpinner() {
		final Radio73799 activity = start("LOAD:NOT_FOUND", "EXPAND:SAVED").get();
		assertFalse(spinning(activity.getWindow().getDecorView()));
		// Refresh shows the indeterminate spinner until the expand it asked for has run.
		shadowOf(activity).clickMenuItem(R.id.refresh);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(spinning(activity.getWindow().getDecorView()));
		assertEquals(Arrays.asList("EXPAND:SAVED"), runManager());
		assertFalse(spinning(activity.getWindow().getDecorView()));
	}

	/* Whether the action bar shows the refresh spinner. */
	private static boolean spinning(View view) {
		if (view instanceof ProgressBar) {
			// Only a shown, indeterminate ProgressBar counts, so a hidden spinner still in the
			// view tree gives false.
			return ((ProgressBar) view).isIndeterminate() && view.isShown();
		}
		if (view instanceof ViewGroup) {
			// Walks the window's whole view tree depth first and stops at the first match.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (spinning(((ViewGroup) view).getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void advancesByRepeatAndShuffleModes() {
		final String[] three = {"a", "b", "c"};
		final Playlist playlist = new Playlist.PlaylistExpander("id", new ArrayList<AudioItem>())
				.withTracks(three, three, three, new String[] {"file", "file", "file"}).build();
		// A manual next on a fresh playlist gives index 0, and previous from 0 wraps to the last
		// index, 2.
		assertTrue(playlist.moveToNext(Playlist.AdvanceMode.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.moveToPrevious());
		assertEquals(2, playlist.getCurrentIndex());
		// At the end repeat off stops and repeat all wraps; one track stays.
		assertFalse(playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
		playlist.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		assertTrue(playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		assertTrue(playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(0, playlist.getCurrentIndex());
		// Repeat one keeps index 0 on an automatic advance, but a manual next still moves on to 1.
		assertTrue(playlist.moveToNext(Playlist.AdvanceMode.MANUAL));
		assertEquals(1, playlist.getCurrentIndex());
		playlist.setRepeatMode(Playlist.RepeatMode.OFF);
		playlist.setShuffleMode(Playlist.ShuffleMode.SHUFFLE);
		for (int i = 0; i < 10; i++) {
			final int before = playlist.getCurrentIndex();
			assertTrue(playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
			// Shuffle never stays on the current index, checked over ten advances.
			assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()) && playlist.getCurrentIndex() != before);
		}
	}
}
