/*
 * Reads the metadata of an asset whose descriptor has already been opened. The reading happens in
 * doInBackground, and onPostExecute hands the result to the callback given to the constructor.
 */
package com.prinenix.socialone;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * AssetTrackInfoTask
 * 
 * Reads the artist, album and year of an asset through its opened file descriptor, which it
 * closes when done.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, StreamMetadata> {
	
	private final TrackInfoCallback callback;
	
	public AssetTrackInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}
	
	@Override
	protected StreamMetadata doInBackground(AssetFileDescriptor... afds) {
		// Only the first descriptor passed in is used.
		final AssetFileDescriptor afd = afds[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// The retriever is pointed at the asset's slice of its file, by start offset and length,
		// inside this Runnable, which StreamMetadata.read gets along with the retriever.
		final StreamMetadata metadata = StreamMetadata.read(retriever, new Runnable() {
			public void run() {
				retriever.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
			}
		});
		
		// The descriptor is closed only after the metadata has been read, since the retriever
		// reads through it.
		try {
			afd.close();
		} catch (IOException e) {
			// Already closed.
		}
		
		return metadata;
	}
	
	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		callback.onTrackInfoReceived(metadata);
	}
}
