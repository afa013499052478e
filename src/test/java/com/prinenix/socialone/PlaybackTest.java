/*
 * Robolectric tests of the Radio73799 player screen against real AudioService and
 * AudioCacheService instances. setUp binds both services, registers three stub URIs with
 * ShadowMediaPlayer and opens the screen with a three-track playlist. idle then forwards every
 * AudioService start intent to the one bound service and advances the main looper. That way taps,
 * clicks and menu items play out as state broadcasts, view changes and playlist moves that the
 * tests read back.
 */
package com.prinenix.socialone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	private static final String[] URIS = {"http://localhost:8073/a.mp3",
			"http://localhost:8073/b.mp3", "http://localhost:8073/c.mp3"};

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<AudioService> service;
	private ActivityController<Radio73799> controller;
	private Radio73799 activity;
	private Playlist playlist;

	@Before
	public void setUp() {
		service = Robolectric.buildService(AudioService.class).create();
		bind("com.prinenix.socialone.audio.action.START", service.get());
		bind("com.prinenix.socialone.AudioCache.action.START",
				Robolectric.buildService(AudioCacheService.class).create().get());
		for (String uri : URIS) {
			// The shadow player gives each track a 5000 ms duration and a 10 ms preparation delay,
			// which the idle(10) after each action lets pass.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri),
					new ShadowMediaPlayer.MediaInfo(5000, 10));
		}
		open();
	}

	/* Hands over the binder the screen's bind intent asks for. */
	private void bind(final String action, final Service bound) {
		final Intent intent = new Intent(action, null, app, bound.getClass());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				intent.getComponent(), bound.onBind(intent));
	}

	/* Starts the screen and hands it a playlist as the manager does. */
	private void open() {
		// All three tracks get empty descriptions and the type "file"; the titles One, Two and
		// Three are what the tests check on screen.
		playlist = new Playlist.PlaylistExpander("Radio73799", new ArrayList<AudioItem>())
				.withName("Radio").withAuthor("").withDescription("").withArtwork("")
				.withTracks(URIS, new String[] {"One", "Two", "Three"}, new String[] {"", "", ""},
						new String[] {"file", "file", "file"}).build();
		Radio73799_PlaylistManager.setCurrentPlaylist(playlist);
		controller = Robolectric.buildActivity(Radio73799.class).setup();
		activity = controller.get();
		// The screen is told the playlist is ready by this broadcast, the way the manager
		// announces an expanded playlist.
		app.sendBroadcast(new Intent(
				"com.prinenix.socialone.Radio73799.PlaylistManager.broadcast.PLAYLIST_EXPANDED")
				.addCategory(Intent.CATEGORY_DEFAULT));
		idle(0);
	}

	/* Runs posted work for the given time, starting the AudioService intents on the bound service. */
	private void idle(final long ms) {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
				// withIntent plus startCommand feeds the intent into the already created service,
				// so its state stays on service.get().
				service.withIntent(intent).startCommand(0, 1);
			}
		}
		// idleFor moves the looper clock forward, which also advances the shadow player's playback
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void tap(final int row) {
		final ListView list = activity.getListView();
		// getView builds a fresh row view for the click, and the id passed is the row position.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		idle(10);
	}

	private void click(final int id) {
		activity.findViewById(id).performClick();
		idle(10);
	}

	private void menu(final int id) {
		activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, id, 0, 0, ""));
		idle(10);
	}

	private String text(final int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private List<String> states() {
		final List<String> states = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("com.prinenix.socialone.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				states.add(intent.getStringExtra("com.prinenix.socialone.extra.STATE"));
			}
		}
		return states;
	}

	private String pref(final String key) {
		return app.getSharedPreferences("com.prinenix.socialone.AudioActivity",
				Context.MODE_PRIVATE).getString(key, null);
	}

	@Test
	public void tappingRowPlaysTrack() {
		tap(1);
		// states() reads every STATE_CHANGED broadcast so far, so the list shows the whole
		// sequence since setUp.
		assertEquals("[Preparing, Playing]", states().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals("Two", text(R.id.track_title));
		idle(2500);
		// 2500 ms of playback shows as "0:02" because partial seconds are dropped.
		assertEquals("0:02", text(R.id.time_current));
	}

	/* A new user's screen: the manager finds no saved playlist and expands the arrays. */
	@Test
	public void tappingTheShippedTrackPlaysItsAsset() {
		// The provider gives every data source, including the asset that setUp did not register,
		// the same 5000 ms media.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 10));
		Radio73799_PlaylistManager.setCurrentPlaylist(null);
		activity = Robolectric.buildActivity(Radio73799.class).setup().get();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Manager start intents are handled in place, with the looper idled after each so the
			// results reach the screen.
			if (Radio73799_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
				Robolectric.buildService(Radio73799_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Row 3 is the fourth track from the expanded arrays, titled "Asset Track".
		tap(3);
		assertEquals("[Preparing, Playing]", states().toString());
		assertEquals("Asset Track", text(R.id.track_title));
	}

	@Test
	public void controlsPauseStopNextPrevious() {
		tap(0);
		idle(3000);
		click(R.id.pause);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		idle(500);
		// 500 ms after pausing, the current time label is INVISIBLE.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		menu(R.id.stop);
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(service.get().isStopped());
		/* play resumes at the saved position, a tapped row starts over */
		click(R.id.play);
		// About 3000 ms had played before the pause, so play resumes at 2000 ms or later, while a
		// tapped row starts near 0.
		assertTrue(service.get().getPosition() >= 2000);
		tap(0);
		assertTrue(service.get().getPosition() < 1000);
		click(R.id.next);
		assertEquals("Two", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("One", text(R.id.track_title));
		assertEquals(0, playlist.getCurrentIndex());
		/* the service holds no playlist: the screen's playlist moves */
		service.get().setPlaylist(null);
		click(R.id.next);
		// With the service's playlist cleared, next and prev still move the screen's playlist by
		// one.
		assertEquals(1, playlist.getCurrentIndex());
		click(R.id.prev);
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void finishedTrackAdvancesByRepeatMode() {
		tap(1);
		// 5010 ms covers the 5000 ms track plus the 10 ms preparation of the next one.
		idle(5010);
		assertEquals("Three", text(R.id.track_title));
		menu(R.id.repeat_mode_single);
		idle(5010);
		// Repeat one track replays index 2 instead of stopping at the end.
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(service.get().isPlaying());
		menu(R.id.repeat_mode_all);
		idle(5010);
		// Repeat all wraps from the last track back to "One".
		assertEquals("One", text(R.id.track_title));
		menu(R.id.repeat_mode_off);
		tap(2);
		idle(5010);
		// With repeat off, the end of the last track stops the service.
		assertTrue(service.get().isStopped());
	}

	@Test
	public void shuffleAndRepeatBoxesSavedAcrossRestart() {
		click(R.id.indicator_shuffle_box);
		// The shuffle box writes its mode at once to the AudioActivity preferences file and to the
		// playlist.
		assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.getShuffleMode());
		click(R.id.indicator_shuffle_box);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.getShuffleMode());
		menu(R.id.shuffle_mode_on);
		assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
		// Each repeat box click moves on to the next mode, from OFF to ONE_TRACK to ALL_TRACKS and
		// back to OFF, and saves and applies it at once.
		for (String mode : new String[] {"ONE_TRACK", "ALL_TRACKS", "OFF"}) {
			click(R.id.indicator_repeat_box);
			assertEquals(mode, pref("REPEAT_MODE"));
			assertEquals(mode, playlist.getRepeatMode().name());
		}
		menu(R.id.repeat_mode_all);
		controller.pause().stop().destroy();
		open();
		// After reopening, the saved SHUFFLE mode is applied to the newly built playlist.
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.getShuffleMode());
		assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
		click(R.id.indicator_shuffle_box);
		// The toast names the state after the click: shuffle restored from preferences has just
		// been turned off.
		assertEquals(activity.getString(R.string.audio_shuffle_is_off),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareAndGoToCurrentTrack() {
		menu(R.id.goto_current_track);
		// With nothing played there is no current track, so only a toast is shown.
		assertEquals(activity.getString(R.string.no_current_track),
				ShadowToast.getTextOfLatestToast());
		tap(1);
		menu(R.id.goto_current_track);
		assertEquals(1, activity.getListView().getSelectedItemPosition());
		menu(R.id.share);
		// The menu share text is the listening_to string with the title, then a space and the
		// track URI.
		assertEquals(activity.getString(R.string.listening_to, "Two") + " " + URIS[1],
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		/* long press on row 3, share */
		activity.onContextItemSelected(new RoboMenu(activity).add(4, 2, 0, ""));
		final Intent shared = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		// Unlike the menu share, the context share passes the title and URI together as one format
		// argument.
		assertEquals(activity.getString(R.string.listening_to, "Three " + URIS[2]),
				shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void mediaPlayerErrorShowsInTitle() {
		// Setting this source fails with an IOException, so the screen shows the unable_to_play
		// text in place of the title.
		ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[0]), new IOException("bad"));
		tap(0);
		assertEquals(activity.getString(R.string.audio_service_unable_to_play, "One"),
				text(R.id.track_title));
		assertTrue(service.get().isStopped());
	}
}
