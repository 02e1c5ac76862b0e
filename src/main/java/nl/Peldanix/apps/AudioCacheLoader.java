/*
 * Each start is handled synchronously on the main thread. onStartCommand hands the extras to load,
 * which checks the name, resolves it with getFileStreamPath, reads the file into a fresh
 * AudioCacheMap and registers it, then sends one broadcast for that start. After load returns,
 * stopSelf(startId) ends the service once no later start is pending. Nothing is kept between
 * starts; the only shared state touched is AudioCacheService's registry.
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
 * Reads a cache file from the app's files dir into a new AudioCacheMap, registers it with
 * AudioCacheService.registerCache under the file name, and then reports through a local broadcast
 * (category DEFAULT): ...AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND or ERROR, each with
 * X.FILENAME and X.MERGE_AND_DELETE as requested. Started with startService and the extras
 * X.FILENAME (String) and X.MERGE_AND_DELETE (boolean, only echoed). The file is small, so it is
 * read at once in onStartCommand.
 */
public class AudioCacheLoader extends Service {
    private static final String TAG = "AudioCacheLoader";

    public static final String BROADCAST_LOADED = "nl.Peldanix.apps.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "nl.Peldanix.apps.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "nl.Peldanix.apps.AudioCacheLoader.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "nl.Peldanix.apps.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "nl.Peldanix.apps.extra.MERGE_AND_DELETE";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent loads nothing and sends no broadcast.
        if (intent != null) load(intent.getStringExtra(EXTRA_FILENAME), intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        // stopSelf(startId) stops the service only when startId is the latest start, so with
        // several requests queued the service keeps running until the last one is handled.
        stopSelf(startId);
        // If the process dies, the service is not restarted, and a request that was not handled
        // gets no broadcast.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    /**
     * A missing name, or one that is no plain file name, is an ERROR.
     */
    private void load(String filename, boolean mergeAndDelete) {
        if ((filename == null) || (filename.length() == 0)) {
            broadcast(BROADCAST_ERROR, filename, mergeAndDelete);
            return;
        }
        File file;
        try {
            // getFileStreamPath throws IllegalArgumentException for a name that holds a path
            // separator, such as "sub/a.dat", so only files directly in the files dir can be read.
            file = getFileStreamPath(filename);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "not a file name: " + filename, e);
            broadcast(BROADCAST_ERROR, filename, mergeAndDelete);
            return;
        }
        // A directory of that name also counts as not found.
        if (!file.isFile()) {
            broadcast(BROADCAST_FILE_NOT_FOUND, filename, mergeAndDelete);
            return;
        }
        // The map has no delete listener and no status listener, so reading it reports nothing.
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            map.readFile(file);
        } catch (IOException e) {
            Log.w(TAG, "cannot read " + file, e);
            broadcast(BROADCAST_ERROR, filename, mergeAndDelete);
            return;
        }
        // Registered first: the receiver of LOADED looks the map up by name.
        AudioCacheService.registerCache(filename, map);
        broadcast(BROADCAST_LOADED, filename, mergeAndDelete);
    }

    private void broadcast(String action, String filename, boolean mergeAndDelete) {
        Intent intent = new Intent(action);
        // LocalBroadcastManager matches categories as IntentFilter does: a receiver's filter must
        // list CATEGORY_DEFAULT or it will not get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The name is echoed as given, so receivers of the ERROR for a missing name get null or
        // "".
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        // sendBroadcast queues the intent, so receivers run after onStartCommand has returned.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
