/*
 * Declares the callback through which an AudioCacheMap reports each change of a key to the owner
 * of the cache, naming the track key and its resulting status.
 */
package nl.Peldanix.apps;

/**
 * Implemented by the component that owns the audio cache (AudioCacheService). It declares no
 * methods; it only carries the listener type through which an AudioCacheMap reports its changes.
 */
public interface CacheManager {
    /**
     * Told about every change of an item in an AudioCacheMap: its status, and also its cache flag,
     * path and position (then with the item's current status), so the owner can mark the cache as
     * changed and save it.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
