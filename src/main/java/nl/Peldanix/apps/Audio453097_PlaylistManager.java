/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by action strings built from PREFIX. Each step records a PlaylistStatus in a
 * volatile field and in private shared preferences, so other components can read progress through
 * the static getStatus and is... helpers without a service instance. Results go out as local
 * broadcasts whose extras are keyed with EXTRA_PREFIX. A loaded or expanded playlist becomes the
 * static current playlist, which expand and save then read, so a load or setCurrentPlaylist has to
 * come first. Cancel intents are caught in onStartCommand on the main thread, which flags the
 * loader and expander that the worker thread checks after each step.
 */
package nl.Peldanix.apps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio453097_PlaylistManager extends IntentService {
    /**
     * Prefix for action and broadcast names; extras use EXTRA_PREFIX instead, so receivers need
     * both.
     */
    private static final String PREFIX = "nl.Peldanix.apps.Audio453097.PlaylistManager.";

    private static final String EXTRA_PREFIX = "nl.Peldanix.apps.PlaylistManager.extra.";

    /**
     * The playlist that was loaded or expanded last.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Replaced for each load or save on the worker thread, and read from the main thread by
     * onStartCommand and onDestroy to cancel it; volatile keeps that hand-off visible.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Created for each expand and kept afterwards, so later requests in the same instance still
     * see its cancelled state.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel intent in onStartCommand; load and expand check it.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last value passed to setStatus; broadcastError sends it as the STATUS extra and
     * onDestroy uses it to spare a running save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate; every broadcast goes through it, so they stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio453097_PlaylistManager() {
        super("Audio453097_PlaylistManager");
    }

    /**
     * Returns a new {@link Intent} that makes this service load the given playlist file.
     * A maximum age of 0 disables the age check.
     *
     * @param context
     *            Context the service is started from.
     * @param fileName
     *            File name of the stored playlist to load from.
     * @return {@link Intent} for loading the playlist
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // The explicit component makes the intent reach this service regardless of the action
        // string.
        Intent intent = new Intent(PREFIX + "action.LOAD", null, context, Audio453097_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        // Puts 0 explicitly so onHandleIntent does not fall back to its one-day default.
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Lets receivers build filter actions such as getPrefix() + "broadcast.PLAYLIST_LOADED"; it
     * does not give the extras prefix.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, or the loader ends cancelled or
     * failed; in those last two cases the status is left as the caller set it (LOADING).
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist result = null;
        // Stored in the field before reading so a cancel intent can reach the read in progress.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the read's own duration does not add to the
                // age.
                long now = System.currentTimeMillis();

                loader.read(this, fileName);

                if (!(loader.isCancelled() || loader.isFailed())) {
                    // check maximum age
                    long ageMilliSecs = now - loader.savedAt;

                    // && binds tighter than ||; with a limit of 86400000 ms, a file saved 3600000
                    // ms ago is fresh, while a savedAt in the future gives a negative age and
                    // counts as stale unless the limit is 0 or less.
                    if (maxAgeMilliSecs <= 0 || ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs) {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist before onHandleIntent makes it
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // This catch must stay above the IOException one, since FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns the status stored in the shared preferences, or
     * {@link PlaylistStatus#UNKNOWN} when no status was stored.
     *
     * @param context
     *            Context used to read the shared preferences.
     * @return The stored status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Same preferences file and key that setStatus writes, so this sees the status across
        // instances and after the service stops.
        SharedPreferences prefs = context.getSharedPreferences("nl.Peldanix.apps.Audio453097.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant; setStatus only ever stores enum names.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Reads the status field for the STATUS extra, so callers set the status before calling this;
     * null file names or ids are left out of the intent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The field is static, so the playlist set here is shared by every instance and is what expand
     * and save start from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty file name, skips writing and ends as ERROR_SAVING with
     * an error broadcast, as an IOException does.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field while status is SAVING, which is what makes onDestroy
            // leave this write running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    // SAVED is stored before the broadcast goes out, so receivers reading
                    // getStatus see it.
                    setStatus(PlaylistStatus.SAVED);
                    ok = true;

                    // Compose a local broadcast indicating the playlist has been saved.
                    Intent intent = new Intent();
                    intent.setAction(PREFIX + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);

                }
                catch (IOException e) {
                    e.printStackTrace();
                    ok = false;
                }
            }
        }
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously on the worker thread, so the stored value is in place when
        // this returns.
        SharedPreferences prefs = getSharedPreferences("nl.Peldanix.apps.Audio453097.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns {@code true} if the stored status is {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns {@code true} if the stored status is {@link PlaylistStatus#LOADING}
     * or {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as well as SAVING.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before any intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a load or expansion that is still running; a running save is left alone.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isReading() || loader.isWriting()) {
                // Sets the loader state field directly; the loader is expected to notice it during
                // read or write.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isQueued() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;

        if (intent != null) {
            final String action = intent.getAction();
            if ((PREFIX + "action.LOAD").equals(action)) {
                // LOADING is stored before the file name is checked, so even a bad request briefly
                // shows as loading.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // Without this extra the limit is DAY_IN_MILLIS (86400000 ms), which is 24 hours.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else {
                    playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // Cancellation wins even if a playlist was read; an expander left cancelled by
                    // an earlier expand in this instance also turns this load into
                    // CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(PREFIX + "broadcast.PLAYLIST_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Made current before the broadcast so receivers calling
                            // getCurrentPlaylist get this playlist.
                            currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
                            localIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                    else {
                        // The STATUS extra tells why: NOT_FOUND, STALE, ERROR_LOADING, or still
                        // LOADING when the loader reported failure.
                        Intent intent2 = new Intent();
                        intent2.setAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                        intent2.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
                        broadcastManager.sendBroadcast(intent2);
                    }

                }
            }
            else if ((PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once so a concurrent setCurrentPlaylist cannot change the
                // source mid-expansion.
                Playlist source = currentPlaylist;

                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    String playlistId = source.id;
                    // The four resource ids default to 0, which is never a valid resource id, so
                    // getStringArray throws Resources.NotFoundException unless each one is
                    // supplied.
                    int filesId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    int typesId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    // An empty file name turns saving off; a missing one passes this check and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
                    Playlist expanded = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                    }
                    else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before adding tracks so a cancel intent can stop
                            // it.
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (expander != null) {
                                String[] files, titles, descriptions, types;
                                files = resources.getStringArray(filesId);
                                titles = resources.getStringArray(titlesId);
                                descriptions = resources.getStringArray(descriptionsId);
                                types = resources.getStringArray(typesId);
                                // The expanded playlist keeps the source's directory, prefix,
                                // suffix and options.
                                expander.directory = source.directory;
                                expander.suffix = source.suffix;
                                expander.prefix = source.prefix;
                                expander.options = source.options;
                                Playlist built = expander.addTracks(files, titles, descriptions, types).build();
                                // The copy, not the expander's own result, becomes the current
                                // playlist and is the one that gets saved. build() gives null when
                                // the expansion was cancelled.
                                expanded = (built != null) ? built.copy() : null;
                            }
                        }
                    }
                    // Checked before looking at the result, so a cancelled expansion never reports
                    // EXPANDED.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist before it becomes current
                            // and is broadcast.
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expanded;
                                localIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expanded.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }
                            if (saveAfterExpanding) {
                                // Saving runs in the same intent, so the status moves from
                                // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                                savePlaylist(expanded, fileName);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            }
            else if ((PREFIX + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // Whatever is current at this moment is saved; null ends as ERROR_SAVING.
                playlist = currentPlaylist;
                savePlaylist(playlist, fileName);
            }
            else if ((PREFIX + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Process a cancel request first and deliver these to onHandleIntent.
     * It is required to cancel a pending background playlist loading process.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, which lets a cancel
        // reach work already running on the worker thread.
        final String action = intent != null ? intent.getAction() : null;
        if ((PREFIX + "action.CANCEL").equals(action)) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The stop request comes after flagging; the cancel intent is still queued below and
            // ignored by onHandleIntent.
            stopSelf();
        }
        // Every intent, CANCEL included, is handed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
