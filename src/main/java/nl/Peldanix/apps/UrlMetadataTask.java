/*
 * Reads a remote track's tags. doInBackground opens the URL with a MediaMetadataRetriever and
 * returns what readTags gives, or what emptyTags gives when there is no URL or the retriever
 * throws. onPostExecute passes that array to the listener through deliver.
 */
package nl.Peldanix.apps;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads title, artist, album and year of a remote file, given by its URL.
 */
public class UrlMetadataTask extends MetadataTask<String, String[]> {

    private final MetadataTask.Listener listener;

    public UrlMetadataTask(MetadataTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... params) {
        // Only the first parameter is read. Null, no parameters or an empty string skip the
        // retriever entirely.
        String url = (params != null && params.length > 0) ? params[0] : null;
        if (url == null || url.length() == 0) {
            return emptyTags();
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Unreachable or not a media file; the dialog shows without tags
            return emptyTags();
        } finally {
            // Runs on every path, whether the tags were read or an exception was caught, so the
            // retriever is always released.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }
}
