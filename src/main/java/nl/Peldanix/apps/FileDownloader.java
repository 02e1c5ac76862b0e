/*
 * Runs HTTP downloads one at a time on a single worker thread and tracks each request as a
 * Download, kept in a shared map under its source URI. onStartCommand runs on the main thread and
 * sends plain intents to enqueue and CANCEL intents to cancel. Download.run and transfer run on
 * the worker. Each Download's own lock settles the race between a cancel and completion through
 * its started, cancelled and finished flags, so each download ends with a single DOWNLOADED,
 * CANCELLED or ERROR broadcast. Every outcome goes through end, which removes the map entry and
 * posts stopIfIdle, so the service stops once the map is empty.
 */
package nl.Peldanix.apps;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Downloads a file over HTTP, one after another on a worker thread, and reports through local
 * broadcasts (category DEFAULT). Started with startService:
 * <ul>
 * <li>no action: fetch X.FROM_URI to X.TO_PATH, with X.ACCEPT_HEADER as the Accept header. A
 * response whose media type is in X.UNACCEPTABLE_MIME_TYPES, a status other than 2xx, an I/O error
 * or a short body ends in ERROR with X.ERROR_MESSAGE. With X.OVERWRITE false and the target already
 * there (downloads are renamed into place only when complete, so it is whole), nothing is fetched
 * and DOWNLOADED is sent for it. A URI that is already being fetched is not fetched twice.</li>
 * <li>action ...FileDownloader.action.CANCEL with X.FROM_URI: stops that transfer and deletes its
 * partial file; CANCELLED follows. A cancel whose X.TIMESTAMP is older than the download's
 * X.TIMESTAMP is stale and ignored; a cancel for an unknown URI is answered with CANCELLED.</li>
 * </ul>
 * Broadcasts ...FileDownloader.broadcast.DOWNLOADING, PROGRESS (X.PROGRESS_BYTES, X.TOTAL_BYTES;
 * 0 = unknown), DOWNLOADED, CANCELLED and ERROR each carry all extras of the request (among them
 * X.FROM_URI, X.TO_PATH, X.AUDIO_CACHE_FILENAME, X.AUTOPLAY and X.AUTOPLAY_INTENT). The autoplay
 * PendingIntent is only passed on, never sent: AudioCacheService sends it.
 * The data goes to "&lt;TO_PATH&gt;.part" first, so a cancelled or failed download leaves no file.
 */
public class FileDownloader extends Service {
    private static final String TAG = "FileDownloader";

    public static final String ACTION_CANCEL = "nl.Peldanix.apps.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = "nl.Peldanix.apps.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "nl.Peldanix.apps.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "nl.Peldanix.apps.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "nl.Peldanix.apps.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "nl.Peldanix.apps.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "nl.Peldanix.apps.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "nl.Peldanix.apps.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "nl.Peldanix.apps.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = "nl.Peldanix.apps.extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = "nl.Peldanix.apps.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "nl.Peldanix.apps.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "nl.Peldanix.apps.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "nl.Peldanix.apps.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "nl.Peldanix.apps.extra.ERROR_MESSAGE";

    private static final String PART_SUFFIX = ".part";
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    /** At most one PROGRESS broadcast per this many milliseconds. */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /** Downloads by URI, queued or running. Guarded by itself. */
    private final Map<String, Download> downloads = new HashMap<>();
    /**
     * A single-thread executor, so queued downloads run one after another in the order enqueue
     * submitted them.
     */
    private ExecutorService worker;
    /**
     * Lets end, which may run on the worker, hand stopIfIdle back to the main thread, where
     * onStartCommand also calls it.
     */
    private Handler mainHandler;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written only on the main thread. stopSelf with this id does nothing if a newer start request
     * has arrived since, so a stop posted from a finished download cannot end the service while a
     * fresh request is pending.
     */
    private int lastStartId;

