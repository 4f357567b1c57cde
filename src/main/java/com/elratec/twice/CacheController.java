/*
 * Client-side type of the cache keeper, carrying only the listener that is told an entry's new
 * status.
 */
package com.elratec.twice;

/**
 * Type of a cache keeper as its clients hold it; {@link AudioCacheService}
 * implements it.
 */
public interface CacheController {

    /** Told when the status of a cache entry changes. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
