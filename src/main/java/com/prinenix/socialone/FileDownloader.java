/*
 * Cancelling works through one shared volatile URI: onStartCommand records it on the main thread
 * as soon as a CANCEL intent arrives, the copy loop checks it after each read, and the CANCEL
 * intent clears it when the worker reaches it in the queue. A download first checks the HTTP
 * status and the refused MIME types, then broadcasts DOWNLOADING, copies into the part file and
 * renames it. Every failure path deletes the part file and ends in one broadcast.
 */
package com.prinenix.socialone;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time on the worker thread. The body goes to
 * TO_PATH + ".part" (AudioCacheMap.getTempPath) and is renamed to TO_PATH when complete. Answers
 * are broadcast as DOWNLOADING, DOWNLOADED, CANCELLED and ERROR, all with FROM_URI and TO_PATH.
 */
public class FileDownloader extends IntentService {

	private static final String ACTION_CANCEL = "com.prinenix.socialone.FileDownloader.action.CANCEL";

	/** The URI whose download is to stop; set on the main thread by a CANCEL intent */
	private volatile String cancelledUri;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * A CANCEL intent is seen here, on the main thread, so it reaches the download that the worker
	 * is running or has queued. When the worker gets to the CANCEL intent itself, the request is
	 * over, so later downloads of the same URI run.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelledUri = intent.getStringExtra("com.prinenix.socialone.extra.FROM_URI");
		}
		// super still queues the CANCEL intent, so the worker clears the flag when it gets to it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String from = intent.getStringExtra("com.prinenix.socialone.extra.FROM_URI");
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// The flag is cleared only while it still names this URI, so a newer cancel for
			// another URI is kept.
			if (from != null && from.equals(cancelledUri)) { cancelledUri = null; }
			return;
		}
		final String to = intent.getStringExtra("com.prinenix.socialone.extra.TO_PATH");
		final String accept = intent.getStringExtra("com.prinenix.socialone.extra.ACCEPT_HEADER");
		// Entries must be lower case and carry no parameters to match the normalised type below.
		final ArrayList<String> refused =
			intent.getStringArrayListExtra("com.prinenix.socialone.extra.UNACCEPTABLE_MIME_TYPES");
		// Example: TO_PATH "/c/audio/x.mp3" is written to "/c/audio/x.mp3.part".
		final File part = new File(to + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			// An empty or missing ACCEPT_HEADER sends no Accept header.
			if (accept != null && accept.length() > 0) {
				connection.setRequestProperty("Accept", accept);
			}
			final int code = connection.getResponseCode();
			// Only 200 counts; any other code ends in ERROR before anything is written.
			if (code != HttpURLConnection.HTTP_OK) {
				broadcastError(from, to, "HTTP " + code + " for " + from);
				return;
			}
			// The MIME type is compared without its parameters, such as "; charset=UTF-8".
			final String type = connection.getContentType();
			// Example: "Audio/MPEG; charset=x" becomes "audio/mpeg"; a missing Content-Type gives
			// "".
			final String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
			if (refused != null && refused.contains(mimeType)) {
				broadcastError(from, to, "Refused content type " + mimeType + " for " + from);
				return;
			}
			// DOWNLOADING goes out only after both checks pass.
			sendBroadcast(broadcastIntent("com.prinenix.socialone.FileDownloader.broadcast.DOWNLOADING", from, to));
			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(part);
			try {
				final byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					// Checked after each read of up to 8192 bytes, so a cancel takes effect at the
					// next chunk; the part file is deleted and CANCELLED is sent in place of
					// DOWNLOADED.
					if (from.equals(cancelledUri)) {
						out.close();
						part.delete();
						sendBroadcast(broadcastIntent("com.prinenix.socialone.FileDownloader.broadcast.CANCELLED", from, to));
						return;
					}
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}
			// renameTo returns false instead of throwing, so its failure is turned into an
			// IOException and handled like any other.
			if (!part.renameTo(new File(to))) {
				throw new IOException("Unable to rename " + part + " to " + to);
			}
			final Intent downloaded =
				broadcastIntent("com.prinenix.socialone.FileDownloader.broadcast.DOWNLOADED", from, to);
			// AUTOPLAY is passed on from the request, and is false when the request lacks it.
			downloaded.putExtra("com.prinenix.socialone.extra.AUTOPLAY",
					intent.getBooleanExtra("com.prinenix.socialone.extra.AUTOPLAY", false));
			sendBroadcast(downloaded);
		} catch (IOException e) {
			// The part file is removed on any I/O failure, so a partial download is not kept under
			// the temp name.
			part.delete();
			broadcastError(from, to, e.toString());
		} finally {
			// disconnect runs on every path, the early returns included.
			if (connection != null) { connection.disconnect(); }
		}
	}

	/** A broadcast intent with FROM_URI and TO_PATH */
	private static Intent broadcastIntent(final String action, final String from, final String to) {
		final Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prinenix.socialone.extra.FROM_URI", from);
		intent.putExtra("com.prinenix.socialone.extra.TO_PATH", to);
		return intent;
	}

	private void broadcastError(final String from, final String to, final String message) {
		final Intent intent = broadcastIntent("com.prinenix.socialone.FileDownloader.broadcast.ERROR", from, to);
		intent.putExtra("com.prinenix.socialone.extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}
}
