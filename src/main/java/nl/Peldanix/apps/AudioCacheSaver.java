/*
 * Persists one in-memory audio cache map to disk as a short foreground job. onStartCommand
 * promotes the service with the shared notification and takes the file name from the intent. save
 * then looks up the map in AudioCacheService under that same name and writes it. Afterwards the
 * outcome is broadcast, the notification is dropped and the service stops for this start id. All
 * of this runs synchronously inside onStartCommand on the main thread. buildNotification is
 * package-visible so AudioCacheUpdater shows the same notification under the same id.
 */
package nl.Peldanix.apps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Writes the map registered under X.FILENAME (AudioCacheService.getCache) to that file in the
 * app's files dir, through a temporary file that is renamed over it. Started with
 * ContextCompat.startForegroundService, so it enters the foreground first thing and leaves it when
 * done. Reports through a local broadcast (category DEFAULT) with X.FILENAME:
 * ...AudioCacheSaver.broadcast.SAVED, or ERROR when there is no name, no registered map or the
 * write fails.
 */
public class AudioCacheSaver extends Service {
    private static final String TAG = "AudioCacheSaver";

    public static final String BROADCAST_SAVED = "nl.Peldanix.apps.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "nl.Peldanix.apps.AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "nl.Peldanix.apps.extra.FILENAME";
    /** The channel AudioCacheService also uses. */
    private static final String CHANNEL_ID = "audio_cache";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Comes before any work, since a service started with startForegroundService must enter
        // the foreground promptly or the system stops it.
        startForeground(R.id.audio_cache_save_notification, buildNotification(this));
        String filename = (intent != null) ? intent.getStringExtra(EXTRA_FILENAME) : null;
        boolean saved = save(filename);
        Intent result = new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The name is echoed even when null, so a receiver can tell which file the result belongs
        // to.
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        stopForeground(true);
        // stopSelf with this start id stops the service only if no later start has arrived, so a
        // newer request is not cut short.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private boolean save(String filename) {
        // The lookup name and the file name are the same string; without a registered map nothing
        // is written.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            Log.w(TAG, "no cache registered for " + filename);
            return false;
        }
        try {
            // getFileStreamPath throws IllegalArgumentException for a name containing a path
            // separator, which is why that exception is caught below and reported as ERROR.
            File file = getFileStreamPath(filename);
            map.writeFile(file);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            Log.w(TAG, "cannot save " + filename, e);
            return false;
        }
    }

    /**
     * The "saving the audio cache" notification of the saver and the updater, on the channel
     * "audio_cache" (created on API 26 and later).
     */
    static Notification buildNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // An existing channel, possibly made by AudioCacheService, is left as it is.
            if ((manager != null) && (manager.getNotificationChannel(CHANNEL_ID) == null)) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
