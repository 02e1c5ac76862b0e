/*
 * Removes one or more files off the main thread and gives a single pass-or-fail answer to a
 * callback on the main thread. doInBackground walks every path with a running flag that any bad
 * path or failed delete clears. onPostExecute turns a null result into false before calling back.
 */
package nl.Peldanix.apps;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files on a background thread and reports the outcome on the main thread.
 * Example: new FileDeleteTask(callback).execute("/path/a.mp3") calls callback.onComplete(true)
 * once a.mp3 is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    /**
     * Called once on the main thread after the delete.
     */
    public interface DeleteCallback {
        /**
         * @param success true when none of the given files exists any more
         */
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    /**
     * A file that is already missing counts as deleted; a null or empty path, or a file that
     * cannot be deleted, makes the result false (the other files are still deleted).
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        // Being given no paths at all counts as a failure, not as having nothing to do.
        if ((paths == null) || (paths.length == 0)) return Boolean.FALSE;
        boolean success = true;
        for (String path : paths) {
            if ((path == null) || (path.length() == 0)) {
                success = false;
                continue;
            }
            File file = new File(path);
            if (file.exists() && !file.delete()) success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null callback is allowed: the files are still deleted, but nobody is told the result.
        if (callback != null) callback.onComplete((result != null) && result);
    }
}
