/*
 * Holds the cache record of one track: whether its file is cached, where that file lives, its
 * download or play status and the saved position. The copy constructor turns a null path or status
 * into "" and NONE, so copies keep the same non-null values that a new item starts with.
 */
package nl.Peldanix.apps;

/**
 * The cache state of one track, kept per key (the track URI) in an AudioCacheMap. The map hands
 * out copies, so changing a CacheItem obtained from it changes nothing in the map.
 */
public class CacheItem {
    /**
     * Download and play states of a track. READY means known but not downloaded (for example after
     * a delete), NONE means no state at all.
     */
    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** True when the track's file is in the cache. */
    public boolean downloaded;
    /** Absolute path of the cached (or downloading) file; never null, "" when there is none. */
    public String filePath = "";
    public CacheStatus status = CacheStatus.NONE;
    /** The kept playback position of the track in milliseconds (0 = from the start). */
    public int progress;

    public CacheItem() {
    }

    /**
     * Copies all fields of another item.
     */
    CacheItem(CacheItem other) {
        downloaded = other.downloaded;
        filePath = (other.filePath != null) ? other.filePath : "";
        // NONE is also the default of a new item, so code reading a copy never has to check the
        // status for null.
        status = (other.status != null) ? other.status : CacheStatus.NONE;
        progress = other.progress;
    }

    /**
     * @return a new item with no file, status NONE and position 0; a new instance each time, so
     * callers may change it freely
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
