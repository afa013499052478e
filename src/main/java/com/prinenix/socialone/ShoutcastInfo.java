/*
 * Holds one snapshot of a Shoutcast v1 server's stats as seven immutable values. ShoutcastInfoTask
 * builds it with parse from the stats page with its tags stripped. When the fetch or the parse
 * fails, it falls back to the shared empty instance, so callers tell a failed fetch from a real
 * one by comparing with empty() by identity.
 */
package com.prinenix.socialone;

/**
 * ShoutcastInfo
 * 
 * A Shoutcast v1 server's stats, as its 7.html page gives them:
 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate, song title.
 */
public class ShoutcastInfo {
	
	// Callers compare with this instance by identity.
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");
	
	private final int currentListeners;
	private final int status;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	private final String songTitle;
	
	ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}
	
	/*
	 * The info given when the server has none.
	 */
	public static ShoutcastInfo empty() {
		// This is the same object on every call. A server that really reports all zeros and an
		// empty title still parses into a separate object, so it doesn't match this one.
		return EMPTY;
	}
	
	/*
	 * Parses the comma separated stats line. The song title comes last and may hold commas.
	 * Throws NumberFormatException or ArrayIndexOutOfBoundsException on anything else.
	 */
	static ShoutcastInfo parse(String stats) {
		// The limit of 7 keeps every comma after the sixth inside fields[6]. For example
		// "3,1,10,100,5,128,Song, Part 2" gives current 3, status 1, peak 10, max 100, unique 5,
		// bitrate 128 and title "Song, Part 2". With fewer than six commas, fields[6] is out of
		// range.
		final String[] fields = stats.split(",", 7);
		
		// trim drops the spaces around each number, which parseInt would reject.
		return new ShoutcastInfo(Integer.parseInt(fields[0].trim()),
				Integer.parseInt(fields[1].trim()),
				Integer.parseInt(fields[2].trim()),
				Integer.parseInt(fields[3].trim()),
				Integer.parseInt(fields[4].trim()),
				Integer.parseInt(fields[5].trim()),
				fields[6].trim());
	}
	
	public String getSongTitle() {
		return songTitle;
	}
	
	/*
	 * 1 when the source is connected, 0 when not.
	 */
	public int getStatus() {
		return status;
	}
	
	public int getCurrentListeners() {
		return currentListeners;
	}
	
	public int getUniqueListeners() {
		return uniqueListeners;
	}
	
	public int getPeakListeners() {
		return peakListeners;
	}
	
	public int getMaxListeners() {
		return maxListeners;
	}
	
	public int getBitrate() {
		return bitrate;
	}
}
