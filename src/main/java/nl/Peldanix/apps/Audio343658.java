package nl.Peldanix.apps;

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
import android.content.res.AssetFileDescriptor;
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
 * refreshPlaylistView passes this instance to TrackListAdapter for its listener roles, so row taps
 * reach onTrackClick and long presses reach onCreateContextMenu; the transport buttons wired in
 * onCreate report to onClick.
 */
public class Audio343658 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.ContextMenuListener, TrackListAdapter.OnTrackClickListener {

    private static boolean firstRun = true;
    /**
     * Static, so one helper serves every instance of this screen and outlives a rotation;
     * checkStartupDialog hands it the current activity.
     */
    private static AndromoActivity.DialogHelper dialogHelper = new AndromoActivity.DialogHelper();

    /**
     * Kept only when applyColors receives a value other than -1, and painted onto the music
     * controls bar.
     */
    private int controlsBackground;
    int appNameResId = -1;
    /**
     * Pending sound request carried across the settings screen and the storage permission prompt:
     * 1 for ringtone, 2 for notification sound, 3 for alarm, the same numbers as the context menu
     * groups and the permission request codes; -1 means nothing is pending.
     */
    private int permissionType = -1;
    /**
     * List position of the track for that pending request, also -1 when nothing is pending; the
     * two fields are reset together once the request is carried out, refused or cancelled.
     */
    private int permissionItem = -1;
    /**
     * Reread from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so quick repeated taps on shuffle or repeat replace its text
     * instead of queueing a new toast per tap.
     */
    private Toast toast = null;
    /**
     * Color for the play, pause and skip buttons, the title, the times and the active shuffle or
     * repeat indicator; applyThemeColors replaces this starting value from onCreate on.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Color for inactive shuffle and repeat indicators; applyThemeColors sets it from the toolbar
     * theme's secondary text color when such a theme exists, and otherwise makes it equal to
     * accentColor.
     */
    private int toolbarColor = 0xdfffffff;
    /**
     * Text last given to setTrackTitle; it is saved across restarts and compared with the no_track
     * string to tell a real title from the idle text.
     */
    private String statusText;

    // SeekBar and time text views
    private SeekBar seekBar;
    /**
     * The views in this group are looked up lazily and cached; a null field means the next setter
     * finds the view again, which onStop relies on by clearing trackTitleView and seekBar and
     * playTrack by clearing trackTitleView.
     */
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    // Play/pause buttons
    private ImageButton playButton;
    private ImageButton pauseButton;

    // List views
    protected RecyclerView recyclerView;
    /**
     * Also used by savePlaylistPosition and refreshPlaylistView to store and restore the first
     * fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    // Menu items
    private MenuItem refreshMenuItem;
    /**
     * True when the track list has to be loaded or expanded by the playlist manager instead of
     * being built from resources; it decides whether onStop saves the list and whether onRestart
     * reloads or expands it.
     */
    private boolean playlistExpandable;

    // Service state
    private AudioService audioService;
    /**
     * Set by onServiceConnected and cleared on disconnect or in onStop; audioService itself is not
     * cleared on disconnect, so most code tests audioService rather than this flag before calling
     * the player.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before any connection arrives, so onStart does not
     * bind a second time and onStop still unbinds a bind that has not connected yet.
     */
    private boolean bindRequested = false;
    /**
     * Requests the first track to be played once both the playlist and the player are available;
     * onServiceConnected and refreshPlaylistView each clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * List position to play once playlist and player are ready, read from the AutoPlayTrack extra
     * on a fresh launch; -1 means none, and a set value takes priority over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    // Local broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;

    // Cache service
    private AudioCacheService cacheService;
    /**
     * True while the cache service connection is up; together with serviceBound it decides when
     * startCacheSync may run.
     */
    private boolean cacheBound;

    // Context menu options
    private boolean ringtoneEnabled = true;
    /**
     * These flags start true and gate the ringtone, notification, alarm and share entries both
     * when the context menu is built and again when an entry is chosen; shareMenuEnabled decides
     * whether the options menu keeps its share action.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Option menu items
    private boolean refreshSpinning;
    /**
     * refreshSpinning records a refresh animation asked for before the menu item existed, and
     * needRefresh keeps the refresh item in the options menu; both survive a restart through the
     * saved state.
     */
    private boolean needRefresh;

    /**
     * The playlist shown in the list; onServiceConnected may swap in the player's own instance and
     * PlaylistManagerReceiver the manager's result, so a reference taken earlier can go stale.
     */
    private Playlist playlist;

    private CacheManager pendingCheck;
    /**
     * Latest cache sync task, kept so onStop can cancel it.
     */
    private CacheSyncTask syncTask;

    // Track info dialog
    boolean showingTrackInfo;
    /**
     * Contents of the track info dialog, filled by populateTrackInfo or by the metadata listener
     * and written to the saved state so the dialog can be rebuilt after a restart.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Vertical scroll of the dialog body, captured in onSaveInstanceState while the dialog is open
     * and applied in onPrepareDialog once the dialog has laid out.
     */
    int trackInfoScrollY;

    /**
     * Inflated once in onCreateDialog for dialog 2 and then reused, because a managed dialog is
     * only created again after removeDialog.
     */
    private View trackInfoView;
    /**
     * Track whose information the progress dialog is waiting for; it is parcelled into the saved
     * state so the fetch can start again after rotation, and cleared when the fetch ends or is
     * cancelled.
     */
    AudioItem pendingTrack;
    /**
     * Running metadata task, cancelled by the progress dialog's cancel listener and in onDestroy.
     */
    MetadataTask pendingTask;
    /**
     * Set when a restored fetch for a bundled asset finds no playlist yet; refreshPlaylistView
     * clears it and reopens the progress dialog once a playlist is there.
     */
    private boolean trackInfoWaitsForPlaylist;

    // Stream URL for which no metadata could be fetched
    volatile String lastBadHtml;

    private boolean retaining;
    /**
     * Rotation of the default display when this instance was created.
     */
    int displayRotation = -1;

