/*
 * Shows one radio playlist as a list with play, pause and stop controls, and keeps that screen in
 * step with a bound AudioService and a bound AudioCacheService. onCreate either builds the
 * playlist from its packaged path or asks Radio73799_PlaylistManager to load or expand it;
 * PlaylistManagerReceiver then installs the result, hands it to the audio service and refreshes
 * the list adapter. onStart binds both services and registers three receivers, and onStop undoes
 * all of it, so broadcasts and service callbacks only reach the screen while it is started.
 * AudioServiceReceiver turns playback broadcasts into title, time, seek bar, button and blinking
 * changes, but only while the service plays this screen's playlist. Long-press entries, the
 * options menu and two managed dialogs fetch track info, set ringtones, share text and drive the
 * cache.
 */
package com.prinenix.socialone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Radio73799
 * 
 * Radio playlist screen.
 */
public class Radio73799 extends SherlockListActivity implements View.OnClickListener {
	
	// Context menu group ids.
	private static final int RINGTONE_MENU_GROUP_ID = 1;
	/**
	 * Each context entry is added with one of these as its group and the list row position as its
	 * item id, so onContextItemSelected switches on the group and rebuilds the playlist index from
	 * the item id plus listOffset.
	 */
	private static final int NOTIFICATION_MENU_GROUP_ID = 2;
	private static final int ALARM_MENU_GROUP_ID = 3;
	private static final int SHARE_MENU_GROUP_ID = 4;
	private static final int TRACK_INFO_MENU_GROUP_ID = 6;
	private static final int CACHE_AUDIO_FULL_MENU_GROUP_ID = 11;
	private static final int CACHE_AUDIO_MENU_GROUP_ID = 12;
	private static final int CACHE_AUDIO_CANCEL_MENU_GROUP_ID = 13;
	private static final int PLAY_MENU_GROUP_ID = 14;
	private static final int PLAY_NEXT_MENU_GROUP_ID = 15;
	private static final int PLAY_NEXT_PLAYING_MENU_GROUP_ID = 16;
	private static final int PLAY_NEXT_PAUSED_MENU_GROUP_ID = 17;
	private static final int FORGET_POSITION_MENU_GROUP_ID = 18;
	private static final int DELETE_AUDIO_MENU_GROUP_ID = 19;
	
	// Dialog ids.
	private static final int HELP_DIALOG = 0;
	/**
	 * Ids passed to showDialog: preparing TRACK_INFO_PROGRESS starts the fetch for
	 * pendingTrackInfoItem, and each fetch callback removes that dialog and opens
	 * TRACK_INFO_DIALOG with the collected fields.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_PROGRESS = 3;
	
	/**
	 * Static, so one helper is shared by every instance of the screen; onCreate asks it whether
	 * the "classic" theme is selected when setting up the action bar.
	 */
	private static ThemeUtils.ThemeHelper themeHelper = new ThemeUtils.ThemeHelper();
	
	// The current theme index.
	int themeIndex = -1;
	
	// The current audio type to use for playback.
	private PlayerType playerType = PlayerType.STREAM;
	
	// A toast message that can be updated with status messages.
	private Toast statusToast = null;
	
	// Keep track of whether AudioService is bound.
	private boolean serviceBound = false;
	/**
	 * Set when bindService is requested, before any connection arrives, and cleared only in onStop
	 * together with serviceBound; this stops a second onStart from binding again while the first
	 * request is still pending.
	 */
	private boolean bindingInProgress = false;
	
	// Context menu and long-click options.
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	/**
	 * Only sharing starts enabled; each flag both decides whether onCreateContextMenu adds its
	 * entry and whether onContextItemSelected acts on it, and the ringtone entry also needs
	 * hasTelephony().
	 */
	private boolean shareMenuEnabled = true;
	
	// Options menu support.
	private boolean hasShareMenu = false;
	
	/**
	 * The visibility the next blink tick applies to the time text; the tick flips it afterwards,
	 * so successive ticks alternate visible and invisible.
	 */
	private boolean blinkVisible = false;
	
    /*
     * Handler used to post work to the UI thread.
     */
	private final Handler handler = new Handler();
	
	/*
	 * Options menu refresh support.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set by showRefreshing when the refresh item does not exist yet; onCreateOptionsMenu starts
	 * the spinner once the item is created, and the flag survives recreation under the
	 * "StartProgressWhenActionReady" key.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set from whether the
	 * playlist is expandable and saved in the instance state.
	 */
	private boolean needRefreshAction;
	
	// Seek bar for scrubbing.
	private SeekBar progressBar;
	
	// UI controls.
	private TextView currentTimeView;
	private TextView trackTitleView;
	
	// View for background image. This is used to clear the image in onDestroy.
	private ImageView backgroundImage;
	
	// Player controls for music playback.
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/*
	 * Audio and cache services.
	 */
	private String statusText;
	/**
	 * Reference to the bound player; it is set when the connection arrives and cleared only in
	 * onDestroy, so most code below checks it for null before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Set to true as soon as bindService is called, not when the connection arrives, so onStart
	 * binds only once and onStop knows to unbind.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	
	/*
	 * Utility objects.
	 */
	private CacheHelper cacheHelper;
	private CacheRefreshTask cacheRefreshTask;
	
	/*
	 * Toggles the visibility of the time text.
	 * 
	 * Runs on UI thread.
	 */
	private BlinkController blinkController = 
		new BlinkController(new Runnable() {
			public void run() {
				// The null check skips ticks until setTimeText has looked up the time view; each
				// tick applies blinkVisible and then inverts it, so the text disappears on one
				// tick and returns on the next.
				if (currentTimeView != null) {
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					
					blinkVisible = !blinkVisible;
				}
			}
		});
	    
	/*
	 * Updates progress bar and current play time.
	 */
	private Runnable progressUpdater = new Runnable() {
		// Polls the service for the position in milliseconds and shows it as text and on the seek
		// bar when one is present; a position of -1 means there is none and shows "0:00".
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					final int position = audioService
							.getPosition();
					
					if (position != -1) {
						progressBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						progressBar.setProgress(position);
						setTimeText("0:00");
					}
					
					/*
					 * Schedule callback to update the progress
					 * while playing.
					 */
					if (audioService.isPlaying()) {
						// Re-posting from inside run makes a one-second loop that ends by itself
						// once the service stops playing; syncPlaybackUi starts the loop again.
						progressBar
							.postDelayed(progressUpdater, 1000);
					}
				} else {
					final int position = audioService
							.getPosition();
					
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					
					/*
					 * Schedule callback to update the progress
					 * while playing.
					 */
					if (audioService.isPlaying()) {
						currentTimeView
							.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}			
	};

	// RadioList specific fields
	private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are ready;
     * onServiceConnected and refreshListAdapter consume it and clear it, and onCreate resets it to
     * false.
     */
    private boolean startPlaybackPending;
	/**
	 * True from onRetainNonConfigurationInstance until the next onPause clears it.
	 */
	private boolean configurationChanging;
	/**
	 * List scroll state taken from the saved bundle; onResume applies it once and then drops it.
	 */
	private Parcelable listState;
	
	// Manage the state of the list items.
	private int listOffset;
	/**
	 * Current playlist shown in the list; it can be replaced by a loaded or expanded playlist, or
	 * by the service's own playlist when the two differ on connection.
	 */
	private Playlist playlist;
	
	// For info dialog-box
	String trackInfoTitle;
	/**
	 * The trackInfo fields hold what the info dialog shows; the fetch callbacks fill them,
	 * onPrepareDialog reads them and they are saved and restored with the instance state so the
	 * dialog can be refilled after recreation.
	 */
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * True from the moment a fetch callback fills the fields until the info dialog is dismissed
	 * with OK or cancelled; onPrepareDialog fills the dialog only while it is true.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
    /**
     * The running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it;
     * each callback sets it back to null once it has delivered.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched; it is saved under "GettingTrackInfo", and in onCreate a
     * non-null value, like showingTrackInfo, makes the playlist load pass a max age of zero.
     */
    AudioItem pendingTrackInfoItem;
    // The display rotation.
    private int displayRotation = -1;
	
	/*
	 * Check for playlist updates.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	// BroadcastReceiver to receive audio related intents.
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		/*
		 * Respond to AudioService broadcasts.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Actions and extras are matched by their full string names, which must match the ones
			// the filter in onStart registers.
			final String action = intent.getAction();
			
			// Every broadcast is ignored unless the service is playing this screen's playlist, so
			// another playlist's playback never changes this screen.
			if (isPlaylistPlaying()) {
				if ("com.prinenix.socialone.broadcast.STATE_CHANGED".equals(action)) {
					final String value = intent.getStringExtra(
							"com.prinenix.socialone.extra.STATE");							

					// The extra must hold the name of a PlaybackState constant; valueOf throws for
					// any other value.
					final AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(value);
					
					switch (state) {
						// Preparing: the title is taken from the service, the pause button is
						// shown and the time is reset to zero before any position arrives.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService
									.getNowPlayingText());
							}
							
							/*
							 * If playing, change the
							 * play/pause button to a
							 * pause button.
							 */
							updatePlayButtons(true);
							
							stopBlinking();
							
							if (progressBar != null) {
								progressBar.setProgress(0);
							}
							setTimeText("0:00");
		
							break;
		
