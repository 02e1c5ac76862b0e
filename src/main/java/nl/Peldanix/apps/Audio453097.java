package nl.Peldanix.apps;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity to support audio streams
 */
public class Audio453097 extends AndromoActivity implements View.OnClickListener,
		TrackListAdapter.OnTrackClickListener, TrackListAdapter.ContextMenuListener {
	private static boolean firstRun = true;
	
	/**
	 * Static, so every instance of this activity shares one helper; checkStartupDialog passes it
	 * this activity and the key "none".
	 */
	private static AndromoActivity.DialogHelper adHelper = new AndromoActivity.DialogHelper();

	// App name string resource, for the share text
	int appNameResId = -1;
	
	// Permission and settings modification
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, remembers which sound request (1 ringtone, 2 notification,
	 * 3 alarm) and which playlist row wait on a permission or settings result. -1 in either means
	 * nothing is pending; the granted path, the dialog cancel and negative paths and both result
	 * callbacks reset them.
	 */
	private int pendingPosition = -1;

	// Stream type
	private PlayerType audioStreamType = PlayerType.STREAM;
	
	// Toast
	private Toast toast = null;

	// Color scheme
	private int controlsBackgroundColor;
	/**
	 * Replaced by applyThemeColor, which onCreate calls with -1. Tints the footer buttons, title
	 * and times, and the shuffle and repeat indicators when their mode is on.
	 */
	private int accentColor = 0xdfffffff;
	/**
	 * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColor derives
	 * it from accentColor and the toolbar theme.
	 */
	private int dimColor = 0xdfffffff;
	
	// Playlist
	private Playlist playlist;
	
	// Audio service and connection
	private AudioService audioService;
	/**
	 * bindRequested is set as soon as bindService is called, serviceBound only once
	 * onServiceConnected runs. onStart checks both so a bind in flight is not repeated, and onStop
	 * unbinds on bindRequested alone so a bind still waiting for its connection is released too.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	
	// Cache service and connection
	private AudioCacheService cacheService;
	/**
	 * Set in cacheConnection.onServiceConnected and cleared on disconnect or in onStop; the cache
	 * sync starts only when this and serviceBound are both true.
	 */
	private boolean cacheBound;
	
	// Broadcast receivers
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver field is null while unregistered. onStart creates and registers a receiver
	 * only when its field is null, and onStop unregisters it and nulls the field, so a start/stop
	 * cycle never registers the same kind twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	private CacheManager pendingDialog;
	
	// Sync cache flags task
	private CacheSyncTask syncTask;
	
	// Context sensitive menu of items
    private boolean ringtoneEnabled = true;
    /**
     * Each flag gates both adding its entry in onCreateContextMenu and acting on it in
     * onContextItemSelected.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    
    // Whether to show share action in the action bar
    private boolean shareActionEnabled = true;

	// The RecyclerView in the UI
    protected RecyclerView recyclerView;
    /**
     * savePosition reads the first fully visible row through it, and refreshList scrolls back to
     * that row.
     */
    protected LinearLayoutManager layoutManager;
    
    // Current track title
    private String statusText;
    
    // Values kept for restoring the current state
    private int autoPlayTrack = -1;
    /**
     * autoPlayTrack holds a track index from the launch intent (-1 for none) and autoPlayPending a
     * request to play track 0. Whichever of refreshList and onServiceConnected first finds both
     * the playlist and the service acts on them and clears them.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when needRefresh is
     * false and the item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was asked for before refreshMenuItem existed;
     * onCreateOptionsMenu starts it once the item exists. It is saved and restored across
     * restarts.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh item stays in the options menu; onCreate sets it from
     * playlistExpandable.
     */
    private boolean needRefresh;

    /**
     * Result of Playlist.isExpandable over the track type and file arrays. When true the playlist
     * comes from the playlist manager (load or expand) and is saved in onStop; otherwise onCreate
     * builds it directly.
     */
    private boolean playlistExpandable;

    // Time labels in the footer
	private TextView timeCurrentView;
	/**
	 * The footer views are looked up lazily by their setters, so the setters do nothing until the
	 * controls are inflated.
	 */
	private TextView timeTotalView;
	
	// Play and pause buttons in the footer
	private ImageButton playButton;
	/**
	 * Only one of playButton and pauseButton is visible at a time; updatePlayPauseButtons swaps
	 * them.
	 */
	private ImageButton pauseButton;
	
	// Title in the footer
	private TextView trackTitleView;
	
	// Blinker for the current time label in the footer
    private boolean timeBlinkState = false;
	/**
	 * Flips the current-time label between visible and invisible on each run, so it blinks while
	 * playback is paused. The Paused state starts it, and resetTimeBlink stops it and leaves the
	 * label visible.
	 */
	private RepeatingTask timeBlinker = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);
                timeBlinkState = !timeBlinkState;
            }
        }
    });
	
	// Seekbar updater
	private SeekBar seekBar;
	/**
	 * Created with the activity on the main thread, so runnables posted to it from task listeners
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Re-posts itself every 1000 ms while the service reports playing, so the seek bar and the
	 * current time follow playback. When playback stops the chain ends, and refreshPlayerUi starts
	 * it again. A position of -1 means none is known and the label shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
                else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                // The chain is kept alive only while playing; each run is scheduled one second
                // after the last update.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
	
	/* (non-Javadoc)
	 * @see nl.Peldanix.apps.AndromoActivity#setContentLayout()
	 */
	@Override
	protected void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/* (non-Javadoc)
	 * @see nl.Peldanix.apps.AndromoActivity#getActivityTitle()
	 */
	@Override
	protected String getActivityTitle() {
		return getString(R.string.Audio453097_activity_title);
	}

	@Override
	public String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Overridden to apply theme changes.
	 * 
	 * @param primaryColor
	 * @param accentColor
	 */
	@Override
    protected void applyColors(int primaryColor, int accentColor) {
        // -1 as primaryColor keeps the current footer background; accentColor is passed on as is,
        // and there -1 means take it from the theme.
        if (primaryColor != -1) {
            // Set background color
            controlsBackgroundColor = primaryColor;
            LinearLayout controlsLayout = ((LinearLayout)findViewById(R.id.music_controls));
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        // Set icon colors
        applyThemeColor(accentColor);
    }

	/**
	 * Records the theme color and applies it to the footer controls.
	 * 
	 * @param color the accent color, or -1 to take it from the toolbar theme
	 */
	private void applyThemeColor(int color) {
        // Set accent color
	    if (color == -1) {
            // With -1, accentColor keeps its previous value unless the theme names a toolbar
            // theme, whose primary text color is then used.
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                // The accent color is whatever the theme would use
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, themeId));
            }
        }
        else {
            accentColor = color;
        }

        // Derive dim color
        dimColor = accentColor;
        // The dim color starts as the accent and is replaced by what getSecondaryTextColor returns
        // for the resolved toolbar theme, with the accent passed along, when a toolbar theme is
        // set.
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, themeId), accentColor);
        }

        // Set footer icon colors
        ImageView playButton = ((ImageView)findViewById(R.id.play));
        // Each footer view is looked up fresh and null-checked, so this also runs before the
        // controls are inflated or when the layout lacks one of them. Buttons, title and times
        // take the accent; shuffle and repeat take the dim color.
        if (playButton != null) {
            playButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = ((ImageView)findViewById(R.id.pause));
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = ((TextView)findViewById(R.id.track_title));
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = ((TextView)findViewById(R.id.time_current));
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prevButton = ((ImageView)findViewById(R.id.prev));
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = ((ImageView)findViewById(R.id.next));
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        // The indicators start dim; updateShuffleIndicator and updateRepeatIndicator switch them
        // to the accent when their mode is on.
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
	}
	
	/**
	 * Receives RINGTONE_SET and error broadcasts from the ringtone service
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("nl.Peldanix.apps.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("nl.Peldanix.apps.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles player service state changes and player error broadcasts
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Registered with LocalBroadcastManager, so these broadcasts come only from inside this
		 * app's process.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Ignore broadcasts unless the service is playing this activity's playlist
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			
			if ("nl.Peldanix.apps.broadcast.STATE_CHANGED".equals(action)) {
				// Update the player button display and track title display
				String stateString = intent.getStringExtra("nl.Peldanix.apps.extra.STATE");
				intent.getIntExtra("nl.Peldanix.apps.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the exact name of an AudioService.State constant;
				// Enum.valueOf throws on null or any other string.
				AudioService.State playerState = AudioService.State.valueOf(stateString);
				switch (playerState) {
					// Preparing shows the pause button and a zeroed seek bar before any position
					// is known, and takes the title straight from the service.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Playing reloads everything from the service through refreshPlayerUi, which
					// also restarts the one-second progress updater.
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						resetTimeBlink();
						break;
					case Paused:
						// Just disable the pause button and enable the play button
						updatePlayPauseButtons(false);
						// The label keeps blinking until resetTimeBlink runs on the next state
						// change.
						if (timeBlinker != null) {
							timeBlinker.start();
						}
						break;
					// seekBar is null until refreshPlayerUi first runs, so it is looked up here
					// before being zeroed.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetTimeBlink();
						// The title is blanked only when it shows something other than the
						// no-track text, so a no-track message survives a stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Rows show each track's play state, so every state change redraws the whole list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("nl.Peldanix.apps.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {
					// The extra defaults to 0 when absent; it is in the same unit as the seek
					// bar's max, which refreshPlayerUi sets from getDuration.
					int seekPosition = intent.getIntExtra("nl.Peldanix.apps.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			}
			else if ("nl.Peldanix.apps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Declare the current track
				String trackTitle = intent.getStringExtra("nl.Peldanix.apps.extra.NOW_PLAYING_TEXT");
				// A missing or empty title becomes the no-track text. While the service is
				// stopped, any other title is replaced by an empty string unless the footer shows
				// the no-track text or has no title yet.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlayerState() == AudioService.State.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						trackTitle = "";
					}
				}
				setTrackTitle(trackTitle);
			}
			else if ("nl.Peldanix.apps.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("nl.Peldanix.apps.broadcast.ERROR".equals(action)) {
				// A null message leaves the footer title unchanged.
				String errorMessage = intent.getStringExtra("nl.Peldanix.apps.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	/**
	 * Receiver for audio cache service broadcasts: an item's change (status, file or kept
	 * position) or a loaded cache file redraws the rows, which show each track's cache and play
	 * status.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			RecyclerView.Adapter adapter = (recyclerView != null) ? recyclerView.getAdapter() : null;
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Handles LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR broadcasts from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("nl.Peldanix.apps.Audio453097.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // restartNeeded is computed before the playlist field is replaced: it is true when
                // the service has no playlist or is on the same playlist as the one shown so far.
                // In both cases the service is pointed at the new object further down.
                boolean restartNeeded =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                // Retrieve the current repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// Get the static playlist that was just loaded
				Playlist newPlaylist = Audio453097_PlaylistManager.getCurrentPlaylist();
				// A null current playlist changes nothing, so the list keeps showing the previous
				// one.
				if (newPlaylist != null) {
					// From here on the list, the play actions and the receivers all use the loaded
					// object.
					playlist = newPlaylist;
					
					// Apply the stored repeat and shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Hand the loaded playlist to the audio service
					setCurrentPlaylistFromLoad(playlist);

					// Update views
					refreshList();
					// The indicators read the modes back from preferences, which is where
					// setRepeatMode and setPlaylistMode store them.
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					
					// Rewrite the playlist file
					savePlaylist();
					
                    // When restartNeeded holds, the service is switched to the new object with its
                    // position counter back at 0.
                    if (restartNeeded) {
						audioService.setPlaylist(playlist);
						audioService.currentPlaylistPosition = 0;
                    }
                    
                    // Refreshed after the service holds the new playlist, so
                    // isPlayingCurrentPlaylist inside it compares against the right object.
                    refreshPlayerUi();
                    
					// A paused service on this playlist makes the time label blink again, as
					// onServiceConnected does.
					if (audioService != null && isPlayingCurrentPlaylist()) {
				        if (audioService.getPlayerState() == AudioService.State.Paused) {
				            if (timeBlinker != null) {
				                timeBlinker.start();
				            }
				        }
					}
				}
			}
			else if ("nl.Peldanix.apps.Audio453097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Start playlist expansion to generate an initial current playlist
				expandPlaylist();
			}
			else if ("nl.Peldanix.apps.Audio453097.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same sequence as PLAYLIST_LOADED, except that no save is started here, because
                // expandPlaylist asked the manager to save after expanding, and the spinner is
                // stopped afterwards.
                boolean restartNeeded =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                // Retrieve the current repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// Get the static playlist that was just expanded
				Playlist newPlaylist = Audio453097_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					
					// Apply the repeat and shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Hand the expanded playlist to the audio service
					setCurrentPlaylistFromLoad(playlist);

					// Update views
					refreshList();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					
                    if (restartNeeded) {
						audioService.setPlaylist(playlist);
						audioService.currentPlaylistPosition = 0;
                    }					
				}
				// Runs even when no playlist came back, so the spinner does not stay on after an
				// expand finishes.
				stopRefreshAnimation();
			}
			else if ("nl.Peldanix.apps.Audio453097.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			}
			else if ("nl.Peldanix.apps.Audio453097.PlaylistManager.broadcast.ERROR".equals(action)) {
				// This local statusText shadows the field of the same name; it holds a
				// PlaylistStatus name.
				String statusText = intent.getStringExtra("nl.Peldanix.apps.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws on a string that is not a PlaylistStatus name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING: {
							break;
						}
						// Only expand failures and cancellations stop the spinner; load and save
						// errors leave the screen as it is.
						case CANCELLED_EXPANDING:
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Starts a CacheSyncTask for this screen.
	 */
	private void startCacheSync() {
		// The task reads this activity's playlist and services through its activity field. Each
		// call replaces syncTask, and onStop cancels the task it holds.
		syncTask = new CacheSyncTask();
		syncTask.activity = this;
		syncTask.execute();
	}

	/**
	 * Updates the cache status of the playlist items.
	 */
	final class CacheSyncTask extends AsyncTask {
	    /**
	     * Set before execute; both the background pass and onPostExecute reach the playlist, the
	     * services and the list view through it.
	     */
	    Audio453097 activity;
	    
        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true whenever a cache entry is changed, which makes onPostExecute redraw the
            // list.
            boolean modified = false;
	        
	        // Spin through the items to see if their status should be updated
	        if (activity.playlist != null && activity.cacheService != null) {
	            // Get storage and networking details
	            boolean storageAvailable = DeviceState.isStorageAvailable();
	            boolean isOnWiFi = ConnectivityUtil.isOnWifi();
	            
	            // With no audio service bound, only the download flags are checked; with one, play
	            // statuses are reconciled too.
	            if (activity.audioService == null) {
	                int size = activity.playlist.size();
	                for (int i = 0; i < size; ++i) {
	                    // Checked per item, so cancel(true) from onStop ends the pass early.
	                    if (isCancelled()) {
	                        break;
	                    }
	                    AudioItem item = activity.playlist.getItem(i);
	                    if (item != null) {
	                        String fromUri = item.uri;
	                        // Tracks with no cache entry are skipped.
	                        if (activity.cacheService.hasItem(fromUri)) {
	                            CacheItem cacheItem = activity.cacheService.getItem(fromUri);
	                            // A downloaded item whose file is missing loses its flag. A
	                            // DOWNLOADED item is either promoted to downloaded or reset to
	                            // NONE.
	                            if (cacheItem.downloaded) {
	                                boolean available = false;
	                                // A file counts as present only when storage is available, the
	                                // entry's filePath is non-empty and the file at getCachedPath
	                                // exists. Example: an entry with filePath "" is treated as
	                                // missing without touching the disk.
	                                if (storageAvailable && activity.cacheService != null &&
	                                        cacheItem.filePath != null &&
	                                        cacheItem.filePath.length() > 0) {
	                                    File cacheFile = new File(activity.cacheService.getCachedPath(fromUri));
	                                    if (cacheFile.exists()) {
	                                        available = true;
	                                    }
	                                }
	                                if (available) {
	                                    // Nothing to do
	                                }
	                                else {
	                                    // Clear the flag, the cached file is not available
	                                    activity.cacheService.setItemFlag(fromUri, false);
	                                    modified = true;
	                                }
	                            }
	                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
	                                // Validate that the file exists; if not, revert to NONE status
	                                boolean available = false;
	                                if (storageAvailable && activity.cacheService != null &&
	                                        cacheItem.filePath != null &&
	                                        cacheItem.filePath.length() > 0) {
	                                    File cacheFile = new File(activity.cacheService.getCachedPath(fromUri));
	                                    if (cacheFile.exists()) {
	                                        available = true;
	                                    }
	                                }
	                                if (available) {
	                                    activity.cacheService.setItemFlag(fromUri, true);
	                                }
	                                else {
	                                    // Reset the status to none
	                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheStatus.NONE);
	                                }
	                                // modified is set on both outcomes, since the flag or the
	                                // status changes either way.
	                                modified = true;
	                            }
	                        }
	                    }
	                }
	            }
                else {
                    // True when the service plays the same playlist as this screen.
                    boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the comparison item is
                    // AudioItem.empty(). The checks below also require currentPlaylist before
                    // treating an item as current.
                    AudioItem currentItem = (currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean available = false;
                                    if (storageAvailable && activity.cacheService != null &&
                                            cacheItem.filePath != null &&
                                            cacheItem.filePath.length() > 0) {
                                        File cacheFile = new File(activity.cacheService.getCachedPath(fromUri));
                                        if (cacheFile.exists()) {
                                            available = true;
                                        }
                                    }
                                    if (available) {
                                        // Nothing to do
                                    }
                                    else {
                                        // Clear the flag, the cached file is not available
                                        activity.cacheService.setItemFlag(fromUri, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // Validate that the file exists; if not, revert to NONE status
                                    boolean available = false;
                                    if (storageAvailable && activity.cacheService != null &&
                                            cacheItem.filePath != null &&
                                            cacheItem.filePath.length() > 0) {
                                        File cacheFile = new File(activity.cacheService.getCachedPath(fromUri));
                                        if (cacheFile.exists()) {
                                            available = true;
                                        }
                                    }
                                    if (available) {
                                        activity.cacheService.setItemFlag(fromUri, true);
                                    }
                                    else {
                                        // Reset the status to none
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued downloads start only on WiFi, and only for downloadable
                                // items that are not live streams.
                                if (isOnWiFi && status == CacheItem.CacheStatus.QUEUED) {
                                    // If we now have WiFi, start any pending downloads
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.downloadFile(item.uri);
                                        }
                                    }
                                }
                                else if (status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) {
                                    // If this is not the currently playing item, set its status to stopped
                                    if (!currentPlaylist || !isCurrent) {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // Runs whether or not the track has a cache entry; a player that is
                            // neither playing nor paused leaves the status as it is.
                            if (currentPlaylist && isCurrent) {
                                // Mirror the player state on the current track
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    modified = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
	        else if (activity.playlist != null) {
	        }
	        
            // Boxed for the raw AsyncTask signature; onPostExecute unboxes it.
            return new Boolean(modified);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task leaves the list alone, and nothing is redrawn when no entry
            // changed.
            boolean modified = ((Boolean)result).booleanValue();
            
            // Update the RecyclerView
            if (!isCancelled() && modified) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
	}

	/**
	 * Builds the "listening to" text for the given item.
	 * 
	 * @param audioItem
	 * @return
	 */
	private String getListeningText(AudioItem audioItem) {
		// The result is always the listening_to string around actionText; with a null item, or one
		// with neither title nor uri, actionText stays empty but the wrapper is still returned.
		String actionText = "";
		if (audioItem != null) {
			String trackText = audioItem.title;
			if (trackText != null && trackText.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0); 
				boolean hasAlbum = (album != null && album.length() > 0); 
				boolean hasYear = (year != null && year.length() > 0); 
				// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
				// with only a year it gives "Song (1999)", and with none of the three just "Song".
				boolean needSeparator = hasArtist || hasAlbum || hasYear;
				if (needSeparator) {
					trackText += " (";
				}
				if (hasArtist) {
					trackText += artist;
					if (hasAlbum) {
						trackText += ", " + album;
					}
					if (hasYear) {
						trackText += ", " + year;
					}
				}
				else {
					if (hasAlbum) {
						trackText += album;
						if (hasYear) {
							trackText += ", " + year;
						}
					}
					else {
						if (hasYear) {
							trackText += year;
						}
					}
				}
				if (needSeparator) {
					trackText += ")";
				}
				// Remote items get their uri appended after a space, giving "Song (A) " followed
				// by the uri.
				if (audioItem.isRemote()) {
					if (trackText.length() > 0) {
						actionText = trackText + " ";
					}
					else {
						actionText = trackText;
					}
					actionText += audioItem.uri;
				}
				else {
					actionText = trackText;
				}
			}
			else {
				// Without a title, the uri alone is used if present.
				String fileName = audioItem.uri;
				if (fileName != null && fileName.length() > 0) {
					actionText = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, actionText);
	}
	
	/**
	 * Starts the Playlist Manager to load this activity's saved playlist.
	 * 
	 * @param maxAgeMillis maximum age of the saved playlist, in milliseconds
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts for this request,
		// and NOT_LOADED falls back to expandPlaylist.
		Intent loadIntent = new Intent("nl.Peldanix.apps.Audio453097.PlaylistManager.action.LOAD", null, this, 
				Audio453097_PlaylistManager.class);
		loadIntent.putExtra("nl.Peldanix.apps.PlaylistManager.extra.FILENAME", "Audio453097_playlist.json");
		// onCreate passes 0 here while track info is being restored, and a day otherwise;
		// onRestart passes a day.
		loadIntent.putExtra("nl.Peldanix.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}
	
	/**
	 * Displays a dialog with two choices.
	 * 
	 * @param message
	 * @param clickListener
	 * @param cancelListener
	 */
	private void showConfirmDialog(String message, 
			final DialogInterface.OnClickListener clickListener,
			final DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by its which argument; a back
		// press or an outside touch goes to cancelListener instead.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener);
		builder.create().show();
	}
	
	// Track info being fetched
	String trackInfoTitle;
	/**
	 * Text shown by dialog 2 (track info). onSaveInstanceState stores these and onCreate restores
	 * them, so the dialog shows the same info after a restart.
	 */
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The view inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the description; 0 for a freshly fetched track.
	 */
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched. It is set before showDialog(3) and cleared when the
	 * result is shown or the fetch is cancelled; onSaveInstanceState stores it while set.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running fetch; the progress dialog's cancel and onDestroy stop it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Set when an asset fetch must wait for the playlist's folder; refreshList shows dialog 3
	 * again once a playlist is there.
	 */
	private boolean trackInfoWaitsForPlaylist;
	/**
	 * The uri of the last stream whose metadata fetch returned null; volatile, so a write from the
	 * fetch listener is seen on other threads.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 is up; its OK and cancel listeners clear it, and onCreate restores it.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Returns whether this page is different from the last page that
	 * errored when fetching audio details
	 * 
	 * @param uri
	 * @return
	 */
	private boolean isDifferentFromLast(String uri) {
		// A null uri counts as "same as last", so no fetch is started for an item without a uri.
		return (uri != null && !uri.equals(lastBadHtml));
	}
	
	/**
	 * Sets the selected track as a system sound once the storage permission
	 * is granted, requesting it if needed.
	 * 
	 * @param requestCode the request code to use for the permission request
	 * @param menuItemId the menu item ID identifying the track
	 */
	private void saveWithPermission(int requestCode, int menuItemId) {
		// Stored first so onRequestPermissionsResult can finish the job after the system prompt.
		// Example: a ringtone request for row 4 stores 1 and 4; if storage permission is already
		// granted, setAsSound(4, TYPE_RINGTONE) runs at once and both go back to -1.
		pendingRequestCode = requestCode;
		pendingPosition = menuItemId;
		if ((ContextCompat.checkSelfPermission(Audio453097.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) != PackageManager.PERMISSION_GRANTED) {
			// shouldShowRequestPermissionRationale is true after an earlier denial without "don't
			// ask again"; a confirm dialog then comes before the system prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain the request to the user before asking again
				showConfirmDialog(getString(R.string.file_save_permission_request), 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
					            // pendingRequestCode is read at click time rather than captured
					            // from the parameter, so it is whatever is pending when the user
					            // answers.
					            ActivityCompat.requestPermissions(Audio453097.this,
					                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					                        pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
							}
						}
					}, 
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingPosition = -1;
						}
					}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				// The request codes double as the sound type: 1 ringtone, 2 notification, 3 alarm,
				// the same numbers as the context menu groups.
				case 1:
					setAsSound(menuItemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(menuItemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(menuItemId, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Asks the user to grant the WRITE_SETTINGS permission; the result
	 * arrives in {@code onActivityResult()}.
	 * 
	 * @param requestCode 
	 * @param menuItemId
	 */
	private void requestWriteSettingsPermission(int requestCode, int menuItemId) {
		// Kept across the trip to the system settings screen; onActivityResult with request code
		// 50 resumes through saveWithPermission.
		pendingRequestCode = requestCode;
		pendingPosition = menuItemId;
		showConfirmDialog(getString(R.string.write_settings_permission_request), 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the write-settings page for this app's own package.
						intent.setData(Uri.parse("package:nl.Peldanix.apps"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
					}
				}
			}, 
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingPosition = -1;
				}
			}
		);
	}
	
	@Override
	protected boolean checkStartupDialog() {
		return adHelper.check(this, "none");
	}

	@Override
	public void refreshAds() {
		super.refreshAds();
		AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getString(R.string.Audio453097_activity_title);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// Each entry uses its group id as the action and the row position as the item id, which
		// onContextItemSelected reads back. Nothing is added for an invalid position or without a
		// playlist.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// Track info (group 6) is offered only when the item exists.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs telephony; hasTelephony also counts a device with no
			// TelephonyManager as having it.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// Groups 11 to 19, the cache and player actions, when onContextItemSelected would act
			if (audioItem != null) {
				// Live streams cannot be downloaded, so both download entries are hidden for them.
				if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
				CacheItem cacheItem = (cacheService != null && cacheService.hasItem(audioItem.uri)) ? cacheService.getItem(audioItem.uri) : null;
				// Cancel is offered only while a download is queued or running.
				if (cacheItem != null && (cacheItem.status == CacheItem.CacheStatus.QUEUED || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING)) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
				// current means the service plays this screen's playlist and this row is its
				// current index; playing and paused can only be true for that row.
				boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				boolean playing = current && audioService.isPlaying();
				boolean paused = current && audioService.isPaused();
				if (playing) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				}
				else {
					// A row that is not current, or is current but stopped, gets Play (14); a
					// paused current row gets Resume (15). Both groups end in playTrack.
					menu.add(paused ? 15 : 14, position, 0, paused ? R.string.audio_context_menu_resume : R.string.audio_context_menu_play);
				}
				if (playing || paused) {
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
				}
				// Rewind appears for the current row, and for any row while both services are
				// bound.
				if (current || (audioService != null && cacheService != null)) {
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
				// Delete is offered only once the download flag is set.
				if (cacheItem != null && cacheItem.downloaded) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				}
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    // Needed before onStart, which registers every receiver with it.
	    broadcastManager = LocalBroadcastManager.getInstance(this);

	    setActivityTitle(R.string.Audio453097_activity_title);

	    // setInflatedId(View.NO_ID) lets the inflated controls keep the id from their own layout.
	    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
	    if (stub != null) {
	        stub.setLayoutResource(R.layout.music_controls);
	        stub.setInflatedId(View.NO_ID);
	        View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
	    }
	    
        // Wire up the play and pause buttons
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Wire up the prev and next buttons
        ImageButton prevButton = ((ImageButton)findViewById(R.id.prev));
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = ((ImageButton)findViewById(R.id.next));
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Wire up click of the shuffle indicator
        ImageButton shuffleButton = ((ImageButton)findViewById(R.id.indicator_shuffle));
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        // Wire up click of the repeat indicator
        ImageButton repeatButton = ((ImageButton)findViewById(R.id.indicator_repeat));
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Create a layout manager for the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes never resize the list view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
	    // Resolved once; the share actions fall back to the app name when no track text is
	    // available.
	    if (appNameResId == -1) {
            appNameResId = AppInfo.getNameResId(this);
        }

        // Restore the track info and action bar state
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the info dialog was showing or a fetch was running,
        // and in that case the saved playlist is loaded with age limit 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key must stay identical to the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A fetch that was running when the state was saved is kept so it can start again.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The footer title is shown from the saved text right away instead of waiting for the
            // service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        // Retrieve any auto play track
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track to auto play. A restart (rotation) keeps the launch intent, so
            // its autoplay was already done.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading, its broadcast will deliver the playlist, so only
        // the menu flags are set here; a restart keeps the saved ones.
        if (Audio453097_PlaylistManager.isLoading(this)) {
        	// The loading operation will refresh the list
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio453097_track_types, R.array.Audio453097_track_files);
                needRefresh = playlistExpandable;
            }
        	// An expand in progress shows the spinner again, deferred until the menu item exists.
        	if (Audio453097_PlaylistManager.isExpanding(this)) {
        		startRefreshAnimation();
        	}
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio453097_track_types, R.array.Audio453097_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // Accept a saved playlist up to a day old, unless track info is being restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // Build the playlist straight from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Must match the id in expandPlaylist, so both paths build the same
                // playlist.
                builder.id = "Audio453097/playlist_818562_266178_453097";
                Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Audio453097_track_files,
                        R.array.Audio453097_track_titles,
                        R.array.Audio453097_track_descriptions,
                        R.array.Audio453097_track_types);
                expander.expandedFrom = Playlist.Source.AUTOMATIC;
                // Modes come from preferences, so a rebuilt playlist keeps the user's last choice.
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
        		expander.triggeringActivity = getClass().getName();
        		
        		// Create a new Playlist with these items
        		playlist = expander.build();
        		
        		// Create the adapter
        		refreshList();
            }
        }

        // Need this to support volume up/down hardware keys
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Set up the content ad
		AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the current display rotation
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

        // Initialize the controls from the active theme
		applyThemeColor(-1);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see nl.Peldanix.apps.AndromoActivity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Retrieve the stream type
		audioStreamType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !bindRequested) {
			// Set before binding, so a second onStart before the connection arrives does not bind
			// again.
			bindRequested = true;
			Intent intent = new Intent("nl.Peldanix.apps.audio.action.START", null, 
					this, AudioService.class);
		    intent.putExtra("nl.Peldanix.apps.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection,
					Context.BIND_AUTO_CREATE);
		}
		// Bind to the cache service next to the audio service; onStop unbinds both
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		
		// Create broadcast receiver for audio service state changed messages
		if (audioServiceReceiver == null) {
			// STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR
			// all go to one receiver, which drops them while the service is on another playlist.
			IntentFilter intentFilter = new IntentFilter("nl.Peldanix.apps.broadcast.STATE_CHANGED");
			intentFilter.addAction("nl.Peldanix.apps.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("nl.Peldanix.apps.broadcast.POSITION_CHANGED");
			intentFilter.addAction("nl.Peldanix.apps.broadcast.TRACK_CHANGED");
			intentFilter.addAction("nl.Peldanix.apps.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Create broadcast receiver for ringtone service messages
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("nl.Peldanix.apps.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("nl.Peldanix.apps.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Create broadcast receiver for playlist manager messages
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("nl.Peldanix.apps.Audio453097.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("nl.Peldanix.apps.Audio453097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("nl.Peldanix.apps.Audio453097.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("nl.Peldanix.apps.Audio453097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("nl.Peldanix.apps.Audio453097.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Create broadcast receiver for audio cache messages
		if (cacheReceiver == null) {
			// Status changes and a loaded cache file both just redraw the rows.
			IntentFilter intentFilter = new IntentFilter("nl.Peldanix.apps.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("nl.Peldanix.apps.AudioCache.broadcast.LOADED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}
		
		// Refresh the player status controls
		refreshPlayerUi();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only a running fetch is saved; onCreate treats its presence as track info being
        // restored.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view; when the dialog is not showing no
        // offset is stored and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }
	
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Last seen rotation of the display
	private int displayRotation = -1;
	
	/* (non-Javadoc)
	 * @see nl.Peldanix.apps.AndromoActivity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		// An expandable playlist is written back on every stop unless a save is already running.
		if (playlistExpandable && !Audio453097_PlaylistManager.isSaving(this)) {
		    savePlaylist();
		}
		
		// Stop syncing caches
		if (syncTask != null) {
		    // cancel(true) also interrupts the background thread; the loop checks isCancelled per
		    // item.
		    syncTask.cancel(true);
		    syncTask = null;
		}
		
		// Unbind from audio service
		// A bind still pending, or one the service dropped, is unbound too.
		if (bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		// Unregister receivers
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// Erase metadata views
		trackTitleView = null;
		// Both are looked up again on next use, by setTrackTitle and refreshPlayerUi.
		seekBar = null;

		// Stops the blinker, which holds this screen; onServiceConnected starts it again after
		// onStart.
		resetTimeBlink();

		// The spinner stops here even when an expand is still running.
		stopRefreshAnimation();
	}

	@Override
	protected void onPause() {
	    super.onPause();

	    // Stores the list scroll position and the playlist's player state and index each time the
	    // activity leaves the foreground.
	    savePosition();

	    retainingInstance = false;
	}

    private void setCurrentTimeText(String timeText) {
        // Looked up on first use; the call does nothing when the footer has no such view.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeText);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even without a view, so it is still saved and restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private SharedPreferences getPrefs() {
		// A named preference file for the repeat and shuffle modes, separate from the per-activity
		// getPreferences file used by savePosition and refreshList.
		return this.getSharedPreferences("nl.Peldanix.apps.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
		    // A missing key yields OFF; valueOf throws IllegalArgumentException for a stored
		    // string that is not a RepeatMode name.
		    repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
            // Without preferences, the current playlist, then the service, then OFF supply the
            // mode.
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
		    else if (audioService != null) {
		        repeatMode = audioService.getRepeatMode();
            }
		    else {
		        repeatMode = Playlist.RepeatMode.OFF;
            }
		}
        return repeatMode;
    }

    private Playlist.ShuffleMode getPlaylistMode() {
	    Playlist.ShuffleMode playlistMode = null;
	    SharedPreferences prefs = getPrefs();
	    if (prefs != null) {
            // A missing key yields SEQUENTIAL; the fallback order below matches getRepeatMode.
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null){
                playlistMode = audioService.getShuffleMode();
            }
            else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Update audio service
        if (audioService != null) {
            // The new mode goes to the service, the local playlist, the indicator and preferences
            // in that order; commit writes synchronously, so the next getRepeatMode sees it.
            audioService.setRepeatMode(repeatMode);
        }

        // Update current playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update icon
        updateRepeatIndicator(repeatMode);

        // Update saved mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Toast
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastMessage) {
        // Update local playlist
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            // SHUFFLE calls shuffle() on the local playlist at once; SEQUENTIAL only sets the
            // mode.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update current playlist
        Playlist currentPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when hasSameOrder reports that it
                // differs from the freshly shuffled local playlist, or when there is no local
                // playlist.
                boolean reshuffle = true;
                if (playlist != null) {
                    reshuffle = !currentPlaylist.hasSameOrder(playlist);
                }
                if (reshuffle) {
                    currentPlaylist.shuffle();
                }
            }
        }

        // Update icon
        updateShuffleIndicator(playlistMode);

        // Store the playlist mode in shared preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        // Toast
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
	}

    private void showToast(String message) {
        // Toast
        if (message != null && message.length() > 0) {
            // One Toast is kept and its text replaced, so quick taps change the message instead of
            // stacking several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With shareActionEnabled, share sits in the action bar with its icon; otherwise the item
		// is removed.
		if (shareActionEnabled) {
		    MenuItem shareItem = menu.findItem(R.id.share);
		    if (shareItem != null) {
		        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        if (shareItem != null) {
		            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		            shareItem.setIcon(R.drawable.ic_share_black_24dp);
		        }
		    }
		}
		else {
	        menu.removeItem(R.id.share);
		}
		// The refresh item exists only when needRefresh is set; a spinner asked for earlier starts
		// now that the item exists.
		if (needRefresh) {
            // Retrieve the refresh menu item
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
		}
		else {
		    refreshMenuItem = null;
		    menu.removeItem(R.id.refresh);
		}   
		return super.addCommonOptions(inflater, menu);
	}

    private void startRefreshAnimation() {
        // expandActionView on the refresh item shows its spinner. Without the item,
        // refreshSpinning records the request for onCreateOptionsMenu; once started, the flag is
        // cleared.
        boolean deferPending = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            // Start once the menu item exists
            deferPending = true;
        }
        refreshSpinning = deferPending;
    }

    private void stopRefreshAnimation() {
        // Also clears a deferred request, so a menu built later shows no spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }
    
	@Override
	protected void onDestroy() {
		// The fetch is cancelled and the service reference dropped so neither is used after the
		// activity is gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public void onClick(View view) {
	    if (view != null) {
	        int id = view.getId();
	        if (id == R.id.play) {
	            // Play hands the local playlist to the service and asks it to start at the
	            // playlist's current index, or 0 without a playlist; with no service bound yet the
	            // tap does nothing.
	            if (audioService != null) {
	                audioService.setPlaylist(playlist);
	                audioService.currentPlaylistPosition = 0;
	                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	                playIntent.putExtra("nl.Peldanix.apps.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	                playIntent.putExtra("nl.Peldanix.apps.extra.PLAYER_TYPE", 0);
	                startService(playIntent);
	                getEventName();
	                getString(R.string.Audio453097_activity_title);
	            }
	        }
	        else if (id == R.id.pause) {
	            if (audioService != null) {
	                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	                startService(pauseIntent);
	            }
	        }
	        else if (id == R.id.stop) {
	            if (audioService != null) {
	                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                startService(stopIntent);
	            }
	        }
	        else if (id == R.id.prev) {
	            // Let the service go back if it plays this playlist, else move the local selection
	            if (isPlayingCurrentPlaylist()) {
	                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
	                startService(prevIntent);
                }
                else if (playlist != null) {
                    // Go back in the current playlist
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
	            }
	            else {
	                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
	        }
	        else if (id == R.id.next) {
	            // Let the service skip if it plays this playlist, else move the local selection
	            if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
	            }
	            else if (playlist != null) {
                   // Switch to the next track in the current playlist
	                playlist.next(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
	            }
	            else {
	                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
	        }
	        else if (id == R.id.indicator_shuffle) {
	            Playlist.ShuffleMode mode = getPlaylistMode();
	            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
	                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
	        }
	        else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
	        }
	    }
	}

	private boolean isPlayingCurrentPlaylist() {
        // Compared with isSamePlaylist rather than ==. False while either side is missing, which
        // makes the player broadcasts and footer controls treat the service as idle.
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Dialog 2 shows track info and dialog 3 is the progress dialog shown while that info is
		// fetched; other ids go to the superclass.
		switch (id) {
		case 2:
			// Show track info dialog here
			LayoutInflater layoutInflater = LayoutInflater.from(this);
		    // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
		    // read its scroll position.
		    trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setCancelable(true)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			break;
		case 3:
			// Create the progress dialog here
		    ProgressDialog progressDialog = new ProgressDialog(this);
		    progressDialog.setMessage(getString(R.string.getting_track_info));
		    progressDialog.setIndeterminate(true);
		    // Cancelling cancels the fetch and removes the managed dialog, so the next
		    // showDialog(3) builds a fresh one.
		    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
		{
			// Runs each time dialog 2 is shown; the text comes from the trackInfo fields, so a
			// restored activity shows the same info.
			if (showingTrackInfo && trackInfoView != null) {
				// Restore the track info to the text views
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// An empty title falls back to a placeholder string.
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : 
						getString(R.string.track_has_no_title));
				}
				
				// Artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each optional section (artist, album, year, stream data, description) shows its
				// heading, divider and text only when the text is non-empty, and hides all three
				// otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				
				// Album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				
				// Year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				
				// Shoutcast data
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
												
				// Description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						// Restore the scroll Y position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after layout, when the description's
							// height is known; trackInfoScrollY is 0 for a freshly fetched track.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
		case 3:
			// Start the task to get the track info, and allow it to be cancelled
			if (pendingTrackItem != null) {
				// Only a track's own metadata fills these; every other result leaves them empty.
				trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
				// Live streams are queried for stream metadata by uri; other items have their tags
				// read through a MetadataTask.
				if (pendingTrackItem.type.isLiveStream()) {
					final AudioItem audioItem = pendingTrackItem;
					// A uri that failed last time is not fetched again; the dialog then shows the
					// item's own data.
					if (isDifferentFromLast(audioItem.uri)) {
						final String pageUrl = audioItem.uri;
					    pendingTrackItem = audioItem;
						StreamMetadataTask trackInfoTaskRadionet = new StreamMetadataTask(new StreamMetadataTask.Listener() {
						    @Override
                            public void onMetadataLoaded(StreamMetadata resolvedTrack) {
                                if (resolvedTrack == null) {
                                    // Remember the page that failed
                                    lastBadHtml = pageUrl;
                                }
                                showTrackInfoDialog(audioItem, resolvedTrack);
                            }
                        });
						// Stored as trackInfoTask so the progress dialog's cancel and onDestroy
						// can stop it.
						trackInfoTask = trackInfoTaskRadionet;
						trackInfoTaskRadionet.execute(audioItem.uri);
					}
					else {
						showTrackInfoDialog(audioItem, StreamMetadata.empty());
					}
				}
				else {
					final AudioItem audioItem = pendingTrackItem;
					pendingTrackItem = audioItem;
					MetadataTask.Listener listener = new MetadataTask.Listener() {
						@Override
						public void onTrackInfoLoaded(String title, String artist, String album, String year) {
							// The tags found fill artist, album and year; the title is shown under
							// the item's own title.
							trackInfoArtist = artist;
							trackInfoAlbum = album;
							trackInfoYear = year;
							showTrackInfoDialog(audioItem, StreamMetadata.empty(), title);
						}
					};
					// Assets are opened through the AssetManager relative to playlist.folder;
					// other items are read from their uri.
					if (audioItem.isAsset()) {
						if (playlist == null) {
							// Restored by a restart before the playlist is loaded again. The asset
							// lies under playlist.folder, so refreshList starts the fetch once the
							// playlist is there.
							trackInfoWaitsForPlaylist = true;
							return;
						}
						AssetMetadataTask asyncParse = new AssetMetadataTask(listener);
						trackInfoTask = asyncParse;
						try {
							// Open the file descriptor on the current thread and pass it in
							String trackPath = pendingTrackItem.uri;
							String folder = playlist.folder;
							// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
							// or empty folder leaves the uri as it is.
							if (folder != null && !"".equals(folder)) {
								trackPath = folder + "/" + trackPath;
							}
							// openFd throws when the asset is missing or stored compressed, which
							// leads to the catch below.
							asyncParse.execute(getAssets().openFd(trackPath));
						} catch (IOException e) {
							// Show the item's own info instead
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfoDialog(audioItem, StreamMetadata.empty());
									}
								});
							}
						}
					}
					else {
						// Remote files are read from their uri in the background; the listener
						// shows the dialog when the tags arrive.
						UrlMetadataTask metaDataTask = new UrlMetadataTask(listener);
						trackInfoTask = metaDataTask;
						metaDataTask.execute(audioItem.uri);
					}
				}
			}
			else {
				// With no pending item there is nothing to fetch, so dialog 3 is removed; posting
				// lets onPrepareDialog return first.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		default:
			break;
		}
	}
	
	void showTrackInfoDialog(final AudioItem audioItem, 
	        final StreamMetadata resolvedTrack) {
		showTrackInfoDialog(audioItem, resolvedTrack, "");
	}

	/**
	 * @param fileTitle the title tag of an asset or a remote file, shown under the item's own
	 *        title the way a stream's song is; "" for none
	 */
	void showTrackInfoDialog(final AudioItem audioItem, 
	        final StreamMetadata resolvedTrack, final String fileTitle) {
		// Clearing the task and the item marks the fetch as done, so a later onSaveInstanceState
		// no longer stores it.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
		    handler.post(new Runnable() {
		        @Override
		        public void run() {
		            // Posted to the handler so the dialog work runs on the main thread whichever
		            // thread the listener ran on.
		            removeDialog(3);
		            // Both a null result and StreamMetadata.empty() fall back to the item's own
		            // title with no stream data.
		            if (resolvedTrack != null && resolvedTrack != StreamMetadata.empty()) {
		                String lineSeparator = System.getProperty("line.separator");
		                // Example: item title "Radio X" with stream title "Song" gives "Radio X",
		                // two line separators, then "Song"; an empty stream title leaves just
		                // "Radio X".
		                trackInfoTitle = (resolvedTrack.getTitle().length() > 0 ? audioItem.title + 
		                        lineSeparator + lineSeparator + resolvedTrack.getTitle() : audioItem.title);
		                // The stream block lists online or offline status, current and unique
		                // listeners, peak, max and bitrate, one per line.
		                trackInfoShoutcast = Audio453097.this.getString(resolvedTrack.status != 0 ? R.string.metadata_status_online :
		                    R.string.metadata_status_offline) + lineSeparator + 
		                    Audio453097.this.getString(R.string.metadata_current_listeners, resolvedTrack.currentListeners, resolvedTrack.uniqueListeners) + lineSeparator + 
		                    Audio453097.this.getString(R.string.metadata_peak_listeners, resolvedTrack.peakListeners) + lineSeparator + 
		                    Audio453097.this.getString(R.string.metadata_max_listeners, resolvedTrack.maxListeners) + lineSeparator + 
		                    Audio453097.this.getString(R.string.metadata_bitrate, resolvedTrack.bitrate);
		            }
		            else {
		                String lineSeparator = System.getProperty("line.separator");
		                trackInfoTitle = (fileTitle != null && fileTitle.length() > 0 ? audioItem.title +
		                        lineSeparator + lineSeparator + fileTitle : audioItem.title);
		                trackInfoShoutcast = "";
		            }
		            trackInfoDescription = audioItem.description;
		            trackInfoScrollY = 0;
		            showingTrackInfo = true;
		            // Shown only after its fields are set, since onPrepareDialog reads them.
		            Audio453097.this.showDialog(2);
		            isDifferentFromLast(audioItem.uri);
		        }
		    });
        }
	}
		
	@Override
	protected void onRestart() {
		super.onRestart();
		
        // Rebuild the playlist
        if (playlistExpandable) {
            AdManager.reset();
            
            // An expandable playlist is refreshed on return: one the manager last expanded is
            // expanded again, and a saved one is reloaded; other statuses leave it as it is.
            PlaylistStatus playlistStatus = Audio453097_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                // Load the saved playlist if it is at most a day old
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
	}

	/**
	 * Handles the selection of a context menu item
	 * 
	 * @param item the selected MenuItem
	 * @returns true if the menu item was processed here or by the superclass
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        // Need to guard that the user did not hit cancel
		boolean handled = true;
		int id = item.getItemId();
		// An item id of -1 is treated as no selection and passed on to the superclass.
		if (id != -1) {
			int groupId = item.getGroupId();
			// The group id selects the action and the item id is the playlist position, as set in
			// onCreateContextMenu.
			switch (groupId) {
			// Sound actions first need WRITE_SETTINGS, which canWriteSettings reports as granted
			// before Android M; without it the settings screen is requested and the action resumes
			// in onActivityResult.
			case 1:		// Ringtone
			    if (ringtoneEnabled) {
			        if (canWriteSettings()) {
						saveWithPermission(1, id);
					}
					else {
					    requestWriteSettingsPermission(1, id);
					}
				}
				break;
			case 2:		// Notification
			    if (notificationEnabled) {
			        if (canWriteSettings()) {
						saveWithPermission(2, id);
					}
					else {
					    requestWriteSettingsPermission(2, id);
					}
				}
				break;
			case 3:		// Alarm
			    if (alarmEnabled) {
			        if (canWriteSettings()) {
						saveWithPermission(3, id);
					}
					else {
					    requestWriteSettingsPermission(3, id);
					}
				}
				break;
			case 4:		// Share
			    if (shareEnabled) {
				    Intent sendIntent = null;
				    if (playlist != null) {
				        AudioItem audioItem = playlist.getItem(id);
				        if (audioItem != null) {
                            String actionText = getListeningText(audioItem);
                            if (actionText.length() == 0) {
                                actionText = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, actionText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case 6:		// Track info
			    if (playlist != null) {
			        AudioItem audioItem = playlist.getItem(id);
			        if (audioItem != null) {
			            audioItem.type.isLiveStream();
			            // Setting pendingTrackItem before showDialog(3) is what makes
			            // onPrepareDialog start the fetch.
			            pendingTrackItem = audioItem;
			            showDialog(3);
			        }
			    }
				break;
			case 11:
                // Download the track into the cache, then play it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // requestCode keeps this item's PendingIntent apart from others with the
                        // same intent; the nested load intent gets its own code from a second
                        // RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent uiIntent = new Intent("nl.Peldanix.apps.audio.action.PLAY", null,
                                this, AudioService.class);
                        uiIntent.putExtra("nl.Peldanix.apps.extra.TRACK_INDEX", id);
                        uiIntent.putExtra("nl.Peldanix.apps.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            uiIntent.putExtra("nl.Peldanix.apps.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        uiIntent.putExtra("nl.Peldanix.apps.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio453097_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            uiIntent.putExtra("nl.Peldanix.apps.extra.TITLE", title);
                        }
                        // Besides the track index, the play intent carries the playlist id, the
                        // manager prefix, the title when non-empty and a pending load intent for
                        // the saved playlist file.
                        Intent listIntent = Audio453097_PlaylistManager.createLoadIntent(this, "Audio453097_playlist.json");
                        uiIntent.putExtra("nl.Peldanix.apps.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), listIntent, 0));
                        // Create the action to be run when the download is done
                        PendingIntent action = PendingIntent.getService(this, requestCode, uiIntent, 0);
                        if (action != null) {
                            // A bound cache service gets the request directly; otherwise a
                            // DOWNLOAD intent with the same uri and autoplay intent starts the
                            // service.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true, action);
                            }
                            else {
                                Intent cacheIntent = new Intent("nl.Peldanix.apps.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("nl.Peldanix.apps.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("nl.Peldanix.apps.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("nl.Peldanix.apps.extra.AUTOPLAY_INTENT", action);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getString(R.string.Audio453097_activity_title);
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
			    break;
            case 12:
                // Download the track into the cache without playing it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("nl.Peldanix.apps.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("nl.Peldanix.apps.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("nl.Peldanix.apps.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
			case 13:
                // Cancel needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
				break;
            case 14:
			case 15:
                playTrack(id);
                getEventName();
                getString(R.string.Audio453097_activity_title);
                break;
            case 16:
                // Pause and stop act only when the row is the service's current track on this
                // playlist; the service's position counter is reset and auto resume turned off
                // first.
                if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id))) {
                    audioService.currentPlaylistPosition = 0;
                    audioService.setAutoResume(false);
					// Pause the current track
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, 
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id))) {
                    audioService.currentPlaylistPosition = 0;
                    audioService.setAutoResume(false);
                    // Stop playback
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, 
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
			case 18:
                if (audioService != null && playlist != null) {
                    boolean restart = false;
                    // The current row is sought back to 0 and its cached progress cleared; any
                    // other row only has its cached progress cleared, which needs the cache
                    // service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && 
                            playlist.isCurrentIndex(id)) {
                        // Rewind the current track
                        audioService.currentPlaylistPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setDownloadProgress(playlist.getUri(id), 0);
                        }
                        restart = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setDownloadProgress(playlist.getUri(id), 0);
                        restart = true;
                    }

                    if (restart) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("nl.Peldanix.apps.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("nl.Peldanix.apps.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the shuffle and repeat modes
	    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
	    // The submenu entry that matches the stored mode is checked each time the menu opens.
	    if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                int shuffleMenuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem menuItem = subMenu.findItem(shuffleMenuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatMenuId = R.id.repeat_mode_off;
                // A repeat mode outside the three cases keeps the off entry checked.
                switch (repeatMode) {
                    case OFF:
                        repeatMenuId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(repeatMenuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
	 * Handles the selection of an option menu item
	 * 
	 * @param item the selected MenuItem
	 * @returns true if the user selected an item and processed the menu
	 * item; false to let the superclass handle the menu selection
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
    	boolean handled = true;
        switch (itemId) {
            case R.id.refresh:
                // The scroll position is saved before the expand so refreshList can return to it
                // when the new playlist arrives.
                savePosition();

                // Expand the playlist based on the configured shuffle and repeat mode
                expandPlaylist();

                getEventName();
                getString(R.string.Audio453097_activity_title);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_all:
            case R.id.repeat_mode_single: {
                // Repeat items need a playlist; without one the selection goes to the superclass.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    switch (itemId) {
                        case R.id.repeat_mode_off:
                            repeatMode = Playlist.RepeatMode.OFF;
                            break;
                        case R.id.repeat_mode_all:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            break;
                        case R.id.repeat_mode_single:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            break;
                    }
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                switch (itemId) {
                    case R.id.shuffle_mode_off:
                        playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                        break;
                    case R.id.shuffle_mode_on:
                        playlistMode = Playlist.ShuffleMode.SHUFFLE;
                        break;
                }
                setPlaylistMode(playlistMode, null);
                // Also passed on to the superclass
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case R.id.share:
                String nowPlaying = "";
                // With a track in the service, the text is its now-playing text (unless that is
                // the no-track text) plus the uri of a remote item; otherwise the playlist's
                // current item; otherwise the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String statusTitle = audioService.getNowPlayingText();
                    if (statusTitle != null && statusTitle.length() > 0) {
                        if (!statusTitle.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to,
                                    statusTitle);
                        }
                    }
                    AudioItem statusAudioItem = audioService.getCurrentItem();
                    if (statusAudioItem != null) {
                        if (statusAudioItem.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += statusAudioItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Use the playlist's current item
                    nowPlaying = getListeningText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
	    return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen; the pending sound request is
        // retried only when the permission is now granted and both stored values are set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    saveWithPermission(pendingRequestCode, pendingPosition);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
		super.onActivityResult(requestCode, resultCode, data);
	}
	
    /* (non-Javadoc)
     * @see AndromoActivity#onRequestPermissionsResult(int, String[], int[])
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // The codes are the sound types that saveWithPermission stored, and pendingPosition gives
        // the row. The pending values are cleared afterwards for every code, including those
        // passed to the superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Sets the selected audio track as the device's ringtone,
     * notification sound, or alarm sound.
     * 
     * @param itemId    the position of the selected track
     * @param ringtoneType the type of sound to set, taken from
     *                  {@code RingtoneManager}
     */
    private void setAsSound(int itemId, int ringtoneType) {
        // Only permit the operation if there is an external storage directory
        String storageState = Environment.getExternalStorageState();
        // Needs mounted external storage, a valid row, an item that is not a live stream and, for
        // a ringtone, telephony; each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null);
                if (audioItem != null) {
                    // Reject request if this a live audio stream
                    if (!audioItem.type.isLiveStream()) {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The service gets the item, the playlist folder and the sound type.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("nl.Peldanix.apps.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("nl.Peldanix.apps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("nl.Peldanix.apps.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        String typeDesc = getSoundTypeName(ringtoneType);
                        // Live streams cannot be set as a sound
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeDesc), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeDesc = getSoundTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeDesc), Toast.LENGTH_LONG).show();
        }
    }
    
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony, so only a device reporting
        // PHONE_TYPE_NONE is treated as having none.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    /**
     * Retrieves the localized name of the system sound type with the given
     * RingtoneManager identifier.
     * 
     * @param ringtoneType
     * @return
     */
    private String getSoundTypeName(int ringtoneType) {
        // Only the three RingtoneManager types are accepted; any other value throws.
        int nameResId = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResId);
    }

	// Save the position of the first completely visible item in the list,
	// together with the playlist state
	private void savePosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, and position 0 is stored instead.
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			// Per-activity preferences; refreshList reads listIndex back to scroll the list.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (null != editor) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
                	    // The player state name and current index are written only when there is a
                	    // playlist.
                	    editor.putString("playerState", playlist.playerState.name());
                	    editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
					editor.commit();
				}
			}
		}
	}

	// Starts the playlist manager expanding the playlist from the resources
	private void expandPlaylist() {
		// An expander with the fixed id and the current modes is built and published as the
		// manager's current playlist first, then the manager gets the four array resource ids and
		// the file name with a request to save after expanding; PLAYLIST_EXPANDED brings the
		// result back.
		Intent intent = new Intent("nl.Peldanix.apps.Audio453097.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio453097_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio453097/playlist_818562_266178_453097";
		expander.expandedFrom = Playlist.Source.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.triggeringActivity = getClass().getName();
		Audio453097_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("nl.Peldanix.apps.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio453097_track_files);
		intent.putExtra("nl.Peldanix.apps.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio453097_track_titles);
		intent.putExtra("nl.Peldanix.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio453097_track_descriptions);
		intent.putExtra("nl.Peldanix.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio453097_track_types);
		intent.putExtra("nl.Peldanix.apps.PlaylistManager.extra.FILENAME", "Audio453097_playlist.json");
		intent.putExtra("nl.Peldanix.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an expand error or cancel broadcast stops
		// it.
		startRefreshAnimation();
	}

	// Starts the playlist manager saving the current playlist
	private void savePlaylist() {
		Intent intent = new Intent("nl.Peldanix.apps.Audio453097.PlaylistManager.action.SAVE", null, this,
				Audio453097_PlaylistManager.class);
		intent.putExtra("nl.Peldanix.apps.PlaylistManager.extra.FILENAME", "Audio453097_playlist.json");
		// The playlist to save goes to the manager as its current playlist rather than inside the
		// intent, so it must be set before startService.
		Audio453097_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	// Hands a newly loaded playlist to the audio service, keeping the track it is on
	private void setCurrentPlaylistFromLoad(Playlist playlist) {
		// Acts only while the service is bound. When the service holds another object, a different
		// playlist is left alone, and the same playlist has the service's track located in the new
		// object.
		if (audioService != null && playlist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.ignoredFields();
				// The receivers assign the new object to this.playlist before calling here, so a
				// service already holding it skips the index search.
				if (!currentPlaylist.isSameInstance(this.playlist)) {
					if (!currentPlaylist.isSamePlaylist(playlist)) {
						return;
					}
					int index = currentPlaylist.getCurrentIndex();
					// The service's current item is used when its own playlist's index is -1 or
					// points at a different item. It is looked up by item, then by uri. Example:
					// the track at index 3 of the old copy found at 5 in the new one makes 5 the
					// new current index.
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index not found (-1) leaves the new playlist's current index unchanged.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The player state is copied so the rows show the same play state as before.
				playlist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(playlist);
			audioService.currentPlaylistPosition = 0;
		}
	}
	
	// Refreshes the list, starts the cache sync when both services are bound, starts a waiting
	// track info fetch and handles any pending auto play request
	private void refreshList() {
		if (recyclerView == null) {
		    return;
        }
        // The adapter is created once and later only handed the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio453097));
        }
        else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((TrackListAdapter) adapter).setPlaylist(playlist);
            }
        }
        // A playlist that comes after both services (a loaded or expanded one) is brought in line
        // with the cache entries here, as the connections do for one that was there first.
        if (playlist != null && serviceBound && cacheBound) {
            startCacheSync();
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	    if (prefs != null) {
			// Scrolls to the row saved by savePosition, or 0 if none was saved.
			int position = prefs.getInt("listIndex", 0);
	        if (layoutManager != null) {
	            layoutManager.scrollToPosition(position);
	        }
	    }

        // An asset's track info fetch that a restart restored before the playlist was there
        if (playlist != null && trackInfoWaitsForPlaylist) {
            trackInfoWaitsForPlaylist = false;
            showDialog(3);
        }

        // Auto play runs only when the service is stopped, or paused on another playlist; the
        // request is cleared once seen either way, so a playing service is not interrupted.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    // Tell the audio service to start playing the track
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    // Tell the audio service to start playing the track
                    playTrack(0);
                }
            }
            else {
                // Without an auto play request nothing more is done.
                return;
            }
            autoPlayPending = false;
        }
    }
	

	/**
	 * Plays the track at the given index of the playlist
	 * 
	 * @param index the new current track index
	 */
	private void playTrack(int index) {
        // The index is set on the local playlist first, and the item is read through the adapter;
        // only a non-null item leads to playback.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        // The adapter must already be a TrackListAdapter, set by refreshList.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.currentPlaylistPosition = 0;
                audioService.setAutoResume(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("nl.Peldanix.apps.extra.TRACK_INDEX", index);
                startService(playIntent);

                // Update UI with selected track information
                trackTitleView = null;
                // If the service is not bound yet, binding with the play intent lets
                // onServiceConnected refresh the UI.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, serviceConnection,
                            Context.BIND_AUTO_CREATE);
                }
                else {
                    // Update the UI with the play state and metadata
                    refreshPlayerUi();
                }
            }
        }
    }

	/**
	 * Refreshes the seek bar, times, title and play/pause buttons from the
	 * audio service.
	 */
	private void refreshPlayerUi() {
		// Retrieve handles to the player status controls
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		// Without the footer seek bar nothing is updated.
		if (seekBar == null) {
			return;
		}
		else {
			// The controls are live only while the service plays this screen's playlist; otherwise
			// everything goes back to the no-track state.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				// Enable the seek bar
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The bar's max is the track duration, so positions from the service map
					// straight onto it.
					seekBar.setMax(audioService.getDuration());
					// Declare the current track
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormat.format(currentPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Starts the one-second progressUpdater chain while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// A new listener is set on each refresh. Only user drags seek, and only while this
				// playlist is current; the time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
						    if (isPlayingCurrentPlaylist()) {
						        audioService.seekTo(progress);
						    }
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}
				});
				
				// Set the play and pause button display state based on the audio service's state
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Updates the play and pause button display state in the music controls
	 * footer. The pause button is only shown while the current playlist is
	 * being played.
	 * 
	 * @param showPauseButton whether to show the pause button
	 */
	private void updatePlayPauseButtons(boolean showPauseButton) {
	    // showPause is forced off while the service plays another playlist, so the play button
	    // shows.
	    boolean showPause = showPauseButton && isPlayingCurrentPlaylist();
	    if (playButton == null) {
	        playButton = ((ImageButton)findViewById(R.id.play));
        }
	    if (playButton != null) {
	        if (showPause) {
	            playButton.setVisibility(View.GONE);
            }
	        else {
	            playButton.setVisibility(View.VISIBLE);
            }
	    }
		if (pauseButton == null) {
			pauseButton = ((ImageButton)findViewById(R.id.pause));
		}
		if (pauseButton != null) {
            if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
            }
            else {
				pauseButton.setVisibility(View.GONE);
            }
		}
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands out the service object through its reference field.
            LocalBinder binder = ((LocalBinder)service);
            cacheService = (AudioCacheService) binder.reference.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Audio453097_cache.dat");

            // Whichever of the two connections arrives second starts the cache sync.
            if (serviceBound) {
                startCacheSync();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingDialog = null;
        }
    };

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			LocalBinder binder = ((LocalBinder)service);
			audioService = (AudioService) binder.reference.get();
			serviceBound = true;
			
			// Update the UI from the audio service
			refreshPlayerUi();
			
			if (timeBlinker != null) {
				if (audioService != null && isPlayingCurrentPlaylist()) {
					if (audioService.getPlayerState() == AudioService.State.Paused) {
						timeBlinker.start();
					}
				}
			}
			
			// Sync the playlists of the audio service and the activity
			if (playlist != null && audioService != null) {
				// A non-empty service playlist that is the same as this one replaces the local
				// object, so both share its current index; a different one is left playing. With
				// no playlist or an empty one, the local playlist is handed over.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					boolean samePlaylist = Audio453097.this.playlist.isSamePlaylist(servicePlaylist);
					if (samePlaylist) {
						Audio453097.this.playlist = servicePlaylist;
						audioService.currentPlaylistPosition = 0;
						audioService.setAutoResume(false);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
						    ((TrackListAdapter)adapter).setPlaylist(servicePlaylist);
                        }
					}
				}
				else {
					// Playlist hasn't been set yet
					audioService.setPlaylist(Audio453097.this.playlist);
					audioService.currentPlaylistPosition = 0;
					audioService.setAutoResume(false);
				}
				// Auto play runs here when the playlist was ready before the service, without the
				// player-state check that refreshList makes.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());

			// With both services connected, sync the cache status of the playlist items
			if (cacheBound) {
				startCacheSync();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService stays set, and onStop still unbinds because
			// bindRequested is unchanged.
			serviceBound = false;
		}
	};

	/**
     * Updates the shuffle indicator to show the state represented by
     * the given {@code ShuffleMode} enum.
     *
	 * @param state
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode state) {
        ImageButton shuffleIndicator;
        shuffleIndicator = ((ImageButton)findViewById(R.id.indicator_shuffle));
		if (shuffleIndicator != null) {
			// SEQUENTIAL and any other mode show the shuffle icon dimmed; SHUFFLE tints the
			// current icon with the accent.
			switch (state) {
			case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
			case SHUFFLE:
                shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}
	
	/**
	 * Updates the repeat indicator to show the state represented by
	 * the given {@code RepeatMode} enum.
	 *
	 * @param state
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode state) {
		ImageView repeatIndicator = ((ImageView)findViewById(R.id.indicator_repeat));
		if (repeatIndicator != null) {
            // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the
            // accent; OFF and any other mode show the repeat icon dimmed.
            switch (state) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
            }
		}
	}

    // Stops the blinking and shows the current time label
    private void resetTimeBlink() {
        // Does nothing until the current-time label has been looked up, since there is no label to
        // make visible.
        if (timeBlinker != null) {
            if (timeCurrentView != null) {
                timeBlinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }
	
	/**
	 * Checks if the app has permission to write to the system settings.
	 * 
	 * @return A boolean value whether the app has permission.
	 */
	private boolean canWriteSettings() {
		// Before Android M, WRITE_SETTINGS is granted through the manifest alone, so true is
		// returned there.
		boolean retVal = true;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			retVal = Settings.System.canWrite(this);
		}
		return retVal;
	}
}