    /**
     * Receives the player connection that onStart and playTrack request; the platform delivers
     * these callbacks on the main thread.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a LocalBinder from this process, so the service object is taken
            // straight from its reference; the null checks that follow allow for that reference
            // yielding null.
            audioService = (AudioService) ((LocalBinder) binder).reference.get();
            serviceBound = true;

            // Controls are repainted from the player before the playlist handoff below, so the
            // seek bar and title match whatever is already playing.
            updatePlayerUi();

            // A player paused on this playlist makes the current time blink, just as the Paused
            // broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlayerState() == AudioService.State.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the player already holds a playlist with the same identity, its
                    // instance is adopted so the screen, the adapter and the player share one
                    // current index and one order instead of two copies.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Same playlist; use the service's instance
                        playlist = servicePlaylist;

                        audioService.currentPlaylistPosition = 0;
                        audioService.setAutoResume(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Service playlist is empty; give it our playlist
                    audioService.setPlaylist(playlist);
                    audioService.currentPlaylistPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Autoplay waits for the player: an explicit track from the launch intent wins
                // over the first-track request, and both are cleared so refreshPlaylistView does
                // not start playback again. Example: AutoPlayTrack 4 plays position 4 even when
                // autoPlayPending is also set.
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

            // The shuffle and repeat icons are redrawn once the player is known, because
            // getShuffleMode and getRepeatMode may fall back to the player's modes.
            updateModeIndicators();

            // With both services connected, the cache entries are brought in line with the list.
            if (cacheBound) {
                startCacheSync();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared: audioService keeps the last instance and bindRequested
            // stays set, so onStop still unbinds.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same LocalBinder pattern as the player connection above.
            cacheService = (AudioCacheService) ((LocalBinder) binder).reference.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Audio343658_cache.dat");

            // Whichever of the two connections arrives second starts the sync, since CacheSyncTask
            // needs the player state and the cache entries together.
            if (serviceBound) {
                startCacheSync();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheService keeps its last instance here; hasCachedFile, the context menu and the
            // sync test cacheService, not cacheBound.
            cacheBound = false;
            pendingCheck = null;
        }
    };

    /**
     * Asks the playlist manager service to load the saved playlist file. maxAge is in milliseconds
     * and is passed on unchanged; DateUtils.DAY_IN_MILLIS is 24 hours. The results arrive
     * through PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale(long maxAge) {
        // The explicit class makes this a direct start of Audio343658_PlaylistManager; callers
        // pass DateUtils.DAY_IN_MILLIS (86,400,000) or 0, the latter from onCreate when the track
        // info dialog or its fetch was active before a restart.
        Intent playlistLoadIntent =
                new Intent("nl.Peldanix.apps.Audio343658.PlaylistManager.action.LOAD",
                        null, this, Audio343658_PlaylistManager.class);
        playlistLoadIntent.putExtra("nl.Peldanix.apps.PlaylistManager.extra.FILENAME", "Audio343658_playlist.json");
        playlistLoadIntent.putExtra("nl.Peldanix.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistLoadIntent);
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by its which argument, while
     * back or an outside tap reaches cancelListener; the callers reset the pending permission
     * request on both the negative and the cancel path.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The view lookups below assume the layout from setContentLayout is in place by the time
        // super.onCreate returns.
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside this process; the receivers registered with this manager in
        // onStart receive the player, ringtone, playlist and cache events.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio343658_activity_title);

        // Replace empty music controls with a layout
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id from its own layout file.
            // applyColors later looks up R.id.music_controls as a LinearLayout.
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                // Hide if inflate fails
                controls.setVisibility(View.GONE);
            }
        }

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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's own size does not depend on its rows, so adapter changes do not force a
        // relayout of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the value has not been set yet. appNameResId is passed to AppInfo.getName when
        // building the share text fallback.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getNameResId(this);
        }

        // Restore instance state
        boolean wasShowingTrackInfo;
        // The keys read here must match onSaveInstanceState exactly, including LastBad7Html; a
        // mismatched key quietly yields null, false or the given default.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // The platform shows managed dialogs again after a restart, so a restored pendingTrack
            // lets onPrepareDialog for dialog 3 start the fetch once more.
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                // A progress dialog was showing before the restart
                wasShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title keeps the last status text on screen until the player
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            // Kept across restarts so that, when the manager is still busy at recreation, the
            // branch below does not have to recompute it.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            wasShowingTrackInfo = false;
        }

        Intent intent = getIntent();
        // A restart (rotation) keeps the launch intent, so its autoplay was already done.
        if (intent != null && savedInstanceState == null) {
            // -1 when the extra is absent, which leaves autoplay off.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Busy means a load or expansion is in flight; its result reaches PlaylistManagerReceiver
        // once onStart has registered it.
        if (!Audio343658_PlaylistManager.isLoading(this)) {
            // Playlist manager is not loading or expanding a playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio343658_track_types, R.array.Audio343658_track_files);
            // Expandable playlists are not built here: the saved file is asked for first, and a
            // PLAYLIST_NOT_LOADED answer then triggers expandPlaylist.
            if (playlistExpandable) {
                needRefresh = true;
                // Worked example: a fresh start, or a restart without the track info dialog,
                // passes 86,400,000 ms; if the dialog was showing or its fetch was pending before
                // the restart, 0 is passed instead.
                loadPlaylistIfStale(!showingTrackInfo && !wasShowingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // No playlist expansion, so build the playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id string is given to the expander in expandPlaylist.
                expander.id = "Audio343658/playlist_818562_266178_343658";
                // Files, titles, descriptions and types come from four resource arrays;
                // expandPlaylist sends the manager the same four array ids.
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio343658_track_files,
                        R.array.Audio343658_track_titles,
                        R.array.Audio343658_track_descriptions,
                        R.array.Audio343658_track_types);
                tracks.expandedFrom = Playlist.Source.AUTOMATIC;
                // Modes come from preferences, so a rebuilt list keeps the user's last shuffle and
                // repeat choice.
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.triggeringActivity = getClass().getName();

                playlist = tracks.build();
                // The services are bound only in onStart, so autoplay cannot run yet and is left
                // to onServiceConnected.
                refreshPlaylistView();
            }
        }
        else {
            // Playlist manager is currently loading or expanding
            if (savedInstanceState == null) {
                // Only a fresh start recomputes expandability here; after a restart the restored
                // value stands.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio343658_track_types, R.array.Audio343658_track_files);
            }

            if (Audio343658_PlaylistManager.isExpanding(this)) {
                // If the options menu does not exist yet, startRefreshAnimation only records the
                // request for onCreateOptionsMenu to act on.
                startRefreshAnimation();
            }
        }

        // Lock the volume control to the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Rotation at creation time, read through the default display.
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio343658_activity_title);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final void applyColors(int backgroundColor, int requestedToolbarColor) {
        // -1 means no background was given and leaves controlsBackground as it was; the toolbar
        // color goes on unchanged, and there -1 again means derive it from the theme.
        if (backgroundColor != -1) {
            controlsBackground = backgroundColor;

            // Set background of music controls
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackground);
            }
        }

        applyThemeColors(requestedToolbarColor);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reload player choice in case it has changed in settings,
        // then bind the player service
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested prevents a second bind while one from an earlier onStart or from playTrack
        // is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playerIntent = new Intent("nl.Peldanix.apps.audio.action.START", null, this, AudioService.class);
            // The player type extra is 0, as in the play intent built in onClick.
            playerIntent.putExtra("nl.Peldanix.apps.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if it is not running; the connection arrives
            // later through playerConnection, so nothing below may assume audioService is set.
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound next to the player, and onStop unbinds both.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Each receiver is created and registered at most once per start; onStop unregisters it
        // and resets the field to null so the next onStart registers a fresh one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("nl.Peldanix.apps.broadcast.STATE_CHANGED");
            filter.addAction("nl.Peldanix.apps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("nl.Peldanix.apps.broadcast.POSITION_CHANGED");
            filter.addAction("nl.Peldanix.apps.broadcast.TRACK_CHANGED");
            filter.addAction("nl.Peldanix.apps.broadcast.ERROR");
            // With CATEGORY_DEFAULT in the filter, broadcasts that carry that category match as
            // well as those that carry none.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("nl.Peldanix.apps.SetRingtoneService.RINGTONE_SET");
            filter.addAction("nl.Peldanix.apps.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("nl.Peldanix.apps.Audio343658.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("nl.Peldanix.apps.Audio343658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("nl.Peldanix.apps.Audio343658.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("nl.Peldanix.apps.Audio343658.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("nl.Peldanix.apps.Audio343658.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("nl.Peldanix.apps.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("nl.Peldanix.apps.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Without a connected player this paints the idle state (seek bar off, no_track title);
        // onServiceConnected repaints once the player arrives.
        updatePlayerUi();
    }

    /**
     * Saves the playlist unless a save is already running, cancels the cache sync, unbinds from
     * the player and the cache service and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Only manager-backed playlists are saved, and a save already in progress is not started a
        // second time.
        if (playlistExpandable && !Audio343658_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            // cancel(true) makes doInBackground stop at its next isCancelled check and routes the
            // end to onCancelled instead of onPostExecute, so no redraw reaches a stopped screen.
            syncTask.cancel(true);
            syncTask = null;
        }

        // A bind still pending, or one the service dropped, is unbound too.
        if (bindRequested) {
            unbindService(playerConnection);
            // serviceBound is cleared here because unbinding does not call onServiceDisconnected.
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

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

        // Forces the next setTrackTitle and updatePlayerUi to look these views up again.
        trackTitleView = null;
        seekBar = null;

        // The blink holds this screen; onServiceConnected starts it again after onStart.
        resetTimeBlink();

        // Also drops any refresh animation that was recorded before the menu existed.
        stopRefreshAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The visible row and playlist state are stored on every pause, so a later
        // refreshPlaylistView can scroll back to the same row.
        savePlaylistPosition();

        retaining = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            // The manager's last status decides: an EXPANDED playlist is expanded again from
            // resources and a SAVED one is reloaded if older than a day; any other status leaves
            // the current list alone.
            PlaylistStatus status = Audio343658_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending; after rotation its presence makes the fetch start
        // again.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // When the dialog is closed no scroll value is written, so onCreate's getInt default of 0
        // applies on restore.
        if (showingTrackInfo && trackInfoView != null) {
            // If the track info dialog is open, capture its scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Track information
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        Dialog dialog;
        ProgressDialog progressDialog;

        // Dialog 2 shows the collected track details and dialog 3 the wait while they are fetched;
        // any other id goes to the base activity.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog provides the container for the
                // view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by button or by cancel clears the flag, so a later save
                                // does not reopen the dialog.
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
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait aborts the fetch, forgets the track so it is not
                        // saved for a restart, and removes the dialog so the next request builds a
                        // fresh one; with no task running nothing is done.
                        if (Audio343658.this.pendingTask != null) {
                            Audio343658.this.pendingTask.cancel(true);
                            Audio343658.this.pendingTask = null;

                            Audio343658.this.pendingTrack = null;

                            Audio343658.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // onPrepareDialog runs before every show of a managed dialog, so values changed
                // since the last show are copied into the reused view here.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or missing title shows the track_has_no_title string instead.
                        titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    // Artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section below (artist, album, year, stream status, description) shows
                    // its heading, divider and text together when its value is non-empty, and
                    // hides all three otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast metadata
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    // Track description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting defers scrollTo until the dialog has laid out and the
                                // scroll view knows its content height; the position is restored
                                // only when a description is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                            // This returns from the whole method, so the break below is reached
                            // only when the description is empty or its text view is missing.
                            return;
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3: {
                // pendingTrack was set by the context menu or restored from saved state before
                // showDialog(3).
                final AudioItem track = pendingTrack;

                if (track != null) {
                    // Live streams are asked for stream metadata unless the same URL came back
                    // empty last time, in which case the dialog opens at once with empty metadata.
                    if (track.type.isLiveStream()) {
                        // Live stream; fetch its metadata unless it failed before
                        if (isDifferentFromLastHtml(track.uri)) {
                            pendingTrack = track;

                            StreamMetadataTask streamTask = new StreamMetadataTask(new StreamMetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(StreamMetadata metadata) {
                                    // A failed or empty answer records the URL, so the next
                                    // request for that stream skips the network.
                                    if (metadata == null || metadata == StreamMetadata.empty()) {
                                        lastBadHtml = track.uri;
                                    }
                                    showTrackInfo(track, metadata);
                                }
                            });
                            pendingTask = streamTask;
                            // The task is kept in pendingTask so the progress dialog's cancel
                            // listener can stop it.
                            streamTask.execute(new String[]{track.uri});
                            return;
                        }

                        showTrackInfo(track, StreamMetadata.empty());
                        return;
                    }

                    pendingTrack = track;

                    // Shared by the asset and URL tasks: it clears the pending state, then posts
                    // the dialog swap to handler, which was built with this activity on the main
                    // thread, so the views are touched there whatever thread calls back.
                    MetadataTask.Listener listener = new MetadataTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(final String title, final String artist,
                                final String album, final String year) {
                            pendingTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        // An empty tag title falls back to the playlist title;
                                        // artist, album and year are used as the task returns
                                        // them.
                                        trackInfoTitle = (title != null && title.length() > 0) ? title : track.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        // Files carry no stream status, so that section is emptied
                                        // and will be hidden.
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = track.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    if (track.isAsset()) {
                        // Asset paths are built from playlist.folder, so without a playlist the
                        // fetch has to wait.
                        if (playlist == null) {
                            // Restored by a restart before the playlist is loaded again. The
                            // asset lies under playlist.folder, so refreshPlaylistView starts the
                            // fetch once the playlist is there.
                            trackInfoWaitsForPlaylist = true;
                            return;
                        }

                        // Bundled asset
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        pendingTask = assetTask;
                        try {
                            String fileName = track.uri;
                            String currentFolder = playlist.folder;
                            // Example: folder audio and uri intro.mp3 give audio/intro.mp3; a null
                            // or empty folder leaves intro.mp3 as it is.
                            String path = (currentFolder != null && !"".equals(currentFolder))
                                    ? currentFolder + "/" + fileName
                                    : fileName;

                            // openFd throws IOException when the asset cannot be opened, which the
                            // catch below turns into a plain dialog.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // The failure still ends in a dialog: pending state is cleared and
                            // showTrackInfo shows the playlist title and description without
                            // stream data.
                            e.printStackTrace();

                            pendingTask = null;
                            this.pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(track, StreamMetadata.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Remote resource
                    UrlMetadataTask urlTask = new UrlMetadataTask(listener);
                    // Anything that is neither a live stream nor an asset is read from its URI.
                    pendingTask = urlTask;
                    urlTask.execute(new String[]{track.uri});
                    return;
                }

                // Nothing to fetch; close the progress dialog
                if (handler != null) {
                    // With no track to fetch, the progress dialog is removed after this call
                    // returns rather than during its preparation.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * False for a null URL or for the URL stored in lastBadHtml; any other URL is worth a fetch.
     */
    private boolean isDifferentFromLastHtml(String sourceUrl) { return (sourceUrl != null && !sourceUrl.equals(lastBadHtml)); }

