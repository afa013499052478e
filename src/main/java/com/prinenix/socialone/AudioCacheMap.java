/*
 * Keeps one CacheItem per audio URI in a concurrent map. Setters create the item on first use
 * through obtain, while getters fall back to a fresh empty item and do not store it. Status
 * changes go to a single listener, which is neither written nor parcelled. write and read define
 * one byte form, used both for the cache file and inside the parcel. Download file names are built
 * from the URI's hash and its last path segment, under the app cache folder.
 */
package com.prinenix.socialone;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: a CacheItem for each audio URI. It travels to AudioCacheSaver and back from
 * AudioCacheLoader inside intents, and those services keep it in an app file through write and
 * read. The listener is not carried along; AudioCacheService sets it again on a loaded map.
 */
public class AudioCacheMap implements CacheHelper, Parcelable {

	/** The map that stands for "no cache" */
	public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

	// The refresh task of Radio73799 reads and changes items on its own thread.
	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	/**
	 * Holds one listener only; setListener replaces it, and while it is null status changes go
	 * unheard.
	 */
	private CacheListener listener;

	public AudioCacheMap() {
	}

	/** The item for the URI, made when the URI has none yet */
	private CacheItem obtain(final String from) {
		// Example: setProgress on a new URI stores a fresh item with path "", state NONE and the
		// given progress.
		CacheItem item = items.get(from);
		if (item == null) {
			item = new CacheItem();
			items.put(from, item);
		}
		return item;
	}

	@Override
	public String getCachePath() {
		// The folder "audio" in the app's cache dir. The app Context is the one that
		// ActivityInitializer handed to ConnectionUtils.
		return new File(ConnectionUtils.getContext().getCacheDir(), "audio").getPath();
	}

	@Override
	public CacheItem getItem(final String from) {
		final CacheItem item = items.get(from);
		// The empty item is new on each call and not stored, so changing it leaves the map alone
		// and hasItem stays false.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public boolean hasItem(final String from) {
		return items.containsKey(from);
	}

	@Override
	public boolean isCached(final String from) {
		return getItem(from).isCached();
	}

	@Override
	public void setDownloaded(final String from, final boolean downloaded) {
		obtain(from).downloaded = downloaded;
	}

	@Override
	public void setProgress(final String from, final int progress) {
		obtain(from).progress = progress;
	}

	@Override
	public CacheItem.CacheState getStatus(final String from) {
		return getItem(from).getState();
	}

	/** The listener hears of the new status only when it differs from the old one */
	@Override
	public void setStatus(final String from, final CacheItem.CacheState status) {
		final CacheItem item = obtain(from);
		// Example: setting DOWNLOADING twice in a row calls the listener once.
		if (item.state != status) {
			item.state = status;
			if (listener != null) { listener.onStatusChanged(from, status); }
		}
	}

	@Override
	public void setStatusAndProgress(final String from, final int progress, final CacheItem.CacheState status) {
		// Progress is set before status, so a listener told of the new status already sees the new
		// progress.
		setProgress(from, progress);
		setStatus(from, status);
	}

	@Override
	public void setPath(final String from, final String path) {
		obtain(from).path = path;
	}

	@Override
	public String getFilePath(final String from) {
		return getItem(from).path;
	}

	/** FileDownloader writes to this file, TO_PATH + ".part", and renames it when done */
	@Override
	public String getTempPath(final String from) {
		// An item with no path yields just ".part", since getFilePath then returns the empty
		// default.
		return getFilePath(from) + ".part";
	}

	@Override
	public String generatePath(final String from) {
		// The hash keeps apart files that have the same name at different addresses.
		return new File(getCachePath(), Integer.toHexString(from.hashCode()) + "_"
				+ Uri.parse(from).getLastPathSegment()).getPath();
	}

	@Override
	public void setListener(final CacheListener listener) {
		this.listener = listener;
	}

	/** Writes the items, as AudioCacheSaver keeps them in its file */
	void write(final DataOutputStream out) throws IOException {
		// The count comes first so read knows how many entries follow; each entry is key, path,
		// downloaded flag, progress, then state name, the order read expects.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.path);
			out.writeBoolean(item.downloaded);
			out.writeInt(item.progress);
			out.writeUTF(item.state.name());
		}
	}

	/**
	 * Reads a map written by write. A file that is not such a map ends in an IOException or, for an
	 * unknown status name, an IllegalArgumentException.
	 */
	static AudioCacheMap read(final DataInputStream in) throws IOException {
		final AudioCacheMap map = new AudioCacheMap();
		// A negative count reads no entries, and a stream that ends early throws EOFException,
		// which is an IOException.
		final int count = in.readInt();
		for (int i = 0; i < count; i++) {
			// obtain stores each item under its URI, so a URI repeated in the stream overwrites
			// the fields of its earlier entry.
			final CacheItem item = map.obtain(in.readUTF());
			item.path = in.readUTF();
			item.downloaded = in.readBoolean();
			item.progress = in.readInt();
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/** The parcel holds the map in the same form as the cache file: the bytes of write */
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			write(new DataOutputStream(bytes));
		} catch (IOException e) {
			// Writing to a byte array does not fail.
			throw new IllegalStateException(e);
		}
		// writeByteArray stores the length with the bytes, which is how createByteArray gets back
		// the same array.
		dest.writeByteArray(bytes.toByteArray());
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(final Parcel source) {
			try {
				return read(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
			} catch (IOException e) {
				// A parcel that does not hold these bytes fails with IllegalStateException.
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(final int size) {
			return new AudioCacheMap[size];
		}
	};
}
