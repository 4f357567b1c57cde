package com.elratec.twice;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*This service handles loading, expanding, and saving playlists*/
public class Audio422631_PlaylistManager extends IntentService {
    /**
     * Doubles as the SharedPreferences file name and, with a trailing dot, as the prefix returned
     * by getActionPrefix(), so the action strings below share it.
     */
    public static final String SETTINGS_NAME = "com.example.twice.Audio422631.PlaylistManager";
    public static final String PLAYLIST_LOADED_ACTION = "com.example.twice.Audio422631.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_ACTION = "com.example.twice.Audio422631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_ACTION = "com.example.twice.Audio422631.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_ACTION = "com.example.twice.Audio422631.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR_BROADCAST_ACTION = "com.example.twice.Audio422631.PlaylistManager.broadcast.ERROR";
    private static final String LOAD_PLAYLIST_ACTION = "com.example.twice.Audio422631.PlaylistManager.action.LOAD";
    private static final String EXPAND_PLAYLIST_ACTION = "com.example.twice.Audio422631.PlaylistManager.action.EXPAND";
    private static final String SAVE_PLAYLIST_ACTION = "com.example.twice.Audio422631.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION = "com.example.twice.Audio422631.PlaylistManager.action.CANCEL";
    private static final String FILENAME_EXTRA = "com.example.twice.PlaylistManager.extra.FILENAME";
    private static final String FILES_RES_EXTRA ="com.example.twice.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_EXTRA ="com.example.twice.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_EXTRA ="com.example.twice.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_EXTRA ="com.example.twice.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_ID_EXTRA ="com.example.twice.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS_EXTRA ="com.example.twice.PlaylistManager.extra.STATUS";
    private static final String SAVE_FLAG ="com.example.twice.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String MAX_AGE_EXTRA ="com.example.twice.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Key inside the SETTINGS_NAME preferences; its value is always a PlaylistStatus name written
     * by setStatus().
     */
    private static final String STATUS_VAR_NAME = "STATUS";

    // Status of the PlaylistManager as of the last Playlist action,
    // also saved to SharedPreferences so that other components can read it
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The PlaylistLoader and PlaylistExpander currently in play
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // Has a cancel request been received for the service?
    private volatile boolean cancelled;

    // The currently loaded/expanded playlist
    private static Playlist currentPlaylist;

    // LocalBroadcastManager for notifying clients when playlists are
    // loaded, expanded, or saved
    private LocalBroadcastManager mBroadcastManager;

    /**
     * IntentService hands intents to onHandleIntent() one at a time on a single worker thread, so
     * load, expand and save never overlap.
     */
    public Audio422631_PlaylistManager() {
        super("Audio422631_PlaylistManager");
    }

    /**
     * Convenience method for creating an intent to load a
     * playlist to send to the service
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, context,
                Audio422631_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        // Zero disables the age check in loadPlaylist(); without this extra, onHandleIntent()
        // would fall back to a 24 hour limit.
        intent.putExtra(MAX_AGE_EXTRA, 0L);
        return intent;
    }

    /**
     * Loads a playlist from the given file
     * @param filename the filename of the playlist to load
     * @param maxAgeMillisecs the maximum age of the playlist to load;
     *                        zero or less accepts any age
     * @return the loaded playlist, or null if the playlist was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load() so time spent reading the file is not counted as age.
                // Example: timestamp 1000 ms earlier with max age 500 gives age 1000, so STALE.
                long currentTime = System.currentTimeMillis();
                loader.load(Audio422631_PlaylistManager.this,
                        filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAge = currentTime - loader.timestamp;
                    // With a limit set, a negative age (timestamp after the current time) is also
                    // treated as stale.
                    if ((maxAgeMillisecs > 0L)
                            && ((playlistAge < 0) || (playlistAge > maxAgeMillisecs))){
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.getPlaylist(
                            Audio422631_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    // Only a playlist that passed the age check is registered, after its status is
                    // FRESH.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    // Cancelled or failed load: status is not changed here and stays LOADING, as
                    // the caller set it.
                    return playlist;
                }
            } catch (FileNotFoundException e) {
                // Must stay before the IOException catch, since FileNotFoundException is a
                // subclass and Java rejects an unreachable catch.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }  
        }   
        return playlist;
    }

    /**
     * Gets the PlaylistManager service status stored in preferences
     * @param context The context in which the status is needed
     * @return PlaylistStatus enum value of the service status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        //check the status in storage
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                context.getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
        if ((settings != null) && (settings.contains(STATUS_VAR_NAME))) {
            // The contains() check means the default is never used. valueOf throws
            // IllegalArgumentException if a stored name no longer matches an enum constant, so
            // renaming constants breaks stored statuses.
            playlistStatus = PlaylistStatus.valueOf(
                    settings.getString(
                            STATUS_VAR_NAME,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Static method that exposes the action String prefix
     * used by actions sent to the PlaylistManager service
     * @return String of the action prefix for the app
     */
    public static String getActionPrefix() {
        return SETTINGS_NAME + ".";
    }

