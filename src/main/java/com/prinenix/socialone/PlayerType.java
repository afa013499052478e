/*
 * Single-value enum of player kinds; PodcastPreferences always returns STREAM.
 */
package com.prinenix.socialone;

/**
 * PlayerType
 * 
 * The kind of player used for playback.
 */
public enum PlayerType {
	STREAM
}
