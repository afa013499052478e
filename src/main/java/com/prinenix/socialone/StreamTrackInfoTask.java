/*
 * Reads a track's metadata off the UI thread and passes it to a TrackInfoCallback. doInBackground
 * makes a fresh retriever on each run and lets StreamMetadata.read set the source, extract and
 * release it. onPostExecute forwards the result, which is null when the track couldn't be read.
 */
package com.prinenix.socialone;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * StreamTrackInfoTask
 * 
 * Reads the artist, album and year of a track from its URI (a web address or a file path).
 */
public class StreamTrackInfoTask extends TrackInfoTask<String, StreamMetadata> {
	
	private final TrackInfoCallback callback;
	
	public StreamTrackInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}
	
	@Override
	protected StreamMetadata doInBackground(final String... uris) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		
		return StreamMetadata.read(retriever, new Runnable() {
			public void run() {
				// The form with headers takes web addresses as well as file paths.
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			}
		});
	}
	
	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		callback.onTrackInfoReceived(metadata);
	}
}
