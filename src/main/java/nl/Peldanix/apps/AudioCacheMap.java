/*
 * Keeps per-track cache records in one LinkedHashMap guarded by the map's own lock. Each setter
 * changes an item inside the lock and captures what it needs. Only after releasing the lock does
 * it call fireStatusChanged and, for path changes, deleteReplacedFile, so listeners never run
 * while the lock is held. read and write convert the whole map to and from JSON, readFile and
 * writeFile wrap them for files, and merge folds in another map's values. All maps share the
 * static cacheRoot that init sets; EMPTY accepts calls but never changes.
 */
package nl.Peldanix.apps;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache state of a set of tracks: one CacheItem per key, the key being the track URI. All
 * methods are thread-safe; getItem hands out copies. Every change of an item is reported to
 * statusListener (outside the lock), so its owner can save the map.
 * <p>
 * Files: downloads go to one directory shared by all maps, set by init(Context)
 * (&lt;external files dir, or files dir&gt;/audio_cache). A map is stored as JSON through
 * read/write, for example
 * {"format":1,"items":{"http://host/a.mp3":{"downloaded":true,"filePath":"/x/audio_cache/a.mp3",
 * "status":"DOWNLOADED","progress":0}}}.
 * <p>
 * The map deletes a file itself in one case only: when a change of path (setPath, merge) leaves a
 * file inside the cache directory that no item of the map points to any more. deleteListener is
 * then told the key, the old path and whether the delete worked. setCached(key, false) never
 * deletes, because callers clear the flag while the file may only be out of reach.
 */
public class AudioCacheMap {
    /**
     * Told when the map has deleted a file that it no longer needs.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * The cache file both screens select in AudioCacheService (switchFile). Its map holds the
     * downloads and play positions that the player, the ringtone service and the track rows read.
     */
    static final String SHARED_FILE = "audio_cache.dat";

    /** A map that stays empty: its setters, merge and read do nothing. Compared by identity. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final String CACHE_DIR_NAME = "audio_cache";
    /**
     * write stores this as "format"; read does not check it, so a file without it still loads.
     */
    private static final int FORMAT = 1;
    /**
     * The same charset on both sides keeps non-ASCII keys and paths intact through a write and a
     * read.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** The directory downloads go to; null until init (then the JVM temp dir is used). */
    private static volatile File cacheRoot;

    /**
     * Volatile, so a listener set on one thread is seen by setters on another. fireStatusChanged
     * reads it once into a local, so a concurrent clear cannot lead to a call on null.
     */
    public volatile CacheManager.StatusListener statusListener;
    /**
     * deleteReplacedFile reads it the same way; merge and setPath call that method after releasing
     * the lock.
     */
    public volatile DeleteListener deleteListener;

    /** Guarded by this. Insertion order is kept, so files are written in a stable order. */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    /**
     * With a null listener the map still deletes files; the deletions just go unreported.
     */
    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Sets the download directory of all maps: "audio_cache" in the app's external files dir, or
     * in its internal files dir when there is no external storage.
     */
    public static void init(Context context) {
        // A null context leaves any earlier root in place.
        if (context == null) return;
        File base = null;
        try {
            // getExternalFilesDir gives null when external storage is not available, which the
            // next line also covers.
            base = context.getExternalFilesDir(null);
        } catch (RuntimeException e) {
            // no external storage service: use the internal files dir
        }
        if (base == null) base = context.getFilesDir();
        // Only the path is set; the directory is not created here.
        cacheRoot = new File(base, CACHE_DIR_NAME);
    }

    /**
     * @return the download directory's absolute path (it may not exist yet). Before init it is
     * "audio_cache" in java.io.tmpdir, which on Android is the app's cache dir.
     */
    public String getCacheDir() {
        File root = cacheRoot;
        // The volatile root is read once, so a concurrent init cannot change it between the check
        // and the use; "." is used when the property is unset.
        if (root == null) root = new File(System.getProperty("java.io.tmpdir", "."), CACHE_DIR_NAME);
        return root.getAbsolutePath();
    }

    /**
     * @return the map of SHARED_FILE, or null before AudioCacheService has selected it
     */
    static AudioCacheMap shared() {
        return AudioCacheService.getCache(SHARED_FILE);
    }