						// Playing: syncPlaybackUi refreshes the time and restarts the one-second
						// progress loop, which ends by itself whenever playback stops.
						case Playing: {
							syncPlaybackUi();
							
							/*
							 * If playing, change the
							 * play/pause button to a
							 * pause button.
							 */
							updatePlayButtons(true);
							
							stopBlinking();
									
							break;
						}
						
						// Paused: the play button comes back and the time text starts blinking;
						// startBlinking does nothing if it is already blinking.
						case Paused:
							/*
							 * Show a play button.
							 */
							updatePlayButtons(false);
													
							startBlinking();
							break;

						case Stopped:
							// onStop clears progressBar, so it is looked up again here before it
							// is reset.
							if (progressBar == null) {
								progressBar = (SeekBar) findViewById(
										R.id.seekbar);
							}
							
							if (progressBar != null) {
								progressBar.setProgress(0);
							}
							setTimeText("0:00");
							
							/*
							 * If stopped, change
							 * the pause button to a
							 * play button.
							 */
							updatePlayButtons(false);
													
							stopBlinking();
									
							// Preserve track info after error.
							if ((statusText != null)
								&& (!statusText
									.equals(getString(
										R.string.no_track)))) {
								// The title is blanked when statusText holds anything other than
								// the no_track text, such as an error message set by the ERROR
								// action; it is left as is when statusText is null or already
								// no_track.
								setTrackTitle("");
							}
							