    /**
     * Sets the current playlist
     * @param playlist Playlist object to set as the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist
     * @param playlist the playlist to save
     * @param filename the filename to save the playlist as
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        // A null or empty filename or playlist skips SAVING and goes straight to ERROR_SAVING.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            error = true;
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            loader =
                    new Playlist.PlaylistLoader(
                            playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Save errors carry the filename but no playlist id.
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVED);
            // Notify broadcast receivers the playlist was
            // saved, along with its filename
            Intent localIntent = new Intent();
            localIntent.setAction(PLAYLIST_SAVED_ACTION);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(FILENAME_EXTRA,
                    filename);
            mBroadcastManager.sendBroadcast(localIntent);
        }
    }

    /**
     * Updates the status of the PlaylistManager service, both in
     * local storage, where it can be checked by any instance of the
     * PlaylistManager, and in an object var, so that local
     * broadcasts can be made describing the most recent error
     * @param playlistStatus the new status
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        // The field is set first because broadcastError() reads it for STATUS_EXTRA, so always
        // call setStatus() before broadcastError().
        status = playlistStatus;
        //save the current status to preferences storage
        SharedPreferences settings =
                getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefsEd = settings.edit();
            if (prefsEd != null) {
                prefsEd.putString(STATUS_VAR_NAME, playlistStatus.name());
                // commit() writes synchronously, so getStatus() from other components sees the new
                // value once this returns.
                prefsEd.commit();
            }
        }
    }

    /**
     * Broadcasts an error concerning playlist load, expand, or
     * save operations
     * @param filename the filename of the playlist being affected
     * @param playlistId the playlistId of the playlist being affected
     */
    private void broadcastError(String filename, String playlistId) {
        // Notify broadcast receivers of the error and the current status
        Intent localIntent = new Intent();
        localIntent.setAction(ERROR_BROADCAST_ACTION);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(STATUS_EXTRA,
                status.name());
        if (filename != null) {
            localIntent.putExtra(FILENAME_EXTRA,
                    filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(PLAYLIST_ID_EXTRA,
                    playlistId);
        }
        mBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Gets the currently loaded playlist
     * @return Playlist object of the current playlist, or null if no
     * playlist is currently loaded
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Gets whether the playlist is currently in the process of being expanded
     * @param context the context requesting information about service status
     * @return true if the playlist is being expanded, otherwise false
     */
    static boolean isExpanding(ContextWrapper context) {
        // The status checks read preferences, not the field, so any component can call them
        // without an instance of the service.
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Gets whether the playlist is currently in the process of being loaded or expanded
     * @param context the context requesting information about service status
     * @return true if the playlist is being loaded or expanded, otherwise false
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.LOADING)
                ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Gets whether the playlist is currently in the process of being saved or expanded
     * @param context the context requesting information about service status
     * @return true if the playlist is being saved or expanded, otherwise false
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.SAVING)
                ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // handle any current operation that is occurring or pending
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) &&  (loader.isRunning() || loader.isPending())){
                // The loader is cancelled by setting its state directly.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_PLAYLIST_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = 
                        intent.getStringExtra(FILENAME_EXTRA);
                // Applies only when the extra is absent; 86400000 ms is 24 hours.
                // createLoadIntent() always supplies 0.
                long maxAgeMillisecs = 
                        intent.getLongExtra(MAX_AGE_EXTRA,
                                86400000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    //if loadPlaylist() was interrupted
                    if (cancelled || (loader != null) && loader.isCancelled()
                            || (expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            // Notify broadcast receivers the playlist is ready
                            Intent localIntent = new Intent();
                            localIntent.setAction(PLAYLIST_LOADED_ACTION);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Store the loaded playlist in a static var
                            // so it can be accessed by the service
                            if (playlist != null) {
                                // The shared playlist is replaced only after a load that was
                                // neither cancelled nor null.
                                currentPlaylist = playlist;
                                // Put the filename and playlist identifier as extra data.
                                localIntent.putExtra(FILENAME_EXTRA, filename);
                                // Put the playlist's identifier into the notification intent
                                localIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                                mBroadcastManager.sendBroadcast(localIntent);
                            }
                        }
                        else {
                            // Notify broadcast receivers the playlist was
                            // not loaded, along with its filename
                            Intent localIntent = new Intent();
                            localIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra(STATUS_EXTRA,
                                    status.name());
                            localIntent.putExtra(FILENAME_EXTRA,
                                    filename);
                            mBroadcastManager.sendBroadcast(localIntent);
                        }
                    }
                }
            }
            else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // This local shadows the static field of the same name. The static is reached
                // later only through the class-qualified name.
                Playlist currentPlaylist = getCurrentPlaylist();
                String playlistId = null;
                // Set values to default that will cause an error if an expected
                // extra was not pulled from the Intent
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int typesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    filesResId = intent.getIntExtra(FILES_RES_EXTRA, 0);
                    titlesResId = intent.getIntExtra(TITLES_RES_EXTRA, 0);
                    descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_EXTRA, 0);
                    typesResId = intent.getIntExtra(TRACK_TYPES_RES_EXTRA, 0);
                    filename = intent.getStringExtra(FILENAME_EXTRA);
                    // "".equals(null) is false, so a missing filename still reads the save flag.
                    // savePlaylist() then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(SAVE_FLAG, false);
                    }
                    // a cancel request was already received
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else {
                        if (currentPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Carries over the playlist's id, name and metadata; only the
                                // track list comes from the resource arrays.
                                expander = new Playlist.PlaylistExpander(
                                        currentPlaylist.id, currentPlaylist.title);
                                if (expander != null) {
                                    // Load the track arrays from the given resource ids
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] types = resources.getStringArray(typesResId);
                                    expander.author =
                                            currentPlaylist.author;
                                    expander.category =
                                            currentPlaylist.category;
                                    expander.description =
                                            currentPlaylist.description;
                                    expander.imageUrl =
                                            currentPlaylist.imageUrl;
                                    playlist = expander.addTracks(files,
                                            titles,
                                            descriptions,
                                            types).build();
                                }
                            }
                        }                
                    }
                }
                //if expanding was interrupted
                if (currentPlaylist != null && expander != null && expander.isCancelled()){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        // Notify broadcast receivers the playlist is ready
                        Intent localIntent = new Intent();
                        localIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Store the expanded playlist in a static var
                        // so it can be accessed by the service
                        if (playlist != null) {
                            // Class-qualified so the static field is assigned, not the local
                            // declared above.
                            Audio422631_PlaylistManager.currentPlaylist = playlist;
                            // Put the playlistId as extra data.
                            localIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            mBroadcastManager.sendBroadcast(localIntent);
                        }
                        // Runs on the same worker thread after the expanded broadcast, so status
                        // goes EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            //save the playlist after expanding
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (SAVE_PLAYLIST_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Saves the static current playlist. If nothing is loaded, this ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (CANCEL_ACTION.equals(action)) {
                //nothing to do here; cancel requests are handled in onStartCommand()
            }
        }
    }

    //Cancel requests stop any playlist work in progress right away
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand() runs on the main thread while onHandleIntent() may be busy on the
        // worker, so cancellation is applied here. That cross-thread access is why these fields
        // are volatile.
        if ((intent != null) && (CANCEL_ACTION.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() ends the service, and onDestroy() also cancels any loader or expander
            // still running or pending.
            stopSelf();
        }
        // super must still be called so IntentService queues the intent; a CANCEL intent reaches
        // onHandleIntent() as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

}
