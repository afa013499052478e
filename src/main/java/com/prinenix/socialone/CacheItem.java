/*
 * Plain holder of one URI's cache data; its fields are package-level, so only classes in this
 * package, chiefly AudioCacheMap, change them. A new item has an empty path, is not downloaded,
 * and has progress 0 and state NONE.
 */
package com.prinenix.socialone;

/**
 * One entry of the audio cache. AudioCacheMap owns the items and changes their fields.
 */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/** The local file; empty until a path is generated for the item */
	String path = "";
	boolean downloaded;
	/** The playback position kept for the item */
	int progress;
	CacheState state = CacheState.NONE;

	/** An item that is in no cache */
	public static CacheItem empty() {
		// A fresh item on each call, so callers never share one.
		return new CacheItem();
	}

	/** Whether the item's file has been downloaded */
	public boolean isCached() {
		return downloaded;
	}

	public CacheState getState() {
		return state;
	}
}
