/*
 * Declares the cache operations, each keyed by the audio URI string, that AudioCacheMap carries
 * out on its items, plus one listener for status changes.
 */
package com.prinenix.socialone;

/**
 * The audio cache as its users see it: one CacheItem per audio URI, with the item's local file,
 * download flag, playback progress and status. AudioCacheService and AudioCacheMap implement it.
 */
public interface CacheHelper {

	/** Told of every change of an item's status */
	public interface CacheListener {
		void onStatusChanged(String from, CacheItem.CacheState status);
	}

	/** The folder that holds the cached files */
	String getCachePath();

	/** The item for the URI, or CacheItem.empty() when there is none */
	CacheItem getItem(String from);

	/**
	 * Whether the URI has an item at all, downloaded or not.
	 */
	boolean hasItem(String from);

	/** Whether the URI's file has been downloaded into the cache */
	boolean isCached(String from);

	void setDownloaded(String from, boolean downloaded);

	void setProgress(String from, int progress);

	CacheItem.CacheState getStatus(String from);

	void setStatus(String from, CacheItem.CacheState status);

	/**
	 * Progress and status in one call; AudioCacheMap sets the progress first, before the listener
	 * hears of the status.
	 */
	void setStatusAndProgress(String from, int progress, CacheItem.CacheState status);

	void setPath(String from, String path);

	/** The local file of the URI, empty when it has none */
	String getFilePath(String from);

	/** Where the URI's file is written while it downloads */
	String getTempPath(String from);

	/** A new path under the cache folder for the URI's file */
	String generatePath(String from);

	void setListener(CacheListener listener);
}