							break;
					}
					
					// Redraws the rows so their play state follows the new playback state.
					BaseAdapter adapter =
						(BaseAdapter) getListAdapter();
			
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.prinenix.socialone.broadcast.POSITION_CHANGED"
						.equals(action)) {
					if (progressBar != null) {
						// A missing extra reads as position 0; the seek bar moves only when it has
						// been looked up, but the time text changes either way.
						final int position = intent.getIntExtra(
							"com.prinenix.socialone.extra.SEEK_POSITION", 0);
						
						progressBar.setProgress(position);
						setTimeText(TimeFormatter.format(
							position));
					} else {
						final int position = intent.getIntExtra(
								"com.prinenix.socialone.extra.SEEK_POSITION", 0);
							
						setTimeText(TimeFormatter.format(
								position));
					}
				} else if ("com.prinenix.socialone.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String trackTitle = intent.getStringExtra(
							"com.prinenix.socialone.extra.NOW_PLAYING_TEXT");
					
					// Null or empty text becomes the no_track string; non-empty text is blanked
					// when the service is stopped and the title currently holds something other
					// than no_track.
					if (trackTitle != null) {
						if (trackTitle.length() == 0) {
							trackTitle = getString(
								R.string.no_track);
						} else if (audioService != null
							&& audioService.getPlaybackState()
									== AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(
								getString(
									R.string.no_track))) {
							// Preserve track info after error.
							trackTitle = "";
						}
					} else {
						trackTitle =
							getString(R.string.no_track);
					}
					
					setTrackTitle(trackTitle);
				} else if ("com.prinenix.socialone.broadcast.TRACK_CHANGED"
						.equals(action)) {
					// Do nothing.
				} else if ("com.prinenix.socialone.broadcast.ERROR"
						.equals(action)) {
					String errorMessage = intent.getStringExtra(
														"com.prinenix.socialone.extra.ERROR_MESSAGE");
					
					// A message without text leaves the title alone; with text it replaces the
					// title and becomes statusText, so later stop handling sees a title other than
					// no_track.
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

    /**
     * Builds the "listening to" line for an item: title, then artist, album and year in
     * parentheses, then the item's URI when it is shareable. Example: title "Song", artist "A", no
     * album, year "1999" and no shareable URI give "Song (A, 1999)" inside the listening_to
     * template. A null item still yields the template applied to an empty string.
     */
    private String formatNowPlayingText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.getTitle();
            // Without a title the URI is used alone, or an empty string when there is no URI; the
            // metadata and shareable-URI steps are skipped on this path.
            if (text == null || text.length() <= 0) {
                String url = item.getUri();
                if (url != null && url.length() > 0) {
                    text = item.getUri();
                } else {
                    text = "";
                }
            } else {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean artistAvail = artist != null && artist.length() > 0;
                boolean albumAvail = album != null && album.length() > 0;
                boolean yearAvail = year != null && year.length() > 0;
                // Parentheses appear only when at least one of the three fields is non-empty, and
                // ", " goes only between fields that are present; album "B" with year "1999" and
                // no artist gives " (B, 1999)".
                if (artistAvail || albumAvail || yearAvail) {
                    text += " (";
                    if (artistAvail) {
                        text += artist;
                        if (albumAvail) {
                            text += ", " + album;
                        }
                        if (yearAvail) {
                            text += ", " + year;
                        }
                    } else if (albumAvail) {
                        text += album;
                        if (yearAvail) {
                            text += ", " + year;
                        }
                    } else if (yearAvail) {
                        text += year;
                    }
                    text += ")";
                }

                // The shareable URI is appended after a single space.
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.getUri();
                }
            }
        } else {
            text = "";
        }

        // The assembled text fills the listening_to string resource's format argument.
        text = getString(R.string.listening_to, text);
        return text;
    }

    /*
	 * Monitors service life cycle.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		/*
		 * AudioService has started.
		 */
		public final void onServiceConnected(ComponentName className,
				IBinder binder) {
			// The cast assumes the binder is the service's LocalBinder, which holds for a service
			// running in the same process.
			audioService = (AudioService) ((LocalBinder) binder).getService();
			
			serviceBound = true;
			
			/*
			 * If playback is already in progress, then make sure all
			 * UI elements are in sync with the current playback state.
			 */
			syncPlaybackUi();
			
			// syncPlaybackUi above runs before the playlists are reconciled below, so it compares
			// the service with the screen's playlist as it was; a paused service restarts the
			// blinking.
			if (audioService != null && isPlaylistPlaying()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			
			if (playlist != null && audioService != null) {			
				Playlist servicePlaylist = audioService.getPlaylist();

				// If the service has no playlist, or an empty one, it receives ours and its state
				// is reset, with no saved position restored.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					/*
					 * Service has no playlist yet, so give it ours.
					 */			
					audioService.setPlaylist(playlist);
					
					// New playlist, so reset state.
					audioService.resetState();
					audioService.setRestorePosition(false);
				} else {
					/*
					 * If the service playlist differs, take it over.
					 */
					boolean isNew = playlist.differsFrom(servicePlaylist);
					
					if (isNew) {
						/*
						 * Keep new playlist.
						 */
						playlist = servicePlaylist;
						
						audioService.resetState();
						audioService.setRestorePosition(false);
						
						/*
						 * Tell list to re-draw itself with new playlist.
						 */
						PlaylistAdapter adapter =
							(PlaylistAdapter) getListAdapter();
						
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

                // Any pending play request starts track 0 and is cleared, but only inside the
                // branch where both the playlist and the service exist.
                if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
			}
		}

		/*
		 * AudioService is gone.
		 */
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/*
	 * Monitors audio cache life cycle.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		/*
		 * AudioCacheService has started.
		 */
		public final void onServiceConnected(ComponentName className,
				IBinder binder) {
			// Once the cache service connects, its state is loaded from the named file and a
			// CacheRefreshTask reconciles every playlist item against the cache in the background.
			audioCacheService = (AudioCacheService) ((LocalBinder) binder).getService();
			
			cacheBound = true;
			
			/*
			 * Load the cache.
			 */
			audioCacheService.loadCache("Radio73799_cache.dat");
			cacheRefreshTask = new CacheRefreshTask();
			cacheRefreshTask.execute();
		}

		/*
		 * AudioCacheService is gone.
		 */
		public final void onServiceDisconnected(ComponentName className) {
			// Clears the flag so the next onStart binds again.
			cacheBound = false;
			cacheHelper = null;
		}
	};
	
	/*
     * Called when the activity is first created. Always followed by onStart().
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be set before the control stub and buttons are looked up below.
		setContentView(R.layout.audio_list);
		ViewStub controlStub = (ViewStub) findViewById(
		        R.id.music_controls);
		// The music_controls stub is replaced by the radio controls layout; a layout without the
		// stub keeps going with no controls.
		if (controlStub != null) {
            // Use inflate API so we can check for errors.
		    controlStub.setLayoutResource(R.layout.radio_controls);
		    // With NO_ID the inflated layout keeps its own root id instead of taking the stub's id.
		    controlStub.setInflatedId(View.NO_ID);
		    View musicControls = controlStub.inflate();
            if (musicControls == null) {
                /*
                 * Unable to show play controls, just hide them.
                 */
                controlStub.setVisibility(View.GONE);
            } else {
                TextView textView = 
                    (TextView) musicControls.findViewById(
                            R.id.track_title);
                if (textView != null) {
                    // parseColor throws IllegalArgumentException for a malformed colour string,
                    // which is caught so the theme colour stays.
                    try {
                        textView.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // Use whatever the default is in the theme.
                    }
                }
            }
        }
		
		/*
		 * Player controls for music playback.
		 */
		if (playButton == null) {
			// Each button is looked up once and routed to onClick, which dispatches on the view
			// id; updatePlayButtons repeats the lookup if the field is still null.
			playButton = (ImageButton) findViewById(
					R.id.play);
		}
		
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(
					R.id.pause);
		}
		
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(
					R.id.stop);
		}
		
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

        // -1 means the theme has not been read yet; the index also colours the action bar and
        // names the app in share texts.
        if (themeIndex == -1) {
            themeIndex = ThemeUtils.getThemeIndex(this);
        }
        
        ActionBar bar = getSupportActionBar();
        
        if (bar != null) {
            // The last argument says whether the "classic" theme is selected.
            ThemeUtils.setupActionBar(bar, false, themeHelper.isThemeSelected(this, "classic"));
            
            /*
             * Set the ActionBar color.
             */
            ThemeUtils.applyActionBarColor(this, bar, themeIndex);
        }

        ListView listView = getListView();
        // Registering the list makes a long press call onCreateContextMenu with the row position.
        registerForContextMenu(listView);
        // The background image is cleared and released again in onDestroy.
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageUtils.loadImage(backgroundImage , getResources(),
                    R.drawable.radio73799_background_image);
        }

        // Restores the fields written by onSaveInstanceState under the same keys; the list scroll
        // state is restored separately in onRestoreInstanceState.
        if (savedInstanceState != null) {

            //restore Radio73799 state

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored status text is shown again at once, so a title or error message survives
            // recreation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

			progressPending = savedInstanceState
				.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState
				.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState
				.getBoolean("PlaylistIsExpandable");
        }

        // A play request never carries over into a new creation of the screen.
        startPlaybackPending = false;
        // When the playlist manager is idle the screen decides how to get a playlist: an
        // expandable one is requested from the manager, otherwise it is built here from its
        // packaged path. When the manager is busy, its result arrives later through
        // PlaylistManagerReceiver.
        if (!Radio73799_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                needRefreshAction = true;

                // A day is the max age sent with the load request.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                // With the track info dialog showing or pending, the load passes a max age of zero
                // instead of one day.
                if (showingTrackInfo || pendingTrackInfoItem != null) {
                    maxAge = 0;
                }

                // The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
                // latter makes the receiver expand the playlist from resources.
                loadPlaylist(maxAge);
            }
            else {
                // The shuffle mode comes from getPlaylistMode, which checks the saved preference
                // before the still-empty playlist field, and repeat starts off.
                playlist = new Playlist.PlaylistBuilder(this)
                    .setPath("Radio73799/radio_playlist_396483_352275_73799")
                    .setContext(this)
                    .setLoadMode(Playlist.PlaylistLoadMode.AUTOMATIC)
                    .setShuffleMode(getPlaylistMode())
                    .setRepeatMode(Playlist.RepeatMode.OFF)
                    .setOwnerName(getClass().getName())
                    .build();

                // The adapter is created or refreshed with the playlist just built.
                refreshListAdapter(listView);
            }
        } else {
            // On a fresh start the expandable flag is read here; after recreation the restored
            // values are kept.
            if (savedInstanceState == null) {
                /*
                 * App just started.
                 */
                playlistExpandable = Playlist.isExpandable(this);
                
                /*
                 * Refresh mode is based on whether playlist is expandable so
                 * let's keep them in sync.
                 */
                needRefreshAction = playlistExpandable;
            }
            
            /*
             * Update progress indicator.
             */
            if (Radio73799_PlaylistManager.isExpanding(this)) {
                // The refresh item does not exist yet in onCreate, so this only sets
                // progressPending and onCreateOptionsMenu starts the spinner.
                showRefreshing();
            }
        }
        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(
                AudioManager.STREAM_MUSIC);
        ActivityTracker.activityCreated(this);
        ActivityInitializer.initialize(this);
		
        // Records the display rotation at creation.
        final Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
	}

    /*
	 * Called when the Activity becomes visible to the user.
	 */
	@Override
	protected void onStart() {
		super.onStart();

        ActivityTracker.activityStarted(this);

		ThemeUtils.updateActionBar(getSupportActionBar(), themeIndex);
	 
		// The player type is re-read each time the screen starts, so a changed preference is
		// picked up on return.
		playerType = PodcastPreferences.getPlayerType(this);
		
		/*
		 * Bind to the audio service.
		 */
		if (!serviceBound && !bindingInProgress) {
			// The connection arrives later on the main thread; until then audioService is null and
			// bindingInProgress blocks a second bind.
			bindingInProgress = true;
			
			//Start the service.
			final Intent intent = new Intent("com.prinenix.socialone.audio.action.START", null, this, 
					AudioService.class);
            // The PLAYER_TYPE extra carries the constant 3, the same value the play button sends.
            intent.putExtra("com.prinenix.socialone.extra.PLAYER_TYPE", 
                    3);
			// BIND_AUTO_CREATE creates the service if it is not running; the binding holds it only
			// until onStop unbinds.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.prinenix.socialone.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			// Marked as bound at request time, so a second onStart does not bind the cache twice
			// and onStop can unbind.
			cacheBound = true;
		}

		// Receivers are registered here and unregistered in onStop, and the null checks keep each
		// one from being registered twice.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.prinenix.socialone.broadcast.STATE_CHANGED");
			intentFilter.addAction(
				"com.prinenix.socialone.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction(
				"com.prinenix.socialone.broadcast.POSITION_CHANGED");
			intentFilter.addAction(
				"com.prinenix.socialone.broadcast.TRACK_CHANGED");
			intentFilter.addAction(
				"com.prinenix.socialone.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			
			// A receiver that was just constructed is never null, so this check always passes.
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.prinenix.socialone.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction(
					"com.prinenix.socialone.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.prinenix.socialone.Radio73799.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
					"com.prinenix.socialone.Radio73799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
					"com.prinenix.socialone.Radio73799.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
					"com.prinenix.socialone.Radio73799.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
					"com.prinenix.socialone.Radio73799.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// On the first start audioService is still null and this does nothing; onServiceConnected
		// repeats the sync once the service arrives.
		syncPlaybackUi();
	}
	
	/*
	 * Called after your activity has been stopped, prior to it being started again. Always followed by onStart()
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only an expandable playlist is refreshed on restart: an EXPANDED status is expanded
		// again, a SAVED status is reloaded with a one-day max age, and any other status leaves
		// things as they are.
		if (playlistExpandable) {
            ActivityTracker.activityRestarted();
            
            final PlaylistStatus status = Radio73799_PlaylistManager.getStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	/*
	 * Called when the Activity is visible to the user.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
        // Applied once and cleared, so a later resume without a new saved state does not jump the
        // list back.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityTracker.activityResumed(this);
	}
	
	@Override
	public void onBackPressed() {
	    ActivityTracker.backPressed(this);
		
        super.onBackPressed();
	}
	
	/*
	 * Called when the activity goes into the background.
	 */
	@Override
	protected void onPause() {
        // The tracker is told before the framework pause runs.
        ActivityTracker.activityPaused(this);

		super.onPause();
		
		// The list position and the current track are stored on every pause, so refreshListAdapter
		// can restore the scroll position later.
		savePlaybackPosition();
        
        // A configuration change has completed, or never started, by the time the screen pauses.
        configurationChanging = false;
	}
	
	/*
	 * Called when you are no longer visible to the user.
	 */
	@Override
	protected void onStop() {
		super.onStop();
	
		if (playlistExpandable) {
			// The expandable playlist is saved for reloading unless the manager is already saving
			// or expanding it.
			if (!Radio73799_PlaylistManager.isSavingOrExpanding(this)) {
				// Save the playlist so it can be re-loaded
				savePlaylist();
			}
		}
		
		/*
		 * Stop the cache refresh task.
		 */
		if (cacheRefreshTask != null) {
			// Cancelling with interruption makes the task's loop stop at its next isCancelled
			// check, and onPostExecute will not redraw the list.
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		
		// An active binding and one still waiting for its connection are both undone. Clearing
		// bindingInProgress lets the next onStart bind again.
		if (serviceBound || bindingInProgress) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Clearing these views forces setTrackTitle and the Stopped handler to look them up again
		// after a restart.
		trackTitleView = null;
		progressBar = null;
		
		// Clears the spinner and any pending spinner request.
		hideRefreshing();

        ActivityTracker.activityStopped(this);
	}
	
	/*
	 * Perform any final cleanup before an activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
        ActivityTracker.activityDestroyed(this);

		super.onDestroy();
		
		// A running info fetch is cancelled so its callback does not try to show dialogs on a
		// destroyed screen.
		if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        
        audioService = null;
		
	
		// Drops the drawables so the image view releases its bitmap.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the screen is being recreated for a configuration change; onPause clears the
		// flag.
		configurationChanging = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/*
     * Saves the UI state to a Bundle.
     */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Save state of the list view.
        listState = getListView().onSaveInstanceState();
        // The list state is also kept in listState, so a resume without recreation applies the
        // same position again.
        outState.putParcelable("listState", listState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the info dialog is showing and its view exists;
        // otherwise no value is saved and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

		// Saved under the key "StartProgressWhenActionReady" and read back into progressPending in
		// onCreate.
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
	}
	
	/*
	 * Restores the saved list state.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
        // Kept until onResume applies it to the list.
        listState = savedInstanceState.getParcelable("listState");
	}
	
	/*
	 * Asks the playlist manager to expand the playlist.
	 */
	private void expandPlaylist() {
		// Uses the application context so the manager service does not hold on to this screen.
		final Intent intent = new Intent(
				"com.prinenix.socialone.Radio73799.PlaylistManager.action.EXPAND",
				
				null, getApplicationContext(),
				Radio73799_PlaylistManager
				.class);

		// Get original playlist so we can copy parameters.
		Playlist originalPlaylist = new Playlist.PlaylistBuilder(this)
				.setPath("Radio73799/radio_playlist_396483_352275_73799")
				.setLoadMode(Playlist.PlaylistLoadMode.AUTOMATIC)
				.setShuffleMode(getPlaylistMode())
				.setRepeatMode(Playlist.RepeatMode.OFF)
				.setOwnerName(getClass().getName())
				.build();
		
		// When the builder gives no playlist, a toast is shown and the list is refreshed with
		// whatever playlist is already held.
		if (originalPlaylist != null) {
			// The starting playlist goes to the manager through its static setter, since the
			// intent carries only resource ids and options.
			Radio73799_PlaylistManager.setCurrentPlaylist(originalPlaylist);

			// Pass the resource list to be expanded.
			intent.putExtra("com.prinenix.socialone.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio73799_track_files);
			// The titles, descriptions and track types are passed as array resource ids for the
			// manager to read, alongside the file list.
			intent.putExtra("com.prinenix.socialone.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio73799_track_titles);
			intent.putExtra("com.prinenix.socialone.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio73799_track_descriptions);
			intent.putExtra("com.prinenix.socialone.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio73799_track_types);

			// Save the playlist so it can be re-loaded
			intent.putExtra(
					"com.prinenix.socialone.PlaylistManager.extra.FILENAME",
					"Radio73799_playlist.json");
			
			// Save the playlist after expanding.
			intent.putExtra("com.prinenix.socialone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			
			/*
			 * Start list processing.
			 */
			startService(intent);
			
			/*
			 * Start progress indicator.
			 */
			showRefreshing();
		} else {
			// Refreshing the adapter here still restores the saved scroll position and handles any
			// pending play request.
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			refreshListAdapter(getListView());
		}
	}
	
	/*
	 * Updates the list adapter with the current playlist.
	 */
	private void refreshListAdapter(ListView listView) {
		// The first call creates the PlaylistAdapter; later calls only swap its playlist, which
		// keeps the list view's adapter object the same.
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this,
						playlist));
			} else {
				PlaylistAdapter adapter =
					(PlaylistAdapter) getListAdapter();
				
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			/*
			 * Restore our original position in the list.
			 */
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			
			if (prefs != null) {
				// The row index and pixel offset written by savePlaybackPosition; with nothing
				// saved both read 0, which is the top of the list.
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				final ListView list = getListView();
				list.setSelectionFromTop(index, top);
			}
			
			/*
			 * If playback was requested before the playlist was ready,
			 * start play now.
			 */
			if (startPlaybackPending && playlist != null
					&& audioService != null) {
				// A pending play starts only when the service is stopped, or paused on a different
				// playlist, so a running track is not restarted; the request is cleared either
				// way.
				final boolean isNew = !playlist.isSameAs(
						audioService.getPlaylist());
								
				if (audioService.isStopped()
					|| (audioService.isPaused() && isNew)) {
					playTrack(0);
				}
				
				startPlaybackPending = false;
			}
		}
	}
	
	/*
	 * Moves playback to the selected track.
	 */
	private void playTrack(final int trackIndex) {
		// The playlist's current index moves even if playback cannot start below.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
        
		
		// The adapter is asked for the row at trackIndex, so a playlist index must also be a valid
		// row position.
		final AudioItem item = (AudioItem)
			getListAdapter().getItem(trackIndex);

        // With no item or no service nothing is started.
        if (item == null || audioService == null) {
            return;
        }
		
		/*
		 * Set the playlist and reset the playback state.
		 */
		audioService.setPlaylist(playlist);
		// The service receives the playlist and a fresh state, with no saved position restored,
		// before the play intent arrives.
		audioService.resetState();
		audioService.setRestorePosition(false);

		/*
		 * Start the service. By using startService API, the service
		 * will continue running even if the activity who called it
		 * is destroyed.
		 */
		final Intent intent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
		
		// Sent through startService, so the service keeps playing after this screen goes away; the
		// index selects the track.
		intent.putExtra("com.prinenix.socialone.extra.TRACK_INDEX",
				trackIndex);
		startService(intent);
		// Clearing the title view makes syncPlaybackUi fetch and show the new now-playing text
		// instead of keeping the old one.
		trackTitleView = null;
		
		/*
		 * Rebind if the service is not bound.
		 */
		if (!serviceBound) {
			// With no binding the same intent is used to bind, and the UI sync happens in
			// onServiceConnected.
			bindingInProgress = true;
			bindService(intent, playerConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			syncPlaybackUi();                        
		}
	}

	/*
	 * Respond to user clicking on item in list.
	 */
    @Override
	protected void onListItemClick(ListView listView, View view,
			int position, long id) {
		// listOffset keeps its default of zero, so list row positions and playlist indexes match
		// one to one; negative results are ignored.
		final int trackIndex = listOffset + position;
		
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}
		
		// The framework is still told about the click after playback has been requested.
		super.onListItemClick(listView, view, position, id);
	}

	/*
	 * Sets repeat mode.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode,
			final String toastText) {
		/*
		 * Tell audio service to set repeat mode.
		 */
		if (audioService != null) {
			// The mode is set on the service, on the playlist and in preferences so the three
			// agree; the toast appears only for non-empty text.
			audioService.setRepeatMode(repeatMode);
		}
		
		/*
		 * Set playlist repeat mode.
		 */
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		
		/*
		 * Save the repeat mode for next time.
		 */
		final SharedPreferences prefs =
			getSharedPreferences(
				"com.prinenix.socialone.AudioActivity",
				Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("REPEAT_MODE",
					repeatMode.name());
				editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/*
	 * Sets shuffle mode.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode,
		final String toastText) {
		
		/*
		 * Tell playlist to set shuffle mode.
		 */
		if (playlist != null) {
			// The screen's playlist and the service's playlist are updated separately, since they
			// can be different objects, and the mode is saved as PLAYLIST_MODE.
			playlist.setShuffleMode(shuffleMode);
		}
		
		/*
		 * Tell audio service playlist to set shuffle mode.
		 */
		Playlist servicePlaylist = null;
		
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		
		if (servicePlaylist != null) {
			servicePlaylist.setShuffleMode(shuffleMode);
		}
		
		/*
		 * Save the shuffle mode for next time.
		 */
		final SharedPreferences prefs =
			getSharedPreferences(
				"com.prinenix.socialone.AudioActivity",
				Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						shuffleMode.name());
				editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	/*
	 * Shared code to get shuffle setting.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		// The value starts from the mode setShuffleMode saved. Without one, the fallbacks below
		// run.
		final String savedMode = getSharedPreferences("com.prinenix.socialone.AudioActivity",
				Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
		// valueOf expects a saved constant name and throws for any other stored value.
		Playlist.ShuffleMode shuffleMode = (savedMode != null)
				? Playlist.ShuffleMode.valueOf(savedMode) : null;
		
		// Without a saved mode, the order is the screen's playlist, then the service, then
		// SEQUENTIAL.
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getShuffleMode();
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	/*
	 * Saves the list position and the playlist state.
	 */
	private void savePlaybackPosition() {
		// Stores the first visible row and the pixel offset of its top. Example: row 5 is first
		// with 12 pixels scrolled out of view, so top is -12 and setSelectionFromTop(5, -12) puts
		// the list back exactly there.
		int index = getListView().getFirstVisiblePosition();
		View childView = getListView().getChildAt(0);
		int top = ((childView == null)
			? 0 : childView.getTop());

		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				
				if (playlist != null) {
					// With a playlist, its player state name and current track index are stored
					// too.
					editor.putString("playerState",
							playlist.getPlayerState().name());
					
					/*
					 * Store the index of the current track.
					 */
					editor.putInt("currentTrack",
							playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
	}
    
    /*
     *--- Options menu controls.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // The radio menu is inflated first and the default menu is appended after it; the share
        // and refresh items are then kept or removed.
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        // hasShareMenu starts false, so unless it is set the share item is removed.
        if (hasShareMenu) {
            final MenuItem item = menu.findItem(R.id.share);
            
            if (item != null) {
                final ShareActionProvider actionProvider = (ShareActionProvider)
                        item.getActionProvider();
                
                if (actionProvider != null) {
                    // Set file with share history to the provider and set the share intent.
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    // The share intent is built once when the menu is created, from the playback
                    // state at that moment.
                    actionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        inflater.inflate(R.menu.default_options_menu, menu);
        
        // The refresh item is remembered so showRefreshing can attach the spinner, and any spinner
        // request made before the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            
            if (progressPending) {
                showRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/*
	 * Respond to selected options menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shuffle choices leave handled false, so ThemeUtils and the framework still see them;
		// repeat choices count as handled only when a playlist exists.
		boolean handled = false;
		
		switch (item.getItemId()) {
			case R.id.stop:
				/*
				 * Stop playback.
				 */
				if (audioService != null) {
					// Stop goes through startService with the service's stop action, like the stop
					// button.
					startService(
						new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				handled = true;
				break;
				
			case R.id.refresh: {
				// The list position is stored before the playlist is expanded again.
				savePlaybackPosition();
				
				expandPlaylist();
				
				handled = true;
				break;
			}
			
			case R.id.share:
			    Intent intent = createShareIntent();
			    startActivity(intent);
			    
				handled = true;
				break;
				
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
				
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
				
			case R.id.repeat_mode_off:
				// Repeat mode changes are ignored until a playlist exists.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;	
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
				
			case R.id.goto_current_track:
			    
				// The current track's row is selected; the toast shows only when there is none.
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Moves the list to the current track's row; without a current track (index
					// -1) a toast is shown instead.
					getListView().setSelection(playlist.getCurrentIndex() - listOffset);
				} else {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
		}

        // ThemeUtils is consulted only for items not handled above, and the framework only if
        // ThemeUtils does not handle them either.
        handled = handled || ThemeUtils.handleOptionsItem(this, item);
        if (!handled) {
            handled = super.onOptionsItemSelected(item) || handled;
        }
        
		return handled;
    }
	
	/*
	 * Checks for valid playlist and whether playlist is playing.
	 */
	private boolean isPlaylistPlaying() {
		// This is the guard most playback code uses: the service must exist and its playlist must
		// be the same as the screen's.
		return (audioService != null) && (playlist != null)
			&& playlist.isSameAs(audioService.getPlaylist());
	}
	
	/*
	 * Establish context menu.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View view,
    		ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		
		// The cast holds because only the list view is registered for context menus.
		final AdapterView.AdapterContextMenuInfo
			adapterMenuInfo = (AdapterView
					.AdapterContextMenuInfo) menuInfo;
		final int trackIndex = adapterMenuInfo.position + listOffset;
		
		/*
		 *  If playlist is empty then abort.
		 */
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// The title header and the info entry need an item; the other entries are added for
			// any valid index.
			AudioItem item = playlist.getItem(trackIndex);
			
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				
				// The row position is the item id, and onContextItemSelected adds listOffset back
				// to find the track.
				menu.add(TRACK_INFO_MENU_GROUP_ID, adapterMenuInfo.position,
						0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry also needs a device that reports telephony.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(RINGTONE_MENU_GROUP_ID, adapterMenuInfo.position,
						0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationMenuEnabled) {
				menu.add(NOTIFICATION_MENU_GROUP_ID, adapterMenuInfo.position,
						0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmMenuEnabled) {
				menu.add(ALARM_MENU_GROUP_ID, adapterMenuInfo.position,
						0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareMenuEnabled) {
				menu.add(SHARE_MENU_GROUP_ID, adapterMenuInfo.position, 0,
						R.string.audio_context_menu_share);
			}
		}
    }
	
	/*
	 * Handle long-press menu.
	 */
	@Override
	public boolean onContextItemSelected(final android.view.MenuItem menuItem) {
		boolean handled = false;
		
		// The item id is the row position; -1 goes straight to the framework.
		final int position = menuItem.getItemId();
		
		if (position != -1) {
			final int trackIndex = listOffset + position;
			
			// Groups not handled here go to the framework and return its answer directly; every
			// group below counts as handled even if it ends up doing nothing.
			switch (menuItem.getGroupId()) {
				case TRACK_INFO_MENU_GROUP_ID:
					if (playlist != null) {
						final AudioItem item = playlist
							.getItem(trackIndex);
						
						if (item != null) {
							// The item is stored first so that preparing the progress dialog can
							// start the fetch for it.
							pendingTrackInfoItem = item;
							showDialog(TRACK_INFO_PROGRESS);
						}
					}
					break;
					
				case RINGTONE_MENU_GROUP_ID:
					if (ringtoneMenuEnabled) {
						setRingtone(trackIndex,
								RingtoneManager.TYPE_RINGTONE);
					}
					break;
					
				case NOTIFICATION_MENU_GROUP_ID:
					if (notificationMenuEnabled) {
						setRingtone(trackIndex,
								RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
					
				case ALARM_MENU_GROUP_ID:
					if (alarmMenuEnabled) {
						setRingtone(trackIndex,
								RingtoneManager.TYPE_ALARM);
					}
					break;
	
				case SHARE_MENU_GROUP_ID:
					if (shareMenuEnabled) {
					    Intent intent = null;
					    
					    if (playlist != null) {
					        final AudioItem item = playlist.getItem(trackIndex);
					        
					        if (item != null) {
					            String text = formatNowPlayingText(item);
					            
					            // An empty text falls back to "listening to" with the app title.
					            if (text.length() == 0) {
					                text = getString(R.string.listening_to,
					                        ThemeUtils.getAppTitle(this, themeIndex));
					            }
					            
					            intent = new Intent(Intent.ACTION_SEND);
					            intent.setType("text/plain");
					            intent.putExtra(Intent.EXTRA_TEXT, text);
					        } else {
					            Toast.makeText(this,
					                    R.string.error_could_not_get_selected_item,
					                    Toast.LENGTH_LONG).show();
					        }
					    } else {
					        Toast.makeText(this, R.string.error_no_playlist,
					                Toast.LENGTH_LONG).show();
					    }
					    
					    if (intent != null) {
					        startActivity(intent);
					    }
					}
					break;
					
				case PLAY_MENU_GROUP_ID:
					playTrack(trackIndex);
					break;
					
				case PLAY_NEXT_MENU_GROUP_ID:
					playTrack(trackIndex);
					break;
					
				case PLAY_NEXT_PLAYING_MENU_GROUP_ID:
					if (audioService != null && playlist != null) {
						// Only when the service plays this playlist and this row is its current
						// track is the state reset and a pause sent; otherwise nothing happens.
						boolean wasSet = playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentTrack(trackIndex);
						
						if (wasSet) {
							audioService.resetState();
							audioService.setRestorePosition(false);
							
							startService(new Intent(
								audioService.getPauseAction(), null,
								this, audioService.getClass()));
						}
					}
					break;
					
				case PLAY_NEXT_PAUSED_MENU_GROUP_ID:
					if (audioService != null && playlist != null) {
						// The same check as above, but a stop is sent instead of a pause.
						boolean wasSet = playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentTrack(trackIndex);
						
						if (wasSet) {
							audioService.resetState();
							audioService.setRestorePosition(false);
							
							startService(new Intent(
								audioService.getStopAction(), null,
								this, audioService.getClass()));
						}
					}
					break;
					
				case CACHE_AUDIO_FULL_MENU_GROUP_ID:
					if (playlist != null) {
						final AudioItem item = playlist
								.getItem(trackIndex);
						
						// Only cacheable items that are not streams are downloaded; streams are
						// skipped.
						if (item != null && item.isCacheable()
								&& !item.getMediaType()
									.isStream()) {
							if (audioCacheService != null) {
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent carries the same request, with AUTOPLAY true for this
								// full download.
								audioCacheService.downloadAudio(
									item.getUri(), false, true);
							} else {
								// Cache the full file.
								final Intent intent = new Intent(
									"com.prinenix.socialone.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
								
								intent.putExtra(
									"com.prinenix.socialone.extra.FROM_URI",
									item.getUri());
								
								/*
								 * Auto-play when downloaded.
								 */
								intent.putExtra(
									"com.prinenix.socialone.extra.AUTOPLAY",
									true);
	
								/*
								 * Add this file to the audio cache download
								 * queue.
								 */
								startService(intent);
							}
						}
					}
					break;
	
				case CACHE_AUDIO_MENU_GROUP_ID:
					if (playlist != null) {
						final AudioItem item = playlist
								.getItem(trackIndex);
						
						if (item != null && item.isCacheable()
							&& !item.getMediaType()
								.isStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadAudio(
									item.getUri(), false, false);
							} else {
								final Intent intent = new Intent(
									"com.prinenix.socialone.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
								
								intent.putExtra(
									"com.prinenix.socialone.extra.FROM_URI",
									item.getUri());
								intent.putExtra(
									"com.prinenix.socialone.extra.AUTOPLAY",
									false);
								
								/*
								 * Add this file to the audio cache download
								 * queue.
								 */
								startService(intent);
							}
						}
					}
					break;
					
				case CACHE_AUDIO_CANCEL_MENU_GROUP_ID:
					if (playlist != null) {
						// Cancelling needs a bound cache service; without one, nothing is done.
						if (audioCacheService != null) {
							AudioItem item = playlist
								.getItem(trackIndex);
							
							if (item != null) {
								audioCacheService.cancelDownload(
										item.getUri());
							}
						}
					}
					break;
	
				case DELETE_AUDIO_MENU_GROUP_ID:
					if (playlist != null) {
						final AudioItem item = playlist
								.getItem(trackIndex);
						
						if (item != null) {				
							// A bound cache is asked directly, otherwise a DELETE intent carries
							// the URI to the cache service.
							if (audioCacheService != null) {
								audioCacheService.deleteAudio(
										item.getUri());
							} else {
								// Remove the cached file.
								final Intent intent = new Intent(
									"com.prinenix.socialone.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
								
								intent.putExtra(
									"com.prinenix.socialone.extra.FROM_URI",
									item.getUri());
								startService(intent);
							}
						}
					}
					break;
					
				case FORGET_POSITION_MENU_GROUP_ID: {
					boolean forgot = false;
					
					// For the track the service is currently on, the service's state and position
					// are cleared as well as the cached progress; for any other track only the
					// cached progress is zeroed, and only when the cache is bound.
					if (audioService != null && playlist != null) {
						final boolean playingThis = playlist
							.isSameAs(
								audioService.getPlaylist());
						
						if (playingThis && playlist.isCurrentTrack(trackIndex)) {
							audioService.resetState();
							audioService.setRestorePosition(false);
							audioService.clearPosition();
							
							// Forget the old position.
							if (audioCacheService != null) {
								audioCacheService.setProgress(
									playlist.getUri(trackIndex), 0);
							}
							
							forgot = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getUri(trackIndex), 0);
							
							forgot = true;
						}
					
						/*
						 * If the info changed, then re-draw.
						 */
						if (forgot) {
							// Rows are redrawn only when a position was actually forgotten.
							final BaseAdapter adapter =
								(BaseAdapter) getListAdapter();
						
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
					
				default:
	                return super.onContextItemSelected(menuItem);
			}
			
			handled = true;
		} else {
            handled = super.onContextItemSelected(menuItem);
		}
		
		return handled;
	}
    
    /*
     * Dialog support. 
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
    	// Dialogs created here are kept by the activity and reused until removeDialog;
    	// onPrepareDialog runs before every showing.
    	final Dialog dialog;
    	
    	switch (id) {
    		case HELP_DIALOG:
    			dialog = DialogFactory.create(this);
    			break;
    			
    		case TRACK_INFO_PROGRESS: {
    			ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
    			progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog so the
                // next request creates a fresh one; without a running task nothing is done.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(TRACK_INFO_PROGRESS);
                        }
					}
				});
    			break;
    		}
    			
            case TRACK_INFO_DIALOG: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear showingTrackInfo, so a recreated screen does
                        // not show the dialog again.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
                
            default:
                dialog = super.onCreateDialog(id);
                break;
    	}
    	
		return dialog;
    }
    
    /*
     * Fills in the track info dialog or starts fetching the track info.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        
        if (id == TRACK_INFO_DIALOG) {
            // The fields are filled only while showingTrackInfo is set and the view exists.
            final boolean gotInfo = showingTrackInfo
                    && trackInfoView != null;

            if (gotInfo) {
                final TextView titleText = (TextView)
                        trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the "has no title" text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section, artist, album, year, shoutcast and description, shows its heading,
                // divider and text together when its value is non-empty and hides all three with
                // GONE otherwise.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)
                        trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)
                        trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)
                        trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(
                        R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)
                        trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(
                        R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(
                        R.id.description_line);
                TextView descriptionText = (TextView)
                        trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so that it runs after the new text has been laid
                        // out; the offset is the saved one, or 0 after a new fetch.
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS) {
            // Preparing the progress dialog starts the fetch: streams use ShoutcastInfoTask,
            // assets AssetTrackInfoTask with a file descriptor, and other items
            // StreamTrackInfoTask with the URI. Each path ends by removing this dialog and showing
            // the info dialog.
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                if (item.getMediaType()
                        .isStream()) {
                    pendingTrackInfoItem = item;
                    final ShoutcastInfoTask task = new
                    ShoutcastInfoTask(
                            new ShoutcastInfoTask.Listener() {
						@Override
						public void onInfoReceived(ShoutcastInfo info) {
							removeDialog(TRACK_INFO_PROGRESS);

	                        pendingTrackInfoItem = null;

	                        // The empty ShoutcastInfo is compared by reference as the "no info"
	                        // marker, like null.
	                        if (info != null && info != ShoutcastInfo.empty()) {
	                            final String newline = System.getProperty("line.separator");

	                            // With a song title the station title and song are separated by a
	                            // blank line, e.g. "Station" and "Tune" give "Station", an empty
	                            // line, then "Tune".
	                            if (info.getSongTitle().length() > 0) {
	                                trackInfoTitle = item.getTitle() + newline + newline
	                                        + info.getSongTitle();
	                            } else {
	                                trackInfoTitle = item.getTitle();
	                            }

	                            // A non-zero status reads as online and zero as offline; listener
	                            // counts, peak, maximum and bitrate follow, one per line.
	                            trackInfoShoutcast = new StringBuilder()
	                                    .append(info.getStatus() != 0
	                                            ? getString(R.string.metadata_status_online)
	                                            : getString(R.string.metadata_status_offline))
	                                    .append(newline)
	                                    .append(getString(R.string.metadata_current_listeners,
	                                            info.getCurrentListeners(), info.getUniqueListeners()))
	                                    .append(newline)
	                                    .append(getString(R.string.metadata_peak_listeners,
	                                            info.getPeakListeners()))
	                                    .append(newline)
	                                    .append(getString(R.string.metadata_max_listeners,
	                                            info.getMaxListeners()))
	                                    .append(newline)
	                                    .append(getString(R.string.metadata_bitrate,
	                                            info.getBitrate()))
	                                    .toString();
	                        } else {
	                            trackInfoTitle = item.getTitle();
	                            trackInfoShoutcast = "";
	                        }

	                        // Streams have no artist, album or year, so those sections are hidden.
	                        trackInfoArtist = "";
	                        trackInfoAlbum = "";
	                        trackInfoYear = "";

	                        // The description comes from the playlist item, not from the fetched
	                        // info.
	                        trackInfoDescription = item.getDescription();
	                        trackInfoScrollY = 0;
	                        showingTrackInfo = true;
	                        
	                        // Task no longer needs canceling.
	                        trackInfoTask = null;

	                        showDialog(TRACK_INFO_DIALOG);
						}
                    });

                    // Kept so the progress dialog's cancel and onDestroy can stop the task.
                    trackInfoTask = task;
                    task.execute(item.getUri());
                } else {
                    pendingTrackInfoItem = item;

                    final TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfoReceived(StreamMetadata metadata) {
                            removeDialog(TRACK_INFO_PROGRESS);

                            pendingTrackInfoItem = null;

                            // The title always comes from the playlist item; the metadata only
                            // supplies artist, album and year, which are blank when none was
                            // found.
                            trackInfoTitle = item.getTitle();
                            if (metadata != null) {
                                trackInfoArtist = metadata.getArtist();
                                trackInfoAlbum = metadata.getAlbum();
                                trackInfoYear = metadata.getYear();
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }

                            trackInfoShoutcast = "";
    
                            trackInfoDescription = item.getDescription();
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            
                            // Task no longer needs canceling.
                            trackInfoTask = null;

                            showDialog(TRACK_INFO_DIALOG);
                        }
                    };

                    // Asset items are read through a file descriptor of the packaged file.
                    if (item.isAsset()) {
                        final AssetTrackInfoTask task = new
                        AssetTrackInfoTask(callback);

                        trackInfoTask = task;
                        try {
                            String streamFileName = item.getUri();
                            final String audioPath = playlist.getAudioFolder();
                            // A non-empty audio folder is put in front of the URI, e.g. folder
                            // "audio" and URI "a.mp3" give "audio/a.mp3".
                            if (audioPath != null && !"".equals(audioPath)) {
                                streamFileName = audioPath
                                        + "/" + streamFileName;
                            }
                            // openFd throws IOException when the asset cannot be opened.
                            final AssetFileDescriptor afd =
                                getAssets()
                                .openFd(streamFileName);
                            
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                // On failure the dialog switch is posted so it happens after
                                // onPrepareDialog returns, and the info dialog still opens with
                                // just the item's title and description.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TRACK_INFO_PROGRESS);

                                        pendingTrackInfoItem = null;
                                        trackInfoTask = null;

                                        trackInfoTitle = item.getTitle();

                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.getDescription();
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset, non-stream items are read from their URI.
                        final StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.getUri());
					}
                }
            } else {
                // Without a pending item the progress dialog is removed on the next handler turn
                // and a toast reports the failure.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_PROGRESS);

                            Toast.makeText(Radio73799.this,
                                    R.string.unable_to_get_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// Ringtone support.

	/*
	 * Returns whether we have telephony.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager)
			getSystemService(Context.TELEPHONY_SERVICE);
		
		// A missing TelephonyManager counts as telephony; only a device reporting PHONE_TYPE_NONE
		// counts as having none.
		return ((telephonyManager == null)
				|| (telephonyManager.getPhoneType()
						!= TelephonyManager.PHONE_TYPE_NONE));
	}
	
	/*
	 * Starts the SetRingtoneService to set the ringtone.
	 */
	private void setRingtone(int trackIndex, int type) {
		// Setting a sound needs mounted external storage, a playlist and a valid item; streams are
		// refused, and so is a ringtone on a device without telephony, each with its own toast.
		if (Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState())) {
			if (playlist != null) {
				final AudioItem item = (playlist.isValidIndex(trackIndex))
					? playlist.getItem(trackIndex) : null;
				
				if (item != null) {
					if (item.getMediaType().isStream()
                            || (!hasTelephony()
                                    && (type == RingtoneManager.TYPE_RINGTONE))) {
						if (item.getMediaType()
                                .isStream()) {
							final String setText = getString(R.string.unable_to_set_live_stream,
								ringtoneTypeName(type));
							Toast.makeText(this,
								setText,
								Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(this,
							        R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
					} else {
						// The item, its audio folder and the sound type go to SetRingtoneService,
						// whose result broadcasts reach SetRingtoneReceiver.
						final Intent intent = new Intent(this,
							SetRingtoneService.class);
						
						/*
						 * Track to set as ringtone.
						 */
						intent.putExtra(
							"com.prinenix.socialone.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra(
							"com.prinenix.socialone.SetRingtoneService.AUDIO_FOLDER",
							playlist.getAudioFolder());
						
						/*
						 * Ringtone type to set.
						 */
						intent.putExtra(
							"com.prinenix.socialone.SetRingtoneService.RINGTONE_TYPE", type);
						
						/*
						 * Start the service.
						 */
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			final String setText = getString(R.string.unable_to_set_no_external_storage,
				ringtoneTypeName(type));
			Toast.makeText(this,
				setText,
				Toast.LENGTH_LONG).show();
		}
	}
	
	private String ringtoneTypeName(int type) {
		String typeName;
		
		// Maps the three RingtoneManager types to display names for the toasts; any other type
		// throws IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
				
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return typeName;
	}
	
	private Intent createShareIntent() {
	    // The share text comes from the active service's now-playing text, else from the
	    // playlist's current item, else falls back to the app title; the result is an ACTION_SEND
	    // plain-text intent.
	    String text = "";
        
        Intent intent = null;
        
        // With an active service the text is "listening to" plus the now-playing text, unless that
        // text is empty or the no_track string, followed by the current item's URI when it is
        // shareable.
        if (audioService != null &&
				audioService.isActive()) {
            String title = audioService.getNowPlayingText();
            
            if (title != null && title.length() > 0
                    && !title.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, title);
            }
            
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.hasShareableUri()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // Without an active service, a playlist with a current track is formatted the same way
            // a context-menu share is.
            final AudioItem currentItem = playlist.getCurrentItem();
            text = formatNowPlayingText(currentItem);
        }
        
        // An empty text at this point becomes "listening to" with the app title.
        if (text.length() == 0) {
            text = getString(R.string.listening_to,
                    ThemeUtils.getAppTitle(
                            this, themeIndex));
        }
        
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        
        return intent;
	}
	
	@Override
	public void onClick(View clickedView) {
		// Views without a matching id are ignored.
		if (clickedView != null) {    
			final int id = clickedView.getId();
				
			if (id == R.id.play) {
                // Play hands the screen's playlist to the service with a fresh state and starts
                // its current index, or 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resetState();
                    
                    final Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    
                    final int trackIndex = (playlist != null)
                    ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(
                            "com.prinenix.socialone.extra.TRACK_INDEX",
                            trackIndex);
					/*
					 * Tell AudioService which player type to use.
					 */
					intent.putExtra(
						"com.prinenix.socialone.extra.PLAYER_TYPE",
						3);
					
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                // Pause and stop are sent as service intents and need a connected service.
                if (audioService != null) {                	
                	startService(
                		new Intent(audioService.getPauseAction(),
                			null, this,
                			audioService.getClass()));
                }
			} else if (id == R.id.stop) {
                /*
                 * Stop playback.
                 */
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getStopAction(),
                                null, this,
                                audioService.getClass()));
                }
			} else if (id == R.id.prev) {
				// While the service plays this playlist, previous goes to the service; otherwise
				// only the playlist's current index moves and the rows redraw, and without a
				// playlist a toast is shown.
				if (isPlaylistPlaying()) {
					/*
					 * Go to previous track.
					 */
					startService(
							new Intent(audioService
								.getPreviousAction(),
								null, this,
								audioService
								.getClass()));
				} else if (playlist != null) {
					// Move to the previous track.
					playlist.moveToPrevious();
					// Redrawing shows the moved current track, since no playback is started.
					final BaseAdapter adapter =
						(BaseAdapter) getListAdapter();
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				} 
			} else if (id == R.id.next) {
				// Next follows the same three cases as previous, moving the playlist with the
				// MANUAL advance mode when the service is not playing it.
				if (isPlaylistPlaying()) {
					/*
					 * Go to next track.
					 */
					startService(
							new Intent(audioService
								.getNextAction(),
								null, this,
								audioService
								.getClass()));
				} else if (playlist != null) {
					// Move to the next track.
					playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
					final BaseAdapter adapter =
						(BaseAdapter) getListAdapter();
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				} 
			} else if (id == R.id.indicator_shuffle_box) {
            	// The box turns the saved shuffle mode over.
            	Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            	
            	// The shuffle box flips the mode from getPlaylistMode, which prefers the saved
            	// preference; SEQUENTIAL becomes SHUFFLE and anything else becomes SEQUENTIAL.
            	if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
            		setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
            				getString(R.string.audio_shuffle_is_on));
            	} else {
            		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
            				getString(R.string.audio_shuffle_is_off));
            	}
            } else if (id == R.id.indicator_repeat_box) {
            	// The mode starts from the playlist's, so the box cycles off, one, all.
            	final Playlist.RepeatMode repeatMode = (playlist != null)
            		? playlist.getRepeatMode() : Playlist.RepeatMode.OFF;
            	
            	// The repeat box cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
            	// starting from the playlist's mode or OFF without a playlist.
            	switch (repeatMode) {
            		case OFF:
            			setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
            				getString(
            					R.string.repeating_current_song));
            			break;
            			
            		case ONE_TRACK:
            			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
            				getString(
            					R.string.repeating_all_songs));
            			break;
            			
            		case ALL_TRACKS:
            			setRepeatMode(Playlist.RepeatMode.OFF,
            				getString(
            					R.string.repeat_is_off));
            			break;
            	}
            }
		}
	}
	
	/*
	 * Start progress indicator.
	 * 
	 * Runs on UI thread.
	 */
	private void showRefreshing() {
		// Without a refresh item yet, the request is kept in progressPending and applied by
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(
					R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			// Start progress later.
			progressPending = true;
		}
	}

	/*
	 * Stop progress indicator.
	 */
	private void hideRefreshing() {
		// The pending request is cleared whether or not the item exists.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	/*
	 * Makes the playback UI match the current playback state.
	 */
	private void syncPlaybackUi() {
		// Nothing happens unless the service plays this screen's playlist.
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.isActive()) {
				// The title is fetched only when the title view field is null, which happens after
				// onStop or playTrack, so a shown error message is not overwritten on every sync.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				// A position of -1 shows "0:00".
				final int position = audioService.getPosition();

				if (position != -1) {
					setTimeText(TimeFormatter.format(
								position));
				} else {
					setTimeText("0:00");
				}
			
				/*
				 * Schedule callback to update the progress
				 * while playing.
				 */
				if (audioService.isPlaying()
					&& currentTimeView != null) {
					// The loop is started only while playing; setTimeText has just looked the view
					// up, so it exists whenever the layout has it.
					currentTimeView
						.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
								
			// The buttons follow the service's playing flag.
			updatePlayButtons(audioService.isPlaying());
		}
	}
	
	/*
	 * Stops the time text from blinking and shows it.
	 */
	private void stopBlinking() {
		// Needs the time view; without it, no callbacks are removed and running stays as it was.
		if (blinkController != null && currentTimeView != null) {
			// Removing the pending tick and clearing running lets the next startBlinking post
			// again; the text is forced visible so it does not stay hidden.
			blinkController.handler.removeCallbacks(blinkController.runnable);
			blinkController.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/*
	 * Starts blinking the time text if it is not blinking yet.
	 */
	private void startBlinking() {
		if (blinkController != null) {
			// The running flag makes repeated Paused broadcasts post the blink only once.
			if (!blinkController.running) {
				blinkController.handler.postDelayed(blinkController.runnable,
						blinkController.interval);
				blinkController.running = true;
			}
		}
	}
	
	/*
	 * Returns whether the cached file for the given URI exists.
	 */
	private boolean isCachedFile(String fromUri) {
		// A null or empty URI, or an unbound cache, counts as not cached; otherwise the cache's
		// file path for the URI is checked on disk.
		return audioCacheService != null && fromUri != null
				&& fromUri.length() > 0
				&& new File(audioCacheService.getFilePath(fromUri)).exists();
	}
	
	/*
	 * Hands a newly loaded playlist to the audio service, keeping the
	 * current track when the service plays the same playlist.
	 */
	private void applyLoadedPlaylist(Playlist newPlaylist) {
		// In both callers playlist already refers to newPlaylist, so the isEqualTo test below
		// compares the service's playlist with the new one.
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null) {
				Playlist.prepare();
				
				// When the two differ and the new playlist is not the same as the service's, the
				// method returns at once and the service keeps its playlist and state.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					
					// The service's current index is kept if it still points at the item the
					// service is playing; otherwise the playing item is looked up in the new
					// playlist, first as an item and then by URI.
					int index = servicePlaylist.getCurrentIndex();
					
					if (index == -1 || !AudioItem.isSame(
							servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						
						if (currentItem != null) {
							index = newPlaylist.indexOfItem(currentItem);
							
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							index = -1;
						}
					}
					
					// Example: the playing item is found at index 5 in the new playlist, so 5
					// becomes its current index; a lookup that gives -1 leaves the index alone.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// The new playlist takes over the service's playback state before it is handed to
				// the service.
				newPlaylist.setPlaybackState(audioService.getPlaybackState());
			}
			
			// Without a service playlist, the new playlist is handed over directly with a reset
			// state.
			audioService.setPlaylist(newPlaylist);
			audioService.resetState();
		}
	}
	
	/*
	 * Asks the playlist manager to load the saved playlist.
	 */
	private void loadPlaylist(long maxAgeMillisec) {
		// The manager loads the named file if it is not older than the given age, in milliseconds,
		// and answers with a broadcast.
		final Intent intent = new Intent(
				"com.prinenix.socialone.Radio73799.PlaylistManager.action.LOAD",
				null, this,
				Radio73799_PlaylistManager.class);
		intent.putExtra(
				"com.prinenix.socialone.PlaylistManager.extra.FILENAME",
				"Radio73799_playlist.json");
		intent.putExtra("com.prinenix.socialone.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisec);
		startService(intent);
	}
	
	/*
	 * Save the playlist so it can be re-loaded.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent(
				"com.prinenix.socialone.Radio73799.PlaylistManager.action.SAVE",
				null, this,
				Radio73799_PlaylistManager.class);
		intent.putExtra(
				"com.prinenix.socialone.PlaylistManager.extra.FILENAME",
				"Radio73799_playlist.json");
		
		/*
		 * Save the playlist.
		 */
		Radio73799_PlaylistManager.setCurrentPlaylist(playlist);
		// The intent carries only the file name; the playlist itself goes through the static
		// setter before the service starts.
		startService(intent);
	}
	
	/*
	 * Shows either the play button or the pause button.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		// The pause button is shown only when the argument says playing and the service plays this
		// playlist; otherwise the play button is shown, so exactly one of the two is visible.
		final boolean playing = isPlaying
				&& isPlaylistPlaying();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(
				R.id.play);
		}
		
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(
				R.id.pause);
		}
		
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/*
	 * Shows a status message.
	 */
	private void showToast(final String text) {
		// One toast is reused, so a new status message replaces the old one instead of queueing
		// behind it.
		if ((text != null) && (text.length() > 0)) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this,
						"", Toast.LENGTH_SHORT);
			}

			if (statusToast != null) {
				statusToast.setText(text);
				statusToast.show();
			}
		}
	}

	private void setTimeText(String timeText) {
		// The view is looked up lazily, so calls made before the controls are inflated leave the
		// text unset.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(
				R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}
	
	private void setTrackTitle(String trackTitle) {
        // statusText is stored even when no view is found, because the receiver compares against
        // it and it is saved with the instance state.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(
                R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }
    
    /*
	 * Cache refresh task.
	 */
	final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected final Boolean doInBackground(Void... args) {
			// Runs on a background thread and reads the playlist and both services from the
			// activity; the result says whether the list should be redrawn.
			boolean updated = false;
			
			if (playlist != null && audioCacheService != null) {
				// Read-only storage still counts, since only the existence of cached files is
				// checked.
				final String state = Environment.getExternalStorageState();
				final boolean canCache = (Environment.MEDIA_MOUNTED
					.equals(state) || Environment
						.MEDIA_MOUNTED_READ_ONLY.equals(state));
				// Queued downloads restart only while connected.
				final boolean canDownload = ConnectionUtils.isConnected();
				
				if (audioService != null) {				
					final boolean isPlaying = playlist.isSameAs(audioService
							.getPlaylist());
					// When the service plays another playlist, the empty item stands in, so no row
					// matches as current.
					final AudioItem playingItem = (isPlaying)
							? audioService.getCurrentItem()
							: AudioItem.empty();
					final int count = playlist.size();
					
					/*
					 * Refresh the cache statuses.
					 */
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						
						final AudioItem item = playlist.getItem(i);
						
						if (item == null) {
							continue;
						}
						
						final String fromUri = item.getUri();
						boolean currentItem = item.matches(playingItem);
						
						// Items unknown to the cache are skipped here, but the playing item is
						// still synced below.
						if (audioCacheService.hasItem(fromUri)) {
							final CacheItem cacheItem =
								audioCacheService.getItem(fromUri);
							
							/*
							 * If the item is marked as cached, check
							 * that the cached file still exists.
							 */
							if (cacheItem.isCached()) {
								boolean fileExists = false;
								
								// If storage is not available, every item marked cached is treated
								// as gone and marked not downloaded.
								if (canCache) {
                                    fileExists = isCachedFile(fromUri);
								}
								
								if (!fileExists) {
									audioCacheService.setDownloaded(
										fromUri, false);
									updated = true;
								}
							}
							
							final CacheItem.CacheState cacheState =
								cacheItem.getState();
							
							// A queued item is downloaded again only if it is cacheable and not a
							// stream; an item still marked PLAYING or STREAMING that is no longer
							// the service's current item is set to STOPPED.
							if (canDownload
									&& (cacheState == CacheItem.CacheState.QUEUED)) {
								if (item.isCacheable() && !item.getMediaType()
										.isStream()) {
									audioCacheService
										.downloadAudio(
											item.getUri(), false, false);
								}
							} else if (((cacheState
										== CacheItem.CacheState.PLAYING)
								|| (cacheState
									== CacheItem.CacheState.STREAMING))
									&& (!isPlaying || !currentItem)) {
								/*
								 * Item is no longer playing.
								 */
								audioCacheService.setStatus(
									fromUri,
									CacheItem.CacheState
										.STOPPED);
								updated = true;
							}
						}
						
						/*
						 * Sync the state of the item that is playing.
						 */
						if (isPlaying && currentItem) {
							// The current item gets STREAMING, PLAYING or PAUSED from the service;
							// updated is set on every pass for it, so the list redraws even if the
							// state did not change.
							if (audioService.isPlaying()) {
								if (audioService
										.isStreaming()) {
									audioCacheService.setStatus(
										fromUri,
										CacheItem.CacheState
											.STREAMING);
									updated = true;
								} else {
									audioCacheService.setStatus(
										fromUri,
										CacheItem.CacheState
											.PLAYING);
									updated = true;
								}
							} else if (audioService
									.isPaused()) {
								audioCacheService.setStatus(
									fromUri,
									CacheItem.CacheState
										.PAUSED);
								updated = true;
							}
						}
					}
				} else {
					// Without a service only the file existence checks run.
					final int count = playlist.size();
					
					/*
					 * Mark items whose cached files are gone as not cached.
					 */
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						
						final AudioItem item = playlist
							.getItem(i);
						
						if (item == null) {
							continue;
						}
						
						final String fromUri = item.getUri();
						
						if (audioCacheService.hasItem(fromUri)) {
							final CacheItem cacheItem =
								audioCacheService.getItem(
									fromUri);
							
							if (cacheItem.isCached()) {
								boolean fileExists = false;
								
								if (canCache) {
                                    fileExists = isCachedFile(fromUri);
								}
								
								if (!fileExists) {						
									audioCacheService.setDownloaded(
										fromUri, false);
                                    updated = true;
								}
							}
						}
					}
				}
			}
			
			return updated;
		}
			

		@Override
		protected void onCancelled() {}

		@Override
		protected void onPostExecute(Boolean updated) {
			// A cancelled task never redraws, and a run that changed nothing leaves the list
			// alone.
			if (!isCancelled() && updated) {
				final BaseAdapter adapter =
					(BaseAdapter) getListAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// BroadcastReceiver for cache-related intents.
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		Radio73799 radio;
		
		/*
		 * Cache broadcasts need no handling here.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		/*
		 * Respond to SetRingtoneService broadcasts.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both actions are matched, and neither leads to any change on the screen.
			final String action = intent.getAction();
			
			if ("com.prinenix.socialone.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do on success.
			} else if ("com.prinenix.socialone.SetRingtoneService.ERROR".equals(action)) {
				// Errors are not reported.
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		/*
		 * Respond to playlist manager broadcasts.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.prinenix.socialone.Radio73799.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the playlist field changes: the service gets the new playlist
				// when it has none or when it holds the playlist this screen had until now.
				boolean notifyService =
						(audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist()
							.isSameAs(
								playlist));
				
				// A loaded playlist always starts with repeat off, while shuffle follows
				// getPlaylistMode.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
 
				// Get the loaded playlist.
				final Playlist loadedPlaylist =
					Radio73799_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					// Without a loaded playlist, nothing on the screen changes.
					playlist = loadedPlaylist;
					
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					// applyLoadedPlaylist may already hand the playlist to the service; the
					// notifyService step below repeats that when the service had none or had the
					// old playlist.
					applyLoadedPlaylist(playlist);
					
					refreshListAdapter(getListView());
					
					// The loaded playlist is saved again right away, under the same file name.
					savePlaylist();
					
					if (notifyService) {
						/*
						 * Tell service there is a new playlist.
						 */
						audioService.setPlaylist(playlist);
						audioService.resetState();
					}
					
					// The UI is synced after the service has the new playlist, so
					// isPlaylistPlaying sees the match and a paused service restarts the blinking.
					syncPlaybackUi();
					
					if (audioService != null && isPlaylistPlaying()
							&& audioService.getPlaybackState()
								== AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				
			} else if ("com.prinenix.socialone.Radio73799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// With no saved playlist to load, the playlist is expanded from resources instead.
				expandPlaylist();
			} else if ("com.prinenix.socialone.Radio73799.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same handover as for a loaded playlist, except no save is requested here,
				// because the expand request already asked the manager to save afterwards.
				boolean notifyService =
						(audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist()
							.isSameAs(
								playlist));
				
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				
				// Get the expanded playlist.
				Playlist loadedPlaylist =
					Radio73799_PlaylistManager.getCurrentPlaylist();
				
				// The spinner stops after this block even if no playlist came back.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					applyLoadedPlaylist(playlist);
					
					refreshListAdapter(getListView());
					
					if (notifyService) {
						/*
						 * Tell service there is a new playlist.
						 */
						audioService.setPlaylist(playlist);
						audioService.resetState();
					}
				}
				
				/*
				 * Stop progress spinner.
				 */
				hideRefreshing();
			} else if ("com.prinenix.socialone.Radio73799.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Nothing to do.
			} else if ("com.prinenix.socialone.Radio73799.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The status name must match a PlaylistStatus constant, since valueOf throws
				// otherwise; a missing extra is skipped.
				final String statusName = intent.getStringExtra(
						"com.prinenix.socialone.PlaylistManager.extra.STATUS");
				
				if (statusName != null) {
					final PlaylistStatus
						status = PlaylistStatus.valueOf(statusName);
					
					// Only an expansion error is handled, by stopping the spinner; other statuses
					// are ignored.
					switch (status) {						
						case ERROR_EXPANDING:
							/*
							 * Stop progress spinner.
							 */
							hideRefreshing();
							break;
					}
				}
			}
		}
	}
    
}
