package com.elratec.twice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService keeps a cache map of downloaded audio files for the
 * active cache file.
 * <p>
 *     It starts downloads through {@link FileDownloader} and tracks their
 *     progress, saves and loads cache maps through {@link AudioCacheSaver}
 *     and {@link AudioCacheLoader}, and broadcasts the resulting cache events
 *     locally. Cache maps are shared between service instances by cache
 *     file name.
 * </p>
 */
public class AudioCacheService extends Service implements CacheController {

    /**
     * The downloaded file of a track in the shared cache file, or null when it has none.
     */
    static File getDownloadedFile(String uri) {
        AudioCacheMap shared = getCache("audio_cache.dat");
        File file = shared != null && shared.isCached(uri) ? new File(shared.getFilePath(uri)) : null;
        return file != null && file.isFile() ? file : null;
    }

    /**
     * Returns the cache map for a client with the given filename.
     * @param filename - name of cache file (without path)
     * @return the cache returned or null if not found
     */
    public static AudioCacheMap getCache(String filename) {
        // Cannot handle null parameter or empty filename
        if (filename == null || filename.length() <= 0)
            return null;
        // The table is created by the first putCache; until then no name is found.
        if (caches ==  null)
            return null;
        return caches.get(filename);
    }

    /**
     * If you pass a null cache the value associated with filename
     * will be removed if present. Does nothing if filename is null or empty.
     * @param filename name of the cache to store
     * @param cache the cache or null to remove last entry
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        // Cannot handle null parameter or empty filename
        if (filename == null || filename.length() <= 0)
            return;
        // Initialize hash map if not present
        if (caches == null)
            caches = new ConcurrentHashMap<>();
        // ConcurrentHashMap rejects null values, so a null cache removes the entry instead.
        if (cache != null)
            caches.put(filename, cache);
        else
            caches.remove(filename);
   }

    /**
     * Saves the cache for the active item to disk if it has changed
     * since the last save operation.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // Saves under the active file name; a blank name makes startSaver do nothing.
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Sets the not found flag for the filename when present.
     * Does nothing if the filename is null or empty.
     * @param context context used to open the preferences
     * @param filename name of cache file to mark (without path)
     */
    private static void markNotFound(Context context, String filename) {
        // Cannot handle null parameter or empty filename
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences preferences = context.getSharedPreferences(
                AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
        if (preferences == null)
            return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null)
            return;
        // The key is read by mergeFile to skip files already known to be missing.
        editor.putBoolean("notfound_" + filename, true);
        // apply writes in the background; reads through the same preferences see the flag at once.
        editor.apply();
    }

    /**
     * Kicks off the saving service with the given map.
     * Skip if filename is null or empty or map is null or the
     * given filename is already being saved.
     * @param filename name of cache file (without path)
     * @param map cache map to save
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0)
            return;
        if (map == null)
            return;
        // One save per file name at a time; savingFileName is cleared when the saver reports
        // SAVED, CANCELLED or ERROR for it.
        if (filename.equals(savingFileName))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The saver intent carries only the file name, so the map is stored in the shared table
        // under that name first.
        AudioCacheService.putCache(filename, map);
        intent.putExtra("com.example.twice.extra.FILENAME", filename);
        savingFileName = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Updates class field to point to the correct cache and file name.
     * @param filename - filename of the anticipated cache
     * @param saveCurrent - merge the current cache into the target cache when true
     */
    private void setCurrentFile(String filename, boolean saveCurrent) {
        // An unknown name gets the in-memory map when saveCurrent is set, else a new empty map,
        // published at once; the loaded map takes its entries on LOADED. A known map is wired to
        // this service's listeners.
        AudioCacheMap next = getCache(filename);
        if (next == null) {
            if (!saveCurrent || cache == null)
                cache = new AudioCacheMap(removalListener);
            cache.statusListener = cacheListener;
            putCache(filename, cache);
            // The loader reports LOADED later, which calls this method again for the same name.
            loadFile(filename);
        } else {
            next.removalListener = removalListener;
            next.statusListener = cacheListener;
            // Merge the current cache into the target
            if (saveCurrent && cache != null && next != cache) {
                next.merge(cache);
            }
            cache = next;
        }
        // Set here, before the loader's broadcast arrives, because the LOADED handler only accepts
        // the active file name.
        currentFileName = filename;
    }

