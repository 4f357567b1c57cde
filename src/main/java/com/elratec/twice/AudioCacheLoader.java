/*
 * Runs each request on the IntentService worker thread, one at a time. It resolves the name among
 * the app's private files, parses the file through read, and hands the map to AudioCacheService.
 * The broadcast action ends in the result, and the answer carries the same filename so the
 * receiver can match it to its request.
 */
package com.elratec.twice;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Reads the app's private cache file FILENAME into a map, shares it through
 * AudioCacheService.putCache and answers LOADED, FILE_NOT_FOUND or ERROR
 * with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.example.twice.extra.FILENAME";
    private static final String EXTRA_MERGE = "com.example.twice.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
        // A request without a filename gets no answer at all.
        if (filename == null || filename.length() == 0)
            return;
        String result = "LOADED";
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.putCache(filename, read(file));
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        Intent answer = new Intent("com.example.twice.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, filename);
        // The merge flag is only echoed back to the receiver; nothing here acts on it.
        answer.putExtra(EXTRA_MERGE, intent.getBooleanExtra(EXTRA_MERGE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /** Reads a map written by AudioCacheSaver.write. */
    static AudioCacheMap read(File file) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            // All bytes are gathered before decoding, so a UTF-8 character split across two
            // 8192-byte reads still decodes whole.
            while ((n = in.read(buffer)) > 0)
                bytes.write(buffer, 0, n);
        }
        return AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")));
    }
}
