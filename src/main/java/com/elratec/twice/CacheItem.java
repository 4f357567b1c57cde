/*
 * Mutable record of one cached track; its fields are volatile so that writes on one thread are
 * seen by readers on others, and copy() gives a detached snapshot.
 */
package com.elratec.twice;

/**
 * One entry of an {@link AudioCacheMap}: where a track's file is and how
 * far its download and playback have come.
 */
public class CacheItem {

    /** Download and playback states of a cached track. */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** File of the track: a path, or a name inside the cache directory. */
    public volatile String fileName = "";
    /**
     * Starts at NONE until the cache sets a state.
     */
    public volatile Status status = Status.NONE;
    /** True when the whole file has been downloaded. */
    public volatile boolean downloaded;
    /** Playback progress in milliseconds. */
    public volatile int progress;

    /** Returns a new item with no file and status NONE. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Field-by-field copy, so later writes to this item do not reach the returned one.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.status = status;
        item.downloaded = downloaded;
        item.progress = progress;
        return item;
    }
}