    /**
     * Receives notifications from AudioCacheSaver.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.twice.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Audio cache has been saved for current audio cache file
                String filename = intent.getStringExtra("com.example.twice.extra.FILENAME");
                // Results for any file other than the one being saved are ignored.
                if (filename == null || !filename.equals(savingFileName))
                    return;
                // A change made while the saver wrote still counts as unsaved
                lastSaveTime = saveStartTime;
                broadcastSaved(filename);
                savingFileName = "";
                // If another file is queued load it
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    // A load queued during the save starts once the save is over, whatever its
                    // outcome.
                    loadFile(queuedFileName);
                    queuedFileName = "";
                }
            } else if ("com.example.twice.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Audio cache save has been cancelled for current audio cache file
                String filename = intent.getStringExtra("com.example.twice.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName))
                    return;
                broadcastCancelled(filename);
                savingFileName = "";
                // If another file is queued load it
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    loadFile(queuedFileName);
                    queuedFileName = "";
                }
            } else if ("com.example.twice.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // An error occurred saving the audio cache for the current audio cache file
                String filename = intent.getStringExtra("com.example.twice.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName))
                    return;
                broadcastError();
                savingFileName = "";
                // If another file is queued load it
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    loadFile(queuedFileName);
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Receives notifications from AudioCacheLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean mergeAndDelete = false;
            if ("com.example.twice.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.twice.extra.FILENAME");
                if (filename == null || filename.length() <= 0)
                    return;
                // Merge loads are started by mergeFile, which does not set loadingFileName, so
                // these results are not matched against it.
                mergeAndDelete = intent.getBooleanExtra("com.example.twice.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Merge the loaded cache into the active cache and delete its file
                    boolean deleted = false;
                    // A file with the active name is not merged into itself.
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                        AudioCacheMap map = getCache(filename);
                        if (map != null) {
                            if (map != null) {
                                map.removalListener = removalListener;
                                map.statusListener = cacheListener;
                                // Merge the current cache into the loaded one
                                if (map != cache && cache != null) {
                                    // Active entries go into the loaded map rather than the
                                    // reverse, because the loaded map becomes the active one
                                    // below.
                                    map.merge(cache);
                                }
                                cache = map;
                                // The merged map is stored under the current file name, so the
                                // next save of the current file includes the merged entries.
                                putCache(currentFileName, cache);
                            }
                            File file = getFileStreamPath(filename);
                            String filePath = file.getAbsolutePath();
                            if (file.exists()) {
                                // Delete the merged cache file; the result is not used
                                final FileDeleter fileDeleter = new FileDeleter(success -> {
                                });
                                fileDeleter.execute(filePath);
                            }
                            // Once marked, mergeFile no longer requests this file.
                            markNotFound(AudioCacheService.this, filename);
                            // Remove the cache after the merge and delete
                            if (filename != null && filename.length() > 0 && caches != null)
                                caches.remove(filename);
                            deleted = true;
                        }
                    }
                    if (deleted) {
                        // Marks the cache as changed so hasUnsavedChanges reports the merged
                        // result as unsaved.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // Skip if we've not requested this file; its name may be loaded again
                    if (!filename.equals(currentFileName)) {
                        if (filename.equals(loadingFileName))
                            loadingFileName = "";
                        return;
                    }
                    // If the shared table now holds a different map for this name, the active
                    // entries are merged into it before it becomes active.
                    setCurrentFile(filename, true);
                    // If the current file was the queued up item, then clear queue
                    if (filename.equals(queuedFileName))
                        queuedFileName = "";
                    // Something changed so broadcast updates
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    // Allow receiver to handle another request
                    loadingFileName = "";
                }
            } else if ("com.example.twice.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.twice.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFileName))
                    return;
                broadcastCancelled(filename);
                // Allow receiver to handle another request
                loadingFileName = "";
            } else if ("com.example.twice.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.twice.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("com.example.twice.extra.MERGE_AND_DELETE", false);
                // A missing merge file is only recorded; no error is broadcast and loadingFileName
                // is left unchanged.
                if (mergeAndDelete) {
                    // The file to merge does not exist
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // Skip if we've not requested this file
                    if (filename == null || !filename.equals(loadingFileName))
                        return;
                    broadcastError();
                    // Allow receiver to handle another request
                    loadingFileName = "";
                }
            } else if ("com.example.twice.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.twice.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("com.example.twice.extra.MERGE_AND_DELETE", false);
                // Errors while merging are ignored
                if (!mergeAndDelete) {
                    // Skip if we've not requested this file
                    if (filename == null || !filename.equals(loadingFileName))
                        return;
                    broadcastError();
                    // Allow receiver to handle another request
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Receives notifications from AudioCacheUpdater.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.twice.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Got a saved for active audio cache
                String key = intent.getStringExtra("com.example.twice.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                String pathname = intent.getStringExtra("com.example.twice.extra.PATH");
                // Launch the playback if requested
                boolean autoPlay = intent.getBooleanExtra("com.example.twice.extra.AUTOPLAY", false);
                if (autoPlay) {
                    // The PendingIntent arrives with the extras copied from the downloader's
                    // broadcast; a cancelled one is ignored.
                    PendingIntent playIntent = intent.getParcelableExtra("com.example.twice.extra.AUTOPLAY_INTENT");
                    if (playIntent != null) {
                        try {
                            playIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }
                // Downloads handed to AudioCacheUpdater stay pending until it reports back; only
                // then does the active count drop.
                if (isPending(key)) {
                    removePending(key);
                    broadcastDownloaded(key, pathname);
                    // Download is completed
                    decrementActive();
                } else {
                    // Clients are told about the download even when it was not pending here.
                    broadcastDownloaded(key, pathname);
                }
            } else if ("com.example.twice.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.twice.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                // Cancel and error results only release the pending mark and the count; clients
                // are not told.
                if (isPending(key)) {
                    removePending(key);
                    // Download is completed
                    decrementActive();
                }
            } else if ("com.example.twice.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Couldn't copy updates to the active cache
                String key = intent.getStringExtra("com.example.twice.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                // Update key is no longer pending
                if (isPending(key)) {
                    removePending(key);
                    // Download is complete
                    decrementActive();
                }
            }
        }
    }

    /**
     * Listens for downloads with on-going progress, failure or completion,
     * then updates the cache map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.example.twice.extra.AUDIO_CACHE_FILENAME");
            // A download tagged with another cache file still updates the active map when that map
            // has an entry for the key; otherwise most events for it are ignored.
            boolean isActive = (filename != null && filename.equals(currentFileName));
            if ("com.example.twice.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Record progress if cache has asked for this download
                String key = intent.getStringExtra("com.example.twice.extra.FROM_URI");
                if (key == null || key.length() <= 0)
                    return;
                if (!isActive && !cache.hasEntry(key))
                    return;
                String pathToFile = intent.getStringExtra("com.example.twice.extra.TO_PATH");
                // Track the in-progress download
                cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                // The pending mark lets later completion events lower the active count; adding a
                // key twice keeps one entry.
                addPending(key);
                broadcastDownloading(key, pathToFile);
            }
            if ("com.example.twice.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.example.twice.extra.FROM_URI");
                if (key == null || key.length() <= 0)
                    return;
                // Events for the active file are taken even when the map has no entry for the key.
                if (isActive || cache.hasEntry(key)) {
                    String pathToFile = intent.getStringExtra("com.example.twice.extra.TO_PATH");
                    cache.setDownloaded(key, true);
                    cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                    // Launch the playback if requested
                    boolean autoPlay = intent.getBooleanExtra("com.example.twice.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.example.twice.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Only count the download as finished for the active file or a pending key
                    boolean decrement = isActive || isPending(key);
                    removePending(key);
                    broadcastDownloaded(key, pathToFile);
                    if (decrement) {
                        decrementActive();
                    }
                }
                // A download for another cache file is handed to AudioCacheUpdater
                if (!isActive) {
                    String toPath = intent.getStringExtra("com.example.twice.extra.TO_PATH");
                    if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && toPath != null && !toPath.isEmpty()) {
                        Intent serviceIntent = new Intent("com.example.twice.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                            serviceIntent.putExtras(intent.getExtras());
                        serviceIntent.putExtra("com.example.twice.extra.AUDIO_CACHE_FILENAME", filename);
                        serviceIntent.putExtra("com.example.twice.extra.KEY", key);
                        serviceIntent.putExtra("com.example.twice.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                    }
                }
            }
            if ("com.example.twice.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.example.twice.extra.FROM_URI");
                if (key == null || key.length() <= 0)
                    return;
                if (!isActive && !cache.hasEntry(key))
                    return;
                long bytes = intent.getLongExtra("com.example.twice.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.example.twice.extra.TOTAL_BYTES", 0);
                String pathToFile = intent.getStringExtra("com.example.twice.extra.TO_PATH");
                String filenameOnly = "";
                // Filename only for display as notification text
                if (pathToFile != null) {
                    filenameOnly = pathToFile;
                    // Example: "/files/audio/clip.mp3" gives "clip.mp3". A backslash is only
                    // looked for when there is no slash, and a path with neither is shown whole.
                    int ix = pathToFile.lastIndexOf('/');
                    if (ix < 0)
                        ix = pathToFile.lastIndexOf('\\');
                    if (ix >= 0)
                        filenameOnly = filenameOnly.substring(ix + 1);
                }
                // Show progress as part of the active download notification
                NotificationCompat.Builder builder = getNotificationBuilder();
                // When the size extras are missing both values are 0 and no progress bar is shown.
                Notification notification = builder
                        .setContentText(filenameOnly)
                        .setProgress((int) total, (int) bytes, false)
                        .build();
                // Uses the same id as startForeground in download, so this replaces the content of
                // the foreground notification.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            if ("com.example.twice.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Cancel request can be ignored if not interested
                String key = intent.getStringExtra("com.example.twice.extra.FROM_URI");
                if (key == null || key.length() <= 0)
                    return;
                if (!isActive && !cache.hasEntry(key))
                    return;
                cache.setStatus(key, CacheItem.Status.CANCELLED);
                // A cancel ends the download's share of the active count only for the active file
                // or a key still pending.
                if (isActive || isPending(key)) {
                    removePending(key);
                    // Download is completed
                    decrementActive();
                }
            }
            if ("com.example.twice.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.twice.extra.FROM_URI");
                if (key == null || key.length() <= 0)
                    return;
                if (!isActive && !cache.hasEntry(key))
                    return;
                cache.setStatus(key, CacheItem.Status.ERROR);
                // A non-empty message from the downloader is passed on in the FILE extra; without
                // one the general error with an empty FILE is sent.
                String errorMessage = intent.getStringExtra("com.example.twice.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.example.twice.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.example.twice.extra.FILE", errorMessage);
                    broadcastManager.sendBroadcast(errorIntent);
                } else {
                    AudioCacheService.this.broadcastError();
                }
                if (isActive || isPending(key)) {
                    removePending(key);
                    // Download is completed
                    decrementActive();
                }
            }
        }
    }

    /**
     * Receives results from AudioCacheSaver.
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Receives results from AudioCacheLoader.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Receives results from AudioCacheUpdater.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Receives download events from FileDownloader.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Controls notifications
     */
    private NotificationManager notificationManager;

