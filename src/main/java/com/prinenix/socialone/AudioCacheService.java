package com.prinenix.socialone;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.prinenix.socialone.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Service that owns the audio cache and answers CacheHelper calls by passing them to it. Saving
 * and loading run in the AudioCacheSaver and AudioCacheLoader services, and their results come
 * back through the receivers registered in onCreate. Every change is re-broadcast under
 * AudioCache.broadcast actions.
 */
public class AudioCacheService 
	extends Service 
	implements CacheHelper 
{

	// The savingFileName is the filename that's CURRENTLY being saved
	private String savingFileName;
	private boolean saving;
	// The loadingFileName is the filename that is CURRENTLY being loaded
	private String loadingFileName;
	private boolean loading;
	/**
	 * Name of the cache file that was last loaded successfully. It is empty until the first LOADED
	 * result, and while empty, onDestroy and switchCache have no file to save to.
	 */
	private String loadedFileName = "";

	/**
	 * A load waiting for the current save to finish; empty means none is waiting. Any save result
	 * (SAVED, CANCELLED or ERROR) for the pending file starts it.
	 */
	private String queuedLoadName = "";
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	private final Handler handler = new Handler();

	private CacheHelper cache = new AudioCacheMap();
	
	/** A listener that will be notified of any changes to the cache */
	private CacheHelper.CacheListener listener;

	@Override
	public void onCreate() {
		
		// A replaced or empty cache is swapped for a new map so that the listener below always has
		// a real target.
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY_CACHE) {
			this.cache = new AudioCacheMap();
		}
		
		// Status changes both go out as a broadcast and reach the listener set through
		// setListener. The same wrapper has to be installed again on every map that a load brings
		// in.
		this.cache.setListener( new CacheListener(){
			@Override
			public final void onStatusChanged(final String audioId, final CacheItem.CacheState status) {
				
				// Broadcast the change of status
				broadcastStatusChange(audioId, status);
				
				if (listener != null) { listener.onStatusChanged(audioId, status); }
				
			}
		});
		
		// Register the receiver
		if (this.downloaderReceiver == null) {
			
			IntentFilter filter = 
				new IntentFilter( "com.prinenix.socialone.FileDownloader.broadcast.DOWNLOADED" );
			filter.addAction( "com.prinenix.socialone.FileDownloader.broadcast.DOWNLOADING" );
			filter.addAction( "com.prinenix.socialone.FileDownloader.broadcast.CANCELLED" );
			filter.addAction( "com.prinenix.socialone.FileDownloader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			this.downloaderReceiver = new FileDownloaderReceiver();
			
			if (this.downloaderReceiver != null) {
				this.registerAppReceiver( this.downloaderReceiver, filter);
			}
		}
		
		// Register the saver
		if (this.saverReceiver == null) {
			
			IntentFilter filter = 
				new IntentFilter( "com.prinenix.socialone.AudioCacheSaver.broadcast.SAVED");
			filter.addAction( "com.prinenix.socialone.AudioCacheSaver.broadcast.CANCELLED" );
			filter.addAction( "com.prinenix.socialone.AudioCacheSaver.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			this.saverReceiver = new AudioCacheSaverReceiver();
			
			if (this.saverReceiver != null) {
				this.registerAppReceiver( this.saverReceiver, filter);
				this.saving = false;
				this.savingFileName = "";
			}
			
		}
		
		// Register the loader
		if (this.loaderReceiver == null) {
			
			IntentFilter filter = 
				new IntentFilter( "com.prinenix.socialone.AudioCacheLoader.broadcast.LOADED" );
			filter.addAction("com.prinenix.socialone.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.prinenix.socialone.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			
			if (this.loaderReceiver != null) {
				this.registerAppReceiver( this.loaderReceiver, filter);
				this.loading = false;
				this.loadingFileName = "";
			}
			
		}
		
	}

	/**
	 * Registers a receiver that only accepts broadcasts sent from within this application
	 * @param receiver the receiver to register
	 * @param filter the intent filter for the receiver
	 */
	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
		// On Android 13 and newer the receiver is registered as not exported, so it only gets
		// broadcasts from this app. Older versions have no such flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver( receiver, filter, Context.RECEIVER_NOT_EXPORTED );
		} else {
			this.registerReceiver( receiver, filter );
		}
	}


	@Override
	public int onStartCommand( final Intent intent, final int flags, final int startId ) { 
		
		final String action = intent.getAction();
		
		if (action.equals( "com.prinenix.socialone.AudioCache.action.START" )) {
			// We have already handled START in the onCreate() method
		} else
			
		if (action.equals( "com.prinenix.socialone.AudioCache.action.SAVE_CACHE")) {
			
			// Check whether we have a filename
			String filename = intent.getStringExtra("com.prinenix.socialone.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to the default cache file. LOAD_CACHE
			// does the same.
			if (filename == null || filename.length() == 0) {
				// if not, use default
				filename = "com.prinenix.socialone_cache.dat"; 
			}
			
			// save the cache
			this.saveCache( filename );
		} else
			
		if (action.equals( "com.prinenix.socialone.AudioCache.action.LOAD_CACHE")) {
			
			// Check whether a filename is included
			String filename = intent.getStringExtra("com.prinenix.socialone.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				// if not, use default
				filename = "com.prinenix.socialone_cache.dat"; 
			}
			
			this.loadCache( filename );
		} else
			
		if (action.equals( "com.prinenix.socialone.AudioCache.action.SET_ITEM")) {
			
		} else
			
		if (action.equals( "com.prinenix.socialone.AudioCache.action.DOWNLOAD")) {
		
			// A missing FROM_URI extra arrives as null, and downloadAudio then returns false.
			// OVERWRITE and AUTOPLAY default to false.
			final String from = intent.getStringExtra("com.prinenix.socialone.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.prinenix.socialone.extra.OVERWRITE", false);
			final boolean autoPlay = intent.getBooleanExtra("com.prinenix.socialone.extra.AUTOPLAY", false);

			this.downloadAudio( from, overwrite, autoPlay);
			
			
		} else 
			
		if (action.equals( "com.prinenix.socialone.AudioCache.action.DELETE")) {
			
			final String from = intent.getStringExtra("com.prinenix.socialone.extra.FROM_URI");
			this.deleteAudio(from);
		}

		
		
		// If the process is killed, the service is not restarted on its own. It only runs again on
		// the next explicit start, so onStartCommand gets a real intent.
		return Service.START_NOT_STICKY;		
	}

	/**
	 * Saves the cache
	 * @param filename the name of the saved cache
	 */
	private void saveCache( final String filename ) {
		
		// check that we don't already have an AudioCacheSaver running that's saving to the same file
		if (filename != null && filename.length() > 0 && this.cache != null) {
			// A second save to the file already being saved is dropped. savingFileName goes back
			// to empty when a result arrives, so the same name can be saved again after that.
			if (!filename.equals(this.savingFileName)) {
				
				// Create a new AudioCacheSaver from within here
				Intent intent = new Intent(this, AudioCacheSaver.class); 
				// the AudioCacheMap is Parcelable so can be put into the intent 
				intent.putExtra("com.prinenix.socialone.extra.AUDIO_CACHE", (AudioCacheMap)this.cache );
				intent.putExtra("com.prinenix.socialone.extra.FILENAME", filename );

				// Set the status
				this.saving = true;
				this.savingFileName = filename;
				// Tell the service to start the task
				this.startService(intent);
			}			
		}
		
	}
	
	/**
	 * Loads the cache
	 * @param filename the name of the saved cache to load
	 */
	final void loadCache( final String filename) { 
		if (filename != null && filename.length() > 0 && this.cache != null) {
			// Same rule as for saving: a second request for the file already loading is ignored
			// until its result arrives.
			if (!filename.equals(this.loadingFileName)) {
				// Create a new AudioCacheLoader from within here
				Intent intent = new Intent(this, AudioCacheLoader.class); 
				
				intent.putExtra("com.prinenix.socialone.extra.FILENAME", filename );

				// Set the status
				this.loading = true;
				this.loadingFileName = filename;
				// Tell the service to start the task
				this.startService(intent);			
				
				// The queued name is cleared once that load has actually started, so a later save
				// result does not load it twice.
				if (filename.equals( this.queuedLoadName )) {
					this.queuedLoadName = "";
				}
				
			}
		}		
	}
	
	/**
	 * This will start a save and load switch, which will place the resulted loaded cache into
	 * the AudioCacheService.
	 * @param loadName the name of the cache to load
	 */
	public final void switchCache( final String loadName ) {
		// Three cases. With nothing loaded yet, the file is loaded straight away. With a different
		// file loaded, the new name is queued and the current file is saved first, and the load
		// starts when the save reports back. With the same file loaded, only the queue is cleared.
		if (loadName != null && loadName.length() > 0) {
			// check to see if we have a currently loaded filename. If not, we can just load the file
			if (this.loadedFileName == null || this.loadedFileName.length() == 0) {
				loadCache(loadName);
			} else {
				// check to see if the filenames are not equal
				if (!loadName.equals( this.loadedFileName )) {
					// queue up the load name, it is loaded once the current cache has been saved
					this.queuedLoadName = loadName;
					// save to the currently loaded cache name
					this.saveCache(this.loadedFileName);
				} else {
					// we have the same name, so reset queue loaded name				
					this.queuedLoadName = "";
				}
			}
		}
	}
	
	/**
	 * This is a convenience method for adding into and downloading an audio file into the internal cache
	 * and starting the download immediately. 
	 * @param from the URI of the audio file
	 * @param overwrite whether to download again even if the file is already cached
	 * @param autoPlay whether the receivers should start playback once the file is available
	 */
	public final boolean downloadAudio(final String from, final boolean overwrite, final boolean autoPlay) {
		
		if (this.cache == null) { return false; }		

		// Returns false when there is no cache, the URI is empty, or the device is offline.
		// Returns true when the file is already present or a download has been started.
		if (from == null || from.length() == 0) {  return false; }
		
		// Check whether it's already in the cache
		if (!overwrite && this.cache.isCached(from)) {
			
			// Is it already saved on the device ?
			final String to = this.cache.getFilePath(from);
			// An entry can be marked cached while its file is missing from disk. In that case the
			// code falls through and downloads again.
			if (new File(to).exists()) {
                
            	// Set the status to ready
            	this.cache.setStatus(from, CacheItem.CacheState.READY);
            	
                // broadcast that the file is already in the cache
            	Intent intent = new Intent();
            	intent.setAction("com.prinenix.socialone.AudioCache.broadcast.ALREADY_IN_CACHE");
            	intent.addCategory (Intent.CATEGORY_DEFAULT);
            	// Include the filename, so it can be accessed by the app
            	intent.putExtra("com.prinenix.socialone.extra.FROM_URI", from);
            	intent.putExtra("com.prinenix.socialone.extra.TO_PATH", to );
            	// include the autoplay
            	intent.putExtra("com.prinenix.socialone.extra.AUTOPLAY", autoPlay );
            	this.sendBroadcast(intent);
            	// nothing left to do here.	
            	return true;
			}
		}
		
		
		
		// Check for connection
		if (!ConnectionUtils.isOnline()) {
			// The offline check comes before QUEUED is set, so an offline request leaves the
			// item's status as it was.
			return false;
		}
		
		// Set the status of the audio URL
		this.cache.setStatus(from, CacheState.QUEUED);


		// Create the parent directory if needed.
    	final File parent = new File( this.cache.getCachePath() );
    	// The result of mkdirs is not checked. It is false both on failure and when the folder
    	// already exists.
    	parent.mkdirs();


    	// Generate the path for the download and store it in the cache
    	String tempPath = this.cache.generatePath(from);
		// The generated path has to be stored before getFilePath is read for TO_PATH below, or the
		// downloader would get the old path.
		this.cache.setPath(from, tempPath);

		final Intent intent = new Intent( this, FileDownloader.class );	
    	intent.putExtra("com.prinenix.socialone.extra.FROM_URI", from );
    	intent.putExtra("com.prinenix.socialone.extra.TO_PATH", this.cache.getFilePath(from) );

    	// Set the Accept header
		intent.putExtra("com.prinenix.socialone.extra.ACCEPT_HEADER", "audio/*" );

    	intent.putExtra("com.prinenix.socialone.extra.AUTOPLAY", autoPlay);

		// The downloader is always told not to overwrite. The caller's overwrite flag only decides
		// whether the already-cached shortcut above is skipped.
		intent.putExtra("com.prinenix.socialone.extra.OVERWRITE", false );
		// Reject HTML responses
		final ArrayList<String> mimeList = new ArrayList<String>();
		// HTML responses are refused, so a web page returned in place of audio is not saved as the
		// track.
		mimeList.add("text/html");
		intent.putStringArrayListExtra("com.prinenix.socialone.extra.UNACCEPTABLE_MIME_TYPES", mimeList);

    	this.startService(intent);
				
		return true;
	}
	
	/**
	 * Cancels a running download
	 * @param from the URI of the audio file
	 */
	public final void cancelDownload(final String from) {
		if (this.cache != null && from != null && from.length() > 0) {		
			final CacheState status = this.cache.getStatus(from);
			// Only a download in DOWNLOADING state gets a cancel request. A QUEUED item and every
			// other status are left alone.
			if (status == CacheState.QUEUED) {
				// nothing is done for a queued download
			} else
			if (status == CacheState.DOWNLOADING) {
				// send to info to the FileDownloader to stop download
				final Intent intent = new Intent( "com.prinenix.socialone.FileDownloader.action.CANCEL", 
						null, this.getApplicationContext(), FileDownloader.class );
				
				// Send the url
		    	intent.putExtra ("com.prinenix.socialone.extra.FROM_URI", from );
	    	
				// Ask the FileDownloader to cancel the download
				this.startService(intent);	
			}
		}
	}
	
	/**
	 * Removes an audio file from the cache and also the local storage
	 * @param from the audio file to be deleted from the local cache
	 */
	public final boolean deleteAudio( final String from ) {
		
		// Check if we have a cache object
		if (this.cache == null) { return false; }
		
		// Validate from
		if (from == null || from.length() == 0 ) { return false; }
		
		if (!this.cache.isCached(from)) { return false; }
		
		// Get the path of the file we're going to delete, before we do any thing
		final String filePath = this.cache.getFilePath(from);
		// Without a path there is nothing to delete
		if (filePath == null || filePath.length() == 0) { return true; }
		
		// Check if the file exists
		if (new File(filePath).exists()) {

			// Do this in a background thread, as deleting a large file could cause ANR
			new FileDeleteTask( new FileDeleteTask.DeleteCallback(){
				
				// Runs once the background delete finishes. The local flags are only changed when
				// the file was really removed; otherwise an error is broadcast with the path. They
				// go through the service's own setters, which skip a cache that onDestroy dropped.
				@Override
				public final void onResult(boolean deleted) {
					if (deleted) {
						
						// The file path should have been deleted, so let's remove from the cache
						AudioCacheService.this.setDownloaded(from, false);
						
						// Set the status
						AudioCacheService.this.setStatus(from, CacheItem.CacheState.READY);
						
						// inform the receivers
						broadcastDeleted( from, filePath );
						
					} else {
						// we couldn't delete the file so broadcast an error
						broadcastErrorMessage( from, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath) );
					}
				}
				
			}).execute(filePath);	
		} else {
			// File doesn't exist, but update anyway
			this.cache.setDownloaded(from, false);
			this.cache.setStatus(from, CacheItem.CacheState.READY);
		}
		
		// Returning true means only that the delete was started or the entry was updated. The real
		// outcome of a background delete arrives later as DELETED or ERROR.
		return true;
	}


	@Override
	public final String getCachePath() {
		// The delegating methods below return neutral defaults ("", false, NONE, an empty item)
		// once onDestroy has set the cache to null.
		return this.cache != null ? this.cache.getCachePath() : "";
	}	
	
	@Override
	public final CacheItem getItem(final String from) {
		return (cache != null) ? cache.getItem(from) : CacheItem.empty();
	}


	@Override
	public final boolean hasItem(final String from) {
		return (cache != null) ? cache.hasItem(from) : false;
	}
	
	@Override
	public final boolean isCached(final String from) {
		return (cache != null) ? cache.isCached(from) : false;
	}
	
	@Override
	public final void setDownloaded(final String from, final boolean downloaded) {
		if (this.cache != null) { cache.setDownloaded(from, downloaded); }
	}
	
	@Override
	public final void setProgress(final String from, int progress ) {
		if (this.cache != null) { this.cache.setProgress(from, progress ); }
	}
	
	@Override
	public final CacheState getStatus( final String from ) {
		return (cache != null) ? cache.getStatus(from) : CacheState.NONE;
	}
	
	@Override
	public final void setStatus(final String from, final CacheState status) {
		if (this.cache != null) { this.cache.setStatus(from, status); }
	}
	
	@Override
	public final void setStatusAndProgress( final String from, final int progress, final CacheState status ) {
		if (this.cache != null) { this.cache.setStatusAndProgress( from, progress, status); }
	}
	
	@Override
	public final void setPath(final String from, final String path) {
		if (this.cache != null) { this.cache.setPath(from, path); }
	}


	@Override
	public final String getFilePath(String from) {
		return this.cache != null ? this.cache.getFilePath(from) : "";
	}
	
	@Override
	public final String getTempPath(String from) {
		return this.cache != null ? this.cache.getTempPath(from) : "";
	}

	@Override
	public final String generatePath(String from) {
		return this.cache != null ? this.cache.generatePath(from) : "";
	}

	@Override 
	public final void setListener( CacheHelper.CacheListener listener ) {
		this.listener = listener;
	}
	
	/**
	 * Receivers are unregistered first, so the result of the final save below never reaches this
	 * service. Resetting savingFileName keeps that save from being skipped as a duplicate. The
	 * save must also come before the cache is nulled, because saveCache needs a cache.
	 */
	@Override
	public void onDestroy() {
		
		if (this.downloaderReceiver != null) {
			unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		
		if (this.saverReceiver != null) {
			unregisterReceiver(this.saverReceiver);
			saverReceiver = null;
			this.saving = false;
			this.savingFileName = "";
		}

		if (this.loaderReceiver != null) {
			unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loading = false;
			this.loadingFileName = "";
		}
		
		// try to save the cache before the service dies.
		this.saveCache(this.loadedFileName);
		
		if (this.cache != null) {
			// The listener is detached so the map no longer calls back into a destroyed service.
			this.cache.setListener(null);
		}
		this.cache = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// return our LocalBinder, which gives clients access to this service
		return new LocalBinder<AudioCacheService>(this);
	}
	
	@Override
	public boolean onUnbind( Intent intent ) {
		// Returning true means a later bind to the running service is delivered as onRebind.
		return true;	
	}
	
	/**
	 * The status is sent by its enum name under STATUS, so it must not be null.
	 */
	final void broadcastStatusChange(final String audioFilename, final CacheState status) {
		
		// Create the intent for the broadcast
		Intent intent = new Intent();
		intent.setAction("com.prinenix.socialone.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// add the status
		intent.putExtra("com.prinenix.socialone.extra.STATUS", status.name());
		
		// add the path to the file that got updated
		intent.putExtra("com.prinenix.socialone.extra.FILE", audioFilename);
		
		this.sendBroadcast(intent);		
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {

		/**
		 * A Broadcast receiver that gets sent from FileDownloader indicating the progress of a download
		 */
		@Override
		public void onReceive(final Context context, final Intent intent ) {
			
			final String action = intent.getAction();
			
			if ("com.prinenix.socialone.FileDownloader.broadcast.DOWNLOADING".equals( action ) ) { 
				
				final String from = intent.getStringExtra("com.prinenix.socialone.extra.FROM_URI");
				
				// Check for from
				if (from != null && from.length() > 0 && cache.hasItem(from) ) {
				
					// Get the local path
					final String to = intent.getStringExtra("com.prinenix.socialone.extra.TO_PATH");
					
					// Set the cache item
					cache.setStatus(from, CacheState.DOWNLOADING);
					
					// broadcast here
					broadcastDownloading(from, to);
	
				}
			}
			
			if ("com.prinenix.socialone.FileDownloader.broadcast.DOWNLOADED".equals( action ) ) {
				
				final String from = intent.getStringExtra("com.prinenix.socialone.extra.FROM_URI");
				
				// Check for from
				if (from != null && from.length() > 0 && cache.hasItem(from) ) {
				
					// Get the local path to indicate where the file got downloaded to
					final String to = intent.getStringExtra("com.prinenix.socialone.extra.TO_PATH");

					// Update the CacheItem to indicate downloaded
					cache.setDownloaded(from, true);
					
					// Set the cache item
					cache.setStatus(from, CacheState.DOWNLOADED);
					
					// Including this in the Intent will indicate to the receiver that it has to 
					// also initiate the playback
					final boolean autoPlay = intent.getBooleanExtra("com.prinenix.socialone.extra.AUTOPLAY", false);
					
					// broadcast to the receivers that the download has completed
					broadcastDownloaded( from, to, autoPlay );	
				}
			} else 
			
			if ("com.prinenix.socialone.FileDownloader.broadcast.CANCELLED".equals( action )) {
				
				final String from = intent.getStringExtra("com.prinenix.socialone.extra.FROM_URI");
				
				// Check for from
				if (from != null && from.length() > 0 && cache.hasItem(from) ) {
				
					// Set the cache item status to cancelled
					cache.setStatus(from, CacheState.CANCELLED);
				}
			} else
			
			if ("com.prinenix.socialone.FileDownloader.broadcast.ERROR".equals(action)) {
				
				final String from = intent.getStringExtra("com.prinenix.socialone.extra.FROM_URI");

				// Check for from
				if (from != null && from.length() > 0 && cache.hasItem(from) ) {
				
					// Set the cache item status to error
					cache.setStatus(from, CacheState.ERROR);
					
					// Get the error message
					final String errorMessage = intent.getStringExtra("com.prinenix.socialone.extra.ERROR_MESSAGE");
					
					// check if we have an error message
					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastErrorMessage( from, errorMessage );
					} else {
						// send a generic error	
						broadcastError();
					}
				}

			}
			
		}

	}
	
	final void broadcastDownloading(final String from, final String to) {

		// send the intent, then we will have another prepare the audio
		final Intent intent = new Intent();
		intent.setAction("com.prinenix.socialone.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prinenix.socialone.extra.FROM_URI", from );
		intent.putExtra("com.prinenix.socialone.extra.TO_PATH", to );
		this.sendBroadcast(intent);		
	}

	final void broadcastDownloaded(final String from, final String to, final boolean autoPlay) {

		// send broadcast
		final Intent intent = new Intent();
		intent.setAction("com.prinenix.socialone.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prinenix.socialone.extra.FROM_URI", from );
		intent.putExtra("com.prinenix.socialone.extra.TO_PATH", to );
		// include the autoplay so the receivers know whether to start playback immediately
		intent.putExtra("com.prinenix.socialone.extra.AUTOPLAY", autoPlay );
		this.sendBroadcast(intent);
	}

	/** Broadcasts that the cache has been saved */
	final void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.prinenix.socialone.AudioCache.broadcast.SAVED");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prinenix.socialone.extra.FILENAME", filename );
		this.sendBroadcast(intent);
	}
	
	final void broadcastLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.prinenix.socialone.AudioCache.broadcast.LOADED");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prinenix.socialone.extra.FILENAME", filename );
		this.sendBroadcast(intent);
	}
	
	final void broadcastCancelled(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.prinenix.socialone.AudioCache.broadcast.CANCELLED");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prinenix.socialone.extra.FILENAME", filename );
		this.sendBroadcast(intent);
	}

	final void broadcastDeleted(final String filename, final String path) {
		// Create an intent indicating that the track has been deleted
		final Intent intent = new Intent();
		intent.setAction("com.prinenix.socialone.AudioCache.broadcast.DELETED");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prinenix.socialone.extra.FROM_URI", filename );
		intent.putExtra("com.prinenix.socialone.extra.TO_PATH", path );
		this.sendBroadcast(intent);
	}
	
	final void broadcastError() {
		// send a generic error broadcast
		final Intent intent = new Intent();
		intent.setAction("com.prinenix.socialone.AudioCache.broadcast.ERROR");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		// A generic error sends an empty FILE, so receivers cannot tie it to a particular item.
		intent.putExtra("com.prinenix.socialone.extra.FILE", "" );
		this.sendBroadcast(intent);
	}
	
	final void broadcastErrorFile(final String to) {
		// send an error broadcast for the given file
		final Intent intent = new Intent();
		intent.setAction("com.prinenix.socialone.AudioCache.broadcast.ERROR");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prinenix.socialone.extra.FILE", to );
		this.sendBroadcast(intent);
	}

	
	final void broadcastErrorMessage(final String from, final String errorMessage) {
		// send an error broadcast with a message
		final Intent intent = new Intent();
		intent.setAction("com.prinenix.socialone.AudioCache.broadcast.ERROR");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prinenix.socialone.extra.ERROR_MESSAGE", errorMessage );
		intent.putExtra("com.prinenix.socialone.extra.FILE", from );
		this.sendBroadcast(intent);
	}

	
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		/**
		 * A Broadcast receiver that gets sent from AudioCacheSaver indicating the result of a save
		 */
		@Override
		public void onReceive(final Context context, final Intent intent ) {

			final String action = intent.getAction();
			
			if ("com.prinenix.socialone.AudioCacheSaver.broadcast.SAVED".equals( action )) {
				
				// get the filename that was saved
				final String filename = intent.getStringExtra("com.prinenix.socialone.extra.FILENAME");
				// Only the result for the file currently being saved counts. Results from an
				// earlier save are ignored.
				if (filename != null && filename.equals(savingFileName)) {
				
					broadcastSaved( filename );
					
					// reset the status of the saver
					AudioCacheService.this.saving = false;
					AudioCacheService.this.savingFileName = "";
					
					// check if we need to load from a queue
					if (queuedLoadName != null && queuedLoadName.length() > 0) {
						
						// The queued load runs after every save outcome (SAVED, CANCELLED or
						// ERROR), so a switch goes ahead even when the save did not succeed.
						loadCache( queuedLoadName );
						// Cleared here as well because loadCache leaves the name in place when it
						// skips a duplicate load.
						queuedLoadName = "";
					}
				}
				
			} else
				
			if ("com.prinenix.socialone.AudioCacheSaver.broadcast.CANCELLED".equals( action )) {
				
				// get the filename that was saved
				final String filename = intent.getStringExtra("com.prinenix.socialone.extra.FILENAME");	
				if (filename != null && filename.equals(savingFileName)) {

					broadcastCancelled( filename );

					// Reset the status of the saver
					AudioCacheService.this.saving = false;
					AudioCacheService.this.savingFileName = "";
					
					// check if we need to load from a queue
					if (queuedLoadName != null && queuedLoadName.length() > 0) {
						
						loadCache( queuedLoadName );
						queuedLoadName = "";
					}
				}
				
			} else
			
			if ("com.prinenix.socialone.AudioCacheSaver.broadcast.ERROR".equals(action)) {

				final String filename = intent.getStringExtra("com.prinenix.socialone.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					
					broadcastError();
					
					// reset the status of the saver
					AudioCacheService.this.saving = false;
					AudioCacheService.this.savingFileName = "";
					
					// check if we need to load from a queue
					if (queuedLoadName != null && queuedLoadName.length() > 0) {
						
						loadCache( queuedLoadName );
						queuedLoadName = "";
					}
				}
			}
			
		}

	}	
	
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		/**
		 * A Broadcast receiver that gets sent from AudioCacheLoader indicating the result of a load
		 */
		@Override
		public void onReceive(final Context context, final Intent intent ) {

			final String action = intent.getAction();
			
			if ("com.prinenix.socialone.AudioCacheLoader.broadcast.LOADED".equals( action )) {

				final String filename = intent.getStringExtra("com.prinenix.socialone.extra.FILENAME");

				// check that the loading file name is the last filename we're using
				if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {

					// The loaded name becomes the target for later switchCache saves and for the
					// save in onDestroy.
					AudioCacheService.this.loadedFileName = filename;
					// get the AudioCacheMap
					AudioCacheService.this.cache = (AudioCacheMap)intent.getParcelableExtra("com.prinenix.socialone.extra.AUDIO_CACHE");
					
					if (filename.equals(queuedLoadName)) {
						queuedLoadName = "";
					}
					
					// Don't forget to set our listener to the new Loaded AudioCacheMap
					AudioCacheService.this.cache.setListener(new CacheListener() {
						@Override
						public final void onStatusChanged(final String audioId, final CacheState status) {			
							// Broadcast the change of status
							broadcastStatusChange(audioId, status);
							
							if (listener != null) { listener.onStatusChanged(audioId, status); }
						}
					});
					
					
					broadcastLoaded( filename );

					// reset the status of the loader
					AudioCacheService.this.loading = false;
					AudioCacheService.this.loadingFileName = "";					
				}
			} else
			
			if ("com.prinenix.socialone.AudioCacheLoader.broadcast.CANCELLED".equals( action )) {
				
				final String filename = intent.getStringExtra("com.prinenix.socialone.extra.FILENAME");
				// A cancelled or failed load leaves the previous cache and loadedFileName in
				// place.
				if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {

					broadcastCancelled( filename );

					// reset the status of the loader
					AudioCacheService.this.loading = false;
					AudioCacheService.this.loadingFileName = "";					
				}
			} else
				
			if ("com.prinenix.socialone.AudioCacheLoader.broadcast.ERROR".equals(action)) {

				final String filename = intent.getStringExtra("com.prinenix.socialone.extra.FILENAME");

				if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {

					broadcastError();

					// reset the status of the loader
					AudioCacheService.this.loading = false;
					AudioCacheService.this.loadingFileName = "";					
					
				}
			}			
		}
	}	

}
