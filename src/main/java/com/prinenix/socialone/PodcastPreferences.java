/*
 * Static-only settings holder whose one query ignores its context and returns a fixed player type.
 */
package com.prinenix.socialone;

import android.content.Context;

/**
 * PodcastPreferences
 * 
 * Playback settings.
 */
public final class PodcastPreferences {
	
	private PodcastPreferences() {
	}
	
	/*
	 * Returns the player type. Nothing lets the user pick another one, so it is always STREAM.
	 */
	public static PlayerType getPlayerType(final Context context) {
		return PlayerType.STREAM;
	}
}
