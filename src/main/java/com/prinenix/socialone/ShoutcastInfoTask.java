/*
 * Fetches a Shoutcast v1 stats page off the UI thread and hands the parsed ShoutcastInfo to a
 * Listener. doInBackground derives the stats URL from the stream URI, reads the whole body, strips
 * the HTML tags and parses what is left. Every I/O or parse failure becomes ShoutcastInfo.empty(),
 * so onPostExecute never hands the listener null.
 */
package com.prinenix.socialone;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * ShoutcastInfoTask
 * 
 * Asks a station's Shoutcast v1 server for its stats page (/7.html on the stream's host and
 * port). Gives ShoutcastInfo.empty() when the server doesn't answer or the page can't be parsed.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
	
	public interface Listener {
		void onInfoReceived(ShoutcastInfo info);
	}
	
	private static final int TIMEOUT_MILLIS = 10000;
	
	private final Listener listener;
	
	public ShoutcastInfoTask(Listener listener) {
		this.listener = listener;
	}
	
	@Override
	protected ShoutcastInfo doInBackground(String... uris) {
		HttpURLConnection connection = null;
		
		try {
			final URL statsUrl = new URL(new URL(uris[0]), "/7.html");
			
			connection = (HttpURLConnection) statsUrl.openConnection();
			// Both timeouts stop a dead or silent server from holding the background thread
			// indefinitely.
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// Shoutcast v1 serves the stats page only to browsers; others get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			
			final InputStream in = connection.getInputStream();
			final ByteArrayOutputStream body = new ByteArrayOutputStream();
			final byte[] buffer = new byte[1024];
			int count;
			
			// Copies the body in 1024-byte chunks until read returns -1 at the end of the stream.
			while ((count = in.read(buffer)) != -1) {
				body.write(buffer, 0, count);
			}
			in.close();
			
			// The body is "<html><body>stats</body></html>": drop the tags.
			return ShoutcastInfo.parse(body.toString("UTF-8")
					.replaceAll("<[^>]*>", ""));
		} catch (IOException e) {
			return ShoutcastInfo.empty();
		} catch (RuntimeException e) {
			// Not a stats line.
			return ShoutcastInfo.empty();
		} finally {
			// Runs on success and on both failure paths. connection is still null when the URL
			// itself could not be built.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	
	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		// Runs on the UI thread with whatever doInBackground returned.
		listener.onInfoReceived(info);
	}
}
