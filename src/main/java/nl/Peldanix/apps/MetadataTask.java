/*
 * Shared base and static helpers for AsyncTasks that read track tags with a MediaMetadataRetriever
 * and hand them to a Listener. readTags turns a retriever's title, artist, album and year into a
 * four-slot array. deliver passes such an array to the listener, or four empty strings when the
 * array is null. release closes the retriever and swallows any error, so it can sit in a finally
 * block without replacing the result being returned.
 */
package nl.Peldanix.apps;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that fetch what the track info dialog shows. A screen keeps the running task
 * in one field and stops it with cancel(true); a cancelled task calls no listener.
 *
 * @param <Params> what the task reads: an AssetFileDescriptor or a URL
 * @param <Result> what the background work hands to onPostExecute
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives the tags of an asset or a remote file, on the main thread. A missing tag is "",
     * and a file that cannot be read gives four empty strings.
     */
    public interface Listener {
        void onTrackInfoLoaded(String title, String artist, String album, String year);
    }

    /**
     * @return title, artist, album and year of the retriever's data source, "" for each one that
     *         is missing
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[]{
                extract(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                extract(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
    }

    /**
     * @return the tags of a file that could not be read
     */
    static String[] emptyTags() {
        return new String[]{"", "", "", ""};
    }

    /**
     * Passes title, artist, album and year to the listener, if there is one.
     */
    static void deliver(Listener listener, String[] tags) {
        if (listener != null) {
            // A null array stands for a file that could not be read, so the listener still gets
            // four empty strings rather than no call at all.
            if (tags == null) {
                tags = emptyTags();
            }
            // The slot order is fixed by readTags: 0 is title, 1 artist, 2 album and 3 year.
            listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
        }
    }

    /**
     * Releases the retriever; errors while releasing are ignored.
     */
    static void release(MediaMetadataRetriever retriever) {
        // Both checked and unchecked failures are dropped, so a release error never replaces
        // whatever the caller was already returning or throwing.
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // Nothing left to do with it
        }
    }

    private static String extract(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Trimming means a tag of only spaces also comes out as "", the same as a tag that is
        // absent.
        return value != null ? value.trim() : "";
    }
}
