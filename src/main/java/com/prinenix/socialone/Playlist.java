/*
 * Holds a playlist's metadata and tracks and moves its current-track index by shuffle and repeat
 * mode. PlaylistBuilder makes a playlist from an asset folder path and records that folder under
 * the playlist id in a static map. PlaylistExpander later builds a playlist for the same id from
 * given tracks plus resource arrays and takes the folder back from that map, so the builder must
 * run first for an id. PlaylistLoadTask writes a playlist to an app file as JSON and reads it
 * back, and a package-private constructor turns a finished load into a playlist.
 */
package com.prinenix.socialone;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, a shuffle mode and a repeat mode. A playlist is
 * built from its path, expanded from resource arrays, or loaded from the JSON file that
 * PlaylistLoadTask writes.
 */
public class Playlist {
	
	public enum PlaylistLoadMode {
		// The builder lists the audio folder's assets as tracks when it has a context to read them.
		AUTOMATIC
	}
	
	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}
	
	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}
	
	public enum AdvanceMode {
		// The user asked for the next track.
		MANUAL,
		// The current track has ended; repeat and shuffle modes decide what follows.
		AUTOMATIC
	}
	
	// Picks the next track in shuffle mode.
	private static Random random = new Random();
	
	// The audio folder of each playlist id built so far, so that an expansion of the playlist keeps
	// its folder.
	private static final Map<String, String> audioFolders = new HashMap<String, String>();
	
	/**
	 * Identifies the playlist: isSameAs compares it, and the builder and expander key the shared
	 * folder map by it.
	 */
	private final String id;
	private final String name;
	private final String author;
	private final String description;
	private final String artwork;
	private final String audioFolder;
	/**
	 * Held as given, not copied: the load-task constructor passes the task's own list and the
	 * builder and expander their new lists.
	 */
	private final List<AudioItem> elements;
	
	/**
	 * Volatile, like the modes and playback state, so a change made on one thread is seen by
	 * others; -1 is the start before any track, so a MANUAL advance gives 0.
	 */
	private volatile int currentIndex = -1;
	private volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	private volatile RepeatMode repeatMode = RepeatMode.OFF;
	private volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	
	/**
	 * Shared by the builder, the expander and the load-task constructor; modes start SEQUENTIAL
	 * and OFF, and the builder sets them afterwards.
	 */
	private Playlist(String id, String name, String author, String description, String artwork,
			String audioFolder, List<AudioItem> elements) {
		this.id = id;
		this.name = name;
		this.author = author;
		this.description = description;
		this.artwork = artwork;
		this.audioFolder = audioFolder;
		this.elements = elements;
	}
	
	/*
	 * Takes what the task has loaded. The saved current track is kept when it is still a track.
	 */
	Playlist(PlaylistLoadTask loadTask, Context context) {
		this(loadTask.id, loadTask.name, loadTask.author, loadTask.description, loadTask.artwork,
				loadTask.audioFolder, loadTask.elements);
		// Runs after this(...) has set the elements, so the saved index is checked against the
		// loaded tracks; a missing one, read as -1, or an out-of-range one leaves -1.
		if (isValidIndex(loadTask.currentIndex)) {
			currentIndex = loadTask.currentIndex;
		}
	}
	
	/*
	 * Whether the app's playlist is built from its resource arrays by Radio73799_PlaylistManager,
	 * as the app's resources say (R.bool.playlist_expandable).
	 */
	static boolean isExpandable(Context context) {
		return context.getResources().getBoolean(R.bool.playlist_expandable);
	}
	
	/*
	 * Starts a new shuffle sequence before playlists are handed to the player.
	 */
	static void prepare() {
		// Replacing the generator gives it a fresh seed, so the next shuffle sequence does not
		// continue the previous one.
		random = new Random();
	}
	
	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public String getAuthor() {
		return author;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getArtwork() {
		return artwork;
	}
	
	/*
	 * The asset folder that holds the playlist's asset tracks; an asset's URI is its file name there.
	 */
	public String getAudioFolder() {
		return audioFolder;
	}
	
	/**
	 * Returns the live list, so a change to it changes this playlist's tracks and size.
	 */
	public List<AudioItem> getElements() {
		return elements;
	}
	
	public int size() {
		return elements.size();
	}
	
	/**
	 * Valid indices run from 0 to size()-1; an empty playlist has none, so getItem, getUri and
	 * isCurrentTrack then give null or false.
	 */
	public boolean isValidIndex(int index) {
		return index >= 0 && index < elements.size();
	}
	
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? elements.get(index) : null;
	}
	
	public String getUri(int index) {
		final AudioItem item = getItem(index);
		return (item != null) ? item.getUri() : null;
	}
	
	/*
	 * -1 means no current track.
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}
	
	public void setCurrentIndex(int index) {
		// Stores any value unchecked; readers go through getItem or isValidIndex, so an
		// out-of-range index reads as no current track.
		currentIndex = index;
	}
	
	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}
	
	public boolean isCurrentTrack(int index) {
		// The validity check keeps -1 from matching when there is no current track.
		return isValidIndex(index) && index == currentIndex;
	}
	
	public int indexOfItem(AudioItem item) {
		// Linear search returning the first track that AudioItem.matches the given one, or -1;
		// later duplicates are never found.
		for (int i = 0; i < elements.size(); i++) {
			if (elements.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}
	
	public int indexOfUri(String uri) {
		// Exact, case-sensitive comparison of URIs; the first match wins and -1 means none.
		for (int i = 0; i < elements.size(); i++) {
			if (elements.get(i).getUri().equals(uri)) {
				return i;
			}
		}
		return -1;
	}
	
	/*
	 * MANUAL goes to the next track and wraps to the first. AUTOMATIC stays on the track with
	 * ONE_TRACK, picks another track at random with SHUFFLE, and otherwise goes to the next track,
	 * wrapping with ALL_TRACKS; with OFF it returns false at the end. An empty playlist returns
	 * false.
	 */
	public boolean moveToNext(AdvanceMode advanceMode) {
		final int count = elements.size();
		if (count == 0) {
			return false;
		}
		
		if (advanceMode == AdvanceMode.AUTOMATIC) {
			// ONE_TRACK repeats only when there is a current track; with none, the code falls
			// through to shuffle or to the next track.
			if (repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
				return true;
			}
			
			// A single track goes to the sequential step below, where OFF ends playback and
			// ALL_TRACKS wraps back to it.
			if (shuffleMode == ShuffleMode.SHUFFLE && count > 1) {
				if (isValidIndex(currentIndex)) {
					// Draws from the other tracks: an index at or past the current one moves up.
					final int next = random.nextInt(count - 1);
					// Example with 5 tracks and current 2: nextInt(4) gives 0 to 3, and 2 and 3
					// become 3 and 4, so each other track is equally likely and 2 never comes
					// again.
					currentIndex = (next >= currentIndex) ? next + 1 : next;
				} else {
					// With no current track any track may come first.
					currentIndex = random.nextInt(count);
				}
				return true;
			}
		}
		
		// From -1 this gives 0, so advancing with no current track starts at the first track.
		int next = currentIndex + 1;
		if (next >= count) {
			// Only an automatic advance with repeat off stops at the end, leaving currentIndex
			// unchanged; otherwise it wraps, so with 5 tracks 4 goes to 0.
			if (advanceMode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
				return false;
			}
			next = 0;
		}
		currentIndex = next;
		return true;
	}
	
	/*
	 * Goes to the previous track; from the first track, or with no current track, to the last.
	 */
	public boolean moveToPrevious() {
		final int count = elements.size();
		if (count == 0) {
			return false;
		}
		// With 5 tracks, 3 gives 2, while 0 and -1 give 4; an index above the count also gives the
		// last track.
		currentIndex = (currentIndex <= 0 || currentIndex > count) ? count - 1 : currentIndex - 1;
		return true;
	}
	
	public ShuffleMode getShuffleMode() {
		return shuffleMode;
	}
	
	public void setShuffleMode(ShuffleMode shuffleMode) {
		this.shuffleMode = shuffleMode;
	}
	
	public RepeatMode getRepeatMode() {
		return repeatMode;
	}
	
	public void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}
	
	/**
	 * Kept with the playlist for callers; no method that moves between tracks reads it.
	 */
	public void setPlaybackState(AudioService.PlaybackState playbackState) {
		this.playbackState = playbackState;
	}
	
	public AudioService.PlaybackState getPlayerState() {
		return playbackState;
	}
	
	/*
	 * The same playlist, perhaps with other tracks: the ids agree.
	 */
	public boolean isSameAs(Playlist other) {
		// Two null ids count as the same playlist.
		return other != null && ((id == null) ? other.id == null : id.equals(other.id));
	}
	
	/*
	 * The same playlist with the same tracks in the same order.
	 */
	public boolean isEqualTo(Playlist other) {
		// The size check comes first so the loop below never indexes past the end of
		// other.elements.
		if (!isSameAs(other) || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < elements.size(); i++) {
			if (!elements.get(i).matches(other.elements.get(i))) {
				return false;
			}
		}
		return true;
	}
	
	public boolean differsFrom(Playlist other) {
		// A null other always differs, because isSameAs(null) is false.
		return !isEqualTo(other);
	}
	
	/**
	 * Builds a playlist from its path: the whole path is the audio folder in the assets, and its
	 * last part is the playlist id. Name, author and description come from the app's resources.
	 */
	public static class PlaylistBuilder {
		
		/**
		 * Gives the resources for name, author and description; assetContext, set separately, is
		 * the one whose assets are listed.
		 */
		private final Context context;
		private Context assetContext;
		private String path;
		/**
		 * Left null, the build lists no assets and the playlist starts empty.
		 */
		private PlaylistLoadMode loadMode;
		/**
		 * Copied onto the built playlist; the defaults are sequential order with repeat off.
		 */
		private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		private RepeatMode repeatMode = RepeatMode.OFF;
		
		public PlaylistBuilder(Context context) {
			this.context = context;
		}
		
		public PlaylistBuilder setPath(String path) {
			this.path = path;
			return this;
		}
		
		/*
		 * The context whose assets are listed in AUTOMATIC load mode. Without it the playlist
		 * starts with no tracks, ready to be expanded.
		 */
		public PlaylistBuilder setContext(Context context) {
			this.assetContext = context;
			return this;
		}
		
		public PlaylistBuilder setLoadMode(PlaylistLoadMode loadMode) {
			this.loadMode = loadMode;
			return this;
		}
		
		public PlaylistBuilder setShuffleMode(ShuffleMode shuffleMode) {
			this.shuffleMode = shuffleMode;
			return this;
		}
		
		public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
			this.repeatMode = repeatMode;
			return this;
		}
		
		/*
		 * A playlist is found by its id, so the owner is not kept.
		 */
		public PlaylistBuilder setOwnerName(String ownerName) {
			return this;
		}
		
		/*
		 * Example: "Radio73799/radio_playlist_1" gives id "radio_playlist_1" and, with a context
		 * set, one asset track per file in that asset folder, titled by its file name.
		 */
		public Playlist build() {
			final List<AudioItem> items = new ArrayList<AudioItem>();
			if (loadMode == PlaylistLoadMode.AUTOMATIC && assetContext != null) {
				try {
					// The listed names are relative to path, and path becomes the playlist's
					// audioFolder, so a track URI is only a file name inside that folder.
					for (String file : assetContext.getAssets().list(path)) {
						// Each file becomes an ASSET track whose URI and title are the file name,
						// with an empty description and null artist, album and year.
						items.add(new AudioItem(file, file, "", AudioItem.MediaType.ASSET,
								null, null, null));
					}
				} catch (IOException e) {
					// An unreadable folder gives a playlist without tracks.
					e.printStackTrace();
				}
			}
			
			// lastIndexOf gives -1 for a path without a slash, so substring(0) makes the whole
			// path the id: "radio" gives id "radio".
			final String id = path.substring(path.lastIndexOf('/') + 1);
			// Recorded before the playlist is returned, so a later PlaylistExpander for this id
			// finds its folder; a later build with the same id replaces the entry. The map is
			// static and shared, so both writes and reads lock it.
			synchronized (audioFolders) {
				audioFolders.put(id, path);
			}
			
			final Resources resources = context.getResources();
			final Playlist playlist = new Playlist(id, resources.getString(R.string.playlist_name),
					resources.getString(R.string.playlist_author),
					resources.getString(R.string.playlist_description), null, path, items);
			// Set directly on the new object because the constructor takes no modes.
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}
	}
	
	/**
	 * Reads a playlist from, or writes one to, a private app file as JSON with the time it was
	 * written. Example: {"timestamp":1700000000000,"id":"radio_playlist_1","name":"Radio",
	 * "currentIndex":-1,"tracks":[{"uri":"http://localhost:8073/stream1","title":"One",
	 * "description":"","type":"STREAM"}]}; absent strings are null.
	 */
	public static class PlaylistLoadTask {
		
		/**
		 * load moves the state from PENDING to RUNNING and then to DONE or ERROR; CANCELLED is
		 * only ever set from outside this class.
		 */
		public enum LoadState {
			PENDING, RUNNING, DONE, ERROR, CANCELLED
		}
		
		// Set to CANCELLED from another thread to stop a load.
		volatile LoadState state = LoadState.PENDING;
		
		// When the file was written, in milliseconds since the epoch.
		long timestamp;
		
		// The playlist to write.
		private final Playlist playlist;
		
		// What load read.
		private String id;
		private String name;
		private String author;
		private String description;
		private String artwork;
		private String audioFolder;
		/**
		 * Stays -1, the no-track value, when the file has no currentIndex.
		 */
		private int currentIndex = -1;
		/**
		 * Filled by load in file order and handed to the Playlist constructor without copying.
		 */
		private final List<AudioItem> elements = new ArrayList<AudioItem>();
		
		/**
		 * A task made this way has no playlist and serves only load; write reads the playlist
		 * field.
		 */
		PlaylistLoadTask() {
			this(null);
		}
		
		PlaylistLoadTask(Playlist playlist) {
			this.playlist = playlist;
		}
		
		boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}
		
		/*
		 * Throws FileNotFoundException when the app has no such file, and IOException when it is
		 * not a saved playlist. A cancel while the file is read leaves the task empty.
		 */
		void load(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			// The whole file is gathered in memory first because JSONObject parses the complete
			// text, decoded here as UTF-8 in one piece.
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final InputStream in = context.openFileInput(filename);
			try {
				final byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, count);
				}
			} finally {
				// Closed even when a read throws, and that IOException then reaches the caller.
				in.close();
			}
			// The state then stays CANCELLED rather than DONE; a cancel during parsing is not
			// noticed.
			if (isCancelled()) {
				return;
			}
			
			try {
				final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				// timestamp, id, tracks and each track's uri and type are required: getLong,
				// getString and getJSONArray throw JSONException when any is missing. The other
				// fields fall back to null or -1.
				timestamp = json.getLong("timestamp");
				id = json.getString("id");
				name = json.optString("name", null);
				author = json.optString("author", null);
				description = json.optString("description", null);
				artwork = json.optString("artwork", null);
				audioFolder = json.optString("audioFolder", null);
				currentIndex = json.optInt("currentIndex", -1);
				final JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					final JSONObject track = tracks.getJSONObject(i);
					elements.add(new AudioItem(track.getString("uri"),
							track.optString("title", null),
							track.optString("description", null),
							AudioItem.MediaType.from(track.getString("type")),
							track.optString("artist", null),
							track.optString("album", null),
							track.optString("year", null)));
				}
			} catch (JSONException e) {
				// Fields and tracks read before the failure keep their values; the state marks the
				// task as failed.
				state = LoadState.ERROR;
				throw new IOException("Not a saved playlist: " + filename, e);
			}
			state = LoadState.DONE;
		}
		
		/*
		 * Writes the playlist with the current time as its timestamp.
		 */
		void write(DataOutputStream out) throws IOException {
			// Kept on the task as well as in the file, so the caller can read when this write
			// happened.
			timestamp = System.currentTimeMillis();
			try {
				final JSONArray tracks = new JSONArray();
				// In org.json a put with a null value removes the key, so null strings are left
				// out of the file and load reads them back as null through its optString
				// fallbacks.
				for (AudioItem item : playlist.elements) {
					tracks.put(new JSONObject()
							.put("uri", item.getUri())
							.put("title", item.getTitle())
							.put("description", item.getDescription())
							.put("type", item.getMediaType().name())
							.put("artist", item.getArtist())
							.put("album", item.getAlbum())
							.put("year", item.getYear()));
				}
				final JSONObject json = new JSONObject()
						.put("timestamp", timestamp)
						.put("id", playlist.id)
						.put("name", playlist.name)
						.put("author", playlist.author)
						.put("description", playlist.description)
						.put("artwork", playlist.artwork)
						.put("audioFolder", playlist.audioFolder)
						.put("currentIndex", playlist.currentIndex)
						.put("tracks", tracks);
				// Only the JSON bytes are written, with no length prefix, since load reads the
				// file to its end.
				out.write(json.toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				// Wrapped so that callers handle one exception type for JSON and I/O failures
				// alike.
				throw new IOException(e);
			}
		}
	}
	
	/**
	 * Builds a playlist from the tracks it is given and the tracks named by resource arrays (one
	 * entry per track in each). cancel may come from another thread; build then returns null.
	 */
	public static class PlaylistExpander {
		
		/**
		 * cancel can move any state to CANCELLED; build moves PENDING through RUNNING to DONE.
		 */
		private enum State {
			PENDING, RUNNING, DONE, CANCELLED
		}
		
		/**
		 * Volatile so a cancel from another thread is seen by the loop in build.
		 */
		private volatile State state = State.PENDING;
		
		/**
		 * Looked up in the shared folder map at build time, so it must be the id a PlaylistBuilder
		 * gave.
		 */
		private final String id;
		/**
		 * Copied into a new list at build time, so the given list is never changed.
		 */
		private final List<AudioItem> elements;
		private String name;
		private String author;
		private String description;
		private String artwork;
		/**
		 * Four parallel arrays read at the same index; the length of files decides how many tracks
		 * are added, so the other arrays must be at least as long.
		 */
		private String[] files;
		private String[] titles;
		private String[] descriptions;
		private String[] types;
		
		public PlaylistExpander(String id, List<AudioItem> elements) {
			this.id = id;
			this.elements = elements;
		}
		
		public PlaylistExpander withName(String name) {
			this.name = name;
			return this;
		}
		
		public PlaylistExpander withAuthor(String author) {
			this.author = author;
			return this;
		}
		
		public PlaylistExpander withDescription(String description) {
			this.description = description;
			return this;
		}
		
		public PlaylistExpander withArtwork(String artwork) {
			this.artwork = artwork;
			return this;
		}
		
		/*
		 * Types are "stream", "file" or "asset"; an asset's file is its name in the audio folder.
		 */
		public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			return this;
		}
		
		public Playlist build() {
			if (isCancelled()) {
				return null;
			}
			state = State.RUNNING;
			// Given tracks come first and array tracks after them in array order: 2 given tracks
			// and 3 array entries give indices 0 to 1 and 2 to 4.
			final List<AudioItem> items = new ArrayList<AudioItem>(elements);
			for (int i = 0; i < files.length; i++) {
				// Checked before each track, so a cancel stops the loop, the state stays CANCELLED
				// and no playlist is made.
				if (isCancelled()) {
					return null;
				}
				// Array tracks get no artist, album or year.
				items.add(new AudioItem(files[i], titles[i], descriptions[i],
						AudioItem.MediaType.from(types[i]), null, null, null));
			}
			// From this point on, a cancel no longer stops build from returning a playlist.
			state = State.DONE;
			// With no folder recorded for the id, the new playlist's audioFolder is null.
			synchronized (audioFolders) {
				// The folder that a builder gave this id; the playlist to expand was built first.
				return new Playlist(id, name, author, description, artwork, audioFolders.get(id), items);
			}
		}
		
		public boolean isPending() {
			return state == State.PENDING;
		}
		
		public boolean isRunning() {
			return state == State.RUNNING;
		}
		
		public boolean isCancelled() {
			return state == State.CANCELLED;
		}
		
		public void cancel() {
			state = State.CANCELLED;
		}
	}
}
