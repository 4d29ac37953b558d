package com.brivinex.albakaraalkochi;

/**
 * Told by AudioCacheMap whenever an entry's status is set.
 */
public interface StatusListener {
    /**
     * @param fileName the URL that keys the entry.
     * @param newStatus the status just set.
     */
    void onStatusChanged(String fileName, CacheItem.Status newStatus);
}
