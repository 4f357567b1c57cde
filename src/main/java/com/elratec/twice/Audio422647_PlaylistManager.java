/*
 * Loads, expands and saves playlists on an IntentService worker thread, and reports each stage
 * through local broadcasts. Each stage is also recorded as a PlaylistStatus, both in a field and
 * in private shared preferences. onHandleIntent dispatches on the action: LOAD reads a file
 * through a PlaylistLoader and checks its age, EXPAND rebuilds the last playlist with track arrays
 * taken from resource ids and can then save it, and SAVE writes the last playlist. The static
 * lastPlaylist links these steps, so EXPAND and SAVE depend on an earlier successful LOAD or a
 * setLastPlaylist call. Cancellation arrives through onStartCommand, which marks the current
 * loader or expander, and the static readers let other components poll progress from the stored
 * status.
 */
package com.elratec.twice;

import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio422647_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX   = "com.example.twice.Audio422647.PlaylistManager.";
    private static final String ACTION_LOAD     = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE     = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND   = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL   = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED        = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED    = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED      = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED         = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR                  = ACTION_PREFIX + "broadcast.ERROR";

    // extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX                      = "com.example.twice.PlaylistManager.";
    private static final String EXTRA_PLAYLIST_ID                 = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID                = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID               = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID         = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID          = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME            = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS               = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    // name of the shared preferences holding the status
    private static final String PREFS_NAME = "com.example.twice.Audio422647.PlaylistManager";

    /**
     * Shared by every instance of the service. A successful load, a successful expand or
     * setLastPlaylist sets it; EXPAND and SAVE read it as their input.
     */
    private static Playlist lastPlaylist = null;
    /**
     * Mirrors the last value passed to setStatus. It is volatile because onHandleIntent writes it
     * on the worker thread, while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save, so that onStartCommand and onDestroy can mark
     * it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    /**
     * Keeps the expander from the most recent EXPAND, including one that has finished. A later
     * LOAD therefore still checks its cancelled state.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a CANCEL start command sets this, and nothing in the class clears it. It stays true for
     * the rest of this service instance's life.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;


    public Audio422647_PlaylistManager() {
        // Set the thread label
        super("Audio422647_PlaylistManager");
    }

    static Intent createLoadIntent(
            android.content.Context context,
            String filePathAndName) {
        // The max age of 0 disables the age check in loadPlaylist. When the extra is absent,
        // onHandleIntent falls back to 86400000 ms, which is one day.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio422647_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filePathAndName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a Playlist file.
     *
     * @param fileName the name of the playlist file
     * @param maxAgePlaylist the maximum age in msecs of the playlist (0 - no max)
     * @return the loaded Playlist or null if the Playlist was not loaded
     */
    private Playlist loadPlaylist(String fileName, long maxAgePlaylist) {
        Playlist playlist = null;
        // A fresh loader is stored in the field before loading so that a cancel arriving during
        // load can reach it.
        fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
            try {
                // The time is taken before loading, so the time spent in load does not count
                // toward the playlist's age.
                long currentTimeMillis = System.currentTimeMillis();
                fileStore.load(this,fileName);
                // If the load was cancelled or interrupted, no status is set here, so the caller's
                // LOADING status stays in place and null is returned.
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    long agePlaylist = currentTimeMillis - fileStore.timestamp;
                    // Worked example: with a max age of 86400000 and a file timestamp 90000000 ms
                    // before the start time, the age exceeds the limit, so the status becomes
                    // STALE and null is returned. A timestamp later than the start time gives a
                    // negative age, which is also STALE unless the max age is 0 or less.
                    if (maxAgePlaylist <= 0 || (agePlaylist >= 0 && agePlaylist <= maxAgePlaylist)) {
                        // Only this fresh branch produces a playlist and notifies AudioService.
                        playlist = fileStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Works on the persisted value, so it can be called from any component. It returns UNKNOWN
     * when nothing has been stored. valueOf throws IllegalArgumentException if the stored text is
     * not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(android.content.ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        android.content.SharedPreferences sharedPreferences
            = context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty file name is rejected before any loader is created.
        // broadcastError leaves out the file-name extra when it is null.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            // SAVING is what onDestroy checks, and it then leaves the loader untouched so the
            // write is not interrupted.
            setStatus(PlaylistStatus.SAVING);

            // This loader is built around the given playlist for writing, and it replaces any
            // loader left over from a load.
            fileStore = new Playlist.PlaylistLoader(playlist);
            if (fileStore != null) {
                try {
                    fileStore.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    android.content.Intent popupIntent = new android.content.Intent();
                    popupIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    popupIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    popupIntent.putExtra(EXTRA_FILENAME, fileName);
                    // Sent only after SAVED has been committed, so a receiver that calls
                    // readStatus sees SAVED.
                    broadcastManager.sendBroadcast(popupIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * The field is set first, then persisted with commit, which writes synchronously. After this
     * returns, readStatus in any component reads the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        android.content.SharedPreferences sharedPreferences
                = getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so each caller sets the failing status before
     * calling this method.
     */
    private void broadcastError(String filename, String playlistId) {
        android.content.Intent popupIntent = new android.content.Intent();
        popupIntent.setAction(BROADCAST_ERROR);
        popupIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // Receivers get the status name as a string, which matches what readStatus stores and
        // parses.
        popupIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            popupIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            popupIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(popupIntent);
    }

    static Playlist getLastPlaylist() { return lastPlaylist; }

    /**
     * Check if expanding is taking place
     * @param context the activity context to retrieve the status settings and compare
     * @return the expansion status
     */
    static boolean isExpanding(android.content.ContextWrapper context) {
        // This reads the persisted value, so it reflects the service's progress even when called
        // outside the service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Check if loading or expanding is taking place
     * @param context the activity context to retrieve the status settings and compare
     * @return the loading or expansion status
     */
    static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING ;
    }

    /**
     * Check if saving or expanding is taking place
     * @param context the activity context to retrieve the status settings and compare
     * @return the saving or expansion status
     */
    static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING ;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must exist before onHandleIntent runs;
        // the service lifecycle calls onCreate first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel ongoing loading
        if (status != PlaylistStatus.SAVING
                && fileStore != null
                && (fileStore.isRunning() || fileStore.isPending())) {
            fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;  // actual cancel
        }
        // cancel ongoing expanding
        if (expander != null
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the file name is checked. Pollers therefore see
                // LOADING even for a request that fails validation right away.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgePlaylist = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgePlaylist);
                    // Because && binds tighter than ||, this reads: cancelled flag, or loader
                    // cancelled, or expander cancelled. The expander test can come from an earlier
                    // EXPAND, since that field is never cleared.
                    if ((cancelled) || (fileStore != null) && fileStore.isCancelled()
                            || (expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                android.content.Intent popupIntent = new android.content.Intent();
                                popupIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                popupIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                                // Storing the result here is what lets later EXPAND and SAVE
                                // requests work on this playlist.
                                lastPlaylist = playlist; // report always
                                popupIntent.putExtra(EXTRA_FILENAME, fileName);
                                popupIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(popupIntent);
                            }
                        } else {
                            // This is reached when loadPlaylist returned null without a
                            // cancellation, for example a stale or missing file.
                            android.content.Intent popupIntent = new android.content.Intent();
                            popupIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            popupIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Here the status is STALE, NOT_FOUND or ERROR_LOADING, or still
                            // LOADING if load stopped early.
                            popupIntent.putExtra(EXTRA_STATUS, status.name());
                            popupIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(popupIntent);
                        }
                    }
                } else {
                    // A null or empty file name ends the load at once with ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND always starts from lastPlaylist, so it needs a prior successful load or a
                // setLastPlaylist call.
                setStatus(PlaylistStatus.EXPANDING);
                playlist = lastPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // A missing id extra leaves 0, and getStringArray rejects 0 by throwing
                    // Resources.NotFoundException.
                    final int FILES_RES_ID =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int TITLES_RES_ID =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int DESCRIPTIONS_RES_ID =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int TRACK_TYPES_RES_ID =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filenameToSave =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string is excluded here. A null file name with the flag set
                    // passes this check, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filenameToSave)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion begins ends the request here, and no
                    // expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander is stored in the field before tracks are added, so
                            // a cancel during addTracks can reach it. The playlist's metadata is
                            // copied so the rebuilt playlist keeps it.
                            expander = new Playlist.PlaylistExpander(playlist.id,playlist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(FILES_RES_ID);
                                final String[] titles = resources.getStringArray(TITLES_RES_ID);
                                final String[] descriptions = resources.getStringArray(DESCRIPTIONS_RES_ID);
                                final String[] trackTypes = resources.getStringArray(TRACK_TYPES_RES_ID);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.notes = playlist.notes;
                                // The four arrays are passed together in the order files, titles,
                                // descriptions, track types, and build returns the new playlist
                                // that replaces the loaded one.
                                playlist = expander.addTracks(files,titles,descriptions,trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // Cancellation is checked again after build, because a cancel may have arrived
                    // while tracks were being added.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if ((playlist != null)) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            android.content.Intent popupIntent = new android.content.Intent();
                            popupIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            popupIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later SAVE
                            // writes the expanded form.
                            lastPlaylist = playlist; // report always
                            popupIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(popupIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the stored status moves
                        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filenameToSave);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a last playlist there is no id to report, so the error broadcast
                    // carries neither id nor file name.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist. An invalid request still moves
                // to ERROR_SAVING there.
                setStatus(PlaylistStatus.SAVING);
                playlist = lastPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist was loaded or expanded, lastPlaylist is null and savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(playlist,fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy with an earlier
        // intent. That is why CANCEL is acted on here instead of waiting in the queue.
        if (intent != null && intent.getAction() != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancel for any loader or expander
                // still running.
                stopSelf();
            }
        }
        // The super call still queues the intent. A CANCEL therefore reaches onHandleIntent too,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
