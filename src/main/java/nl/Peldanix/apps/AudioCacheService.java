/*
 * Keeps one in-memory AudioCacheMap, the current cache for the name in currentFilename, and tracks
 * the downloads and file operations around it. Most of the work is sent by intent to other
 * services: loads and merges to AudioCacheLoader, saves to AudioCacheSaver, downloads to
 * FileDownloader, and stores for other cache files to AudioCacheUpdater. Their results come back
 * as local broadcasts on four inner receivers, which onCreate registers and onDestroy removes. The
 * receivers and public methods share the state fields: savingFilename and loadingFilename for
 * in-flight work, pendingDownloads with activeDownloads, and lastChangeTime against lastSaveTime.
 * A static name-to-map registry lets a loaded or saved cache be found again by file name, across
 * service instances.
 */
package nl.Peldanix.apps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheManager by delegating to currentCache; the query methods return a neutral value
 * (empty item, false, "") when currentCache is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements CacheManager {
    /**
     * Turns AudioCacheSaver results into AudioCache broadcasts. Each outcome clears savingFilename
     * and then starts the load held in pendingFilename, if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("nl.Peldanix.apps.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("nl.Peldanix.apps.extra.FILENAME");
                // Results for any name other than the save this service started are dropped; the
                // null check comes first so equals is never called on null.
                if ((filename == null) || (!filename.equals(savingFilename)))
                    return;
                // Moving lastSaveTime forward makes hasUnsavedChanges false until the next status
                // change sets a later lastChangeTime.
                lastSaveTime = System.currentTimeMillis();
                Intent savedIntent = new Intent();
                savedIntent.setAction("nl.Peldanix.apps.AudioCache.broadcast.SAVED");
                savedIntent.addCategory("android.intent.category.DEFAULT");
                savedIntent.putExtra("nl.Peldanix.apps.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(savedIntent);
                // startSaving refuses a name equal to savingFilename, so clearing it lets the same
                // file be saved again.
                savingFilename = "";
                if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                    loadFile(pendingFilename);
                    pendingFilename = "";
                }
            } else if ("nl.Peldanix.apps.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("nl.Peldanix.apps.extra.FILENAME");
                if ((filename == null) || (!filename.equals(savingFilename)))
                    return;
                // A cancelled save leaves lastSaveTime as it was, so the changes still count as
                // unsaved for the next saveIfChanged.
                broadcastCancelled(filename);
                savingFilename = "";
                if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                    loadFile(pendingFilename);
                    pendingFilename = "";
                }
            } else if ("nl.Peldanix.apps.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("nl.Peldanix.apps.extra.FILENAME");
                if ((filename == null) || (!filename.equals(savingFilename)))
                    return;
                // The error is sent without a file name, because broadcastError puts an empty FILE
                // extra.
                broadcastError();
                savingFilename = "";
                if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                    loadFile(pendingFilename);
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Handles two kinds of load: plain loads started by loadFile and tracked in loadingFilename,
     * and merge loads started by requestLoad, which carry MERGE_AND_DELETE and are not tracked.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("nl.Peldanix.apps.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("nl.Peldanix.apps.extra.FILENAME");
                if ((filename == null) || (filename.length() <= 0))
                    return;
                boolean mergeAndDelete = intent.getBooleanExtra("nl.Peldanix.apps.extra.MERGE_AND_DELETE", false);
                // For a merge load, mergeAndRemove folds the in-memory entries into the loaded
                // cache and deletes its file; LOADED is announced only when a registered cache was
                // found for that name.
                if (mergeAndDelete) {
                    if (mergeAndRemove(filename)) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else if (filename.equals(currentFilename)) {
                    // If no cache is registered under the name, selectFile creates one and calls
                    // loadFile; loadingFilename still holds this name at that point, so no second
                    // load starts.
                    selectFile(filename, true);
                    if (filename.equals(pendingFilename))
                        pendingFilename = "";
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFilename = "";
                } else if (filename.equals(loadingFilename)) {
                    loadingFilename = "";
                }
            } else if ("nl.Peldanix.apps.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("nl.Peldanix.apps.extra.FILENAME");
                if ((filename == null) || (!filename.equals(loadingFilename)))
                    return;
                broadcastCancelled(filename);
                loadingFilename = "";
            } else if ("nl.Peldanix.apps.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("nl.Peldanix.apps.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("nl.Peldanix.apps.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is remembered in preferences, so requestLoad
                // will not ask for it again.
                if ((mergeAndDelete) && (filename != null))
                    markNotFound(AudioCacheService.this, filename);
                else if ((filename != null) && (filename.equals(loadingFilename))) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("nl.Peldanix.apps.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("nl.Peldanix.apps.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("nl.Peldanix.apps.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without a broadcast; only the tracked plain
                // load reports one.
                if (!mergeAndDelete) {
                    if ((filename == null) || (!filename.equals(loadingFilename)))
                        return;
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Receives replies from AudioCacheUpdater, which stores downloads that belong to another cache
     * file; KEY is the download URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("nl.Peldanix.apps.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("nl.Peldanix.apps.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String toPath = intent.getStringExtra("nl.Peldanix.apps.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("nl.Peldanix.apps.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent is fired before the bookkeeping; a
                    // CanceledException is swallowed so the counters below are still updated.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("nl.Peldanix.apps.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only keys this service counted lower activeDownloads. Example: two pending
                    // downloads give a counter of 2; the first SAVED brings it to 1 and returns,
                    // the second brings it to 0, which saves and leaves the foreground.
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if ((pendingDownloads != null) && (pendingDownloads.isEmpty()))
                            pendingDownloads = null;
                        broadcastDownloaded(key, toPath);
                        activeDownloads--;
                        if (activeDownloads > 0)
                            return;
                        activeDownloads = 0;
                        saveIfChanged();
                        // stopForeground(true) also removes the download notification posted under
                        // the same id.
                        stopForeground(true);
                    } else broadcastDownloaded(key, toPath);
                }
            } else if ("nl.Peldanix.apps.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("nl.Peldanix.apps.extra.KEY");
                // The isPending check keeps replies for uncounted keys from lowering
                // activeDownloads.
                if ((key == null) || (key.length() <= 0) || (!isPending(key)))
                    return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }
                activeDownloads--;
                if (activeDownloads > 0)
                    return;
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
            } else if ("nl.Peldanix.apps.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("nl.Peldanix.apps.extra.KEY");
                if ((key == null) || (key.length() <= 0) || (!isPending(key)))
                    return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }
                activeDownloads--;
                if (activeDownloads > 0)
                    return;
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
            }
        }
    }

    /**
     * Tracks FileDownloader broadcasts. A broadcast is handled when it is tagged with
     * currentFilename ("mine") or when its URI is an item of the current cache.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("nl.Peldanix.apps.extra.AUDIO_CACHE_FILENAME");
            // currentFilename starts as "" and a null tag fails the null check, so an untagged
            // broadcast is never mine.
            boolean mine = (filename != null) && (filename.equals(currentFilename));
            if ("nl.Peldanix.apps.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("nl.Peldanix.apps.extra.FROM_URI");
                // A URI is counted as pending as soon as the downloader reports it;
                // pendingDownloads is a set, so a URI already added by enqueueDownload stays a
                // single entry.
                if ((fromUri != null) && (fromUri.length() > 0) && ((mine) || (currentCache.hasItem(fromUri)))) {
                    String toPath = intent.getStringExtra("nl.Peldanix.apps.extra.TO_PATH");
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("nl.Peldanix.apps.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("nl.Peldanix.apps.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("nl.Peldanix.apps.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // This is a new if rather than an else if, but the actions are distinct strings, so at
            // most one branch runs for an intent.
            if ("nl.Peldanix.apps.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("nl.Peldanix.apps.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if ((mine) || (currentCache.hasItem(fromUri))) {
                        String toPath = intent.getStringExtra("nl.Peldanix.apps.extra.TO_PATH");
                        currentCache.setCached(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("nl.Peldanix.apps.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("nl.Peldanix.apps.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // needClose must be read before the URI is removed from pendingDownloads,
                        // because isPending looks at that set.
                        boolean needClose = mine || (isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only a download that was counted lowers activeDownloads; clamping at 0
                        // keeps an extra completion from pushing the counter negative.
                        if (needClose) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // When the tag names another cache file, the URI is also handed to the
                    // updater, even if the current cache holds the same URI and was updated above.
                    if ((!mine)) {
                        // the download belongs to another cache file: let the updater store it there
                        String toPath = intent.getStringExtra("nl.Peldanix.apps.extra.TO_PATH");
                        if ((filename != null) && (!filename.isEmpty())) {
                            if ((fromUri != null) && (!fromUri.isEmpty())) {
                                if ((toPath != null) && (!toPath.isEmpty())) {
                                    // Explicit component intent; startForegroundService lets the
                                    // updater start even when the app is in the background on
                                    // newer platform versions.
                                    Intent i = new Intent("nl.Peldanix.apps.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    // putExtras copies all of the downloader's extras, such as
                                    // AUTOPLAY and AUTOPLAY_INTENT; the three puts after it set
                                    // the file, key and path the updater reads.
                                    if (intent != null) i.putExtras(intent.getExtras());
                                    i.putExtra("nl.Peldanix.apps.extra.AUDIO_CACHE_FILENAME", filename);
                                    i.putExtra("nl.Peldanix.apps.extra.KEY", fromUri);
                                    i.putExtra("nl.Peldanix.apps.extra.PATH", toPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, i);
                                }
                            }
                        }
                    }
                }
            } else if ("nl.Peldanix.apps.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("nl.Peldanix.apps.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && ((mine) || (currentCache.hasItem(fromUri)))) {
                    // A missing extra reads as 0, so a download without TOTAL_BYTES shows a bar
                    // with maximum 0.
                    long progressBytes = intent.getLongExtra("nl.Peldanix.apps.extra.PROGRESS_BYTES", 0);
                    long totalBytes =  intent.getLongExtra("nl.Peldanix.apps.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("nl.Peldanix.apps.extra.TO_PATH");
                    // Only the last path segment is shown, e.g. "/data/cache/a/track.mp3" shows
                    // "track.mp3".
                    String fileName = (toPath != null) ? fileNameOf(toPath) : "";
                    // setProgress takes int, so the long counts are narrowed; e.g. 3,000,000 of
                    // 6,000,000 bytes gives a half-full bar.
                    Notification not = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Posting under the id passed to startForeground replaces the foreground
                    // notification in place; the builder is shared, so its content text carries
                    // over to later notifications.
                    notificationManager.notify(R.id.audio_download_notification, not);
                }
            } else if ("nl.Peldanix.apps.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("nl.Peldanix.apps.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && ((mine) || (currentCache.hasItem(fromUri)))) {
                    // Unlike DOWNLOADED, the URI leaves pendingDownloads only when it counted as
                    // this service's download.
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    boolean needClose = (mine) || (isPending(fromUri));
                    if ((needClose)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("nl.Peldanix.apps.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("nl.Peldanix.apps.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && ((mine) || (currentCache.hasItem(fromUri)))) {
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    // A message from the downloader travels under the FILE extra; with no message,
                    // broadcastError sends FILE as "".
                    String errorMessage = intent.getStringExtra("nl.Peldanix.apps.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("nl.Peldanix.apps.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("nl.Peldanix.apps.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else broadcastError();

                    boolean needClose = (mine) || (isPending(fromUri));
                    if ((needClose)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the text after the last '/', or after the last '\' only when there is no '/'.
     * Examples: "a/b/c.mp3" gives "c.mp3", "dir\x.ogg" gives "x.ogg", "a/" gives "", null gives
     * "".
     */
    private static String fileNameOf(String path) {
        if (path == null) return "";
        int lastFolder = path.lastIndexOf('/');
        if (lastFolder < 0) lastFolder = path.lastIndexOf('\\');
        if (lastFolder >= 0) path = path.substring(lastFolder + 1);
        return path;
    }

    /**
     * Starts AudioCacheLoader for the name unless that same load is already in flight.
     * loadingFilename marks it until AudioCacheLoaderReceiver sees LOADED, CANCELLED,
     * FILE_NOT_FOUND or ERROR for it.
     */
    final void loadFile(String filename) {
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFilename))) {
            Intent loadCacheIntent = new Intent(this, AudioCacheLoader.class);
            loadCacheIntent.putExtra("nl.Peldanix.apps.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loadCacheIntent);
            // A deferred request for the same name is now satisfied, so it is dropped.
            if (filename.equals(pendingFilename)) pendingFilename = "";
        }
    }

    /**
     * Saves the current map under the given name, whatever file that map was loaded for.
     */
    private void saveCache(String filename) {
        startSaving(filename, currentCache);
    }

    public final CacheItem getItem(String filename) {
        if (currentCache != null) return currentCache.getItem(filename);
        else return CacheItem.empty();
    }

    public final void setItemStatus(String filename, CacheItem.CacheStatus status) {
        if (currentCache != null) currentCache.setStatus(filename, status);
    }

    /**
     * filename must not be null; an empty name is ignored. When no file is selected yet, the
     * entries gathered so far are merged into the new file's cache. Otherwise the old map is
     * registered and saved under its own name first, and the new file replaces it without a merge.
     */
    public final void switchFile(String filename) {
        if ((filename.length() <= 0)) return;
        if (currentCache != null) {
            if (filename.equals(currentFilename))
                return; // nothing to do
            if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                selectFile(filename, true);
                return;
            } // no previous file; selection is ok
            // Registering keeps the old map reachable through getCache, so switching back to it
            // later reuses the in-memory map instead of loading it.
            registerCache(currentFilename, currentCache);
            saveCache(currentFilename);
        }
        // Also reached when currentCache is null, as after onDestroy; selectFile then builds or
        // finds a map for the name.
        selectFile(filename, false);
    }

    public final void setDownloadProgress(String filename, int progress) {
        if (currentCache != null) currentCache.setProgress(filename, progress);
    }

    /**
     * @param filename the file to download
     * @return true in case the download is pending, has been queued or the file was already cached; otherwise false
     */
    public final boolean downloadFile(String filename) {
        // Plain request: the cached-file shortcut is allowed, with no autoplay and no follow-up
        // intent.
        return enqueueDownload(filename, false, false, null);
    }

    /**
     * A queued download raises activeDownloads and enters the foreground; its DOWNLOADED,
     * CANCELLED or ERROR brings the counter down again. It returns true when the download is
     * queued or the file is already on disk (then an autoplay request is sent at once), and false
     * without a cache, a name or connectivity.
     */
    public final boolean enqueueDownload(String filename, boolean overwrite, boolean autoplay, PendingIntent postDownload) {
        // A URI already in flight returns true before any other check, even without a current
        // cache, so it is never counted twice.
        if (isPending(filename)) return true;
        if ((currentCache != null) && (filename != null) && (filename.length() > 0)) {
            if (!overwrite) {
                // If the item is flagged as cached but its file is gone, control falls through and
                // it is downloaded again.
                if (currentCache.isCached(filename)) {
                    String cachedPath = currentCache.getPath(filename);
                    File targetFile = new File(cachedPath);
                    if (targetFile.exists()) {
                        currentCache.setStatus(filename, CacheItem.CacheStatus.READY); // update status
                        Intent alreadyCachedIntent = new Intent();
                        alreadyCachedIntent.setAction("nl.Peldanix.apps.AudioCache.broadcast.ALREADY_IN_CACHE");
                        alreadyCachedIntent.addCategory("android.intent.category.DEFAULT");
                        alreadyCachedIntent.putExtra("nl.Peldanix.apps.extra.FROM_URI", filename);
                        alreadyCachedIntent.putExtra("nl.Peldanix.apps.extra.TO_PATH", cachedPath);
                        broadcastManager.sendBroadcast(alreadyCachedIntent);
                        // Nothing to wait for: the file is played now.
                        if ((autoplay) && (postDownload != null)) {
                            try {
                                postDownload.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                        return true;
                    }
                }
            }
            // Without connectivity nothing is queued and the method returns false, leaving the
            // status unchanged.
            if ((ConnectivityUtil.isAvailable())) {
                currentCache.setStatus(filename, CacheItem.CacheStatus.QUEUED);
                File cacheDir = new File(currentCache.getCacheDir());
                cacheDir.mkdirs();
                // The path is stored on the item before the intent is built, so TO_PATH below is
                // read back from the map.
                String targetPath = currentCache.getDownloadPath(filename);
                currentCache.setPath(filename, targetPath);
                Intent downloadCacheItem = new Intent(this, FileDownloader.class);
                downloadCacheItem.putExtra("nl.Peldanix.apps.extra.FROM_URI", filename);
                downloadCacheItem.putExtra("nl.Peldanix.apps.extra.TO_PATH", currentCache.getPath(filename));
                downloadCacheItem.putExtra("nl.Peldanix.apps.extra.ACCEPT_HEADER", "audio/*");
                downloadCacheItem.putExtra("nl.Peldanix.apps.extra.AUTOPLAY", autoplay);
                // The tag lets FileDownloaderReceiver recognise the result as mine; if the service
                // has switched files by then, the result goes to the updater instead.
                downloadCacheItem.putExtra("nl.Peldanix.apps.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadCacheItem.putExtra("nl.Peldanix.apps.extra.TIMESTAMP", System.currentTimeMillis());
                if (postDownload != null) downloadCacheItem.putExtra("nl.Peldanix.apps.extra.AUTOPLAY_INTENT", postDownload);
                // The overwrite argument only decides whether the cached-file shortcut above is
                // skipped; the downloader is given false.
                downloadCacheItem.putExtra("nl.Peldanix.apps.extra.OVERWRITE", false);

                // text/html is listed as a MIME type the downloader is told not to accept for this
                // audio request.
                ArrayList<String> mimeBlacklist = new ArrayList<>();
                mimeBlacklist.add("text/html");
                downloadCacheItem.putStringArrayListExtra("nl.Peldanix.apps.extra.UNACCEPTABLE_MIME_TYPES", mimeBlacklist);

                Notification not = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The counter is raised before startForeground and the downloader start; each
                // DOWNLOADED, CANCELLED or ERROR for this URI lowers it again.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, not);
                startService(downloadCacheItem);
                // Adding the URI here, as well as on DOWNLOADING, makes the next isPending check
                // return true at once.
                addPendingDownload(filename);
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the loader to merge another cache file into this one and delete it. Names marked not
     * found, or equal to the current file, are skipped. The name must not be null.
     */
    public final void requestLoad(String filenameToLoad) {
        if (filenameToLoad.length() > 0) {
            // check if the file has been tried to load before and is not found
            boolean notFound = false;
            if (filenameToLoad.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + filenameToLoad, false);
                }
            }
            // The result arrives as a MERGE_AND_DELETE broadcast and is handled through
            // mergeAndRemove in AudioCacheLoaderReceiver.
            if ((!notFound) && (!filenameToLoad.equals(currentFilename))) {
                Intent mergeCacheIntent = new Intent(this, AudioCacheLoader.class);
                mergeCacheIntent.putExtra("nl.Peldanix.apps.extra.FILENAME", filenameToLoad);
                mergeCacheIntent.putExtra("nl.Peldanix.apps.extra.MERGE_AND_DELETE", true);
                startService(mergeCacheIntent);
            }
        }
    }

    /**
     * Only QUEUED or DOWNLOADING items are sent a CANCEL request; the counters change later, when
     * the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String filename) {
        if ((currentCache != null) && (filename != null) && (filename.length() > 0)) {
            CacheItem.CacheStatus s = currentCache.getStatus(filename);
            if ((s == CacheItem.CacheStatus.QUEUED) || (s == CacheItem.CacheStatus.DOWNLOADING)) {
                Intent intent = new Intent("nl.Peldanix.apps.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("nl.Peldanix.apps.extra.FROM_URI", filename);
                intent.putExtra("nl.Peldanix.apps.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("nl.Peldanix.apps.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    public final void setItemFlag(String filename, boolean newFlagState) {
        if (currentCache != null) currentCache.setCached(filename, newFlagState);
    }

    /**
     * Needs a cached item. It returns true even when the file was already missing; in that case
     * the flags are reset at once and no DELETED broadcast is sent.
     */
    public final boolean deleteCached(final String filename) {
        if ((currentCache != null) && (filename != null) && (filename.length() > 0) && (currentCache.isCached(filename))) {
            final String cachePath = currentCache.getPath(filename);
            // An empty stored path returns true without resetting the flags.
            if ((cachePath != null) && (cachePath.length() > 0)) {
                File cacheFile = new File(cachePath);
                if (cacheFile.exists()) {
                    // The delete runs as a FileDeleteTask; its callback changes the flags and
                    // broadcasts only when the file was removed, and otherwise reports an error
                    // naming the path.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean success) {
                            if (success) {
                                currentCache.setCached(filename, false); // update state flag
                                currentCache.setStatus(filename, CacheItem.CacheStatus.READY); // update status
                                broadcastDeleted(filename, cachePath); // send broadcast
                            } else {
                                broadcastErrorFor(filename, getString(R.string.unable_to_delete_file, cachePath));
                            }
                        }
                    });
                    task.execute(cachePath);
                    return true;
                }
                // The file is already gone, so the flags are reset at once and no DELETED
                // broadcast is sent.
                currentCache.setCached(filename, false); // update state flag
                currentCache.setStatus(filename, CacheItem.CacheStatus.READY); // update status
            }
            return true;
        } else return false;
    }

    /**
     * Lookups fall back to false or "" when there is no current cache.
     */
    public final boolean hasItem(String filename) {
        if (currentCache != null) return currentCache.hasItem(filename);
        return false;
    }

    public final boolean isCached(String filename) {
        if (currentCache != null) return currentCache.isCached(filename);
        return false;
    }

    public final String getCachedPath(String filename) {
        if (currentCache != null) return currentCache.getPath(filename);
        return "";
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE, used when the failing item or
     * message is not known.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("nl.Peldanix.apps.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("nl.Peldanix.apps.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("nl.Peldanix.apps.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("nl.Peldanix.apps.extra.FROM_URI", fromUri);
        intent.putExtra("nl.Peldanix.apps.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("nl.Peldanix.apps.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("nl.Peldanix.apps.extra.FROM_URI", fromUri);
        intent.putExtra("nl.Peldanix.apps.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error for a known item, carrying both the item under FILE and a readable message.
     */
    final void broadcastErrorFor(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("nl.Peldanix.apps.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("nl.Peldanix.apps.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("nl.Peldanix.apps.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("nl.Peldanix.apps.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("nl.Peldanix.apps.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("nl.Peldanix.apps.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("nl.Peldanix.apps.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe; pendingDownloads is null whenever no download is pending.
     */
    final boolean isPending(String filename) {
        return (pendingDownloads != null) && (filename != null) && (pendingDownloads.contains(filename));
    }

    /**
     * "" means no file is selected yet; switchFile then merges instead of saving an old file.
     */
    private String currentFilename = "";
    /**
     * A load deferred until the current save ends; AudioCacheSaverReceiver starts it and clears
     * it.
     */
    private String pendingFilename = "";
    /**
     * Times in milliseconds; hasUnsavedChanges compares them.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Number of downloads holding the service in the foreground; it is reset to 0 when it reaches
     * 0 or less, before saving.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set in onCreate; used before then, it is still null.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * When set, it is told of each status change after the STATUS_CHANGE broadcast.
     */
    private CacheManager.StatusListener statusCallback;

    /**
     * mapping from file name to element mapping
     */
    private static Map<String, AudioCacheMap> cacheMap;

    /**
     * the receivers to receive service completion messages
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the save in flight, "" when none; it is null until onCreate.
     */
    private String savingFilename;
    /**
     * Name of the plain load in flight, "" when none; it is null until onCreate.
     */
    private String loadingFilename;
    /**
     * Set back to null when it becomes empty, so every user checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Reports deletes made by the map itself as DELETED or as an error naming the path.
     */
    private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
                return;
            }
            broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * The starting map has no status listener; onCreate attaches cacheStatusListener before any
     * work starts.
     */
    AudioCacheMap currentCache = new AudioCacheMap(cacheDeleteListener);
    /**
     * Every status change moves lastChangeTime forward, which marks the cache as unsaved, and is
     * broadcast with the status name and item key.
     */
    private CacheManager.StatusListener cacheStatusListener = new CacheManager.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("nl.Peldanix.apps.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("nl.Peldanix.apps.extra.STATUS", status.name());
            intent.putExtra("nl.Peldanix.apps.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (statusCallback != null) {
                statusCallback.onStatusChanged(key, status);
            }
        }
    };

    /**
     * registers the cache map for the specified file name; a null cache map removes the registration.
     * @param newFilename the file to represent by the cache map
     * @param newCache which cache map is associated with newFilename
     */
    public static void registerCache(String newFilename, AudioCacheMap newCache)
    {
        if ((newFilename != null) && (newFilename.length() > 0)) {
            if (cacheMap == null)
                cacheMap = new ConcurrentHashMap<>();
            if (cacheMap != null) {
                if (newCache != null) cacheMap.put(newFilename, newCache);
                else cacheMap.remove(newFilename);
            }
        }
    }

    /**
     * remembers that the cache file could not be found, so it is not requested again.
     * @param context application context
     * @param filename the cache file of the cache to mark NOT FOUND
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * @return the cache map registered for the file name or null if not registered
     */
    public static AudioCacheMap getCache(String filename)
    {
        if ((filename != null) && (filename.length() > 0) && (cacheMap != null))
            return cacheMap.get(filename);
        return null;
    }

    /**
     * Called when the last download ends and in onDestroy; nothing is started when no change is
     * newer than the last save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaving(currentFilename, currentCache);
        } // else current data has been saved, don't waste resources
    }

    /**
     * Skips an empty name, a null map, or a save of the same name already in flight. The map is
     * registered first so it can be found by name through getCache.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (!((filename == null) || (filename.length() <= 0) || (cache == null) || (filename.equals(savingFilename)))) {
            Intent saveCacheIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            saveCacheIntent.putExtra("nl.Peldanix.apps.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, saveCacheIntent);
        }
    }

    /**
     * Makes filename current. A registered map for it is reused and takes over this service's
     * listeners. Otherwise a fresh map is registered and loaded from disk. With acceptNoCache, the
     * entries of the previous map are merged into the reused one.
     */
    private void selectFile(String filename, boolean acceptNoCache) {
        AudioCacheMap oldCache = getCache(filename);
        if (oldCache == null) {
            // The fresh map stays empty until the loader reports LOADED and selectFile runs again
            // for this name.
            currentCache = new AudioCacheMap(cacheDeleteListener);
            currentCache.statusListener = cacheStatusListener;
            registerCache(filename, currentCache);
            loadFile(filename);
        } else { // registered cache found
            oldCache.deleteListener = cacheDeleteListener;
            oldCache.statusListener = cacheStatusListener;
            if (acceptNoCache) {
                // Merging is skipped when the registered map is already the current one, which
                // would merge a map into itself.
                if ((currentCache != null) && (oldCache != currentCache)) oldCache.merge(currentCache);
            }
            currentCache = oldCache;
        }
        currentFilename = filename;
    }

    /**
     * Example: a change at 1,000 ms and a save at 900 ms gives true; both start at 0, so a new
     * service reports false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * merges the current cache into the cache loaded for the file, then deletes that file and its registration.
     * @return true if a loaded cache was found for the file
     */
    private boolean mergeAndRemove(String filename) {
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(currentFilename))) {
            AudioCacheMap loadedCache = getCache(filename);
            if (loadedCache != null) {
                loadedCache.deleteListener = cacheDeleteListener;
                loadedCache.statusListener = cacheStatusListener;
                if ((loadedCache != currentCache) && (currentCache != null)) loadedCache.merge(currentCache);
                currentCache = loadedCache;
                // The merged map is registered under the current name, so the current file now
                // maps to the object that came from the merged file.
                registerCache(currentFilename, currentCache);
                // getFileStreamPath resolves the name inside the app's private files directory;
                // the delete result is not used.
                File cacheFile = getFileStreamPath(filename);
                final String absolutePath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean success) {
                        }
                    }).execute(new String[]{absolutePath});
                }
                // Marking the merged file as not found keeps requestLoad from asking for it again
                // after its file is deleted.
                markNotFound(this, filename);
                if ((filename != null) && (filename.length() > 0) && (cacheMap != null)) {
                    cacheMap.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Built once and reused, so progress updates change only the text and bar. Its "audio_cache"
     * channel is created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading)).setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet keeps each URI once; a repeated add changes nothing.
     */
    private void addPendingDownload(String filename) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(filename);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Lets a bound client reach this instance directly through LocalBinder.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityUtil.init(this);
        AudioCacheMap.init(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null or shared EMPTY map is replaced with a private one, so the status listener below
        // is attached to this service's own map.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(cacheDeleteListener);
        }
        currentCache.statusListener = cacheStatusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("nl.Peldanix.apps.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("nl.Peldanix.apps.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("nl.Peldanix.apps.FileDownloader.broadcast.PROGRESS");
            filter.addAction("nl.Peldanix.apps.FileDownloader.broadcast.CANCELLED");
            filter.addAction("nl.Peldanix.apps.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("nl.Peldanix.apps.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("nl.Peldanix.apps.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("nl.Peldanix.apps.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // savingFilename and loadingFilename are reset to "" as their receivers are
                // registered, so no earlier in-flight name blocks new work.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("nl.Peldanix.apps.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("nl.Peldanix.apps.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("nl.Peldanix.apps.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("nl.Peldanix.apps.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("nl.Peldanix.apps.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("nl.Peldanix.apps.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("nl.Peldanix.apps.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("nl.Peldanix.apps.AudioCache.action.START")) {
            if (action.equals("nl.Peldanix.apps.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("nl.Peldanix.apps.extra.FILENAME");
                // An empty or missing FILENAME falls back to the current file.
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                // With ONLY_IF_CHANGED, the save is skipped when nothing changed since the last
                // completed save.
                if (!intent.getBooleanExtra("nl.Peldanix.apps.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else if (action.equals("nl.Peldanix.apps.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("nl.Peldanix.apps.extra.FILENAME");
                // Same fallback as SAVE_CACHE: no name means reload the current file.
                loadFile((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0
                        ? currentFilename : filename);
            } else if (!action.equals("nl.Peldanix.apps.AudioCache.action.SET_ITEM")) {
                if (action.equals("nl.Peldanix.apps.AudioCache.action.DOWNLOAD")) {
                    enqueueDownload(intent.getStringExtra("nl.Peldanix.apps.extra.FROM_URI"),
                            intent.getBooleanExtra("nl.Peldanix.apps.extra.OVERWRITE", false),
                            intent.getBooleanExtra("nl.Peldanix.apps.extra.AUTOPLAY", false),
                            intent.getParcelableExtra("nl.Peldanix.apps.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("nl.Peldanix.apps.AudioCache.action.DELETE")) {
                    deleteCached(intent.getStringExtra("nl.Peldanix.apps.extra.FROM_URI"));
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }
}
