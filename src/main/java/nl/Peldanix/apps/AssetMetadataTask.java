/*
 * Reads the tags of one asset descriptor in doInBackground with a MediaMetadataRetriever and
 * passes the resulting array to the listener through deliver in onPostExecute. A descriptor the
 * retriever cannot read falls back to emptyTags instead of throwing.
 */
package nl.Peldanix.apps;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads title, artist, album and year of a bundled asset. The task closes the descriptor it is
 * given.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, String[]> {

    private final MetadataTask.Listener listener;

    public AssetMetadataTask(MetadataTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read; null or empty arguments give the empty tags without
        // creating a retriever.
        AssetFileDescriptor fd = (params != null && params.length > 0) ? params[0] : null;
        if (fd == null) {
            return emptyTags();
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the retriever to the asset's own bytes, since an asset
            // descriptor can point into a larger file that holds other data.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Not a media file the retriever can read; the dialog shows without tags
            return emptyTags();
        } finally {
            // Runs on success and failure alike: the retriever is released first, then the
            // descriptor is closed.
            release(retriever);
            try {
                fd.close();
            } catch (IOException | RuntimeException e) {
                // Already closed, or the host cannot close it; nothing more to do
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }
}
