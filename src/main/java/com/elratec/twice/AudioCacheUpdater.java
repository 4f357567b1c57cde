/*
 * Records one finished download on the IntentService worker thread. The map comes from, in order:
 * the one AudioCacheService shares under the filename, the file read from disk, or a new empty
 * map. The key's path, downloaded flag and DOWNLOADED status are then set, and the file is written
 * through AudioCacheSaver.write.
 */
package com.elratec.twice;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file
 * AUDIO_CACHE_FILENAME (not the active one) and saves it; answers SAVED or
 * ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.example.twice.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is ignored, and no answer is sent.
        if (intent == null || !"com.example.twice.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "SAVED";
        try {
            // A map still shared in memory is updated too, so its next save keeps the change.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            File file = getFileStreamPath(filename);
            if (map == null)
                map = file.exists() ? AudioCacheLoader.read(file) : new AudioCacheMap(null);
            map.setFilePath(key, path);
            map.setDownloaded(key, true);
            // setStatus also calls that map's status listener, if one is set.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(file, map);
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent answer = new Intent("com.example.twice.AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all the request's extras hands AUTOPLAY and AUTOPLAY_INTENT back to the receiver
        // unchanged.
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
