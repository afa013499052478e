/*
 * Runs as an IntentService, so load requests are handled one at a time on its worker thread. The
 * broadcast starts out as LOADED, and its action is switched to ERROR only when reading throws.
 * FILENAME is set before the read, so both outcomes carry it back to the requester.
 */
package com.prinenix.socialone;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from the app file named by FILENAME and broadcasts LOADED with it (extra
 * AUDIO_CACHE), or ERROR when the file cannot be read as a cache. Both carry the FILENAME. A
 * missing file loads as an empty cache, so the first run has a file to save to.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra("com.prinenix.socialone.extra.FILENAME");
		final Intent broadcast = new Intent("com.prinenix.socialone.AudioCacheLoader.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.prinenix.socialone.extra.FILENAME", filename);
		try {
			AudioCacheMap cache = new AudioCacheMap();
			if (getFileStreamPath(filename).exists()) {
				final DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
				try {
					cache = AudioCacheMap.read(in);
				} finally {
					// Closing in finally frees the file even when read throws partway through.
					in.close();
				}
			}
			broadcast.putExtra("com.prinenix.socialone.extra.AUDIO_CACHE", cache);
		} catch (IOException | IllegalArgumentException e) {
			// An error broadcast carries no AUDIO_CACHE extra, because the put above is skipped
			// once read throws.
			broadcast.setAction("com.prinenix.socialone.AudioCacheLoader.broadcast.ERROR");
		}
		sendBroadcast(broadcast);
	}
}
