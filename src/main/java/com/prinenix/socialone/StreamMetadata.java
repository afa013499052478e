/*
 * Holds the artist, album and year taken from one track. read drives a MediaMetadataRetriever: the
 * caller supplies the retriever and a Runnable that sets its data source, and read runs it,
 * extracts the three keys and releases the retriever in finally. Because of that release, the
 * retriever can't be reused after the call.
 */
package com.prinenix.socialone;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * StreamMetadata
 * 
 * Artist, album and year of a track. A value the track does not hold is null.
 */
public class StreamMetadata {
	
	private final String artist;
	private final String album;
	private final String year;
	
	StreamMetadata(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
	
	/*
	 * Reads the metadata of the retriever's data source, or gives null when the source can't be
	 * read. The retriever is released either way.
	 */
	static StreamMetadata read(MediaMetadataRetriever retriever, Runnable setDataSource) {
		try {
			// setDataSource throws IllegalArgumentException or RuntimeException when the track
			// can't be opened.
			setDataSource.run();
			// extractMetadata gives null for a key the track lacks, and that null becomes the
			// field.
			return new StreamMetadata(
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
		} catch (RuntimeException e) {
			// A null result, rather than a StreamMetadata full of nulls, marks a track that could
			// not be opened at all.
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// Nothing left to free.
			}
		}
	}
	
	public String getArtist() {
		return artist;
	}
	
	public String getAlbum() {
		return album;
	}
	
	public String getYear() {
		return year;
	}
}
