/*
 * Marks one downloaded track in a cache file, as a foreground job that runs entirely within
 * onStartCommand. setDownloaded first validates the three extras. It then prefers the map
 * AudioCacheService has registered for the name, so that map's in-memory state is the one updated
 * and written, and otherwise builds a map from the file. The result goes out as a local broadcast
 * before the service leaves the foreground and stops for this start id.
 */
package nl.Peldanix.apps;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the selected one. Started with
 * ContextCompat.startForegroundService and the action ...AudioCacheUpdater.action.SET_DOWNLOADED,
 * the extras X.AUDIO_CACHE_FILENAME (the cache file), X.KEY (the track URI), X.PATH (the
 * downloaded file) and whatever else the download carried. It takes the map registered under that
 * name, or reads the file (a missing file gives an empty map), marks KEY as cached at PATH with
 * status DOWNLOADED and writes the file. Reports through a local broadcast (category DEFAULT):
 * ...AudioCacheUpdater.broadcast.SAVED with all the request's extras (so X.KEY, X.PATH, X.AUTOPLAY
 * and X.AUTOPLAY_INTENT), or ERROR with X.KEY.
 */
public class AudioCacheUpdater extends Service {
    private static final String TAG = "AudioCacheUpdater";

    public static final String ACTION_SET_DOWNLOADED = "nl.Peldanix.apps.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED = "nl.Peldanix.apps.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "nl.Peldanix.apps.AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "nl.Peldanix.apps.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "nl.Peldanix.apps.extra.KEY";
    private static final String EXTRA_PATH = "nl.Peldanix.apps.extra.PATH";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.buildNotification(this));
        // A null intent or any other action does nothing and sends no broadcast.
        if ((intent != null) && ACTION_SET_DOWNLOADED.equals(intent.getAction())) setDownloaded(intent);
        stopForeground(true);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void setDownloaded(Intent request) {
        String filename = request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = request.getStringExtra(EXTRA_KEY);
        String path = request.getStringExtra(EXTRA_PATH);
        boolean saved = false;
        // All three extras must be non-empty; otherwise nothing is read or written and an ERROR
        // goes out carrying the key, which may be null.
        if ((filename != null) && (filename.length() > 0) && (key != null) && (key.length() > 0)
                && (path != null) && (path.length() > 0)) {
            try {
                File file = getFileStreamPath(filename);
                // Taking the registered map means the write includes whatever that map holds in
                // memory, not only what was last saved to the file.
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    map = new AudioCacheMap(null);
                    // A missing file leaves the new map empty, so the first download recorded
                    // creates the file with one entry.
                    if (file.isFile()) map.readFile(file);
                }
                map.setPath(key, path);
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                // The whole map is written back, not just the one entry.
                map.writeFile(file);
                saved = true;
            } catch (IOException | IllegalArgumentException e) {
                Log.w(TAG, "cannot record " + key + " in " + filename, e);
            }
        }
        Intent result;
        if (saved) {
            result = new Intent(BROADCAST_SAVED);
            // Every request extra is copied, so receivers get back the same key, path and autoplay
            // data that were sent.
            if (request.getExtras() != null) result.putExtras(request.getExtras());
        } else {
            result = new Intent(BROADCAST_ERROR);
            result.putExtra(EXTRA_KEY, key);
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
