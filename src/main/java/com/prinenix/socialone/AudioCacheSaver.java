/*
 * Saves are handled one at a time on the IntentService worker thread. The result action starts as
 * SAVED and becomes ERROR when opening, writing or closing the file throws. The broadcast is built
 * afterwards and carries FILENAME, so the requester can match it to its request. MODE_PRIVATE
 * replaces whatever the file held before.
 */
package com.prinenix.socialone;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of the intent (extra AUDIO_CACHE) to the app file named by FILENAME,
 * then broadcasts SAVED or ERROR with that FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra("com.prinenix.socialone.extra.FILENAME");
		final AudioCacheMap cache = intent.getParcelableExtra("com.prinenix.socialone.extra.AUDIO_CACHE");
		String result = "com.prinenix.socialone.AudioCacheSaver.broadcast.SAVED";
		try {
			final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
					openFileOutput(filename, Context.MODE_PRIVATE)));
			try {
				cache.write(out);
			} finally {
				// Closing flushes the buffered bytes, so a failure at that point is also reported
				// as ERROR.
				out.close();
			}
		} catch (IOException e) {
			result = "com.prinenix.socialone.AudioCacheSaver.broadcast.ERROR";
		}
		final Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.prinenix.socialone.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}
}
