/*
 * IntentService that handles each request on its worker thread: it reads the track, the playlist's
 * audio folder and the sound type from extras, picks the external files folder for that type,
 * copies the track there under its file name and points the system default for that type at the
 * copy. A missing item, URI or folder, or any I/O or permission failure, leaves set false, so
 * every request ends with exactly one broadcast, success or error.
 */
package com.prinenix.socialone;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * SetRingtoneService
 * 
 * Makes a track the default sound of a RingtoneManager type: copies the track (an asset from the
 * audio folder, a web address or a file) into the app's own folder for that type, sets the copy
 * as the default, and broadcasts RINGTONE_SET, or ERROR when it can't.
 */
public class SetRingtoneService extends IntentService {
	
	public static final String EXTRA_AUDIO_ITEM = "com.prinenix.socialone.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.prinenix.socialone.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.prinenix.socialone.SetRingtoneService.RINGTONE_TYPE";
	
	public static final String BROADCAST_RINGTONE_SET = "com.prinenix.socialone.SetRingtoneService.RINGTONE_SET";
	public static final String BROADCAST_ERROR = "com.prinenix.socialone.SetRingtoneService.ERROR";
	
	public SetRingtoneService() {
		super("SetRingtoneService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		final String audioFolder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// Without this extra the type defaults to the phone ringtone.
		final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		boolean set = false;
		
		if (item != null) {
			final String uri = item.getUri();
			// Notification and alarm types get their own standard folders and every other type
			// uses Ringtones; getExternalFilesDir returns null when external storage is
			// unavailable, which leads to the error broadcast.
			final File folder = getExternalFilesDir(
					(type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
					: (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
					: Environment.DIRECTORY_RINGTONES);
			
			if (uri != null && folder != null) {
				// The copy keeps the last segment of the URI's path, so a URI ending in
				// /tones/bell.mp3 becomes bell.mp3 in that folder, replacing any earlier copy with
				// that name.
				final File file = new File(folder, new File(Uri.parse(uri).getPath()).getName());
				
				try {
					final InputStream in;
					
					// Example: folder Radio73799/radio_playlist_1 and URI one.mp3 open the asset
					// Radio73799/radio_playlist_1/one.mp3; with no folder the URI alone is the
					// asset path.
					if (item.isAsset()) {
						// Assets live in the playlist's audio folder, as AudioService plays them.
						in = getAssets().open((audioFolder != null && audioFolder.length() > 0)
								? audioFolder + "/" + uri : uri);
					} else if (uri.startsWith("http:") || uri.startsWith("https:")) {
						in = new URL(uri).openStream();
					} else {
						in = new FileInputStream(Uri.parse(uri).getPath());
					}
					
					// copy closes the input opened above as well as the output file.
					copy(in, file);
					RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(file));
					set = true;
				} catch (IOException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					// Without the permission to write system settings.
					e.printStackTrace();
				}
			}
		}
		
		final Intent broadcastIntent = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Truncates any existing file and closes both streams, even when a read or write throws.
	 */
	private static void copy(InputStream in, File file) throws IOException {
		final OutputStream out = new FileOutputStream(file);
		
		try {
			final byte[] buffer = new byte[8192];
			int count;
			
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
