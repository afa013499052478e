/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. Each step sets a PlaylistStatus through setStatus, which
 * keeps it in a field and also commits it to shared preferences, so other components can poll it
 * with getStatus and the is* helpers. A loaded or expanded playlist replaces the static
 * currentPlaylist, and the expand and save actions read that same field as their input, so a load
 * (or setCurrentPlaylist) has to come first. Cancel requests are handled in onStartCommand on the
 * main thread; they set flags that the worker thread checks when a step finishes.
 */
package com.prinenix.socialone;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio73799_PlaylistManager extends IntentService {
	
	/**
	 * Actions accepted by onHandleIntent; CANCEL is also acted on in onStartCommand before it is
	 * queued.
	 */
	public static final String ACTION_LOAD_PLAYLIST = "com.prinenix.socialone.Radio73799.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = "com.prinenix.socialone.Radio73799.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = "com.prinenix.socialone.Radio73799.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.prinenix.socialone.Radio73799.PlaylistManager.action.CANCEL";
	
	/**
	 * Sent with CATEGORY_DEFAULT. LOADED and SAVED carry EXTRA_FILENAME, EXPANDED carries
	 * EXTRA_PLAYLIST_ID, and NOT_LOADED and ERROR carry the status name in EXTRA_STATUS.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.prinenix.socialone.Radio73799.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.prinenix.socialone.Radio73799.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.prinenix.socialone.Radio73799.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.prinenix.socialone.Radio73799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.prinenix.socialone.Radio73799.PlaylistManager.broadcast.ERROR";
	
	/**
	 * When absent, MAX_AGE_MILLISECS defaults to one day and the four resource ids default to 0.
	 */
	public static final String EXTRA_FILENAME = "com.prinenix.socialone.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.prinenix.socialone.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.prinenix.socialone.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.prinenix.socialone.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prinenix.socialone.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.prinenix.socialone.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prinenix.socialone.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.prinenix.socialone.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.prinenix.socialone.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Shared-preferences file and key under which setStatus stores the status name for getStatus.
	 */
	public static final String PREF_FILENAME = "com.prinenix.socialone.Radio73799.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives this service instance; load and expand write it, and expand and save
	 * read it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent runs on the worker thread; savePlaylist also reuses loadTask for its write.
	 */
	private volatile Playlist.PlaylistLoadTask loadTask;
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio73799_PlaylistManager() {
		super("Radio73799_PlaylistManager");
	}
	
	/**
	 * Use this method only if you already have a Playlist object and you want to set it as the current playlist for this app.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save stores its own task in loadTask, so nothing is cancelled while status is SAVING;
		// otherwise only pending or running load tasks are marked cancelled.
		if (status != PlaylistStatus.SAVING && loadTask != null) {
			if ((loadTask.state == Playlist.PlaylistLoadTask.LoadState.PENDING) ||
				(loadTask.state == Playlist.PlaylistLoadTask.LoadState.RUNNING)) {
				loadTask.state = Playlist.PlaylistLoadTask.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * This method is called before each invocation of onHandleIntent. We use it to handle a cancel request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread while a queued request may still be running, so cancel
			// takes effect at once instead of waiting its turn in the queue.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistLoadTask.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL still gets queued by super; onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancelled load reports an
					// error even if a playlist was read, and currentPlaylist stays unchanged.
					if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					} else {
						// Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
						// the task ended in its ERROR state; receivers read it from EXTRA_STATUS.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Local snapshot, so the input stays fixed even if currentPlaylist is replaced
				// during expansion.
				final Playlist toExpand = currentPlaylist;
				if (toExpand != null) {
					final String playlistId = toExpand.getId();
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename still reads the flag,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.getId());
						// Reported once: nothing below runs for this request.
						return;
					} else if (toExpand != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so onStartCommand and onDestroy can cancel it
							// while build runs.
							expander = new Playlist.PlaylistExpander(toExpand.getId(), toExpand.getElements());
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copy the attributes of the current playlist, then add the tracks from the resource arrays.
								expandedPlaylist = expander.withName(toExpand.getName())
										.withAuthor(toExpand.getAuthor())
										.withDescription(toExpand.getDescription())
										.withArtwork(toExpand.getArtwork())
										.withTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// Checked before the result, so a cancel during build reports
					// CANCELLED_EXPANDING and the built playlist is dropped.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
						sendBroadcast(broadcastIntent);
						// The EXPANDED broadcast goes out first, so receivers can see it followed
						// by SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist, so the error broadcast carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
			    final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; a null one makes savePlaylist report
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
	
	/**
	 * Set only by CANCEL in onStartCommand; read by the load and expand branches.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Returns the playlist only when the file loads without cancel or error and is fresh enough.
	 * Otherwise it returns null, with status set to STALE, NOT_FOUND or ERROR_LOADING, or left as
	 * it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		loadTask = new Playlist.PlaylistLoadTask();
		if (loadTask != null) {
			try {
				// The time is taken before loading, so how long the load takes does not add to the
				// age.
				final long now = System.currentTimeMillis();
				loadTask.load(this, filename);
				if (!loadTask.isCancelled() && loadTask.state != Playlist.PlaylistLoadTask.LoadState.ERROR) {
					final long ageMillisecs = now - loadTask.timestamp;
					// A max age of 0 or less turns the check off, and a negative age (timestamp in
					// the future) counts as stale. Example: with a max of 86,400,000 and a
					// timestamp one hour back, the age is 3,600,000, so the result is FRESH; a
					// timestamp two days back gives STALE.
					if ((maxAgeMillisecs <= 0) || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						loadedPlaylist = new Playlist(loadTask, this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// Caught before IOException, its superclass, so a missing file reports NOT_FOUND
				// instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	/**
	 * Writes the playlist to the app-private file through a load task built from it, then
	 * broadcasts SAVED; bad input or an I/O failure sets ERROR_SAVING and broadcasts ERROR.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces loadTask; because status is SAVING, onDestroy will not cancel it mid-write.
		loadTask = new Playlist.PlaylistLoadTask(playlist);
		if (loadTask != null) {
			try {
				loadTask.state = Playlist.PlaylistLoadTask.LoadState.RUNNING;
				DataOutputStream out = null;
				try {
					// MODE_PRIVATE replaces any existing file of that name.
					out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
					loadTask.write(out);
					loadTask.state = Playlist.PlaylistLoadTask.LoadState.DONE;
				} catch (IOException ioe) {
					// Marks the task, then rethrows so the outer catch reports the failure.
					loadTask.state = Playlist.PlaylistLoadTask.LoadState.ERROR;
					throw ioe;
				} finally {
					if (out != null) {
						// Flush sits in try/finally so close still runs if flush throws; either
						// failure reaches the outer catch.
						try {
							out.flush();
						} finally {
							out.close();
						}
					}
				}
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * commit writes synchronously, so getStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Returns the value of PREF_STATUS if this key exists in the SharedPreferences specified by PREF_FILENAME. Otherwise, PlaylistStatus.UNKNOWN is returned.
	 * @see Radio73799_PlaylistManager#PREF_FILENAME
	 * @see Radio73799_PlaylistManager#PREF_STATUS
	 * 
	 * @param contextWrapper
	 * @return status The status of the most recent playlist load/expansion operation.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * These read the persisted status, not the field, so they work without a running service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Status is always included; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
}
