/*
 * Runs each save on the IntentService worker thread: it takes the map AudioCacheService holds
 * under the name and writes it through write, then broadcasts the result. onCreate moves the
 * service to the foreground before any request is handled. AudioCacheUpdater reuses both write and
 * startInForeground.
 */
package com.elratec.twice;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map that AudioCacheService shares under FILENAME to the
 * app's private file of that name; answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.example.twice.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done in onCreate, so the service is in the foreground before the first request runs.
        startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
        if (filename == null || filename.length() == 0)
            return;
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // A name AudioCacheService no longer holds is reported as ERROR, like any failed
            // write.
            if (map == null)
                throw new IOException("No cache named " + filename);
            write(getFileStreamPath(filename), map);
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent answer = new Intent("com.example.twice.AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /** Writes the map as JSON through a temporary file, so a failed write keeps the old file. */
    static void write(File file, AudioCacheMap map) throws Exception {
        // Example: cache.json is first written to cache.json.tmp, and only a successful rename
        // replaces cache.json.
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(map.toJson().toString().getBytes("UTF-8"));
        }
        // If the rename fails, the temporary file is deleted and the old file stays as it was.
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("Cannot write " + file);
        }
    }

    /**
     * Services started with startForegroundService must go foreground on API 26+:
     * a quiet notification on channel "audio_cache", one id per service class.
     */
    static void startInForeground(Service service) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        String name = service.getString(R.string.audio_manager_notification_channel);
        // The channel is created only the first time; later calls find it and reuse it.
        if (manager.getNotificationChannel("audio_cache") == null)
            manager.createNotificationChannel(new NotificationChannel("audio_cache", name,
                    NotificationManager.IMPORTANCE_LOW));
        // The id comes from the class name's hash, so the saver and the updater each post their
        // own notification.
        service.startForeground(service.getClass().getName().hashCode(),
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setContentTitle(name)
                        .build());
    }
}