    /**
     * @return the partial file a download to the given target is written to
     */
    static File partFileOf(File target) {
        // Example: target /x/a.mp3 gives /x/a.mp3.part.
        return new File(target.getPath() + PART_SUFFIX);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        mainHandler = new Handler(Looper.getMainLooper());
        worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, TAG);
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded before the intent is handled, so any stop this call or a posted end triggers
        // refers to the newest request.
        lastStartId = startId;
        if (intent != null) {
            // Any other non-null action is ignored; only an intent with no action starts a
            // download.
            if (ACTION_CANCEL.equals(intent.getAction())) cancel(intent);
            else if (intent.getAction() == null) enqueue(intent);
        }
        // Runs after every start, so a request that leaves nothing queued (an invalid one, a
        // cancel, an ignored action) lets the service stop at once.
        stopIfIdle();
        // NOT_STICKY: if the process is killed, the service is not restarted with a null intent,
        // so lost downloads are not resumed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Cancels every queued and running download, so none leaves a partial file.
     */
    @Override
    public void onDestroy() {
        List<Download> all;
        synchronized (downloads) {
            // A copy is taken because cancel of a queued download calls end, which removes entries
            // from this map on the same thread; iterating the live values while that happens would
            // fail.
            all = new ArrayList<>(downloads.values());
        }
        for (Download download : all) download.cancel();
        // shutdown does not interrupt the worker; the cancels above have already asked a running
        // download to stop.
        worker.shutdown();
        super.onDestroy();
    }

    private void enqueue(Intent intent) {
        // Copied once; every broadcast of this download carries these extras back, so receivers
        // can match each answer to their request.
        Bundle extras = (intent.getExtras() != null) ? new Bundle(intent.getExtras()) : new Bundle();
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        if ((uri == null) || (uri.length() == 0) || (path == null) || (path.length() == 0)) {
            sendResult(BROADCAST_ERROR, extras, getString(R.string.download_error_no_source_or_target));
            return;
        }
        synchronized (downloads) {
            // A second request for the same URI, even with another TO_PATH, sends no broadcast of
            // its own, and its target path is dropped.
            if (downloads.containsKey(uri)) return; // its running download reports for both
            Download download = new Download(uri, path, extras);
            downloads.put(uri, download);
            // The future is set while the lock is still held, so anyone who finds this download in
            // the map later also sees its future.
            download.future = worker.submit(download);
        }
    }

    private void cancel(Intent intent) {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        Download download;
        synchronized (downloads) {
            // A null URI is treated like an unknown one and is answered with CANCELLED.
            download = (uri != null) ? downloads.get(uri) : null;
        }
        if (download == null) {
            // Nothing to stop; the answer still lets the sender leave its QUEUED/DOWNLOADING state.
            Bundle extras = (intent.getExtras() != null) ? new Bundle(intent.getExtras()) : new Bundle();
            sendResult(BROADCAST_CANCELLED, extras, null);
            return;
        }
        long cancelTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // Example: a download queued with TIMESTAMP 2000 ignores a cancel stamped 1500, since that
        // cancel predates this request; a missing stamp (0) on either side always lets the cancel
        // through.
        if ((cancelTime > 0) && (download.timestamp > 0) && (cancelTime < download.timestamp)) return;
        download.cancel();
    }

    private void stopIfIdle() {
        synchronized (downloads) {
            // The check is made under the lock because the worker's end removes entries at the
            // same time.
            if (!downloads.isEmpty()) return;
        }
        stopSelf(lastStartId);
    }

