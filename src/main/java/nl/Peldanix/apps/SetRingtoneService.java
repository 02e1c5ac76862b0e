/*
 * Does its work on the IntentService worker thread, one request at a time. onHandleIntent reads
 * the extras, setSound does the checks, the copy and the media store work and returns null or an
 * error text, and the outcome becomes a local broadcast. setSound checks input, type and storage
 * before touching any file. It removes the old media store entry before copying over the same
 * path, and it sets the default only after the new entry is added, because it needs that entry's
 * uri.
 */
package nl.Peldanix.apps;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The track (a bundled
 * asset, or a remote file that has been downloaded to the audio cache) is copied to the shared
 * Ringtones, Notifications or Alarms folder, added to the media store and set as the default.
 * The result goes out as a local broadcast: RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The AudioItem to use.
     */
    public static final String EXTRA_AUDIO_ITEM = "nl.Peldanix.apps.SetRingtoneService.AUDIO_ITEM";
    /**
     * The assets folder of the playlist's asset tracks; null or "" for the assets root.
     */
    public static final String EXTRA_AUDIO_FOLDER = "nl.Peldanix.apps.SetRingtoneService.AUDIO_FOLDER";
    /**
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    public static final String EXTRA_RINGTONE_TYPE = "nl.Peldanix.apps.SetRingtoneService.RINGTONE_TYPE";

    public static final String ACTION_RINGTONE_SET = "nl.Peldanix.apps.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "nl.Peldanix.apps.SetRingtoneService.ERROR";
    /**
     * The message of an ERROR broadcast.
     */
    public static final String EXTRA_ERROR_MESSAGE = "nl.Peldanix.apps.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        // The name is given to the worker thread that IntentService creates.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass a null intent when the system restarts the service; no broadcast
        // is sent then.
        if (intent == null) {
            return;
        }

        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type defaults to ringtone; an unknown int passes through here and is refused
        // in setSound by directoryFor.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String error = setSound(item, folder, type);

        Intent result;
        if (error == null) {
            result = new Intent(ACTION_RINGTONE_SET);
        }
        else {
            result = new Intent(ACTION_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, error);
        }
        // Receivers' IntentFilters must also list CATEGORY_DEFAULT, since a filter matches only
        // when it holds every category of the intent.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * @return null when the sound is set, otherwise the message saying why it is not
     */
    private String setSound(AudioItem item, String folder, int type) {
        // No file has been touched yet, so refusing here leaves nothing behind.
        if (item == null || item.uri == null || item.uri.length() == 0) {
            return getString(R.string.set_ringtone_error);
        }
        // A live stream is refused before its cache state is even looked at.
        if (item.type != null && item.type.isLiveStream()) {
            return getString(R.string.set_ringtone_error_live_stream);
        }

        // The type is checked before storage, so a bad type gives the generic error even when
        // storage is missing.
        String directoryName = directoryFor(type);
        if (directoryName == null) {
            return getString(R.string.set_ringtone_error);
        }

        // Only MEDIA_MOUNTED allows writing; MEDIA_MOUNTED_READ_ONLY and every other state fail
        // here.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return getString(R.string.set_ringtone_error_no_storage);
        }

        // A remote track is used only once it has been downloaded
        File cachedFile = null;
        // Asset tracks skip the cache and keep cachedFile null, and that null is how the copy step
        // later chooses the assets as its source.
        if (!item.isAsset()) {
            AudioCacheMap cache = AudioCacheMap.shared();
            // A null shared cache is treated like a track that has not been downloaded.
            cachedFile = (cache != null) ? cache.getCachedFile(item.uri) : null;
            if (cachedFile == null) {
                return getString(R.string.set_ringtone_error_not_downloaded);
            }
        }

        File directory = Environment.getExternalStoragePublicDirectory(directoryName);
        // mkdirs runs only when the path is not a directory yet; a path that exists as a plain
        // file fails both tests and gives the storage error.
        if (directory == null || (!directory.isDirectory() && !directory.mkdirs())) {
            return getString(R.string.set_ringtone_error_no_storage);
        }

        // The same track always maps to the same name, so setting it again overwrites the earlier
        // copy in the folder.
        File target = new File(directory, fileName(item, cachedFile));
        // Before the copy: removing an entry may also remove its file
        removeFromMediaStore(target);
        try {
            // The stream is opened inside the try, so a missing asset or cache file also gives the
            // copy error; copy closes it.
            InputStream in = cachedFile != null ? new FileInputStream(cachedFile) : getAssets().open(assetPath(item.uri, folder));
            copy(in, target);
        } catch (IOException e) {
            // Deletes a partly written file so no broken sound stays in the shared folder.
            target.delete();
            return getString(R.string.set_ringtone_error_copy);
        }

        // addToMediaStore always returns a uri, falling back to the plain file uri when the insert
        // is refused.
        Uri soundUri = addToMediaStore(target, item, type);

        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        } catch (RuntimeException e) {
            // For example a SecurityException without the permission to write settings
            return getString(R.string.set_ringtone_error);
        }

        return null;
    }

    /**
     * @return the Environment directory name for a RingtoneManager type, null for another type
     */
    private static String directoryFor(int type) {
        // Only these three single types are handled; a combined value such as TYPE_ALL gives null.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * For example, folder audio and uri a.mp3 give audio/a.mp3.
     */
    private static String assetPath(String uri, String folder) {
        return (folder != null && folder.length() > 0) ? folder + "/" + uri : uri;
    }

    /**
     * The last segment of the track's uri (or the downloaded file's name), with characters that
     * do not belong in a file name replaced.
     */
    private static String fileName(AudioItem item, File cachedFile) {
        String name = Uri.parse(item.uri).getLastPathSegment();
        if ((name == null || name.length() == 0) && cachedFile != null) {
            name = cachedFile.getName();
        }

        // For example Talk&Rock!.mp3 becomes Talk_Rock_.mp3, leading dots are dropped so no hidden
        // file is made, and a name of only dots becomes empty and then sound.
        name = (name != null) ? name.replaceAll("[^A-Za-z0-9._ -]", "_").replaceAll("^\\.+", "") : "";
        return name.length() > 0 ? name : "sound";
    }

    /**
     * Copies in to target, replacing target, and closes in.
     */
    private static void copy(InputStream in, File target) throws IOException {
        // The nested finally blocks close out even when a write fails, and close in even when the
        // FileOutputStream cannot be opened.
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 only at the end of the stream; a count of 0 writes nothing and
                // the loop goes on.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Removes an earlier media store entry for the file's path, so the new one can be added.
     */
    private void removeFromMediaStore(File file) {
        // The delete matches the DATA column against the absolute path, the same value
        // addToMediaStore stores, so only the entry for this exact target is removed.
        String path = file.getAbsolutePath();
        try {
            // getContentUriForPath picks the internal or external audio table by where the path
            // lies, the same choice made again when inserting.
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            if (contentUri != null) {
                getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            }
        } catch (RuntimeException e) {
            // No entry to remove, or no access to it
        }
    }

    /**
     * Adds the copied file to the media store, marked as a ringtone, notification or alarm
     * sound.
     *
     * @return the media store uri, or the file's own uri when the media store gives none
     */
    private Uri addToMediaStore(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();

        ContentValues values = new ContentValues();
        // This path is what removeFromMediaStore matches on when the same target is set again.
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE,
                (item.title != null && item.title.length() > 0) ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(file.getName()));
        // Exactly one of the three flags is true, the one for the requested type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri inserted = null;
        try {
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            if (contentUri != null) {
                inserted = getContentResolver().insert(contentUri, values);
            }
        } catch (RuntimeException e) {
            // The media store refused the entry (or knows no volume for the path); the file
            // itself is used below
        }

        return inserted != null ? inserted : Uri.fromFile(file);
    }

    /**
     * @return the MIME type for the file name's extension, audio/* when it is not known
     */
    private static String mimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0 && dot < fileName.length() - 1) {
            String type = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.ROOT));
            if (type != null) {
                return type;
            }
        }
        return "audio/*";
    }
}