    /**
     * Builds the share text for a track. Worked example: title Song, artist Ann, no album, year
     * 2001 gives Song (Ann, 2001), and a remote track then gets a space and its URI appended.
     * Without a title the URI alone is used, and every result is wrapped in the listening_to
     * string.
     */
    private String describeTrack(AudioItem track) {
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasYear;

        String description = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                hasArtist = (artist != null && artist.length() > 0);
                hasAlbum = (album != null && album.length() > 0);
                hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";

                    // Parts join with a comma and a space in the order artist, album, year, and
                    // only the present ones are included.
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                if (track.isRemote()) {
                    // Append the remote URI
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += track.uri;
                }

                description = title;
            }
            else {
                // No title
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    description = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Called from the stream metadata listener and from the asset error path; it clears the
     * pending state at once and posts the dialog swap to handler, so the dialogs change on the
     * main thread.
     */
    void showTrackInfo(final AudioItem track, final StreamMetadata trackInfo) {
        pendingTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    populateTrackInfo(track, trackInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    isDifferentFromLastHtml(track.uri);
                }
            });
        }
    }

    /**
     * With real metadata the title gains the stream's current title after a blank line, and the
     * status block lists online state, listeners, peak, maximum and bitrate on separate lines;
     * without it only the playlist title remains. Artist, album and year are emptied in both
     * cases, so those sections stay hidden for this path.
     */
    private void populateTrackInfo(AudioItem track, StreamMetadata trackInfo) {
        if (trackInfo != null && trackInfo != StreamMetadata.empty()) {
            String title;
            String shoutcast;

            String newline = System.getProperty("line.separator");

            if (trackInfo.getTitle().length() > 0) {
                // Example: playlist title Radio and stream title News give Radio, a blank line,
                // then News.
                title = track.title + newline + newline + trackInfo.getTitle();
            }
            else {
                title = track.title;
            }

            // A nonzero status reads as online; the current listener string takes the current and
            // unique counts as two format arguments.
            shoutcast = getString((trackInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newline + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                    + newline + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                    + newline + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                    + newline + getString(R.string.metadata_bitrate, trackInfo.bitrate);

            trackInfoTitle = title;
            trackInfoShoutcast = shoutcast;
        }
        else {
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text still reaches the saved
        // state.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(totalTimeText);
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTimeText);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode currentMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;

            // SEQUENTIAL draws the plain icon in toolbarColor and SHUFFLE tints the icon already
            // shown with accentColor; any other mode is drawn like SEQUENTIAL.
            switch (currentMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = toolbarColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // Applies the mode to the screen's list and to the player's list, redraws the icon and
        // stores the choice in preferences, then shows the toast when text is given.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The player's list is shuffled here only when there is no screen playlist or
            // hasSameOrder reports that the two orders differ, for example not when both fields
            // hold the one instance already shuffled above.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Store the current shuffle mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // Stored by enum name and read back with valueOf in getShuffleMode, so renaming a
                // ShuffleMode constant makes the stored value unreadable; commit writes
                // synchronously.
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Gate for the player broadcasts, the seek bar and the skip buttons: true only with a
        // player whose playlist isSamePlaylist as this screen's.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Takes the track uri, which is the cache key. Returns false unless the cache service is bound
     * and the uri is non-empty.
     */
    private boolean hasCachedFile(String path) {
        // The cache service maps the uri to its file path, and the file's existence is checked on
        // disk at each call.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedPath(path)).exists();
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The current index is set on the screen's list first, so after setPlaylist the player
            // and the list agree on the chosen row.
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        // The track is read through the adapter; with no adapter, no track or no player nothing is
        // played.
        AudioItem track = (adapter != null) ? adapter.getItem(position) : null;

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.currentPlaylistPosition = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The player is told the row position as TRACK_INDEX.
            playIntent.putExtra("nl.Peldanix.apps.extra.TRACK_INDEX", position);

            startService(playIntent);

            // Cleared so the next title update looks the view up again.
            trackTitleView = null;

            // A player reference without a live binding, as after a disconnect, is bound again;
            // the connection callback then repaints, so updatePlayerUi is skipped here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlayerUi();
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode currentMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;

            // OFF draws the plain icon in toolbarColor, ONE_TRACK the single-repeat icon in
            // accentColor and ALL_TRACKS the plain icon in accentColor; the color filter set last
            // is the one shown.
            switch (currentMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = toolbarColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            // The player gets the mode through its setter, while the screen's list field is set
            // directly.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Store the current repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private static String formatTime(int milliseconds) {
        // Positions are in milliseconds, as the player reports them and the seek bar holds them.
        return TimeFormat.format(milliseconds);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only while the player is playing this screen's playlist; in
        // every other case the play button is shown.
        if (playing && isPlayingCurrentPlaylist()) {
            // Playing
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            // Stopped or paused
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private SharedPreferences getPrefs() {
        // One named preferences file holds the shuffle and repeat modes, unlike getPreferences in
        // savePlaylistPosition, which belongs to this activity class alone.
        return this.getSharedPreferences(
                "nl.Peldanix.apps.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode currentMode = null;

        // Restore the current shuffle mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // With no stored value SEQUENTIAL is used; a stored name that matches no constant
            // makes valueOf throw IllegalArgumentException.
            String playlistModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            currentMode = Playlist.ShuffleMode.valueOf(playlistModeName);
        }
        // Reached only when the preferences could not be opened: the screen's list is asked first,
        // then the player, then SEQUENTIAL is used.
        if (currentMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            currentMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return currentMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode currentMode = null;

        // Restore the current repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same lookup as getShuffleMode, with OFF as the default mode.
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            currentMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (currentMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            currentMode = Playlist.RepeatMode.OFF;
        }

        return currentMode;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startTimeBlink() {
        if (timeBlinkTask != null) {
            timeBlinkTask.start();
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onClick(View v) {
        int viewId;

        if (v == null) {
            return;
        }

        viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands the screen's playlist to the player and starts at its current index,
                // or at 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.currentPlaylistPosition = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                playIntent.putExtra("nl.Peldanix.apps.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("nl.Peldanix.apps.extra.PLAYER_TYPE", 0);

                startService(playIntent);

                analyticsEventName();

                getString(R.string.Audio343658_activity_title);
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (viewId == R.id.prev) {
            // Only let the service skip if it is playing this playlist
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null) {
                // With the player on some other list, previous and next only move the screen's
                // current index and redraw the rows; nothing is played.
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
        else if (viewId == R.id.next) {
            // Only let the service skip if it is playing this playlist
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null) {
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
        else if (viewId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode currentMode = getRepeatMode();
            // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
            // naming the new mode.
            switch (currentMode) {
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

    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onDestroy() {
        // Stops a running metadata fetch and drops the fetch and player references before the base
        // class tears the screen down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected final boolean checkStartupDialog() {
        return dialogHelper.check(this, "none");
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
        // bound, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        analyticsEventName();

        getString(R.string.Audio343658_activity_title);
    }

    /**
     * The group id selects the action and the item id carries the list position, and
     * onContextItemSelected reads them back the same way. Groups are 1 for ringtone, 2 for
     * notification sound, 3 for alarm, 4 for share and 6 for track info, and 11 to 19 for the
     * cache and player actions, each added when onContextItemSelected would act on it.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Positions outside the playlist, or any position while no playlist is loaded, leave the
        // menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device with voice telephony.
            if (ringtoneEnabled && hasVoiceTelephony()) {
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

            if (track != null) {
                // Download entries appear only for downloadable tracks that are not live streams.
                if (track.isDownloadable() && !track.type.isLiveStream()) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                // The cache entry, found only when the cache service is connected and knows the
                // uri, decides whether the cancel and delete entries appear.
                CacheItem cacheItem = (cacheService != null && cacheService.hasItem(track.uri)) ? cacheService.getItem(track.uri) : null;
                if (cacheItem != null && (cacheItem.status == CacheItem.CacheStatus.QUEUED || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING)) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                // current means this row is the player's current track on this same playlist, and
                // playing and paused refine it. Example: the current row while paused gets Resume
                // (15), Stop (17) and Rewind (18).
                boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                boolean playing = current && audioService.isPlaying();
                boolean paused = current && audioService.isPaused();
                if (playing) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                else {
                    menu.add(paused ? 15 : 14, position, 0, paused ? R.string.audio_context_menu_resume : R.string.audio_context_menu_play);
                }
                if (playing || paused) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                // Rewind is also offered for rows that are not playing when both services are
                // connected; for those it only resets the cache position.
                if (current || (audioService != null && cacheService != null)) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                if (cacheItem != null && cacheItem.downloaded) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem trackItem;

        // The item id carries the row position set in onCreateContextMenu; -1 goes to the base
        // class.
        int position = item.getItemId();
        if (position != -1) {
            int selectedOption = item.getGroupId();
            switch (selectedOption) {
                case 1:
                    if (ringtoneEnabled) {
                        // Each sound type needs two grants in turn: writing system settings first,
                        // then storage; after the settings screen closes, onActivityResult
                        // continues with requestRingtonePermission.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                        return true;
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                        return true;
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                        return true;
                    }
                    break;

                case 4:
                    Intent shareIntent = null;

                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                // The share text comes from describeTrack, with the app name as
                                // the fallback for an empty result.
                                String description = describeTrack(track);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            // pendingTrack must be set before showDialog(3), because
                            // onPrepareDialog reads it to pick the fetch.
                            pendingTrack = trackItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            // Separate request codes keep the autoplay and reload PendingIntents
                            // from matching each other or earlier ones, since with flags 0 an
                            // existing equal PendingIntent is returned unchanged.
                            int activityRequest = RequestCodes.next();
                            Playlist myPlaylist = playlist;
                            String trackTitle = trackItem.title;

                            // Intent that starts playback once the download is done
                            Intent playIntent = new Intent("nl.Peldanix.apps.audio.action.PLAY", null, this, AudioService.class);
                            // The play intent carries the row, the player type, the playlist id,
                            // the manager prefix, the title when there is one, and a PendingIntent
                            // that loads the saved playlist file.
                            playIntent.putExtra("nl.Peldanix.apps.extra.TRACK_INDEX", position);
                            playIntent.putExtra("nl.Peldanix.apps.extra.PLAYER_TYPE", 0);
                            if (myPlaylist != null) {
                                playIntent.putExtra("nl.Peldanix.apps.extra.PLAYLIST_ID", myPlaylist.id);
                            }
                            playIntent.putExtra("nl.Peldanix.apps.extra.PLAYLIST_MANAGER_PREFIX", Audio343658_PlaylistManager.getActionPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("nl.Peldanix.apps.extra.TITLE", trackTitle);
                            }

                            Intent playlistLoadIntent = Audio343658_PlaylistManager.createLoadIntent(this, "Audio343658_playlist.json");
                            playIntent.putExtra("nl.Peldanix.apps.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                            PendingIntent autoplayIntent = PendingIntent.getService(this, activityRequest, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A connected cache service queues the download directly;
                                // otherwise an explicit DOWNLOAD intent with the same uri and
                                // autoplay PendingIntent starts it.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(trackItem.uri, false, true, autoplayIntent);
                                }
                                else {
                                    Intent cacheMediaFileIntent = new Intent("nl.Peldanix.apps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheMediaFileIntent.putExtra("nl.Peldanix.apps.extra.FROM_URI", trackItem.uri);
                                    cacheMediaFileIntent.putExtra("nl.Peldanix.apps.extra.AUTOPLAY", true);
                                    cacheMediaFileIntent.putExtra("nl.Peldanix.apps.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(cacheMediaFileIntent);
                                }

                                analyticsEventName();

                                getString(R.string.Audio343658_activity_title);
                                return true;
                            }

                            // Reached when no PendingIntent could be created; the item still
                            // counts as handled.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(trackItem.uri);
                                return true;
                            }

                            Intent cacheMediaFileIntent = new Intent("nl.Peldanix.apps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheMediaFileIntent.putExtra("nl.Peldanix.apps.extra.FROM_URI", trackItem.uri);
                            cacheMediaFileIntent.putExtra("nl.Peldanix.apps.extra.AUTOPLAY", false);
                            startService(cacheMediaFileIntent);
                            return true;
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Play and Resume both go through playTrack with this row.
                    playTrack(position);

                    analyticsEventName();

                    getString(R.string.Audio343658_activity_title);
                    return true;
                case 16:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // Pause and Stop act only on the player's current track of this same
                        // playlist; for any other row the item falls through and is still reported
                        // handled.
                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position)) {
                            audioService.currentPlaylistPosition = 0;
                            audioService.setAutoResume(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                            startService(pauseIntent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position)) {
                            audioService.currentPlaylistPosition = 0;
                            audioService.setAutoResume(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean foundItem = false;
                        Playlist servicePlaylist = audioService.getPlaylist();

                        // Example: on the current row the player seeks to 0 and the cache progress
                        // for the uri is reset; on any other row only the cache progress is reset,
                        // which needs the cache service.
                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position)) {
                            audioService.currentPlaylistPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setDownloadProgress(playlist.getUri(position), 0);
                            }
                            foundItem = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setDownloadProgress(playlist.getUri(position), 0);
                            foundItem = true;
                        }

                        if (foundItem) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();

                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(trackItem.uri);
                                return true;
                            }

                            Intent deleteFileIntent = new Intent("nl.Peldanix.apps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteFileIntent.putExtra("nl.Peldanix.apps.extra.FROM_URI", trackItem.uri);
                            startService(deleteFileIntent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }

        // Recognized group ids that break out of the switch still report the item as handled.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is pinned to the action bar with its icon; otherwise it is removed
        // from the menu.
        if (shareMenuEnabled) {
            // Always show the share option in the action bar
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
            // Hide the share option
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefresh is set; refreshMenuItem is kept for the
        // animation methods.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Resume the refresh animation requested before the menu existed
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class adds its shared entries and supplies the return value.
        return super.addCommonOptions(inflater, menu);
    }

    private void startRefreshAnimation() {
        // Without a menu item, remember to start once it exists
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view starts the animation, and the pending flag
            // is cleared because the request has now been acted on.
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode newMode;
        Playlist.ShuffleMode desiredShuffleMode;
        boolean itemHandled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;

            // Shuffle mode submenu
            case R.id.shuffle_mode_on:
                desiredShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(desiredShuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                desiredShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(desiredShuffleMode, null);
                break;

            // Repeat mode submenu
            case R.id.repeat_mode_off:
                // Repeat entries act only when a playlist exists; otherwise the item goes on to
                // the base class.
                if (playlist != null) {
                    newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, null);
                    itemHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, null);
                    itemHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, null);
                    itemHandled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                itemHandled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the list is replaced, so refreshPlaylistView
                // can scroll back to the same row after expansion.
                savePlaylistPosition();
                expandPlaylist();

                analyticsEventName();

                getString(R.string.Audio343658_activity_title);

                itemHandled = true;
                break;
            case R.id.share: {
                String description = "";
                // Share text priority: the player's now-playing text unless it is empty or
                // no_track, plus the URI of a remote current item; then the screen's current
                // track; then the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeTrack(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                itemHandled = true;
                break;
            }
            default:
                break;
        }

        if (!itemHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        else {
            return true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int desiredItem;

        // Check shuffle mode submenu
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu shuffleModeMenu = subMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                // Only the entry for the current shuffle mode is marked checked.
                desiredItem = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                subMenuItem = shuffleModeMenu.findItem(desiredItem);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        // Check repeat mode submenu
        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu repeatModeMenu = subMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                // Modes other than ONE_TRACK and ALL_TRACKS check the off entry.
                switch (currentMode) {
                    case ONE_TRACK:
                        desiredItem = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        desiredItem = R.id.repeat_mode_all;
                        break;

                    default:
                        desiredItem = R.id.repeat_mode_off;
                        break;
                }

                subMenuItem = repeatModeMenu.findItem(desiredItem);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                // Created once with empty text and afterwards only given new text.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code from requestWriteSettingsPermission; resultCode is not consulted
        // and the grant is read again instead. Granted continues to the storage permission step,
        // anything else drops the pending request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Continue the pending request
                if (permissionType != -1 && permissionItem != -1) {
                    requestRingtonePermission(permissionType, permissionItem);
                }
            }
            else {
                permissionType = -1;
                permissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types passed by requestRingtonePermission; an empty
        // grantResults, as after an interrupted prompt, counts as denied.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the result, including codes handled by the base
        // class.
        permissionType = -1;
        permissionItem = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, and
     * 0 is stored in that case.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // Store the current list position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    // refreshPlaylistView reads listIndex back; playerState and currentTrack are
                    // stored only when a playlist exists.
                    prefsEditor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Sets or updates the adapter, starts the cache sync when both services are bound, scrolls to
     * the stored list position, starts a waiting track info fetch and runs any pending autoplay.
     * Without a service, the autoplay request is left for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and afterwards only given the new playlist, so its listener
        // roles and the scroll state stay in place.
        if (recyclerView.getAdapter() == null) {
            // First time; create the adapter
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio343658));
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // A playlist that comes after both services (a loaded or expanded one) is brought in line
        // with the cache entries here, as the connections do for one that was there first.
        if (playlist != null && serviceBound && cacheBound) {
            startCacheSync();
        }

        // Restore the list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // 0 when no position was ever stored, which scrolls to the top.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // An asset's track info fetch that a restart restored before the playlist was there
        if (playlist != null && trackInfoWaitsForPlaylist) {
            trackInfoWaitsForPlaylist = false;
            // Reopening dialog 3 runs onPrepareDialog again, which now finds the playlist folder
            // and opens the asset.
            showDialog(3);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on some other
                // playlist. Example: a player paused on this same playlist is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !playingCurrentPlaylist) {
                    // Autoplay the requested track
                    playTrack(autoPlayTrack);
                }

                // The requested track is consumed whether or not it was played.
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }

                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingCurrentPlaylist) {
                    // Autoplay the first track
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    private void savePlaylist() {
        Intent playlistSaveIntent =
                new Intent("nl.Peldanix.apps.Audio343658.PlaylistManager.action.SAVE",
                        null, this, Audio343658_PlaylistManager.class);
        playlistSaveIntent.putExtra("nl.Peldanix.apps.PlaylistManager.extra.FILENAME", "Audio343658_playlist.json");
        // The intent carries only the file name; the playlist itself is placed with
        // setCurrentPlaylist before the service is started.
        Audio343658_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistSaveIntent);
    }

    private void expandPlaylist() {
        Intent playlistExpandIntent =
                new Intent("nl.Peldanix.apps.Audio343658.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio343658_PlaylistManager.class);
        // The manager is given a playlist built without tracks that carries the id, source, modes
        // and class name, together with the four resource array ids named below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio343658/playlist_818562_266178_343658";
        expander.expandedFrom = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.triggeringActivity = getClass().getName();

        Audio343658_PlaylistManager.setCurrentPlaylist(expander.build());

        playlistExpandIntent.putExtra("nl.Peldanix.apps.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio343658_track_files);
        playlistExpandIntent.putExtra("nl.Peldanix.apps.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio343658_track_titles);
        playlistExpandIntent.putExtra("nl.Peldanix.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio343658_track_descriptions);
        playlistExpandIntent.putExtra("nl.Peldanix.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio343658_track_types);

        playlistExpandIntent.putExtra("nl.Peldanix.apps.PlaylistManager.extra.FILENAME", "Audio343658_playlist.json");
        // Saving is requested here; the PLAYLIST_EXPANDED handler does not call savePlaylist
        // itself.
        playlistExpandIntent.putExtra("nl.Peldanix.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistExpandIntent);

        // The animation stops when PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an expanding
        // error or cancel status, or in onStop.
        startRefreshAnimation();
    }

    /**
     * Starts a CacheSyncTask for this screen.
     */
    private void startCacheSync() {
        // Each call makes a new task, as an AsyncTask can execute only once; syncTask keeps the
        // latest one for onStop to cancel.
        syncTask = new CacheSyncTask();
        syncTask.activity = this;
        syncTask.execute();
    }

    /**
     * Raw AsyncTask whose doInBackground reads the activity's playlist and service fields from a
     * worker thread; activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio343658 activity;

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean telling whether any cache entry was changed.
            Boolean needsRefresh = (Boolean)result;

            // Skipped after cancellation; otherwise one full redraw covers every changed row.
            if (!isCancelled() && needsRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Synchronize the cache entries with the playlist and the player state
            Playlist currentPlaylist = activity.playlist;
            boolean needsRefresh = false;
            // Needs both a playlist and the cache service; without them nothing changes and false
            // is returned.
            if (currentPlaylist != null && activity.cacheService != null) {
                // Storage and network state are read once per run and used for every row.
                boolean storageAvailable = DeviceState.isStorageAvailable();
                boolean networkAvailable = ConnectivityUtil.isAvailable();

                if (activity.audioService != null) {
                    boolean activePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // For a playlist the player is not on, AudioItem.empty() is compared instead
                    // of the player's item.
                    AudioItem lastTrack = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // Cancellation is checked before each row, so onStop ends the walk within one
                    // row.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean currentItem = track.matches(lastTrack);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);

                                // Downloaded flag set but the file is gone or storage is
                                // unavailable: the flag is cleared. Example: a deleted file turns
                                // the row back into a not-downloaded one.
                                if (item.downloaded) {
                                    // Make sure the downloaded file still exists
                                    if (!(storageAvailable && activity.hasCachedFile(uri))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        needsRefresh = true;
                                    }
                                }
                                else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // Status DOWNLOADED without the flag: the flag is set when the
                                    // file is there, and otherwise the status drops to NONE.
                                    if (storageAvailable && activity.hasCachedFile(uri)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    needsRefresh = true;
                                }

                                CacheItem.CacheStatus status = item.status;
                                // A queued entry starts downloading when the network is up and the
                                // track is downloadable and not live.
                                if (networkAvailable && status == CacheItem.CacheStatus.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(track.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!activePlaylist || !currentItem)) {
                                    // Rows still marked playing or streaming that are not the
                                    // player's current track on this playlist are set to STOPPED.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    needsRefresh = true;
                                }
                            }

                            // The current row copies the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused; any other player state leaves its
                            // entry as it is.
                            if (activePlaylist && currentItem) {
                                // Mirror the player state for the current track
                                CacheItem.CacheStatus status;
                                if (activity.audioService.isPlaying()) {
                                    status = activity.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheStatus.PAUSED;
                                }

                                activity.cacheService.setItemStatus(uri, status);
                                needsRefresh = true;
                            }
                        }
                    }
                }
                else {
                    // Service not running; only check the downloaded files
                    int trackCount = activity.playlist.size();
                    // Without a player only the downloaded-file checks run, with the same outcomes
                    // as above; rows whose flag and file already agree are skipped.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);

                                if (item.downloaded) {
                                    if (storageAvailable && activity.hasCachedFile(uri)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (item.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.hasCachedFile(uri)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                // Reached only after an entry was changed in this branch.
                                needsRefresh = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return Boolean.valueOf(needsRefresh);
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces the screen's list, a
     * failed load triggers expansion, and errors only stop the animation where needed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("nl.Peldanix.apps.Audio343658.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the playlist to a service that has no other playlist
                boolean playlistIsActive = true;
                // Example: no player, or a player on another playlist, gives false; a player with
                // no playlist or with the same playlist gives true.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playlistIsActive = false;
                }

                // Keep the stored shuffle and repeat modes
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                // Modes from preferences override whatever the loaded file carried.
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // The manager hands its result through a static slot, not through the broadcast.
                Playlist loadedPlaylist = Audio343658_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // Carries the player's current track and state into the new list before it is
                    // shown.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();

                    // The list is saved again right after loading, now with the modes applied
                    // above.
                    savePlaylist();

                    if (playlistIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.currentPlaylistPosition = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.State.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }
            if ("nl.Peldanix.apps.Audio343658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is built by expansion and
                // PLAYLIST_EXPANDED follows.
                expandPlaylist();
                return;
            }
            if ("nl.Peldanix.apps.Audio343658.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsActive = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playlistIsActive = false;
                }

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio343658_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();

                    if (playlistIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.currentPlaylistPosition = 0;
                    }
                }

                // The refresh animation ends whether or not a playlist came back.
                stopRefreshAnimation();
                return;
            }
            // Of the remaining actions only ERROR is acted on; expanding errors and cancels stop
            // the refresh animation, while load and save errors change nothing, and a status name
            // that matches no PlaylistStatus constant makes valueOf throw.
            if (!"nl.Peldanix.apps.Audio343658.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "nl.Peldanix.apps.Audio343658.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("nl.Peldanix.apps.PlaylistManager.extra.STATUS");
                if (errorText != null) {
                    PlaylistStatus error = PlaylistStatus.valueOf(errorText);
                    switch (error) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case CANCELLED_EXPANDING:
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a newly loaded list to the player while keeping its place: if the player's list is
     * another instance of the same playlist, the player's current track is found in the new list
     * and made current there and the player state is copied; a player on some other playlist is
     * left untouched, and a player with no list simply receives this one.
     */
    private void syncServicePlaylist(Playlist activityPlaylist) {
        if (audioService != null && activityPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ignoredFields();

                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(activityPlaylist)) {
                        return;
                    }

                    // Find the service's current track in the new playlist
                    int newServicePosition = servicePlaylist.getCurrentIndex();
                    // The player's index is trusted only while it still points at the player's
                    // current item; otherwise the item is searched by equality, then by URI.
                    // Example: the current track moved from row 3 to row 5 in the reloaded list,
                    // so indexOf returns 5.
                    if (newServicePosition == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(newServicePosition), audioService.getCurrentItem())) {
                        AudioItem lastTrack = audioService.getCurrentItem();
                        if (lastTrack != null) {
                            newServicePosition = activityPlaylist.indexOf(lastTrack);
                            if (newServicePosition == -1) {
                                newServicePosition = activityPlaylist.indexOfUri(lastTrack.uri);
                            }
                        }
                        else {
                            newServicePosition = -1;
                        }
                    }

                    // -1, or any index outside the new list, leaves the new list's current index
                    // as it was.
                    if (activityPlaylist.isValidIndex(newServicePosition)) {
                        activityPlaylist.setCurrentIndex(newServicePosition);
                    }
                }

                // The player state is copied even when both fields hold the same instance.
                activityPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(activityPlaylist);
            audioService.currentPlaylistPosition = 0;
        }
    }

    /**
     * Redraws the rows when the cache changes an item (its status, file or kept position) or
     * loads a cache file, so each row shows its track's current cache and play status.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The adapter is looked up at each broadcast, so rows redraw once an adapter exists
            // and nothing happens before that.
            RecyclerView.Adapter adapter = (recyclerView != null) ? recyclerView.getAdapter() : null;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Turns player broadcasts into control updates, and ignores every one of them while the player
     * is on another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts about other playlists
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("nl.Peldanix.apps.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("nl.Peldanix.apps.extra.STATE");
                intent.getIntExtra("nl.Peldanix.apps.extra.PLAYER_TYPE", 0);

                // The STATE extra must name an AudioService.State constant; valueOf throws
                // otherwise.
                AudioService.State playerState = AudioService.State.valueOf(state);
                switch (playerState) {
                    // Preparing shows the pause button and zero time before playback begins, and
                    // stops any pause blink.
                    case Preparing: {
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
                    }
                    case Stopped: {
                        // Stopped zeroes the bar, shows play and blanks the title, unless the
                        // title already shows no_track.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                    case Playing: {
                        // Playing repaints everything through updatePlayerUi, which also starts
                        // the once-a-second position updates.
                        updatePlayerUi();

                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the rows so they reflect the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("nl.Peldanix.apps.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position broadcasts set both the bar and the time text, in milliseconds as
                    // formatTime expects them.
                    int seekPosition = intent.getIntExtra("nl.Peldanix.apps.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                }
                return;
            }
            if ("nl.Peldanix.apps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("nl.Peldanix.apps.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while the player is stopped, a non-idle title is
                // blanked instead of being replaced.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlayerState() == AudioService.State.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED needs nothing here; ERROR shows its message as the title when one is
            // given.
            if (!"nl.Peldanix.apps.broadcast.TRACK_CHANGED".equals(action)
                    && "nl.Peldanix.apps.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("nl.Peldanix.apps.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"nl.Peldanix.apps.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "nl.Peldanix.apps.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        // Only the three RingtoneManager types used by this screen have names; any other value
        // throws.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23 writing settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private boolean hasVoiceTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager is treated as having voice telephony.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Records the pending request, then asks for storage write permission if it is missing, first
     * through the rationale dialog when the platform asks for one, with the type as request code
     * for onRequestPermissionsResult. With the permission already held it sets the sound at once
     * and clears the pending request.
     */
    private void requestRingtonePermission(int type, int position) {
        permissionType = type;
        permissionItem = position;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Explain why storage access is needed before asking
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // permissionType still holds the type recorded above when OK is
                                // pressed.
                                ActivityCompat.requestPermissions(Audio343658.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
                                break;

                            default:
                                permissionType = -1;
                                permissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionType = -1;
                        permissionItem = -1;
                    }
                });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }

        switch (type) {
            case 1:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        permissionType = -1;
        permissionItem = -1;
    }

    /**
     * Opens the system page where the user lets this package write settings; the answer comes back
     * to onActivityResult under code 50.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        permissionType = type;
        permissionItem = position;

        // Ask the user to allow modifying system settings
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI scopes the settings page to this app.
                        writeSettingsIntent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(writeSettingsIntent, 50);
                        break;

                    default:
                        permissionType = -1;
                        permissionItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionType = -1;
                permissionItem = -1;
            }
        });
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid row, not a live
     * stream, then voice telephony for ringtones only; each failure shows a toast naming the
     * problem, and notification and alarm sounds are allowed without telephony.
     */
    private void setAsRingtone(int position, final int ringtoneType) {
        // Only allow the ringtone to be changed if external storage is available
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (hasVoiceTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("nl.Peldanix.apps.SetRingtoneService.AUDIO_ITEM", track);
                        setRingtoneIntent.putExtra("nl.Peldanix.apps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("nl.Peldanix.apps.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                    else {
                        // Devices without voice telephony can't use ringtones
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void applyThemeColors(int primaryColor) {
        // With -1 the accent comes from the toolbar theme's primary text color when the theme
        // attribute is set, and otherwise the previous accentColor stays; any other value becomes
        // the accent. Example: applyColors with a toolbar color other than -1 makes that color the
        // accent.
        if (primaryColor == -1) {
            // Use the toolbar theme color (if specified)
            int materialTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (materialTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, materialTheme));
                this.accentColor = primaryColor;
            }
        }
        else {
            this.accentColor = primaryColor;
        }

        // toolbarColor starts equal to the accent and is replaced by the theme's secondary text
        // color, derived with the accent, when a toolbar theme exists.
        this.toolbarColor = accentColor;

        int materialTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (materialTheme != 0) {
            this.toolbarColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, materialTheme), accentColor);
        }

        // Transport buttons, title and times get the accent, while shuffle and repeat get
        // toolbarColor, which updateShuffleIndicator and updateRepeatIndicator later replace per
        // mode.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(accentColor);
        }
    }

    private void resetTimeBlink() {
        // Needs both the task and the view; the time is forced visible so a stopped blink never
        // leaves it hidden.
        if (timeBlinkTask != null && timeCurrentView != null) {
            timeBlinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // Blinks the current time while paused
    private RepeatingTask timeBlinkTask = new RepeatingTask(new Runnable() {
        // Each run flips the time view; since timeVisible starts false, the first run hides it and
        // the next one shows it again.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    private boolean timeVisible = false;

    /**
     * Created while this activity is constructed on the main thread, so work posted to it runs
     * there.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the player position once a second while it plays: each run updates the bar and the
     * time and reposts itself on the seek bar only if the player is still playing, so the chain
     * ends on pause or stop; a null player or seek bar also ends it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition;

                    seekPosition = audioService.getCurrentPosition();
                    // -1 from the player means no position, and the time then reads 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(formatTime(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Schedule further updates to the progress bar
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    private void updatePlayerUi() {
        // Looked up afresh on each call, since onStop clears the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only while the player holds this screen's playlist; otherwise
            // the idle state below is painted.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so progress values are the same
                    // millisecond positions the player reports and seekTo accepts.
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the player only when none is shown yet or it shows
                    // no_track, so a restored or error title stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition;

                    seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormat.format(totalDuration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second polling while the player is playing.
                    if (audioService.isPlaying()) {
                        // Schedule further updates to the progress bar
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Set again on each call; only user drags seek, and only while the player is still
                // on this playlist, though the time text follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Pause is shown only if the player reports that it is playing.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Idle state: bar disabled and zeroed, both times 0:00, title no_track, blink
                // stopped and rows redrawn.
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
}
