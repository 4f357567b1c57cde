/*
 * Keeps per-URL download records in a ConcurrentHashMap. Readers such as getItem, getStatus and
 * isCached never create records and return CacheItem.empty() for unknown keys. Every setter goes
 * through entry, which creates the record atomically. All paths resolve against one static
 * directory shared by every map; init must set it first, and until then relative names stay
 * relative. merge and fromJson let a map read from disk be combined with a live one.
 */
package com.elratec.twice;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache entries keyed by track URL. Safe to use from several threads.
 * Stored as one JSON object: url -> {fileName, status, downloaded, progress}.
 */
public class AudioCacheMap {

    /** Told when an entry's file has been removed. */
    public interface RemovalListener {
        void onRemoved(String key, String path, boolean deleted);
    }

    /** Shared empty map; a service replaces it with a map of its own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Directory of the downloaded files, set by {@link #init}. */
    private static volatile String directory = "";

    /**
     * Volatile, so a listener set on one thread is seen by threads calling setStatus.
     */
    public volatile RemovalListener removalListener;
    public volatile CacheController.StatusListener statusListener;

    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(RemovalListener removalListener) {
        this.removalListener = removalListener;
    }

    /** Sets the cache directory: "audio_cache" under the external files dir, else the files dir. */
    public static void init(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null)
            base = context.getFilesDir();
        // The directory is only named here; nothing in this class creates it.
        directory = new File(base, "audio_cache").getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    /** Returns the entry for the key, or an empty item. */
    public CacheItem getItem(String key) {
        // ConcurrentHashMap rejects null keys, so null is handled before the lookup.
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public boolean hasEntry(String key) {
        return key != null && items.containsKey(key);
    }

    /** True when the key's file has been downloaded. */
    public boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    /**
     * Path of the key's file. A key without an entry is taken as a file
     * name (as CacheItem.fileName holds); relative names resolve in the
     * cache directory.
     */
    public String getFilePath(String key) {
        if (key == null)
            return "";
        CacheItem item = items.get(key);
        // Example: with directory /x/audio_cache, an entry whose fileName is a.mp3 gives
        // /x/audio_cache/a.mp3, an absolute fileName is returned as it is, and an unknown key
        // b.mp3 gives /x/audio_cache/b.mp3.
        String name = item != null ? item.fileName : key;
        if (name == null || name.length() == 0)
            return "";
        return new File(name).isAbsolute() ? name : inDirectory(name);
    }

    public void setFilePath(String key, String path) {
        entry(key).fileName = path != null ? path : "";
    }

    /** Builds a path in the cache directory from the URL's last path segment, unique per URL. */
    public String createFilePath(String uri) {
        String path = uri.replaceAll("[?#].*$", "");
        String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // A uri ending in a slash leaves an empty segment, so a fixed name is used.
        if (name.length() == 0)
            name = "audio";
        String hash = Integer.toHexString(uri.hashCode());
        return inDirectory(hash + "_" + name);
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /** Changes the status and tells the status listener when it differs. */
    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item = entry(key);
        // Listeners hear only real changes; the record is still created for an unknown key before
        // this check.
        if (item.status == status)
            return;
        item.status = status;
        // Read once into a local, so a listener cleared by another thread is not called after the
        // null check.
        CacheController.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    public void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    /** Adds the other map's entries; a downloaded entry here is kept over one that is not. */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this)
            return;
        for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
            CacheItem mine = items.get(e.getKey());
            // Example: a downloaded record here and an undownloaded one in other keeps this one;
            // an undownloaded record here is replaced; if both are downloaded, other's record
            // wins. A copy is stored, so the two maps never share records.
            if (mine == null || e.getValue().downloaded || !mine.downloaded)
                items.put(e.getKey(), e.getValue().copy());
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            JSONObject o = new JSONObject();
            o.put("fileName", item.fileName);
            o.put("status", item.status.name());
            o.put("downloaded", item.downloaded);
            o.put("progress", item.progress);
            json.put(e.getKey(), o);
        }
        return json;
    }

    /** Reads a map written by {@link #toJson}; an interrupted download is queued again. */
    public static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject o = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.fileName = o.optString("fileName", "");
            // valueOf throws for a status name it does not know, which fails the whole read.
            item.status = CacheItem.Status.valueOf(o.optString("status", "NONE"));
            if (item.status == CacheItem.Status.DOWNLOADING)
                item.status = CacheItem.Status.QUEUED;
            item.downloaded = o.optBoolean("downloaded");
            item.progress = o.optInt("progress");
            map.items.put(key, item);
        }
        return map;
    }

    private static String inDirectory(String name) {
        // Before init the directory is empty and the name is returned unchanged.
        return directory.length() > 0 ? new File(directory, name).getPath() : name;
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // putIfAbsent settles a race between two threads creating the same key: the loser
            // takes the winner's record, so both write to one.
            CacheItem old = items.putIfAbsent(key, item);
            if (old != null)
                item = old;
        }
        return item;
    }
}
