/*
 * Checks the track-info dialog that Radio73799 shows for a chosen playlist row, for each track
 * type, and the results that SetRingtoneService broadcasts. open() registers AudioService's and
 * AudioCacheService's binders with the shadow application, builds the activity, then makes the
 * four-row playlist Radio73799_PlaylistManager's current one and broadcasts the expanded action so
 * the activity loads it. select() starts a TrackInfoTask, and trackInfo polls the activity's
 * showingTrackInfo flag while idling the main looper before taking the latest dialog. Stats pages
 * and track files come from StubServer on localhost:8073; nothing there listens on 8074.
 */
package com.prinenix.socialone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/**
	 * Both the download address and the key under which ShadowMediaMetadataRetriever metadata is
	 * registered.
	 */
	private static final String FILE = "http://localhost:8073/track.mp3";
	/**
	 * Expected multi-line texts use the platform separator, so the dialog must join its lines with
	 * it.
	 */
	private static final String NL = System.getProperty("line.separator");

	private Application app;
	/**
	 * Rebuilt before each test; shippedAssetShowsItsTitleAndDescription swaps in the expanded
	 * playlist, and setRingtone takes the audio folder from it.
	 */
	private Playlist playlist;

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start();
	}

	/* Rows: a station, a station whose server doesn't answer, a file, a missing asset. */
	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The four arrays run in parallel: files, titles, descriptions and types, with index i
		// making row i.
		playlist = new Playlist.PlaylistExpander("Radio73799/radio_playlist_396483_352275_73799",
				new ArrayList<AudioItem>())
				.withTracks(new String[] {"http://localhost:8073/stream1", "http://localhost:8074/", FILE, "missing.mp3"},
						new String[] {"Station", "Silent", "Song", "Jingle"},
						new String[] {"On air", "Off air", "A file", "An asset"},
						new String[] {"stream", "stream", "file", "asset"})
				.build();
	}

	/* Hands the services' binders over: AudioService's for its START intent, the cache's for others. */
	private void bindServices() {
		// Both services are created but not started; onBind hands over their binders.
		final Service player = Robolectric.buildService(AudioService.class).create().get();
		final Service cache = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.prinenix.socialone.audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), player.onBind(new Intent()));
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
	}

	/* Radio73799 as Android starts it, once the playlist manager has expanded our playlist. */
	private Radio73799 open() {
		bindServices();
		final Radio73799 activity = Robolectric.buildActivity(Radio73799.class).setup().get();
		Radio73799_PlaylistManager.setCurrentPlaylist(playlist);
		// Carrying CATEGORY_DEFAULT, the broadcast only reaches receivers whose filter lists that
		// category.
		app.sendBroadcast(new Intent(Radio73799_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED)
				.addCategory(Intent.CATEGORY_DEFAULT));
		// Idling delivers the broadcast before the activity is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static void select(Radio73799 activity, int row) {
		// The row index travels as the item id and the group picks the action.
		final RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(6);
		activity.onContextItemSelected(item);
	}

	/* Long-press "track info" on a row, let the task finish, give the dialog shown. */
	private Dialog trackInfo(int row) throws InterruptedException {
		final Radio73799 activity = open();
		select(activity, row);
		// Up to 500 passes of 20 ms, about 10 s, for the fetch and the task to finish.
		for (int i = 0; i < 500 && !activity.showingTrackInfo; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(activity.showingTrackInfo);
		// The latest dialog is the info dialog, shown after the progress dialog that the cancel
		// test cancels.
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static boolean shown(Dialog dialog, int id) {
		return dialog.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void stationShowsItsServerStats() throws Exception {
		final Dialog dialog = trackInfo(0);
		// The station's name, a blank line, then the title read from the stats page.
		assertEquals("Station" + NL + NL + "The Quiet Hours - Evening Tide, Part 2",
				text(dialog, R.id.title_text));
		// One line each for status, current listeners against capacity, peak, maximum and bitrate,
		// all read from the served stats.
		assertEquals(app.getString(R.string.metadata_status_online) + NL
				+ app.getString(R.string.metadata_current_listeners, 3, 5) + NL
				+ app.getString(R.string.metadata_peak_listeners, 12) + NL
				+ app.getString(R.string.metadata_max_listeners, 100) + NL
				+ app.getString(R.string.metadata_bitrate, 128), text(dialog, R.id.shoutcast_text));
		assertFalse(shown(dialog, R.id.artist_heading));
		assertEquals("On air", text(dialog, R.id.description_text));
	}

	@Test
	public void stationWhoseServerDoesNotAnswerShowsTitleAndDescription() throws Exception {
		// The stats request to 8074 fails, so the Shoutcast heading and text stay hidden.
		final Dialog dialog = trackInfo(1);
		assertEquals("Silent", text(dialog, R.id.title_text));
		assertFalse(shown(dialog, R.id.shoutcast_heading));
		assertFalse(shown(dialog, R.id.shoutcast_text));
		assertEquals("Off air", text(dialog, R.id.description_text));
	}

	@Test
	public void fileShowsArtistAndYearAndHidesEmptyAlbum() throws Exception {
		// Metadata is registered before the dialog opens; no album is given, so every album view
		// must be hidden.
		ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		final Dialog dialog = trackInfo(2);
		assertEquals("Ann", text(dialog, R.id.artist_text));
		assertEquals("1999", text(dialog, R.id.year_text));
		assertFalse(shown(dialog, R.id.album_heading));
		assertFalse(shown(dialog, R.id.album_line));
		assertFalse(shown(dialog, R.id.album_text));
		assertFalse(shown(dialog, R.id.shoutcast_text));
	}

	@Test
	public void assetThatCannotBeOpenedShowsTitleAndDescription() throws Exception {
		// missing.mp3 is not among the app's assets, so only the playlist's own title and
		// description are shown.
		final Dialog dialog = trackInfo(3);
		assertEquals("Jingle", text(dialog, R.id.title_text));
		assertFalse(shown(dialog, R.id.artist_text));
		assertEquals("An asset", text(dialog, R.id.description_text));
	}

	@Test
	public void shippedAssetShowsItsTitleAndDescription() throws Exception {
		// A playlist with the same path but no tracks; calling onHandleIntent directly expands it
		// synchronously from the resource arrays, and the result replaces the field so open()
		// installs it.
		Radio73799_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(app).setPath(playlist.getId()).build());
		Robolectric.buildService(Radio73799_PlaylistManager.class).create().get().onHandleIntent(
				new Intent(Radio73799_PlaylistManager.ACTION_EXPAND_PLAYLIST)
						.putExtra(Radio73799_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Radio73799_track_files)
						.putExtra(Radio73799_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Radio73799_track_titles)
						.putExtra(Radio73799_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio73799_track_descriptions)
						.putExtra(Radio73799_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Radio73799_track_types));
		playlist = Radio73799_PlaylistManager.getCurrentPlaylist();
		final Dialog dialog = trackInfo(3);
		assertEquals("Asset Track", text(dialog, R.id.title_text));
		assertEquals("A track shipped with the app", text(dialog, R.id.description_text));
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheTask() {
		final List<Runnable> held = new ArrayList<Runnable>();
		// Background work is collected instead of run, so the task is still pending when its
		// progress dialog is cancelled.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		final Radio73799 activity = open();
		select(activity, 0);
		final TrackInfoTask task = activity.trackInfoTask;
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(task.isCancelled());
		// Cancelling also clears the activity's reference to the task.
		assertNull(activity.trackInfoTask);
		// Running the held work afterwards shows that a cancelled task never shows the info
		// dialog.
		held.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.showingTrackInfo);
	}

	private String setRingtone(AudioItem item) {
		final Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra("com.prinenix.socialone.SetRingtoneService.AUDIO_ITEM", item)
				.putExtra("com.prinenix.socialone.SetRingtoneService.AUDIO_FOLDER", playlist.getAudioFolder())
				.putExtra("com.prinenix.socialone.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
		// The service is built with the intent and its work called directly, so it finishes before
		// the broadcasts are read.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		final List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last broadcast's action is the service's result.
		return sent.get(sent.size() - 1).getAction();
	}

	@Test
	public void setRingtoneServiceSetsTheNotificationSound() {
		assertEquals("com.prinenix.socialone.SetRingtoneService.RINGTONE_SET", setRingtone(playlist.getItem(2)));
		final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		// The notification sound points to a file named track.mp3 whose size equals the served
		// one.
		assertTrue(uri.getPath().endsWith("/track.mp3"));
		assertEquals(new File("stubs/www/track.mp3").length(), new File(uri.getPath()).length());
	}

	@Test
	public void setRingtoneServiceReportsAMissingAsset() {
		assertEquals("com.prinenix.socialone.SetRingtoneService.ERROR", setRingtone(playlist.getItem(3)));
		// A failed copy leaves no notification sound set.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}
}
