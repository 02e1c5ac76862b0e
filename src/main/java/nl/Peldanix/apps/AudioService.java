/*
 * Plays one playlist's tracks with a MediaPlayer on the main thread and reports every change as a
 * local broadcast. Commands enter through onStartCommand. PLAY goes through handlePlay and
 * playTrack, which choose a track or resume, then playCurrent, which stores the old track's
 * position, builds a fresh player and prepares it asynchronously. onPrepared seeks to the stored
 * position and starts, onCompletion advances through the playlist, and onError stops with an error
 * broadcast. setState records the state on the service, the playlist and the track's cache entry
 * before broadcasting it. Playlist managers reach the service through static hooks that are posted
 * to the main-thread handler.
 */
package nl.Peldanix.apps;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screens bind it (action START) to read
 * its state and hand it their playlist, and start it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT
 * actions. Every change is reported as a local broadcast (category DEFAULT).
 *
 * Asset tracks play from the app's assets, tracks that AudioCacheService has downloaded play from
 * their file, and everything else is streamed from its URL. The play position of a track is kept in
 * the cache map's progress field, so a paused or stopped track starts again where it was, and a row
 * rewound through the cache starts from the beginning.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Player states. The names are sent in the STATE extra and read back with valueOf.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    /**
     * The action strings are private; clients obtain them through getPlayAction and the other
     * getters.
     */
    private static final String ACTION_PLAY = "nl.Peldanix.apps.audio.action.PLAY";
    private static final String ACTION_PAUSE = "nl.Peldanix.apps.audio.action.PAUSE";
    private static final String ACTION_STOP = "nl.Peldanix.apps.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "nl.Peldanix.apps.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "nl.Peldanix.apps.audio.action.NEXT";

    /**
     * A missing TRACK_INDEX reads as -1, meaning no track was named.
     */
    private static final String EXTRA_TRACK_INDEX = "nl.Peldanix.apps.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "nl.Peldanix.apps.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "nl.Peldanix.apps.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "nl.Peldanix.apps.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "nl.Peldanix.apps.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "nl.Peldanix.apps.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "nl.Peldanix.apps.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "nl.Peldanix.apps.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "nl.Peldanix.apps.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "nl.Peldanix.apps.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "nl.Peldanix.apps.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "nl.Peldanix.apps.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "nl.Peldanix.apps.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "nl.Peldanix.apps.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "nl.Peldanix.apps.broadcast.ERROR";

    // What the playlist managers broadcast after the action prefix, and their playlist id extra
    private static final String PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    /**
     * The full actions are built at run time as the manager's prefix followed by one of these
     * suffixes.
     */
    private static final String PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String MANAGER_EXTRA_PLAYLIST_ID = "nl.Peldanix.apps.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The running service, for the playlist managers' static hooks. Set in onCreate, cleared in
     * onDestroy.
     */
    private static volatile AudioService instance;

    /**
     * The last playlist a manager reported as loaded. The hook runs on the manager's worker thread
     * before its PLAYLIST_LOADED broadcast, so the receiver below finds it here.
     */
    private static volatile Playlist loadedPlaylist;

    /**
     * Not used by the service. The screens only ever set it to 0.
     */
    public int currentPlaylistPosition;

    /**
     * Bound to the main looper, so updates posted from the managers' worker threads run on the
     * same thread that handles commands and player callbacks.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    /**
     * The track handed to the player last. It stays after a stop, so the screens can still tell
     * which row was played.
     */
    private AudioItem currentItem;
    /**
     * Set in onPrepared and cleared by releasePlayer; hasTrack checks it, so position, duration,
     * seek, pause and resume calls never reach a player that is still preparing.
     */
    private boolean prepared;
    /**
     * True when the data source is a URL; setPlayStatus uses it to record STREAMING instead of
     * PLAYING.
     */
    private boolean streaming;
    private boolean autoResume;

    // A download autoplay that waits for its playlist to be loaded
    private String pendingPlaylistId;
    /**
     * A value of -1, together with a null id and title, means nothing is waiting; clearPendingPlay
     * restores these values.
     */
    private int pendingTrackIndex = -1;
    private String pendingTitle;
    /**
     * Non-null only while waitForPlaylist is waiting; clearPendingPlay unregisters it and sets it
     * back to null.
     */
    private BroadcastReceiver playlistReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Published for the static hooks only after the handler exists, since postPlaylistUpdate
        // posts through it.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // The position is stored before the player is released, because storePosition needs the
        // prepared player.
        clearPendingPlay();
        storePosition();
        releasePlayer();
        // Cleared only if no newer instance has replaced this one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding and rebinding both resume a paused track when autoResume was set.
        resumeIfAsked();
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        resumeIfAsked();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without an action changes nothing.
        String action = (intent != null) ? intent.getAction() : null;
        if (action != null) {
            // Any new request replaces a download autoplay still waiting for its playlist.
            clearPendingPlay();
            if (ACTION_PLAY.equals(action)) {
                handlePlay(intent);
            }
            else if (ACTION_PAUSE.equals(action)) {
                pause();
            }
            else if (ACTION_STOP.equals(action)) {
                stop();
            }
            else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null && playlist.previous()) {
                    playCurrent();
                }
            }
            else if (ACTION_NEXT.equals(action)) {
                // MANUAL here and AUTOMATIC in onCompletion tell the playlist what kind of move is
                // asked; playCurrent runs only when the playlist reports that it moved.
                if (playlist != null && playlist.next(Playlist.Trigger.MANUAL)) {
                    playCurrent();
                }
            }
        }
        // The system does not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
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

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public State getPlayerState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the playlist. The track in the player keeps playing until the next PLAY.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * When true, a paused track starts again as soon as a client binds.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist these report SEQUENTIAL and OFF, and setRepeatMode has no effect.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * Moves the prepared track to a position in milliseconds. Ignored without a prepared track and
     * for a live stream.
     */
    public void seekTo(int milliseconds) {
        if (hasTrack() && !isLiveStream(currentItem)) {
            // Negative positions are clamped, so seekTo(-500) seeks to 0 and broadcasts 0.
            player.seekTo(Math.max(0, milliseconds));
            broadcastPosition(Math.max(0, milliseconds));
        }
    }

    /**
     * True when the player holds a prepared track, that is while it plays or is paused.
     */
    public boolean hasTrack() {
        return player != null && prepared;
    }

    /**
     * The current track's title, as "artist - title" when the artist is known. Empty while
     * stopped.
     */
    public String getNowPlayingText() {
        if (state == State.Stopped || currentItem == null) {
            return "";
        }
        // An empty or null title falls back to the uri, so artist "A" with title "" and uri "u"
        // gives "A - u".
        String title = (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
        if (currentItem.artist != null && currentItem.artist.length() > 0) {
            return currentItem.artist + " - " + title;
        }
        return (title != null) ? title : "";
    }

    /**
     * The track handed to the player last, or AudioItem.empty() before any track was played.
     */
    public AudioItem getCurrentItem() {
        return (currentItem != null) ? currentItem : AudioItem.empty();
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    /**
     * True while playing and while preparing a track that starts when ready.
     */
    public boolean isPlaying() {
        return state == State.Playing || state == State.Preparing;
    }

    /**
     * True while the current track is read from a URL rather than from an asset or a cached file.
     */
    public boolean isStreaming() {
        return state != State.Stopped && streaming;
    }

    /**
     * The position in milliseconds, or -1 without a prepared track.
     */
    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * The duration in milliseconds, or -1 without a prepared track.
     */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /**
     * Called by the playlist managers (on their worker thread) with a playlist read from file.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        // Written before the update is posted; the receiver in waitForPlaylist reads this field,
        // not the broadcast, to get the playlist.
        loadedPlaylist = playlist;
        postPlaylistUpdate(playlist);
    }

    /**
     * Called by the playlist managers (on their worker thread) after an expansion.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        postPlaylistUpdate(playlist);
    }

    private static void postPlaylistUpdate(final Playlist playlist) {
        // The instance is read once, so a concurrent onDestroy clearing the field cannot change it
        // between the check and the post; without a running service the update is dropped.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.updatePlaylist(playlist);
                }
            });
        }
    }

    /**
     * Takes a new copy of the playlist the service holds (same id) and keeps the current track in
     * it. A copy without tracks, or one that lacks the track in the player, is ignored.
     */
    private void updatePlaylist(Playlist newPlaylist) {
        // Only a different object with the same non-null id and at least one track replaces the
        // held playlist; with no playlist held, nothing is adopted here.
        if (playlist == null || newPlaylist == playlist || newPlaylist.id == null
                || !newPlaylist.id.equals(playlist.id) || newPlaylist.size() == 0) {
            return;
        }
        AudioItem track = currentItem;
        // If no track has been handed to the player yet, the held playlist's current track is
        // looked up instead.
        if (track == null && playlist.isValidIndex(playlist.getCurrentIndex())) {
            track = playlist.getItem(playlist.getCurrentIndex());
        }
        int index = (track != null) ? newPlaylist.indexOf(track) : -1;
        // While playing, paused or preparing, a copy that lacks the track is rejected, so the
        // current index keeps pointing at what is heard; a stopped service takes the copy with its
        // own index.
        if (index < 0 && state != State.Stopped) {
            return;
        }
        if (index >= 0) {
            newPlaylist.setCurrentIndex(index);
        }
        playlist = newPlaylist;
    }

    /**
     * PLAY with TRACK_INDEX plays that track of the playlist; without it (or -1) a paused track
     * resumes and a stopped player plays the current track, or the first. A PLAY sent after a
     * download names its playlist; when the service holds another one, the playlist is loaded
     * through the manager's PendingIntent first.
     */
    private void handlePlay(Intent intent) {
        // The title is used by findTrack to correct the index when the saved order differs.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        // Only a PLAY naming a playlist other than the held one has to wait; one naming the held
        // playlist plays at once.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a prefix or load intent the request is dropped without any broadcast.
            if (prefix != null && loadIntent != null) {
                waitForPlaylist(playlistId, prefix, loadIntent, index, title);
            }
            return;
        }
        playTrack(index, title);
    }

    private void playTrack(int index, String title) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // The title check comes before the validity check, so a stale index can still be corrected
        // to a valid one.
        index = findTrack(index, title);
        if (!playlist.isValidIndex(index)) {
            // Resume or restart the current track
            if (state == State.Paused) {
                resume();
                return;
            }
            // A track that is preparing or playing is left alone.
            if (state != State.Stopped) {
                return;
            }
            // A stopped player restarts the current track, or the first one when the current index
            // is invalid, so -1 becomes 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        else if (state != State.Stopped && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            // The track is already in the player
            playlist.setCurrentIndex(index);
            // Only a paused track is resumed; one that is preparing or playing continues
            // undisturbed.
            if (state == State.Paused) {
                resume();
            }
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    /**
     * Checks a track index against the expected title. When the track at the index has another
     * title (the playlist was saved in another order), the first track with that title is taken.
     */
    private int findTrack(int index, String title) {
        // No title or a negative index returns the index unchanged, so -1 still means resume or
        // restart.
        if (title == null || title.length() == 0 || index < 0) {
            return index;
        }
        if (playlist.isValidIndex(index) && title.equals(playlist.getItem(index).title)) {
            return index;
        }
        // With duplicate titles the first match wins.
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null && title.equals(item.title)) {
                return i;
            }
        }
        // With no title match the original index is returned, and playTrack then treats it as
        // invalid if it is out of range.
        return index;
    }

    /**
     * Sends the manager's LOAD and plays the track once the manager reports that playlist as
     * loaded. A NOT_LOADED report drops the request.
     */
    private void waitForPlaylist(String playlistId, final String prefix, PendingIntent loadIntent, int index, String title) {
        // Kept in fields because the receiver may fire much later and clearPendingPlay must be
        // able to reset them.
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingTitle = title;

        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String id = intent.getStringExtra(MANAGER_EXTRA_PLAYLIST_ID);
                // Taken when the broadcast arrives, not when waiting began, so it holds the
                // playlist the manager has just loaded.
                Playlist loaded = loadedPlaylist;
                if ((prefix + PLAYLIST_LOADED).equals(intent.getAction())) {
                    // A null id never matches, so the receiver keeps waiting.
                    if (pendingPlaylistId == null || !pendingPlaylistId.equals(id)) {
                        // Another playlist was loaded; keep waiting
                        return;
                    }
                    // The pending values are copied first, because clearPendingPlay resets them
                    // and unregisters this receiver.
                    int trackIndex = pendingTrackIndex;
                    String trackTitle = pendingTitle;
                    clearPendingPlay();
                    // Plays only if the stored playlist carries the awaited id; otherwise the
                    // request is dropped silently.
                    if (loaded != null && id.equals(loaded.id)) {
                        setPlaylist(loaded);
                        playTrack(trackIndex, trackTitle);
                    }
                }
                else {
                    // The only other action in the filter is NOT_LOADED, which ends the wait with
                    // an error broadcast.
                    clearPendingPlay();
                    broadcastError(getString(R.string.error_no_playlist));
                }
            }
        };
        IntentFilter filter = new IntentFilter(prefix + PLAYLIST_LOADED);
        filter.addAction(prefix + PLAYLIST_NOT_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is sent, so a prompt LOADED report is not missed.
        broadcastManager.registerReceiver(playlistReceiver, filter);

        try {
            loadIntent.send();
        }
        catch (PendingIntent.CanceledException e) {
            // A load intent that can no longer be sent ends the wait at once, with the same error
            // as NOT_LOADED.
            clearPendingPlay();
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    private void clearPendingPlay() {
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        pendingTitle = null;
    }

    /**
     * Starts the playlist's current track from its stored position: from the assets, from the
     * cached file, or streamed from its URL.
     */
    private void playCurrent() {
        // An invalid current index yields null, which stops the player below.
        AudioItem item = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getItem(playlist.getCurrentIndex()) : null;
        // The track left behind keeps its position; the same track played again starts over.
        if (hasTrack()) {
            // For example, switching from A at 42000 ms to B stores 42000 for A, while playing A
            // again stores 0.
            setStoredPosition(currentItem, AudioItem.areSame(currentItem, item) ? 0 : player.getCurrentPosition());
        }
        releasePlayer();
        if (item == null) {
            setState(State.Stopped);
            return;
        }

        // The cache entry of the track being left is marked STOPPED before currentItem moves on;
        // with no earlier track this does nothing.
        setPlayStatus(currentItem, State.Stopped);
        currentItem = item;
        // Reset for each track; only the URL branch sets it again.
        streaming = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // The folder is joined with a slash, so folder "songs" and uri "a.mp3" open
                // "songs/a.mp3"; an empty folder opens the uri as it is.
                String path = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
                // openFd throws an IOException for an asset stored compressed, which ends in fail.
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
                finally {
                    // The player holds its own reference after setDataSource, so the descriptor is
                    // closed right away, even if that call throws.
                    descriptor.close();
                }
            }
            else {
                AudioCacheMap cache = AudioCacheMap.shared();
                // A file from the cache means the track was downloaded and is played locally;
                // otherwise it streams from its URL.
                File cachedFile = (cache != null) ? cache.getCachedFile(item.uri) : null;
                if (cachedFile != null) {
                    player.setDataSource(cachedFile.getPath());
                }
                else {
                    player.setDataSource(item.uri);
                    streaming = true;
                }
            }
            // The state and track broadcasts go out before prepareAsync, so the screens show the
            // new track while it prepares.
            setState(State.Preparing);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            broadcastNowPlayingText();
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            // The RuntimeException branch also covers the IllegalStateException and
            // IllegalArgumentException that setDataSource can throw; every failure stops the
            // player with an error broadcast.
            fail(item);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Callbacks from a player that was already replaced or released are ignored.
        if (mediaPlayer != player) {
            return;
        }
        prepared = true;
        int position = getStoredPosition(currentItem);
        int duration = mediaPlayer.getDuration();
        // A stored position is used only if it lies before the end: 30000 with duration 180000
        // seeks to 30000, while 200000 starts at 0; an unknown duration of 0 or less still seeks.
        if (position > 0 && (duration <= 0 || position < duration)) {
            mediaPlayer.seekTo(position);
        }
        else {
            position = 0;
        }
        mediaPlayer.start();
        setState(State.Playing);
        broadcastPosition(position);
    }

    /**
     * Plays the next track as the playlist's play order and repeat mode say, or stops at the end.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        // A finished track starts from the beginning next time.
        setStoredPosition(currentItem, 0);
        releasePlayer();
        // When the playlist reports no next track, the player stops and the service stops itself,
        // though bound clients still keep it alive.
        if (playlist != null && playlist.next(Playlist.Trigger.AUTOMATIC)) {
            playCurrent();
        }
        else {
            setState(State.Stopped);
            stopSelf();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == player) {
            // Errors from stale players are ignored, but true is still returned for them.
            fail(currentItem);
        }
        // Handled, so onCompletion does not follow.
        return true;
    }

    private void fail(AudioItem item) {
        releasePlayer();
        setState(State.Stopped);
        // The error names the title, else the uri, else an empty string.
        String name = (item != null && item.title != null && item.title.length() > 0) ? item.title : (item != null ? item.uri : "");
        broadcastError(getString(R.string.error_unable_to_play, name));
    }

    private void pause() {
        // Only a playing track can pause; a pause while preparing is ignored.
        if (state == State.Playing && hasTrack()) {
            player.pause();
            // The position is stored right after pausing, so it survives the service being
            // destroyed.
            storePosition();
            setState(State.Paused);
        }
    }

    private void resume() {
        if (state == State.Paused && hasTrack()) {
            player.start();
            setState(State.Playing);
            // The position is broadcast so the screens can resync their seek display.
            broadcastPosition(player.getCurrentPosition());
        }
    }

    private void resumeIfAsked() {
        if (autoResume) {
            resume();
        }
    }

    private void stop() {
        // Storing first keeps the track's place for the next PLAY; after releasePlayer it could no
        // longer be read.
        storePosition();
        releasePlayer();
        setState(State.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is cleared even when there was no player, which keeps hasTrack false.
        prepared = false;
    }

    private static boolean isLiveStream(AudioItem item) {
        return item != null && item.type != null && item.type.isLiveStream();
    }

    private static int getStoredPosition(AudioItem item) {
        AudioCacheMap cache = AudioCacheMap.shared();
        // Live streams never resume at a stored position, and a uri without a cache entry starts
        // at 0.
        if (cache == null || item == null || item.uri == null || isLiveStream(item) || !cache.hasItem(item.uri)) {
            return 0;
        }
        CacheItem cacheItem = cache.getItem(item.uri);
        return (cacheItem != null) ? cacheItem.progress : 0;
    }

    private static void setStoredPosition(AudioItem item, int position) {
        AudioCacheMap cache = AudioCacheMap.shared();
        // Live streams are never given a position.
        if (cache != null && item != null && item.uri != null && !isLiveStream(item)) {
            cache.setProgress(item.uri, position);
        }
    }

    /**
     * Keeps the position of the prepared track in the cache map.
     */
    private void storePosition() {
        if (hasTrack()) {
            setStoredPosition(currentItem, player.getCurrentPosition());
        }
    }

    /**
     * Keeps the player's state in the cache entry of a track, where the track rows read it:
     * PLAYING (or STREAMING), PAUSED or STOPPED; other states leave the entry alone.
     */
    private void setPlayStatus(AudioItem item, State playerState) {
        AudioCacheMap cache = AudioCacheMap.shared();
        if (cache == null || item == null) {
            return;
        }
        if (playerState == State.Playing) {
            cache.setStatus(item.uri, streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
        }
        else if (playerState == State.Paused || playerState == State.Stopped) {
            cache.setStatus(item.uri, playerState == State.Paused ? CacheItem.CacheStatus.PAUSED : CacheItem.CacheStatus.STOPPED);
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The state is mirrored on the held playlist as well as on the current track's cache
            // entry.
            playlist.playerState = newState;
        }
        setPlayStatus(currentItem, newState);
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // PLAYER_TYPE is always 0 here.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
        if (newState == State.Stopped) {
            // The screens blank the title on STATE_CHANGED and show no_track for an empty text.
            broadcastNowPlayingText();
        }
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must include that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