    /**
     * Sends a broadcast with all the given extras, plus an error message when there is one.
     * Safe from any thread.
     */
    private void sendResult(String action, Bundle extras, String errorMessage) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        if (errorMessage != null) intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return the media type of a Content-Type value in lower case, e.g. "text/html" for
     * "text/html; charset=UTF-8"; "" for null
     */
    private static String mediaTypeOf(String contentType) {
        if (contentType == null) return "";
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) contentType = contentType.substring(0, semicolon);
        // Locale.US keeps the lower-casing the same whatever the device's language is.
        return contentType.trim().toLowerCase(Locale.US);
    }

    /**
     * An entry matches its media type exactly, or a whole family when it ends in "/*".
     */
    private static boolean isUnacceptable(String mediaType, List<String> unacceptable) {
        // An unknown media type (no Content-Type header) is never rejected, nor is anything when
        // no list was given.
        if ((unacceptable == null) || (mediaType.length() == 0)) return false;
        for (String entry : unacceptable) {
            if (entry == null) continue;
            String type = entry.trim().toLowerCase(Locale.US);
            if (type.equals(mediaType)) return true;
            if (type.endsWith("/*") && mediaType.startsWith(type.substring(0, type.length() - 1)))
                return true;
        }
        return false;
    }

    /**
     * One download. run() is the worker's part; cancel() may come from the main thread at any
     * time. The lock on the Download decides whether it ends cancelled or complete.
     */
    private final class Download implements Runnable {
        final String uri;
        final String path;
        final Bundle extras;
        /**
         * 0 when the request carried no timestamp; cancel then skips its staleness check.
         */
        final long timestamp;
        final boolean overwrite;
        final String accept;
        /**
         * May be null, which isUnacceptable treats as no restriction.
         */
        final ArrayList<String> unacceptableTypes;
        /**
         * Set by enqueue right after construction; cancel uses it only to drop a task that never
         * started.
         */
        Future<?> future;
        /**
         * started means run got past its first check; cancelled means cancel was accepted;
         * finished means the outcome is fixed and cancel has no effect. All three are read and
         * written only under this Download's lock.
         */
        private boolean started;
        private boolean cancelled;
        private boolean finished;
        /**
         * Published under the lock so that cancel, on another thread, can close it to end a
         * blocked request or read.
         */
        private HttpURLConnection connection;

        Download(String uri, String path, Bundle extras) {
            this.uri = uri;
            this.path = path;
            this.extras = extras;
            timestamp = extras.getLong(EXTRA_TIMESTAMP, 0);
            overwrite = extras.getBoolean(EXTRA_OVERWRITE, false);
            accept = extras.getString(EXTRA_ACCEPT_HEADER);
            unacceptableTypes = extras.getStringArrayList(EXTRA_UNACCEPTABLE_MIME_TYPES);
        }

        /**
         * Stops the download: a queued one ends at once, a running one as soon as the worker
         * notices (the connection is closed to wake it up).
         */
        void cancel() {
            final HttpURLConnection open;
            final boolean queued;
            synchronized (this) {
                // A repeated cancel, or one after the outcome is fixed, does nothing.
                if (finished || cancelled) return;
                cancelled = true;
                queued = !started;
                open = connection;
            }
            if (queued) {
                // It never started, so nothing was written; run() will not start it any more.
                if (future != null) future.cancel(false);
                end(BROADCAST_CANCELLED, null);
                return;
            }
            // A null connection means the worker has not reached it yet; the worker checks
            // isCancelled right after publishing it.
            if (open != null) {
                // disconnect may touch the network, so it is kept off the calling (main) thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        open.disconnect();
                    }
                }, TAG + "-cancel").start();
            }
        }

        private synchronized boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void run() {
            File target = new File(path);
            File part = partFileOf(target);
            HttpURLConnection conn = null;
            String error = null;
            synchronized (this) {
                if (cancelled) return; // cancelled while queued: cancel() has reported it
                started = true;
            }
            try {
                // With OVERWRITE false an existing target counts as DOWNLOADED without any request
                // being made, unless a cancel was accepted first.
                if (!overwrite && target.isFile()) {
                    if (markFinished()) end(BROADCAST_DOWNLOADED, null);
                    else end(BROADCAST_CANCELLED, null);
                    return;
                }
                // The absolute file is used so that a relative path still has a parent. If mkdirs
                // fails, opening the part file later throws, and the download ends in ERROR.
                File dir = target.getAbsoluteFile().getParentFile();
                if (dir != null) dir.mkdirs();
                URLConnection plain = new URL(uri).openConnection();
                // A URL that does not give an HTTP connection (for example a file: URL) is not
                // fetched and ends in ERROR.
                if (!(plain instanceof HttpURLConnection)) {
                    error = getString(R.string.download_error_unsupported_address, uri);
                } else {
                    conn = (HttpURLConnection) plain;
                    synchronized (this) {
                        connection = conn;
                    }
                    // Covers a cancel that came before the connection was published and so had
                    // nothing to close.
                    if (isCancelled()) throw new IOException("cancelled");
                    error = transfer(conn, target, part);
                }
            } catch (IOException | RuntimeException e) {
                // A failure caused by a cancel, such as a closed connection, is not logged as an
                // error; error stays null, so CANCELLED is sent.
                if (!isCancelled()) {
                    Log.w(TAG, "download of " + uri + " failed", e);
                    error = getString(R.string.download_error_failed, String.valueOf(e.getMessage()));
                }
            } finally {
                // The connection is always released, even after transfer has stored the file and
                // sent DOWNLOADED.
                if (conn != null) conn.disconnect();
            }
            synchronized (this) {
                if (finished) return; // DOWNLOADED has been sent
                finished = true;
            }
            // Reached only on error or cancel, so the part file is removed in both cases.
            part.delete();
            // A null error here means a cancel, since a completed or stored-error download
            // returned at the finished check above.
            end((error != null) ? BROADCAST_ERROR : BROADCAST_CANCELLED, error);
        }

        /**
         * Fetches the body into the partial file and renames it to the target when complete.
         * @return an error message, or null when the download was completed (DOWNLOADED sent) or
         * cancelled
         */
        private String transfer(HttpURLConnection conn, File target, File part) throws IOException {
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            if ((accept != null) && (accept.length() > 0)) conn.setRequestProperty("Accept", accept);
            // getResponseCode sends the request and waits for the status, so the timeouts and
            // Accept header must be set before this call.
            int code = conn.getResponseCode();
            // Any status outside 200 to 299, including 304, is an error.
            if ((code < 200) || (code >= 300)) {
                String message = conn.getResponseMessage();
                return getString(R.string.download_error_http, code, (message != null) ? message : "");
            }
            String mediaType = mediaTypeOf(conn.getContentType());
            if (isUnacceptable(mediaType, unacceptableTypes))
                return getString(R.string.download_error_unacceptable_type, mediaType);
            // -1 when the server gives no length; the size check below is then skipped, and the
            // total is broadcast as 0.
            long total = conn.getContentLength();
            // Checked before DOWNLOADING is sent, so a cancelled download never reports that it
            // started.
            if (isCancelled()) return null;
            sendResult(BROADCAST_DOWNLOADING, extras, null);
            long received = 0;
            InputStream in = conn.getInputStream();
            try {
                // A part file left over from an earlier attempt is truncated, not appended to.
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[16384];
                    long lastProgress = 0;
                    int count;
                    // A first 0-byte progress lets receivers show the total before any data
                    // arrives.
                    sendProgress(0, total);
                    while ((count = in.read(buffer)) != -1) {
                        // Returning null leaves deleting the part file and sending CANCELLED to
                        // run; the finally blocks close both streams.
                        if (isCancelled()) return null;
                        out.write(buffer, 0, count);
                        received += count;
                        long now = System.currentTimeMillis();
                        // lastProgress starts at 0, so the first read always reports. Example:
                        // with reads at t, t+100, t+200 and t+300 ms, progress is sent at t and at
                        // t+300.
                        if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                            lastProgress = now;
                            sendProgress(received, total);
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // Example: a Content-Length of 1000 with 800 bytes received ends in ERROR; with no
            // length (-1) any size is accepted.
            if ((total >= 0) && (received != total))
                return getString(R.string.download_error_incomplete, received, total);
            // A final progress with the full count, since the throttle may have skipped the last
            // reads.
            sendProgress(received, total);
            // Once this succeeds, cancel returns at once, so the rename and broadcast below cannot
            // be cut short.
            if (!markFinished()) return null; // cancelled at the last moment
            // If the first rename fails, an existing target is deleted and the rename is tried
            // once more; if either step fails, the branch below runs.
            if (!part.renameTo(target) && !(target.delete() && part.renameTo(target))) {
                // Too late for a cancel: report the failure here.
                part.delete();
                end(BROADCAST_ERROR, getString(R.string.download_error_failed, "cannot store " + target));
                return null;
            }
            end(BROADCAST_DOWNLOADED, null);
            return null;
        }

        /**
         * @return true when the download may complete, false when it was cancelled first
         */
        private synchronized boolean markFinished() {
            if (cancelled) return false;
            finished = true;
            return true;
        }

        private void sendProgress(long received, long total) {
            // A fresh bundle each time, so the progress numbers are never written into the
            // download's own extras.
            Bundle progress = new Bundle(extras);
            progress.putLong(EXTRA_PROGRESS_BYTES, received);
            // An unknown length (-1) is sent as 0.
            progress.putLong(EXTRA_TOTAL_BYTES, Math.max(total, 0));
            sendResult(BROADCAST_PROGRESS, progress, null);
        }

        /**
         * Forgets the download, reports its outcome and lets the service stop when nothing is left.
         */
        private void end(String action, String errorMessage) {
            synchronized (downloads) {
                // Removes only the entry that still maps to this very Download, never another one
                // registered under the same URI.
                if (downloads.get(uri) == this) downloads.remove(uri);
            }
            sendResult(action, extras, errorMessage);
            // Posted rather than called because end also runs on the worker, while lastStartId is
            // written and stopSelf is called on the main thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopIfIdle();
                }
            });
        }
    }
}