    /**
     * Takes in the items of another map; the other map is the newer one. For a key in both, the
     * other item's status, position, and cache flag with path win where they are set (status not
     * NONE, position not 0, a path or the flag); unset fields keep this map's values. Files of
     * this map left without an item are deleted (see the class comment). No status is reported.
     */
    public void merge(AudioCacheMap other) {
        // Merging a map into itself, or anything into EMPTY, changes nothing.
        if ((other == null) || (other == this) || (this == EMPTY)) return;
        // The other map's items are copied under its own lock before this lock is taken. The two
        // locks are therefore never held together, and two maps merging into each other cannot
        // deadlock.
        Map<String, CacheItem> incoming = other.copyItems();
        List<String[]> replaced = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
                String key = entry.getKey();
                CacheItem theirs = entry.getValue();
                CacheItem mine = items.get(key);
                if (mine == null) {
                    // The copy goes in as it is, so the two maps share no CacheItem objects.
                    items.put(key, theirs);
                    continue;
                }
                String oldPath = mine.filePath;
                // Worked example: mine {downloaded true, /c/a.mp3, DOWNLOADED, progress 5000} and
                // theirs {false, "/c/b.mp3", QUEUED, 0} give {false, /c/b.mp3, QUEUED, 5000}, and
                // /c/a.mp3 is noted as replaced. Theirs {false, "", NONE, 0} changes nothing.
                if (theirs.downloaded || (theirs.filePath.length() > 0)) {
                    mine.downloaded = theirs.downloaded;
                    mine.filePath = theirs.filePath;
                }
                if (theirs.status != CacheItem.CacheStatus.NONE) mine.status = theirs.status;
                if (theirs.progress != 0) mine.progress = theirs.progress;
                // A path is noted only when one was set and it actually changed.
                if ((oldPath.length() > 0) && (!oldPath.equals(mine.filePath)))
                    replaced.add(new String[]{key, oldPath});
            }
            // Only after all items are in: a path may have moved to another key.
            for (Iterator<String[]> it = replaced.iterator(); it.hasNext(); ) {
                String path = it.next()[1];
                // An entry is dropped when the old path lies outside the cache directory or any
                // item, including one just merged in, still points at it.
                if ((!isInCacheDir(path)) || isPathUsed(path, null)) it.remove();
            }
        }
        // Files are deleted outside the lock, and deleteListener is called for each one deleted.
        for (String[] keyAndPath : replaced) deleteReplacedFile(keyAndPath[0], keyAndPath[1]);
    }

    public synchronized boolean hasItem(String key) {
        return (key != null) && items.containsKey(key);
    }

    /**
     * @return a copy of the item, or a new empty item when the key is unknown
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        // Because this is a copy, changes a caller makes to it do not reach the map; the setters
        // are the way to change an item.
        return (item != null) ? new CacheItem(item) : CacheItem.empty();
    }

    /**
     * @return the item's status, NONE when the key is unknown
     */
    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.status : CacheItem.CacheStatus.NONE;
    }

    /**
     * Sets the status, adding the item when needed, and reports a change to statusListener. Setting
     * the value an item already has (or NONE for an unknown key) changes and reports nothing.
     */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        // An empty key or a null status is ignored as well.
        if ((key == null) || (key.length() == 0) || (status == null) || (this == EMPTY)) return;
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item == null) {
                // For example, setStatus("k", NONE) on an unknown "k" adds no item and reports
                // nothing.
                if (status == CacheItem.CacheStatus.NONE) return;
                item = new CacheItem();
                items.put(key, item);
            } else if (item.status == status) return;
            item.status = status;
        }
        // Reported outside the lock, so a slow listener does not hold up other threads that use
        // the map.
        fireStatusChanged(key, status);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) && item.downloaded;
    }

    /**
     * Sets the "file is in the cache" flag, adding the item when needed. A change is reported with
     * the item's status. The file itself is left alone.
     */
    public void setCached(String key, boolean cached) {
        if ((key == null) || (key.length() == 0) || (this == EMPTY)) return;
        CacheItem.CacheStatus status;
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item == null) {
                // Clearing the flag of an unknown key adds no item.
                if (!cached) return;
                item = new CacheItem();
                items.put(key, item);
            } else if (item.downloaded == cached) return;
            item.downloaded = cached;
            // The status is captured under the lock, so the report carries the value it had at the
            // time of the change.
            status = item.status;
        }
        fireStatusChanged(key, status);
    }

    /**
     * @return the cached file path of a key, or "" (never null) when there is none
     */
    public synchronized String getPath(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.filePath : "";
    }

    /**
     * @return the downloaded file of a key, or null when it is not marked cached or the file is gone
     */
    public File getCachedFile(String key) {
        if (!isCached(key)) return null;
        String path = getPath(key);
        File file = new File(path);
        // A flag with an empty path, or a path whose file is gone, gives null.
        return ((path.length() > 0) && file.isFile()) ? file : null;
    }

    /**
     * Sets the item's file path (null counts as ""), adding the item when needed, and reports a
     * change with the item's status. A previous file in the cache directory that no item uses any
     * more is deleted and deleteListener is told.
     */
    public void setPath(String key, String path) {
        if ((key == null) || (key.length() == 0) || (this == EMPTY)) return;
        // Null is turned into "", so clearing a path works with either value.
        if (path == null) path = "";
        CacheItem.CacheStatus status;
        String oldPath;
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item == null) {
                // An unknown key with an empty path adds no item.
                if (path.length() == 0) return;
                item = new CacheItem();
                items.put(key, item);
            } else if (path.equals(item.filePath)) return;
            oldPath = item.filePath;
            item.filePath = path;
            status = item.status;
            // Worked example: "k" moves from /x/audio_cache/a.mp3 to /x/audio_cache/b.mp3. a.mp3
            // is in the cache directory, so if no other item still points at it, the file is
            // deleted after the report. A path outside the cache directory is not deleted here.
            if ((oldPath.length() == 0) || (!isInCacheDir(oldPath)) || isPathUsed(oldPath, null))
                oldPath = null;
        }
        fireStatusChanged(key, status);
        // The status report comes before the delete and its deleteListener call.
        if (oldPath != null) deleteReplacedFile(key, oldPath);
    }

    /**
     * Picks the file a download of the key goes to. A key whose item already has a file in the
     * cache directory keeps it (a new download replaces it once complete). Otherwise the name is
     * the last segment of the URL, made safe for a file name and made unique against the files on
     * disk, their partial downloads and the paths of the other items: for example
     * "http://host/music/song.mp3?x=1" gives ".../audio_cache/song.mp3", then "song-1.mp3".
     * @return an absolute path in getCacheDir()
     */
    public String getDownloadPath(String key) {
        File dir = new File(getCacheDir());
        synchronized (this) {
            CacheItem own = (key != null) ? items.get(key) : null;
            // The item keeps its own path even when no file exists there yet.
            if ((own != null) && (own.filePath.length() > 0) && isInCacheDir(own.filePath))
                return own.filePath;
            String name = fileNameFor(key);
            int dot = name.lastIndexOf('.');
            // Only the last dot splits. "archive.tar.gz" gives base "archive.tar" and extension
            // ".gz", so a clash gives "archive.tar-1.gz"; a name without a dot gets "-1" at its
            // end.
            String base = (dot > 0) ? name.substring(0, dot) : name;
            String extension = (dot > 0) ? name.substring(dot) : "";
            File candidate = new File(dir, name);
            // A candidate is skipped when its file exists, when the file partFileOf gives for it
            // exists, or when another item's path equals it; the key's own item is left out of
            // that last check. n starts at 1, so the first clash gives "-1".
            for (int n = 1; candidate.exists() || FileDownloader.partFileOf(candidate).exists()
                    || isPathUsed(candidate.getAbsolutePath(), key); n++) {
                candidate = new File(dir, base + "-" + n + extension);
            }
            return candidate.getAbsolutePath();
        }
    }

    /**
     * Keeps a position for the item (the player's kept playback position in milliseconds),
     * adding the item when needed. A change is reported with the item's status.
     */
    public void setProgress(String key, int progress) {
        if ((key == null) || (key.length() == 0) || (this == EMPTY)) return;
        CacheItem.CacheStatus status;
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item == null) {
                // A zero position for an unknown key adds no item; merge also treats 0 as unset.
                if (progress == 0) return;
                item = new CacheItem();
                items.put(key, item);
            } else if (item.progress == progress) return;
            item.progress = progress;
            status = item.status;
        }
        fireStatusChanged(key, status);
    }

    /**
     * Replaces the items with those in the stream (the JSON shown in the class comment). A
     * DOWNLOADING status is read as QUEUED, because no transfer outlives the process that wrote
     * the file; unknown status names are read as NONE. Nothing is reported to the listeners.
     * @throws IOException when the stream cannot be read or holds no such JSON
     */
    public void read(InputStream in) throws IOException {
        // The whole stream is read into memory before parsing, and the stream is not closed here.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int count;
        while ((count = in.read(chunk)) != -1) buffer.write(chunk, 0, count);
        Map<String, CacheItem> loaded = new LinkedHashMap<>();
        try {
            JSONObject root = new JSONObject(new String(buffer.toByteArray(), UTF8));
            // A missing "items" object, or an entry that is not an object, throws a JSONException,
            // which becomes the IOException below.
            JSONObject list = root.getJSONObject("items");
            Iterator<String> keys = list.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject entry = list.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.downloaded = entry.optBoolean("downloaded", false);
                item.filePath = entry.optString("filePath", "");
                // An empty or unknown name, including one in other letter case such as "queued",
                // becomes NONE, because valueOf matches the exact constant name.
                item.status = statusOf(entry.optString("status", ""));
                if (item.status == CacheItem.CacheStatus.DOWNLOADING) item.status = CacheItem.CacheStatus.QUEUED;
                // A missing "downloaded" reads as false and a missing "progress" as 0.
                item.progress = entry.optInt("progress", 0);
                loaded.put(key, item);
            }
        } catch (JSONException e) {
            throw new IOException("not an audio cache file: " + e.getMessage(), e);
        }
        // EMPTY still parses, so bad input still throws, but it keeps nothing.
        if (this == EMPTY) return;
        synchronized (this) {
            // Parsing happened outside the lock, and the swap happens under it in one step, so
            // other threads see either the old items or the new ones, never a mix.
            items.clear();
            items.putAll(loaded);
        }
    }

    /**
     * Writes all items as JSON (UTF-8). The stream is flushed, not closed.
     */
    public void write(OutputStream out) throws IOException {
        String text;
        try {
            JSONObject list = new JSONObject();
            // The items are turned into JSON under the lock, which gives one consistent snapshot;
            // the bytes are written after the lock is released.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject json = new JSONObject();
                    json.put("downloaded", item.downloaded);
                    json.put("filePath", item.filePath);
                    // name() gives what statusOf's valueOf expects, so statuses survive a write
                    // and a read.
                    json.put("status", item.status.name());
                    json.put("progress", item.progress);
                    list.put(entry.getKey(), json);
                }
            }
            JSONObject root = new JSONObject();
            root.put("format", FORMAT);
            root.put("items", list);
            text = root.toString();
        } catch (JSONException e) {
            throw new IOException("cannot encode the audio cache: " + e.getMessage(), e);
        }
        // Writing outside the lock keeps a slow stream from blocking the map's users.
        out.write(text.getBytes(UTF8));
        out.flush();
    }

    /**
     * Reads a file written by writeFile (see read).
     */
    void readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            read(in);
        } finally {
            in.close();
        }
    }

    /**
     * Writes the map to "&lt;file&gt;.tmp" and then renames that over the file, so a failed write
     * leaves the previous file as it was.
     */
    void writeFile(File file) throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        boolean done = false;
        try {
            FileOutputStream out = new FileOutputStream(temp);
            try {
                write(out);
                // sync pushes the bytes to disk before the rename, so after a crash the file is
                // either the old one or the complete new one.
                out.getFD().sync();
            } finally {
                out.close();
            }
            // rename replaces an existing file on Android; the delete covers other platforms.
            if (!temp.renameTo(file) && !(file.delete() && temp.renameTo(file)))
                throw new IOException("cannot rename " + temp + " to " + file);
            done = true;
        } finally {
            // On any failure the partial temp file is removed; after a successful rename there is
            // no file left under that name.
            if (!done) temp.delete();
        }
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            copy.put(entry.getKey(), new CacheItem(entry.getValue()));
        return copy;
    }

    /**
     * @return true when an item other than exceptKey (null = none) has this path. Caller holds the lock.
     */
    private boolean isPathUsed(String path, String exceptKey) {
        // A linear scan over all items, run for every candidate name in getDownloadPath.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if ((exceptKey != null) && exceptKey.equals(entry.getKey())) continue;
            if (path.equals(entry.getValue().filePath)) return true;
        }
        return false;
    }

    private boolean isInCacheDir(String path) {
        // Only the immediate parent counts, compared as text: /x/audio_cache/a.mp3 is in the cache
        // directory, /x/audio_cache/sub/a.mp3 is not. A relative path is first resolved against
        // the working directory.
        File parent = new File(path).getAbsoluteFile().getParentFile();
        return (parent != null) && parent.getPath().equals(new File(getCacheDir()).getPath());
    }

    private void deleteReplacedFile(String key, String path) {
        File file = new File(path);
        // A missing file is neither deleted nor reported.
        if (!file.exists()) return;
        boolean success = file.delete();
        DeleteListener listener = deleteListener;
        if (listener != null) listener.onDeleted(key, path, success);
    }

    private void fireStatusChanged(String key, CacheItem.CacheStatus status) {
        CacheManager.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, status);
    }

    private static CacheItem.CacheStatus statusOf(String name) {
        try {
            return CacheItem.CacheStatus.valueOf(name);
        } catch (IllegalArgumentException e) {
            return CacheItem.CacheStatus.NONE;
        }
    }

    /**
     * The last path segment of the key's URL with every character other than letters, digits,
     * '.', '-', '_' and space replaced by '_'; "audio" when nothing usable is left.
     */
    private static String fileNameFor(String key) {
        String segment = null;
        if (key != null) {
            try {
                segment = Uri.parse(key).getLastPathSegment();
            } catch (RuntimeException e) {
                // unparsable key: fall back to the default name
            }
        }
        if (segment == null) segment = "";
        // For example, "my song (live).mp3" becomes "my song _live_.mp3"; trim then drops spaces
        // at both ends.
        String name = segment.replaceAll("[^A-Za-z0-9._ -]", "_").trim();
        while (name.startsWith(".")) name = name.substring(1);
        return (name.length() > 0) ? name : "audio";
    }
}
