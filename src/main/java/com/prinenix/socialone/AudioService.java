/*
 * Owns one MediaPlayer at a time. playCurrentItem releases the old player, sets a data source and
 * prepares asynchronously, and onPrepared seeks to any saved position and starts playback.
 * Commands arrive as intents in onStartCommand, while the playlist, set through the binder, picks
 * the track to play and where next and previous go. Every state change is copied to the playlist
 * and broadcast with the player type; track, title, position and error broadcasts go out
 * alongside. Pause and stop remember one position for one URI, which onPrepared restores and
 * onCompletion forgets.
 */
package com.prinenix.socialone;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * AudioService
 * 
 * Plays the items of a playlist with MediaPlayer. Screens bind it through LocalBinder, send it
 * the play, pause, stop, next and previous actions with startService, and follow its broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	
	/**
	 * Preparing lasts from playCurrentItem until onPrepared; Stopped is also the state before
	 * anything has played.
	 */
	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}
	
	private static final String ACTION_PLAY = "com.prinenix.socialone.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.prinenix.socialone.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.prinenix.socialone.audio.action.STOP";
	private static final String ACTION_NEXT = "com.prinenix.socialone.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.prinenix.socialone.audio.action.PREVIOUS";
	
	private static final String BROADCAST_STATE_CHANGED = "com.prinenix.socialone.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.prinenix.socialone.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.prinenix.socialone.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.prinenix.socialone.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.prinenix.socialone.broadcast.ERROR";
	
	private static final String EXTRA_TRACK_INDEX = "com.prinenix.socialone.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.prinenix.socialone.extra.PLAYER_TYPE";
	private static final String EXTRA_STATE = "com.prinenix.socialone.extra.STATE";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.prinenix.socialone.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_SEEK_POSITION = "com.prinenix.socialone.extra.SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = "com.prinenix.socialone.extra.ERROR_MESSAGE";
	
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	/**
	 * The track title, or its URI when the title is empty; error messages name the track by it.
	 */
	private String nowPlayingText = "";
	private PlaybackState playbackState = PlaybackState.Stopped;
	
	// The player type the last command asked for; it goes out with every state change.
	private int playerType = 0;
	
	/*
	 * While restoring is on, a paused track goes on where it is, and a track played again starts
	 * at the position saved when it was paused or stopped. Only one position is kept.
	 */
	private boolean restorePosition = true;
	private String savedUri;
	/**
	 * Milliseconds into savedUri's track; 0 means there is nothing to restore.
	 */
	private int savedPosition;
	
	@Override
	public IBinder onBind(final Intent intent) {
		return new LocalBinder<AudioService>(this);
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// When the extra is missing the previous type is kept, so only commands that name a
			// type change it.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			
			if (ACTION_PLAY.equals(action)) {
				// Without an index this passes -1, which play treats as invalid, so the current
				// track is kept.
				play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
			} else if (ACTION_PAUSE.equals(action)) {
				pause();
			} else if (ACTION_STOP.equals(action)) {
				stop();
			} else if (ACTION_NEXT.equals(action)) {
				// MANUAL marks a user's skip, where onCompletion passes AUTOMATIC; nothing plays
				// when the playlist cannot move.
				if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.MANUAL)) {
					playCurrentItem();
				}
			} else if (ACTION_PREVIOUS.equals(action)) {
				if (playlist != null && playlist.moveToPrevious()) {
					playCurrentItem();
				}
			}
		}
		
		// If the process is killed, the service is not recreated until a new command arrives.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		// Frees the player, so its resources go with the service.
		releasePlayer();
		
		super.onDestroy();
	}
	
	public String getPlayAction() {
		return ACTION_PLAY;
	}
	
	public String getPauseAction() {
		return ACTION_PAUSE;
	}
	
	public String getStopAction() {
		return ACTION_STOP;
	}
	
	public String getNextAction() {
		return ACTION_NEXT;
	}
	
	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}
	
	public PlaybackState getPlaybackState() {
		return playbackState;
	}
	
	/*
	 * Returns the play position in milliseconds, or -1 when no track is playing or paused.
	 */
	public int getPosition() {
		if (player != null && (playbackState == PlaybackState.Playing
				|| playbackState == PlaybackState.Paused)) {
			// Preparing and Stopped are left out, since the player then has no playing position to
			// report.
			return player.getCurrentPosition();
		}
		
		return -1;
	}
	
	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}
	
	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}
	
	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}
	
	public boolean isActive() {
		return playbackState != PlaybackState.Stopped;
	}
	
	public boolean isStreaming() {
		// Preparing counts as active, so a stream that is still preparing already reports as
		// streaming.
		return isActive() && currentItem != null && currentItem.getMediaType().isStream();
	}
	
	public AudioItem getCurrentItem() {
		return currentItem;
	}
	
	public String getNowPlayingText() {
		return nowPlayingText;
	}
	
	public Playlist getPlaylist() {
		return playlist;
	}
	
	/*
	 * The track that plays keeps playing; the next command works on the new playlist.
	 */
	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
	}
	
	public Playlist.ShuffleMode getShuffleMode() {
		// SEQUENTIAL is reported when there is no playlist.
		return (playlist != null) ? playlist.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
	}
	
	public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
		// Without a playlist the mode is dropped, not kept for a later playlist.
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
	}
	
	/*
	 * Goes back to the default state: restoring is on.
	 */
	public void resetState() {
		restorePosition = true;
	}
	
	public void setRestorePosition(final boolean restorePosition) {
		this.restorePosition = restorePosition;
	}
	
	/*
	 * Forgets the saved position.
	 */
	public void clearPosition() {
		savedUri = null;
		savedPosition = 0;
	}
	
	/*
	 * Plays the given track, or the playlist's current one (the first when there is none) when
	 * the index is not valid.
	 */
	private void play(final int trackIndex) {
		if (playlist == null) {
			return;
		}
		
		// Example: a valid index 2 becomes current; with -1 the current index stays, unless it is
		// invalid too, in which case 0 is set.
		if (playlist.isValidIndex(trackIndex)) {
			playlist.setCurrentIndex(trackIndex);
		} else if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
			playlist.setCurrentIndex(0);
		}
		
		// Resuming in place needs a paused player on the same track; any other case prepares the
		// track afresh, and onPrepared may then seek to the saved position.
		if (restorePosition && playbackState == PlaybackState.Paused
				&& AudioItem.isSame(currentItem, playlist.getCurrentItem())) {
			player.start();
			setPlaybackState(PlaybackState.Playing);
		} else {
			playCurrentItem();
		}
	}
	
	private void pause() {
		if (playbackState == PlaybackState.Playing) {
			// savePosition runs while the state is still Playing, which getPosition accepts, and
			// the position goes out once the state is Paused.
			player.pause();
			savePosition();
			setPlaybackState(PlaybackState.Paused);
			broadcastPosition(getPosition());
		}
	}
	
	private void stop() {
		// savePosition must come before releasePlayer, because getPosition needs the player.
		savePosition();
		releasePlayer();
		setPlaybackState(PlaybackState.Stopped);
	}
	
	/*
	 * Starts preparing the playlist's current item: an asset is opened from the playlist's audio
	 * folder, anything else by its URI. onPrepared starts it.
	 */
	private void playCurrentItem() {
		// Only one player exists at a time, so the old one is released before a new one is made.
		releasePlayer();
		
		currentItem = playlist.getCurrentItem();
		
		// A null item stops playback without any track broadcasts.
		if (currentItem == null) {
			setPlaybackState(PlaybackState.Stopped);
			return;
		}
		
		final String title = currentItem.getTitle();
		
		nowPlayingText = (title != null && title.length() > 0) ? title : currentItem.getUri();
		
		// TRACK_CHANGED and the new text go out before Preparing, so screens show the new track
		// while it loads.
		sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
		sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
				.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
		setPlaybackState(PlaybackState.Preparing);
		
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		
		try {
			if (currentItem.isAsset()) {
				// The asset path joins the playlist's audio folder and the item's URI; for example
				// folder "audio" and URI "a.mp3" give "audio/a.mp3".
				final AssetFileDescriptor afd = getAssets().openFd(
						playlist.getAudioFolder() + "/" + currentItem.getUri());
				
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
						afd.getLength());
				// The descriptor is closed once the player has been given its data source.
				afd.close();
			} else {
				player.setDataSource(currentItem.getUri());
			}
			
			// prepareAsync returns at once; onPrepared or onError follows later through the
			// player's listeners.
			player.prepareAsync();
		} catch (IOException e) {
			// Opening the asset or setting the source threw, so fail stops playback and reports
			// the track.
			fail();
		}
	}
	
	@Override
	public void onPrepared(final MediaPlayer mp) {
		// Only the track of the saved URI is moved to its saved position, and a position of 0 is
		// skipped.
		if (restorePosition && savedPosition > 0
				&& currentItem.getUri().equals(savedUri)) {
			mp.seekTo(savedPosition);
			broadcastPosition(savedPosition);
		}
		
		mp.start();
		setPlaybackState(PlaybackState.Playing);
	}
	
	/*
	 * A finished track starts over next time, and the playlist moves on by its repeat and shuffle
	 * modes; at the end of the playlist playback stops.
	 */
	@Override
	public void onCompletion(final MediaPlayer mp) {
		// Only the finished track's saved position is cleared; a position saved for another track
		// stays.
		if (currentItem.getUri().equals(savedUri)) {
			clearPosition();
		}
		
		// With no playlist, or no next track, the player is freed and playback stops.
		if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC)) {
			playCurrentItem();
		} else {
			releasePlayer();
			setPlaybackState(PlaybackState.Stopped);
		}
	}
	
	@Override
	public boolean onError(final MediaPlayer mp, final int what, final int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}
	
	/*
	 * Stops and tells the screens what could not be played. ERROR goes after Stopped, because
	 * the screen blanks its title when it gets Stopped.
	 */
	private void fail() {
		releasePlayer();
		setPlaybackState(PlaybackState.Stopped);
		sendBroadcast(newBroadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
				getString(R.string.audio_service_unable_to_play, nowPlayingText)));
	}
	
	/*
	 * Keeps the position of the current track, unless it is a stream.
	 */
	private void savePosition() {
		// getPosition gives -1 when there is no player, and a position of 0 is not saved either,
		// so only a real position is kept.
		final int position = getPosition();
		
		if (position > 0 && !currentItem.getMediaType().isStream()) {
			savedUri = currentItem.getUri();
			savedPosition = position;
		}
	}
	
	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}
	
	private void setPlaybackState(final PlaybackState state) {
		playbackState = state;
		
		if (playlist != null) {
			// Each state goes to the playlist first, then out as STATE_CHANGED with its name and
			// the current player type.
			playlist.setPlaybackState(state);
		}
		
		sendBroadcast(newBroadcast(BROADCAST_STATE_CHANGED)
				.putExtra(EXTRA_STATE, state.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
	}
	
	private void broadcastPosition(final int position) {
		sendBroadcast(newBroadcast(BROADCAST_POSITION_CHANGED)
				.putExtra(EXTRA_SEEK_POSITION, position));
	}
	
	private Intent newBroadcast(final String action) {
		final Intent intent = new Intent(action);
		
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		return intent;
	}
}
