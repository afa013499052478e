/*
 * Robolectric tests for AudioCacheService, driven by the intents and broadcasts it exchanges with
 * its worker services. Helpers start the service with an action intent, replay each IntentService
 * it starts by calling onHandleIntent directly, and idle the main looper so broadcasts arrive.
 * Another helper collects the extras of the broadcasts sent so far. A stub HTTP server, started
 * once for the class, serves the test track, and one test runs its own socket server to hold a
 * download open mid-stream.
 */
package com.prinenix.socialone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	/**
	 * X prefixes every extra key and B every broadcast action the cache service sends. So sent(B +
	 * "DOWNLOADED", "TO_PATH") reads the extra X + "TO_PATH".
	 */
	static final String X = "com.prinenix.socialone.extra.", B = "com.prinenix.socialone.AudioCache.broadcast.";
	static final String TRACK = "http://localhost:8073/track.mp3";
	Application app;

	@BeforeClass public static void server() throws Exception { StubServer.start(); }

	@Before public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ConnectionUtils.initialize(app);
	}

	AudioCacheService start(String action, String key, String value) {
		return Robolectric.buildService(AudioCacheService.class, new Intent("com.prinenix.socialone.AudioCache.action." + action)
				.putExtra(X + key, value)).create().startCommand(0, 1).get();
	}

	void send(AudioCacheService s, String action, String key, String value) {
		s.onStartCommand(new Intent("com.prinenix.socialone.AudioCache.action." + action).putExtra(X + key, value), 0, 2);
	}

	/** Runs the IntentServices the cache service asked for and delivers their broadcasts */
	void runStarted() throws Exception {
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			Class<?> c = Class.forName(i.getComponent().getClassName());
			// Only IntentService subclasses are run; other started services are taken off the
			// queue without running.
			if (!IntentService.class.isAssignableFrom(c)) { continue; }
			// onHandleIntent is looked up by reflection because it is protected. It runs
			// synchronously on the test thread, then idle delivers whatever it broadcast before
			// the next started service is taken.
			c.getDeclaredMethod("onHandleIntent", Intent.class).invoke(Robolectric.buildService(c.asSubclass(IntentService.class), i).create().get(), i);
			idle();
		}
	}

	void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	void waitFor(java.util.function.BooleanSupplier done) throws Exception {
		// Polls up to 200 times with 20 ms sleeps, about four seconds, idling the looper between
		// checks so work finishing on other threads can post its results. The final assert fails
		// the test on timeout.
		for (int n = 0; n < 200 && !done.getAsBoolean(); n++) { Thread.sleep(20); idle(); }
		assertTrue(done.getAsBoolean());
	}

	/**
	 * The broadcast history builds up over the whole test, so later calls also see earlier
	 * broadcasts and the expected lists count every occurrence.
	 */
	List<String> sent(String action, String key) {
		List<String> out = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(i.getAction())) { out.add(i.getStringExtra(X + key)); }
		}
		return out;
	}

	@Test public void downloadDeleteTrack() throws Exception {
		AudioCacheService s = start("DOWNLOAD", "FROM_URI", TRACK);
		runStarted();
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), sent(B + "STATUS_CHANGE", "STATUS"));
		File file = new File(sent(B + "DOWNLOADED", "TO_PATH").get(0));
		assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
		assertArrayEquals(Files.readAllBytes(new File("stubs/www/track.mp3").toPath()), Files.readAllBytes(file.toPath()));
		// A second download of a cached URI just reports ALREADY_IN_CACHE with the same URI.
		send(s, "DOWNLOAD", "FROM_URI", TRACK);
		assertEquals(List.of(TRACK), sent(B + "ALREADY_IN_CACHE", "FROM_URI"));
		send(s, "DELETE", "FROM_URI", TRACK);
		// The delete finishes off the test thread, so the test waits for the DELETED broadcast
		// instead of asserting at once.
		waitFor(() -> !sent(B + "DELETED", "TO_PATH").isEmpty());
		assertFalse(file.exists() || s.isCached(TRACK));
		/* a delete that ends after the service is gone still deletes and reports */
		send(s, "DOWNLOAD", "FROM_URI", TRACK);
		runStarted();
		send(s, "DELETE", "FROM_URI", TRACK);
		s.onDestroy();
		// The count has to reach 2 because the first DELETED broadcast is still in the history.
		waitFor(() -> sent(B + "DELETED", "TO_PATH").size() == 2);
		assertFalse(file.exists());
	}

	@Test public void offlineAndHtmlGiveNoFile() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		AudioCacheService s = start("START", "FROM_URI", "");
		// With no active network, downloadAudio returns false, starts no service and sends no
		// status broadcast.
		assertFalse(s.downloadAudio(TRACK, false, false));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(sent(B + "STATUS_CHANGE", "STATUS").isEmpty());
		shadowOf(cm).setActiveNetworkInfo(online);
		// The stub's HTML page must not be cached as audio: its download ends in ERROR and sends
		// one ERROR broadcast.
		send(s, "DOWNLOAD", "FROM_URI", "http://localhost:8073/page.html");
		runStarted();
		assertEquals(List.of("QUEUED", "ERROR"), sent(B + "STATUS_CHANGE", "STATUS"));
		assertEquals(1, sent(B + "ERROR", "FILE").size());
		assertFalse(s.isCached("http://localhost:8073/page.html"));
	}

	@Test public void cancelDuringDownload() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		// Port 0 takes any free port. The thread sends headers and 100 bytes, then blocks on the
		// latch so the download stays in progress until it is cancelled.
		ServerSocket server = new ServerSocket(0);
		new Thread(() -> {
			try (Socket c = server.accept(); OutputStream out = c.getOutputStream()) {
				out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n\r\n".getBytes());
				out.write(new byte[100]);
				out.flush();
				release.await();
				out.write(new byte[100]);
			} catch (Exception e) { }
		}).start();
		String uri = "http://localhost:" + server.getLocalPort() + "/slow.mp3";
		AudioCacheService s = start("DOWNLOAD", "FROM_URI", uri);
		Intent download = shadowOf(app).getNextStartedService();
		// FileDownloader is started directly so that its second start command, the cancel request,
		// reaches this same instance.
		FileDownloader d = Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1).get();
		waitFor(() -> s.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
		s.cancelDownload(uri);
		// The cancel request is delivered to the running downloader before the server releases the
		// rest of the body.
		d.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		release.countDown();
		waitFor(() -> s.getStatus(uri) == CacheItem.CacheState.CANCELLED);
		assertFalse(new File(s.getFilePath(uri)).exists() || s.isCached(uri));
		server.close();
	}

	@Test public void saveLoadSwitchAndCorruptFile() throws Exception {
		AudioCacheService s = start("DOWNLOAD", "FROM_URI", TRACK);
		runStarted();
		send(s, "SAVE_CACHE", "FILENAME", "a.dat");
		runStarted();
		assertEquals(List.of("a.dat"), sent(B + "SAVED", "FILENAME"));
		AudioCacheService t = start("LOAD_CACHE", "FILENAME", "a.dat");
		runStarted();
		assertEquals(List.of("a.dat"), sent(B + "LOADED", "FILENAME"));
		assertTrue(t.isCached(TRACK));
		assertEquals(s.getFilePath(TRACK), t.getFilePath(TRACK));
		t.switchCache("b.dat");
		runStarted();
		// switchCache saves the current file before loading the new one. So a.dat appears a second
		// time among SAVED, b.dat appears among LOADED, and b.dat does not hold the track.
		assertEquals(List.of("a.dat", "a.dat"), sent(B + "SAVED", "FILENAME"));
		assertEquals(List.of("a.dat", "b.dat"), sent(B + "LOADED", "FILENAME"));
		assertFalse(t.hasItem(TRACK));
		try (OutputStream out = app.openFileOutput("bad.dat", 0)) { out.write("corrupt".getBytes()); }
		send(t, "LOAD_CACHE", "FILENAME", "bad.dat");
		runStarted();
		// A file that doesn't parse gives one ERROR broadcast whose FILE extra is empty.
		assertEquals(List.of(""), sent(B + "ERROR", "FILE"));
	}

	@Test public void radioBindsLoadsAndRefreshes() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		AudioService audio = Robolectric.buildService(AudioService.class).create().get();
		Intent bind = new Intent("com.prinenix.socialone.AudioCache.action.START", null, app, AudioCacheService.class);
		// Robolectric hands this binder to any bind made with an equal intent, which is how the
		// screen reaches these service instances.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), cache.onBind(bind));
		bind = new Intent("com.prinenix.socialone.audio.action.START", null, app, AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), audio.onBind(bind));
		ActivityController<Radio73799> c = Robolectric.buildActivity(Radio73799.class).setup();
		runStarted();
		assertEquals(List.of("Radio73799_cache.dat"), sent(B + "LOADED", "FILENAME"));
		String uri = Radio73799_PlaylistManager.getCurrentPlaylist().getUri(0);
		// Marks the first playlist track as downloaded to a file that does not exist. After the
		// restart the cache entry is expected to go.
		cache.setPath(uri, new File(app.getCacheDir(), "gone.mp3").getPath());
		cache.setDownloaded(uri, true);
		c.stop().restart();
		waitFor(() -> !cache.isCached(uri));
	}
}
