/*
 * The single-method hook through which a track info task returns its result to the screen.
 */
package com.prinenix.socialone;

/**
 * TrackInfoCallback
 * 
 * Receives the metadata read by AssetTrackInfoTask or StreamTrackInfoTask on the UI thread. The
 * metadata is null when the track could not be read.
 */
public interface TrackInfoCallback {
	void onTrackInfoReceived(StreamMetadata metadata);
}