    /**
     * Builder to adapt notifications.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Local broadcast manager used to send and receive cache events.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Binder for interacting with the service locally.
     * @param intent binding intent
     * @return local binder for this service
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Cache listener listens to the cache's notifications
     * concerning the status of cache items for its active audio cache.
     */
    private CacheController.StatusListener cacheListener = new CacheController.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // Remember the last time the cache changed from downloads or otherwise
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            // Pass update status to clients
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Cache maps shared between service instances, keyed by cache file name.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Broadcasts the result of deleting a file removed from the cache.
     */
    private AudioCacheMap.RemovalListener removalListener = new AudioCacheMap.RemovalListener() {
        @Override
        public void onRemoved(String key, String path, boolean deleted) {
            // A failed delete is reported with a message naming the path.
            if (deleted)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Cache map for the active audio file.
     */
    AudioCacheMap cache = new AudioCacheMap(removalListener);

    /**
     * Optional status listener if needed.
     */
    private CacheController.StatusListener statusListener;

    /**
     * Sets up the notification channel, the active cache and the
     * broadcast receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Set up local notifications for broadcast events
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtil.init(this);
        AudioCacheMap.init(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels are required on Android 8.0 and higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            // This channel id must match the one used by getNotificationBuilder.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    channelName, importance);
            channel.setLockscreenVisibility (Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Initialize listener
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(removalListener);
        // The check above also replaces the shared EMPTY map with one this service can change.
        cache.statusListener = cacheListener;
        // Register for file downloader messaging after initializing current list
        if (downloaderReceiver == null) {
            // The active map and its listener are set above before registering, since
            // FileDownloaderReceiver calls cache methods without a null check.
            IntentFilter intentFilter = new IntentFilter("com.example.twice.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.twice.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.twice.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.twice.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.twice.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        // Register for saver messaging
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.twice.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.twice.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.twice.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFileName = "";
            }
        }
        // Register for loader messaging
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.twice.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.twice.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.twice.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.twice.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        // Register for messages from AudioCacheUpdater
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.twice.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.twice.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.twice.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Unregisters the receivers, saves pending changes and releases
     * the active cache.
     */
    @Override
    public void onDestroy() {
        // Unregister receiver for downloader broadcasts
        if (downloaderReceiver != null) {
            // Receivers are unregistered before cache is set to null at the end, since their
            // handlers use cache without a null check.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared so the final saveIfChanged below is not skipped by the in-progress check in
            // startSaver.
            savingFileName = "";
        }
        // Unregister receiver for loader broadcasts
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        // Unregister receiver for updater broadcast
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save the active cache if it has unsaved changes
        saveIfChanged();
        // Drop the active cache and its listeners
        if (cache != null) {
            cache.statusListener = null;
            cache.removalListener = null;
        }
        // Cleared only after saveIfChanged, because startSaver does nothing with a null map.
        cache = null;
        super.onDestroy();
    }

    /**
     * Handles the service actions given by the intent.
     *
     * @param intent The Intent supplied to {@link android.content.Context#startService}.
     * @param flags Additional data about this start request.
     * @param startId A unique integer representing this specific request to start.
     *
     * @return {@link #START_NOT_STICKY}
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if ("com.example.twice.AudioCache.action.START".equals(action)) {
            // Nothing to do at start up
            return START_NOT_STICKY;
        } else if ("com.example.twice.AudioCache.action.SAVE_CACHE".equals(action)) {
            // Save a cache based on filename or current cache location
            String filename = intent.getStringExtra("com.example.twice.extra.FILENAME");
            // A blank or missing name falls back to the active file; if both are blank startSaver
            // does nothing.
            if ((filename == null || filename.length() == 0) && currentFileName != null
                    && currentFileName.length() > 0)
                filename = currentFileName;
            // When set, the save happens only if a change was recorded after the last completed
            // save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.twice.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged) {
                if (hasUnsavedChanges())
                    saveCache(filename);
            } else {
                saveCache(filename);
            }
        } else if ("com.example.twice.AudioCache.action.LOAD_CACHE".equals(action)) {
            // Load a cache based on the filename or current cache location
            String filename = intent.getStringExtra("com.example.twice.extra.FILENAME");
            // Same fallback to the active file; a blank result makes loadFile do nothing.
            if ((filename == null || filename.length() == 0) && currentFileName != null
                    && currentFileName.length() > 0)
                filename = currentFileName;
            loadFile(filename);
        } else if ("com.example.twice.AudioCache.action.SET_ITEM".equals(action)) {
            // Nothing to do for this action
        } else if ("com.example.twice.AudioCache.action.DOWNLOAD".equals(action)) {
            String key = intent.getStringExtra("com.example.twice.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.twice.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.twice.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.twice.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, autoplayIntent);
        } else if ("com.example.twice.AudioCache.action.DELETE".equals(action)) {
            // Delete item based on key
            String key = intent.getStringExtra("com.example.twice.extra.FROM_URI");
            deleteCachedFile(key);
        }
        // Tell the system to not restart if terminated
        return START_NOT_STICKY;
    }

    /**
     * Callback for when the service has been unbound from a client.
     *
     * @param intent The Intent that was used to bind to this service.
     *
     * @return true so that {@link #onRebind} is called when new clients bind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Name of the active cache file. Blank if none.
     */
    private String currentFileName = "";

    /**
     * Returns a cached item by key.
     *
     * @param key cache key for of the item to pull from cache.
     *
     * @return the entry found or an empty item
     */
    public final CacheItem getItem(String key) {
        // cache is null only after onDestroy; these accessors then return empty results.
        if (cache != null)
            return cache.getItem(key);
        else
            return CacheItem.empty();
    }

    /**
     * Returns true when the cache has an entry for the key.
     *
     * @param key cache key of the item
     *
     * @return true when an entry exists, otherwise false
     */
    public final boolean hasEntry(String key) {
        if (cache != null)
            return cache.hasEntry(key);
        else
            return false;
    }

    /**
     * Returns true when the given item has been downloaded.
     *
     * @param key cache key for of the item cached
     * @return true when downloaded or false if not or key does not exist
     */
    public final boolean isCached(String key) {
        if (cache != null)
            return cache.isCached(key);
        else
            return false;
    }

    /**
     * Maps a key to the file path within the cache.
     *
     * @param key identifier from another list
     * @return path to the file in the cache
     */
    public final String getFilePath(String key) {
        if (cache != null)
            return cache.getFilePath(key);
        else
            return "";
    }

    /**
     * Changes the cache item status for the given key.
     *
     * @param key entry id, tag or other key
     * @param value status to be stored
     */
    public final void setStatus(String key, CacheItem.Status value) {
        if (cache != null)
            cache.setStatus(key, value);
    }

    /**
     * Changes the cache item progress for the given key.
     *
     * @param key entry id or tag
     * @param value progress
     */
    public final void setProgress(String key, int value) {
        if (cache != null)
            cache.setProgress(key, value);
    }

    /**
     * Changes the cache item downloaded flag for the given key.
     *
     * @param key entry id or tag
     * @param value true if file downloaded. False otherwise.
     */
    public final void setDownloaded(String key, boolean value) {
        if (cache != null)
            cache.setDownloaded(key, value);
    }

    /**
     * Makes the given cache file the active one. When another file is active
     * its cache is stored and saved first.
     * @param filename - cache filename without path portion
     */
    public final void selectFile(String filename) {
        // Cannot handle empty filename
        if (filename.length() <= 0)
            return;
        // Callers must pass a non-null name; the length check above throws on null.
        if (cache != null) {
            if (filename.equals(currentFileName))
                return;
            // With no active file, the in-memory entries go into the new file's map.
            if (currentFileName == null || currentFileName.length() <= 0) {
                // No current file, keep the in-memory cache for the new file
                setCurrentFile(filename, true);
                return;
            }
            // The outgoing cache is stored and saved under its own name, and setCurrentFile below
            // is told not to merge it into the next file.
            putCache(currentFileName, cache);
            saveCache(currentFileName);
        }
        setCurrentFile(filename, false);
    }

    /**
     * Asks AudioCacheLoader to load the given cache file, merge it into the
     * active cache and delete it. Skipped when the file was marked as not
     * found or is the active file.
     * @param filename - cache filename without path portion
     */
    public final void mergeFile(String filename) {
        // Cannot handle empty filename
        if (filename.length() <= 0)
            return;
        boolean notFound = false;
        // Same preferences file and key as markNotFound; a file marked there is not requested
        // here.
        SharedPreferences preferences = getSharedPreferences(
                AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
        if (preferences != null)
            notFound = preferences.getBoolean("notfound_" + filename, false);
        if (!notFound && !filename.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.twice.extra.FILENAME", filename);
            intent.putExtra("com.example.twice.extra.MERGE_AND_DELETE", true);
            // Results arrive at AudioCacheLoaderReceiver with MERGE_AND_DELETE set.
            startService(intent);
        }
    }

    /**
     * Saves the active in-memory cache to the given file.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Keys of downloads that are still in progress.
     */
    private Set<String> pendingFiles;

    /**
     * Returns true when the given item to download already has a pending
     * download.
     *
     * @param key cache key of the item.
     * @return true when a download is pending, otherwise false.
     */
    final boolean isPending(String key) {
        return pendingFiles != null && key != null && pendingFiles.contains(key);
    }

    /**
     * Records a pending download to avoid duplicate requests.
     */
    private void addPending(String key) {
        // The set is created on demand and dropped when empty, so isPending must handle a null
        // set.
        if (pendingFiles == null)
            pendingFiles = new ArraySet<>();
        pendingFiles.add(key);
    }

    /**
     * Removes a pending download item when complete (either success or failure).
     */
    private void removePending(String key) {
        if (pendingFiles != null) {
            pendingFiles.remove(key);
            if (pendingFiles.isEmpty())
                pendingFiles = null;
        }
    }

    /**
     * Number of downloads that keep the service in the foreground.
     */
    private int activeDownloads;

    /**
     * Decrements the downloads count.
     */
    private void decrementActive() {
        // Paired with the increment in download; the count is clamped at zero so extra completion
        // events cannot drive it negative.
        activeDownloads--;
        /*
         Remove notification when this is the last download pending.
         */
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            // When the last download ends, pending changes are saved and the foreground
            // notification is removed.
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Downloads the given URI to its cache file.
     * <p>
     * Will not initiate duplicate downloads. Returns true when the given uri
     * is already pending, already in the cache or a download was started.
     * Returns false when the request could not be made.
     * </p>
     * @param uri location of the file to download
     * @return true when pending, cached or started, otherwise false
     */
    public final boolean download(String uri, final boolean overwrite,
                            final boolean autoplay, final PendingIntent autoplayIntent) {
        // Do nothing if the same download is pending
        if (isPending(uri))
            return true;
        NotificationCompat.Builder builder = getNotificationBuilder();
        String content = "";
        Notification notification = builder.setContentText(content).build();
        // Every call that is not already pending raises the count and enters the foreground with
        // the shared download notification; decrementActive lowers it as downloads end, or when none starts.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        // A null or empty uri, or no active map, falls through to return false.
        if (cache != null && uri != null && uri.length() > 0) {
            // Already in cache? Mark it ready and tell the receivers
            if (!overwrite) {
                // With overwrite set this check is skipped and the file is downloaded again.
                if (cache.isCached(uri)) {
                    String path = cache.getFilePath(uri);
                    final File file = new File(path);
                    // The cached flag alone is not enough; a file missing on disk leads to a new
                    // download.
                    if (file.exists()) {
                        cache.setStatus(uri, CacheItem.Status.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.example.twice.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.example.twice.extra.FROM_URI", uri);
                        intent.putExtra("com.example.twice.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(intent);
                        decrementActive();
                        return true;
                    }
                }
            }
            // Without a network nothing is queued and false is returned.
            if (NetworkUtil.isConnected()) {
                cache.setStatus(uri, CacheItem.Status.QUEUED);
                File file = new File(cache.getDirectory());
                // The cache directory must exist before the destination path is used; the result
                // of mkdirs is not checked.
                file.mkdirs();
                String tmpPath = cache.createFilePath(uri);
                cache.setFilePath(uri, tmpPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.twice.extra.FROM_URI", uri);
                // The downloader is given the path as stored in the map.
                tmpPath = cache.getFilePath(uri);
                intent.putExtra("com.example.twice.extra.TO_PATH", tmpPath);
                intent.putExtra("com.example.twice.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.twice.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file active now, so the receiver can later tell
                // whether the result belongs to the active cache or must be handed to
                // AudioCacheUpdater.
                intent.putExtra("com.example.twice.extra.AUDIO_CACHE_FILENAME", currentFileName);
                long timestamp = System.currentTimeMillis();
                intent.putExtra("com.example.twice.extra.TIMESTAMP", timestamp);
                if (autoplayIntent != null)
                    intent.putExtra("com.example.twice.extra.AUTOPLAY_INTENT", autoplayIntent);
                // Always false for the downloader; the overwrite parameter only decides whether
                // the already-cached check above runs.
                intent.putExtra("com.example.twice.extra.OVERWRITE", false);
                // Reject HTML responses
                ArrayList<String> unacceptable = new ArrayList<>();
                // A response with this MIME type is rejected rather than stored as audio.
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.example.twice.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                /*
                Track pending downloads to avoid multi-requests.
                 */
                addPending(uri);
                return true;
            }
        }
        decrementActive();
        return false;
    }

    /**
     * Deletes the cached file of the given key in the background and
     * updates the model.
     * @param key tag or identifier which is mapped to a file
     * @return true if can start deletion otherwise false
     */
    public final boolean deleteCachedFile(final String key) {
        if (cache != null && key != null && key.length() > 0) {
            // Deletion is refused while NetworkUtil reports no network.
            if (NetworkUtil.isConnected() == false)
                return false;
            // Only delete if file is in cache
            if (cache.isCached(key) == false)
                return false;
            final String path = cache.getFilePath(key);
            // An empty path leaves the entry untouched but still returns true.
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    final AudioCacheMap map = cache;
                    FileDeleter.DeleteCallback deleteCallback = new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean deleted) {
                            // Runs when FileDeleter finishes, on the map that held the file.
                            if (deleted) {
                                map.setDownloaded(key, false);
                                map.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else {
                                // If the delete fails indicate error and do nothing
                                String message = getString(R.string.unable_to_delete_file, path);
                                broadcastErrorMessage(key, message);
                            }
                        }
                    };
                    FileDeleter fileDeleter = new FileDeleter(deleteCallback);
                    fileDeleter.execute(path);
                } else {
                    // File does not exist so try to clear cache status
                    cache.setDownloaded(key, false);
                    cache.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Cancels a queued or running download.
     * @param key tag or identifier which is mapped to a file
     */
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.Status status = cache.getStatus(key);
            // Only queued or running downloads are cancelled; the outcome returns as the
            // downloader's CANCELLED broadcast.
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.example.twice.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.twice.extra.FROM_URI", key);
                long timestamp = System.currentTimeMillis();
                intent.putExtra("com.example.twice.extra.TIMESTAMP", timestamp);
                // Same tag as in download, so the CANCELLED event can be matched to the active
                // file.
                intent.putExtra("com.example.twice.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Downloads a single file into the active cache without overwrite
     * or autoplay.
     * @param key tag or identifier which maps to a file
     * @return true if pending, cached or started, otherwise false
     */
    public final boolean downloadFile(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns the builder for the download notification, creating it on first use.
     *
     * @return notification builder
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // One builder is reused, so content text set for progress stays until download resets it
        // to an empty string.
        if (notificationBuilder == null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
            notificationBuilder = builder;
        }
        return notificationBuilder;
    }

    /**
     * Start time of the last completed save.
     */
    private long lastSaveTime;

    /**
     * Start time of the save in progress.
     */
    private long saveStartTime;

    /**
     * Time of the last change to the cache.
     */
    private long lastChangeTime;

    /**
     * Returns true when the cache has unsaved changes
     *
     * @return true when unsaved changes present - otherwise false
     */
    private boolean hasUnsavedChanges() {
        // Both times start at 0, so a new service reports no changes until one is recorded.
        // Example: a change at 5000 ms after a save that started at 4000 ms gives true.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Name of the cache file being saved, empty if none.
     */
    private String savingFileName;

    /**
     * Name of the cache file being loaded, empty if none.
     */
    private String loadingFileName;

    /**
     * Cache file to load once the current save finishes, empty if none.
     */
    private String queuedFileName = "";

    /**
     * Notifies recipient that there have been changes to a
     * particular entry.
     */
    final void broadcastStatusChange(String filename, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.example.twice.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.twice.extra.STATUS", status.name());
        intent.putExtra("com.example.twice.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Notifies recipient that a download has started.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.twice.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.twice.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.twice.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Notifies recipient that its audio cache is saved and provides name of
     * file saved to.
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.twice.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.twice.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Notifies recipient that a save or load of its audio cache stopped and
     * provides name of the file.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.twice.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.twice.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Notifies recipient that a download has completed.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.twice.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.twice.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.twice.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Notifies recipient that a cached file has been deleted.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.twice.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.twice.extra.FROM_URI", key);
        intent.putExtra("com.example.twice.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Signals that an error has occurred with no particular filename
     * and a general message is appropriate.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.twice.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.twice.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Notifies recipient that there has been an error for the particular
     * file with the given message.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.twice.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.twice.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.twice.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Notifies recipient that its audio cache is loaded and provides name of
     * the file loaded.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.twice.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.twice.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts the AudioCacheLoader service if not already processing the given
     * filename. Does nothing if the filename is empty or null.
     * @param filename name of cache file (without path)
     */
    final void loadFile(String filename) {
        // Cannot handle null parameter or empty filename
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFileName))
            return;
        // A second request for the name already loading is skipped until the loader reports
        // LOADED, CANCELLED or an error.
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.twice.extra.FILENAME", filename);
        loadingFileName = filename;
        startService(intent);
        // Loading the queued file directly also clears the queue.
        if (filename.equals(queuedFileName))
            queuedFileName = "";
    }
}
