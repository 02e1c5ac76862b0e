/*
 * Runs playlist loading, expansion and saving as queued background work: each LOAD, EXPAND or SAVE
 * intent is handled in turn on the IntentService worker thread, while CANCEL is acted on at once
 * in onStartCommand. Loading and saving go through a Playlist.PlaylistLoader, and expansion builds
 * a new playlist from string-array resources through a Playlist.PlaylistExpander. Each outcome is
 * reported as a local broadcast and as a status written to shared preferences, which the static
 * helpers read so other components can ask whether work is in progress. The static current
 * playlist links the steps: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it out.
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

public class Audio343658_PlaylistManager extends IntentService {
    /**
     * Preferences file holding the single "STATUS" key, written by setStatus and read by the
     * static getStatus.
     */
    private static final String PREFS_NAME = "nl.Peldanix.apps.Audio343658.PlaylistManager";

    private static final String ACTION_LOAD = "nl.Peldanix.apps.Audio343658.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "nl.Peldanix.apps.Audio343658.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "nl.Peldanix.apps.Audio343658.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "nl.Peldanix.apps.Audio343658.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through the local broadcast manager; ERROR and PLAYLIST_NOT_LOADED
     * carry the status name in EXTRA_STATUS.
     */
    private static final String PLAYLIST_ERROR = "nl.Peldanix.apps.Audio343658.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_SAVED = "nl.Peldanix.apps.Audio343658.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_LOADED = "nl.Peldanix.apps.Audio343658.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "nl.Peldanix.apps.Audio343658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "nl.Peldanix.apps.Audio343658.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys use the shorter "nl.Peldanix.apps.PlaylistManager." prefix, so getActionPrefix
     * does not cover them.
     */
    private static final String EXTRA_FILENAME = "nl.Peldanix.apps.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "nl.Peldanix.apps.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "nl.Peldanix.apps.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "nl.Peldanix.apps.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "nl.Peldanix.apps.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "nl.Peldanix.apps.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "nl.Peldanix.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "nl.Peldanix.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "nl.Peldanix.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared by every instance and by the static accessors; LOAD and EXPAND replace it on success,
     * and EXPAND and SAVE fail when it is null.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The volatile fields are written on the worker thread in onHandleIntent and read or changed
     * on the main thread by onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and checked by LOAD after reading and by EXPAND before expanding.
     */
    private volatile boolean cancelRequested = false;
    private LocalBroadcastManager broadcastManager;

    public Audio343658_PlaylistManager() {
        super("Audio343658_PlaylistManager");
    }

    /**
     * Prefix shared by the ACTION_ and broadcast constants, so a receiver can match any of them by
     * this string.
     */
    public static String getActionPrefix() {
        return "nl.Peldanix.apps.Audio343658.PlaylistManager.";
    }

    /**
     * Reads the saved playlist from file fileName. maxAgeMilliSecs is the maximum age in
     * milliseconds, and zero or less accepts any age. Returns null when the read is cancelled,
     * failed, stale, missing or unreadable.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        // The loader is kept in a field so that onStartCommand and onDestroy can mark it CANCELLED
        // while read runs on the worker thread.
        this.playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore != null) {
            try {
                // The clock is sampled before the read, so the time the read takes does not count
                // toward the copy's age.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistStore.read(this, fileName);
                // A cancelled or failed read returns without changing the status, so it stays
                // LOADING unless the read threw.
                if (this.playlistStore.isCancelled() || this.playlistStore.isFailed()) {
                    return null;
                }
                // Example: with maxAgeMilliSecs = 86400000 (one day) and a copy saved 25 hours ago,
                // ageMilliSecs = 90000000 exceeds maxAgeMilliSecs, so the status becomes STALE.
                long ageMilliSecs = currentTimeMillis - this.playlistStore.savedAt;
                // A positive maximum age rejects copies that are older than it (or dated in the future)
                if (maxAgeMilliSecs <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs)) {
                    Playlist playlist = this.playlistStore.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before the caller broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                setStatus(PlaylistStatus.STALE);
                return null;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return null;
    }

    /**
     * Writes playlist to fileName and broadcasts PLAYLIST_SAVED, or ERROR with status ERROR_SAVING
     * when the playlist is null, the name is null or empty, or the write throws IOException.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Assigned to the shared field so a CANCEL arriving during write can reach it; onDestroy
        // does not cancel it while the status is SAVING.
        this.playlistStore = new Playlist.PlaylistLoader(playlist);
        if (this.playlistStore == null) {
            return;
        }
        try {
            this.playlistStore.write(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, fileName);
            this.broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Sends ERROR with the current status, so callers must call setStatus before this to report
     * the right cause; the file name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN when the key was never written; otherwise the stored name is turned back
     * into the enum with valueOf, which only accepts names of PlaylistStatus constants.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading, and also as saving in isSaving, since one expand may end in a
     * save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * commit writes synchronously, so once this returns, getStatus from another component sees the
     * new value; the volatile field keeps the same value for this instance's broadcasts.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * A max age of 0 accepts a saved copy of any age, whereas a LOAD intent without this extra
     * rejects copies older than one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio343658_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override // android.app.IntentService, android.app.Service
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so it must be set before any
        // intent is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.IntentService, android.app.Service
    public void onDestroy() {
        // An active read or write is marked CANCELLED on destroy, except while the status is
        // SAVING so that a save in progress is not cut off.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isReading() || this.playlistStore.isWriting())) {
            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isQueued() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelRequested = true;
            if (this.playlistStore != null) {
                this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        // The intent is still queued, including CANCEL, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age defaults to DAY_IN_MILLIS (86400000 ms), which
                // is 24 hours.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty file name is reported as ERROR_LOADING without touching any
                // file.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // Any cancel, whether by flag, loader or expander, wins over a loaded result
                    // and is reported as CANCELLED_LOADING.
                    if (this.cancelRequested || ((this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the current one before receivers hear
                            // about it, so a receiver can read it through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_FILENAME, fileName);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        // The broadcast carries the status loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, or LOADING when the loader reported a
                        // failure without throwing.
                        Intent localIntent = new Intent();
                        localIntent.setAction(PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_STATUS, this.status.name());
                        localIntent.putExtra(EXTRA_FILENAME, fileName);
                        this.broadcastManager.sendBroadcast(localIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist set by an earlier LOAD or by setCurrentPlaylist;
                // with none it reports ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Each resource id extra defaults to 0 when absent.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name turns the save off; a null name still lets it run, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expanded;
                // A cancel requested before expansion starts skips expandPlaylist and reports
                // CANCELLED_EXPANDING.
                if (this.cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expanded = null;
                } else {
                    expanded = expandPlaylist(playlist, filesId, titlesId, descriptionsId, typesId);
                }
                // A cancel that reached the expander takes precedence over any playlist it
                // returned.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    // On success the order is: status EXPANDED, AudioService notified, current
                    // playlist replaced, PLAYLIST_EXPANDED broadcast, then the optional save,
                    // which moves the status on to SAVING and SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        this.broadcastManager.sendBroadcast(localIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The current playlist is saved as it is at the moment this intent is handled; if
                // it is null, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Builds a new playlist with the source's id, title, description, image, creator and link,
     * adding tracks from string-array resources filesId, titlesId, descriptionsId and typesId. The
     * expander is kept in a field so a cancel can reach it.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesId, int titlesId, int descriptionsId, int typesId) {
        if (playlist != null) {
            Resources resources = getResources();
            if (resources == null) {
                return null;
            }
            // Stored in the field before the resources are read, so a CANCEL arriving during the
            // build can reach it through onStartCommand.
            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (this.playlistExpander != null) {
                // All four arrays are read before any track is added, with the same resource ids
                // that EXPAND took from the intent extras.
                String[] files = resources.getStringArray(filesId);
                String[] titles = resources.getStringArray(titlesId);
                String[] descriptions = resources.getStringArray(descriptionsId);
                String[] types = resources.getStringArray(typesId);
                // The volatile field is read once into a local, so the fields set below and the
                // build call all use the same expander.
                Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
                playlistExpander.description = playlist.description;
                playlistExpander.image = playlist.image;
                playlistExpander.creator = playlist.creator;
                playlistExpander.link = playlist.link;
                // The new playlist keeps the source's id, so the PLAYLIST_EXPANDED broadcast names
                // the same id that LOAD reported.
                return playlistExpander.addTracks(files, titles, descriptions, types).build();
            }
        }
        return null;
    }
}
