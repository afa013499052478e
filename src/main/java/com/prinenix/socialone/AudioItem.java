/*
 * Holds the fixed fields of one playlist track and carries them between components as a
 * Parcelable. The media type decides how AudioService opens the track and whether it can be cached
 * or shared. matches compares tracks by URI and type only. One shared EMPTY item, with empty URI,
 * title and description, stands for no track.
 */
package com.prinenix.socialone;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a stream, a remote file or an asset in the playlist's audio folder.
 */
public class AudioItem implements Parcelable {
	
	/*
	 * How a track is reached. The names match the type strings of R.array.Radio73799_track_types
	 * ("stream", "file", "asset") in upper case.
	 */
	public enum MediaType {
		STREAM, FILE, ASSET;
		
		public boolean isStream() {
			return this == STREAM;
		}
		
		/*
		 * Example: "asset" gives ASSET. An unknown type throws IllegalArgumentException.
		 */
		static MediaType from(String type) {
			// Locale.US keeps the case mapping the same whatever the device locale.
			return valueOf(type.toUpperCase(Locale.US));
		}
	}
	
	/**
	 * Its type is FILE, and its artist, album and year are null.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", MediaType.FILE, null, null, null);
	
	private final String uri;
	private final String title;
	private final String description;
	private final MediaType mediaType;
	private final String artist;
	private final String album;
	private final String year;
	
	AudioItem(String uri, String title, String description, MediaType mediaType,
			String artist, String album, String year) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.mediaType = mediaType;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
	
	/*
	 * The item that stands for no track. It matches no real track, whose URI is never empty.
	 */
	static AudioItem empty() {
		return EMPTY;
	}
	
	public String getUri() {
		return uri;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getDescription() {
		return description;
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
	
	public MediaType getMediaType() {
		return mediaType;
	}
	
	public boolean isAsset() {
		return mediaType == MediaType.ASSET;
	}
	
	/*
	 * Only a remote file can be downloaded into the audio cache.
	 */
	public boolean isCacheable() {
		return mediaType == MediaType.FILE
				&& (uri.startsWith("http://") || uri.startsWith("https://"));
	}
	
	/*
	 * An asset's URI is a path inside the app, so it means nothing to anyone it is shared with.
	 */
	public boolean hasShareableUri() {
		return !isAsset();
	}
	
	/*
	 * Two items are the same track when their URI and media type agree; titles may differ.
	 */
	public boolean matches(AudioItem other) {
		return other != null && mediaType == other.mediaType && uri.equals(other.uri);
	}
	
	static boolean isSame(AudioItem first, AudioItem second) {
		// Two nulls count as the same track; a null and an item do not.
		return (first == null) ? (second == null) : first.matches(second);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// The type is written as its name and comes back through valueOf, so the write order here
		// and the read order in CREATOR must stay in step.
		out.writeString(mediaType.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}
	
	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Fields are read in the order writeToParcel wrote them, which works because Java
			// evaluates arguments from left to right.
			return new AudioItem(in.readString(), in.readString(), in.readString(),
					MediaType.valueOf(in.readString()), in.readString(), in.readString(),
					in.readString());
		}
		
		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
