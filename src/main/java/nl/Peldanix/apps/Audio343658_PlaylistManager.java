package nl.Peldanix.apps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * results through local broadcasts. The status is kept in shared preferences so the static
 * isLoading, isSaving and isExpanding checks can read it from any context.
 */
public class Audio343658_PlaylistManager extends IntentService {
    private static final String PREFS_NAME = "nl.Peldanix.apps.Audio343658.PlaylistManager";

    private static final String ACTION_LOAD = "nl.Peldanix.apps.Audio343658.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "nl.Peldanix.apps.Audio343658.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "nl.Peldanix.apps.Audio343658.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "nl.Peldanix.apps.Audio343658.PlaylistManager.action.CANCEL";

    private static final String PLAYLIST_ERROR = "nl.Peldanix.apps.Audio343658.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_SAVED = "nl.Peldanix.apps.Audio343658.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_LOADED = "nl.Peldanix.apps.Audio343658.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "nl.Peldanix.apps.Audio343658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "nl.Peldanix.apps.Audio343658.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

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
     * Static, so the loaded or expanded playlist outlives this service instance and is shared with
     * callers of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelRequested = false;
    private LocalBroadcastManager broadcastManager;

    public Audio343658_PlaylistManager() {
        super("Audio343658_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "nl.Peldanix.apps.Audio343658.PlaylistManager.";
    }

    /**
     * Reads the saved playlist from file str. j is the maximum age in milliseconds, and zero or
     * less accepts any age. Returns null when the read is cancelled, failed, stale, missing or
     * unreadable.
     */
    private Playlist loadPlaylist(String str, long j) {
        // Kept in a field so onStartCommand and onDestroy can mark the read as cancelled while it
        // runs on the worker thread.
        this.playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistStore.read(this, str);
                if (this.playlistStore.isCancelled() || this.playlistStore.isFailed()) {
                    return null;
                }
                // Example: with j = 86400000 (one day) and a copy saved 25 hours ago, j3 =
                // 90000000 exceeds j, so the status becomes STALE.
                long j2 = this.playlistStore.savedAt;
                long j3 = currentTimeMillis - j2;
                // A positive maximum age rejects copies that are older than it (or dated in the future)
                if (j <= 0 || (j3 >= 0 && j3 <= j)) {
                    Playlist playlist = this.playlistStore.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                setStatus(PlaylistStatus.STALE);
                return null;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return null;
    }

    /**
     * A null playlist, or a null or empty file name, fails at once with ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String str) {
        if (playlist == null || str == null || "".equals(str)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(str, null);
            return;
        }
        // SAVING must be set before writing, because onDestroy leaves the store alone while the
        // status is SAVING.
        setStatus(PlaylistStatus.SAVING);
        this.playlistStore = new Playlist.PlaylistLoader(playlist);
        if (this.playlistStore == null) {
            return;
        }
        try {
            this.playlistStore.write(this, str);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, str);
            this.broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(str, null);
        }
    }

    /**
     * Always carries the current status name; the file name and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (str != null) {
            intent.putExtra(EXTRA_FILENAME, str);
        }
        if (str2 != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, str2);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN when nothing has been stored. A stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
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
     * EXPANDING counts as loading here and as saving in isSaving, since an expand can end in a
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
     * commit() writes synchronously, so a getStatus call made right after, even from another
     * component, sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * A max age of 0 turns off the staleness check, so any saved copy is accepted.
     */
    static Intent createLoadIntent(Context context, String str) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio343658_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, str);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override // android.app.IntentService, android.app.Service
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.IntentService, android.app.Service
    public void onDestroy() {
        // An in-flight read is marked cancelled when the service goes away, but a write is left to
        // finish while the status is SAVING.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isReading() || this.playlistStore.isWriting())) {
            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isQueued() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int i, int i2) {
        // Cancel is handled here because onStartCommand runs on the main thread and reaches a job
        // already busy in onHandleIntent. If it were queued, it would only run after that job. The
        // intent still goes on to super and reaches onHandleIntent, which ignores it.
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
        return super.onStartCommand(intent, i, i2);
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String stringExtra = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age defaults to 86400000 ms, which is 24 hours.
                long longExtra = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (stringExtra == null || "".equals(stringExtra)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(stringExtra, null);
                } else {
                    Playlist loadPlaylist = loadPlaylist(stringExtra, longExtra);
                    // Cancellation is checked before the result, so a playlist that loaded but was
                    // cancelled is reported as CANCELLED_LOADING.
                    if (this.cancelRequested || ((this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(stringExtra, null);
                    } else if (loadPlaylist != null) {
                        if (loadPlaylist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(PLAYLIST_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = loadPlaylist;
                            intent2.putExtra(EXTRA_FILENAME, stringExtra);
                            intent2.putExtra(EXTRA_PLAYLIST_ID, loadPlaylist.id);
                            this.broadcastManager.sendBroadcast(intent2);
                        }
                    } else {
                        Intent intent3 = new Intent();
                        intent3.setAction(PLAYLIST_NOT_LOADED);
                        intent3.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING,
                        // or still LOADING when the read failed without an exception.
                        intent3.putExtra(EXTRA_STATUS, this.status.name());
                        intent3.putExtra(EXTRA_FILENAME, stringExtra);
                        this.broadcastManager.sendBroadcast(intent3);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String str = playlist.id;
                // Missing resource ids default to 0, which expandPlaylist passes straight to
                // getStringArray.
                int intExtra = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int intExtra2 = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int intExtra3 = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int intExtra4 = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String stringExtra2 = intent.getStringExtra(EXTRA_FILENAME);
                // Saves only when asked and when the file name is not empty. A null name passes
                // this test, and savePlaylist then reports ERROR_SAVING.
                boolean z = !"".equals(stringExtra2) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandPlaylist;
                if (this.cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expandPlaylist = null;
                } else {
                    expandPlaylist = expandPlaylist(playlist, intExtra, intExtra2, intExtra3, intExtra4);
                }
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, str);
                } else if (expandPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandPlaylist);
                    if (expandPlaylist != null) {
                        Intent intent4 = new Intent();
                        intent4.setAction(PLAYLIST_EXPANDED);
                        intent4.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before any save, so the save below writes this same expanded
                        // copy.
                        currentPlaylist = expandPlaylist;
                        intent4.putExtra(EXTRA_PLAYLIST_ID, expandPlaylist.id);
                        this.broadcastManager.sendBroadcast(intent4);
                    }
                    if (z) {
                        savePlaylist(expandPlaylist, stringExtra2);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, str);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; if nothing has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Builds a new playlist with the source's id, title, description, image, creator and link,
     * adding tracks from string-array resources i, i2, i3 and i4. The expander is kept in a field
     * so a cancel can reach it.
     */
    private Playlist expandPlaylist(Playlist playlist, int i, int i2, int i3, int i4) {
        if (playlist != null) {
            Resources resources = getResources();
            if (resources == null) {
                return null;
            }
            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (this.playlistExpander != null) {
                String[] stringArray = resources.getStringArray(i);
                String[] stringArray2 = resources.getStringArray(i2);
                String[] stringArray3 = resources.getStringArray(i3);
                String[] stringArray4 = resources.getStringArray(i4);
                Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
                playlistExpander.description = playlist.description;
                playlistExpander.image = playlist.image;
                playlistExpander.creator = playlist.creator;
                playlistExpander.link = playlist.link;
                return playlistExpander.addTracks(stringArray, stringArray2, stringArray3, stringArray4).build();
            }
        }
        return null;
    }
}
