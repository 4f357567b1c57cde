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

/**
 * IntentService that handles LOAD, EXPAND and SAVE one intent at a time on a worker thread.
 * Outcomes go out as intents with the ACTION_PLAYLIST_* actions, and each status change is
 * persisted so the static isLoading/isSaving/isExpanding checks can read it.
 */
public class Audio422638_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread. It is never reset.
	 */
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced by each load or save and read by onDestroy and onStartCommand on another thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	// Current Playlist held in memory
	private static Playlist currentPlaylist = null;
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Build an intent to trigger playlist loading from a file
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio422638_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Zero means infinite cache age
		return intent;
	}
	
	/*
	 * Utility method to load a playlist
	 */
	private Playlist loadPlaylist(String filename, long maxCacheAgeMilliseconds) {
		// Stays null on STALE, on NOT_FOUND, on ERROR_LOADING, or when the loader reports
		// cancelled or failed without throwing.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long checkTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// A negative age means the cache timestamp is in the future. Example:
					// checkTime 10000 and timestamp 4000 give age 6000, so a max age of 5000 makes
					// this STALE.
					long loaderAgeMilliseconds = checkTime - loader.timestamp;
					if (maxCacheAgeMilliseconds > 0) { // Zero means infinite cache age
						// If the loaded cache file's age is negative or more than the max age, return null
						if (loaderAgeMilliseconds < 0 || loaderAgeMilliseconds > maxCacheAgeMilliseconds) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					// FRESH is set and AudioService is notified only after a successful read,
					// never for a stale cache.
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/*
	 * Utility method to read status from shared preferences
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The status lives under the "STATUS" key in the PREFERENCES_ID file. It is written by
		// setStatus.
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_ID, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// A stored name matching no PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	/*
	 * Utility method to get the preference prefix
	 */
	public static String getPreferencePrefix() {
		return PREFERENCE_PREFIX;
	}
	
	/*
	 * Set playlist held in memory
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/*
	 * Utility method to save a playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, null filename or empty filename falls through to ERROR_SAVING without
		// touching the file.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					// Returns here so the error path below runs only on bad input or an
					// IOException.
					localBroadcastManager.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The filename may be null here; broadcastError then leaves out EXTRA_FILENAME.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/*
	 * Utility method to update and store status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set before persisting, and broadcastError reads it, so call setStatus
		// before broadcastError.
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_ID, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a static reader on another thread sees the new
				// status once this returns.
				editor.commit();
			}
		}
	}
	
	/*
	 * Utility method to broadcast error
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whichever status was set last, so callers set the error status first.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/*
	 * Return playlist held in memory
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/*
	 * Return whether playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted value, so no running service instance is needed.
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/*
	 * Return whether playlist is being loaded
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus loadStatus = readStatus(contextWrapper);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return (loadStatus == PlaylistStatus.LOADING ||
				loadStatus == PlaylistStatus.EXPANDING);
	}
	
	/*
	 * Return whether playlist is being saved
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus loadStatus = readStatus(contextWrapper);
		return (loadStatus == PlaylistStatus.SAVING ||
				loadStatus == PlaylistStatus.EXPANDING);
	}
	
	public Audio422638_PlaylistManager() {
		super("Audio422638_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader is left running so a save in progress is not marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here because onStartCommand runs on the main thread while onHandleIntent may
			// be busy. Flags and states set here are polled by the worker.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued. onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the max age is 86400000 ms, which is 24 hours.
				// createLoadIntent always passes 0, meaning no limit.
				long maxCacheAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					Playlist playlist = loadPlaylist(playlistFilename, maxCacheAgeMilliseconds);
					// Cancellation is checked before the result, so a cancel wins even if a
					// playlist was loaded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced only on a successful load. It outlives
						// this service instance.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand the currently loaded playlist
				Playlist currentPlaylist = Audio422638_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					Playlist expandedPlaylist = null;
					// Each extra must name a string-array resource. The default 0 is not a valid
					// resource ID, so getStringArray would throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String outputPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, not "", so the flag can still be true.
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(outputPlaylistFilename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Check to see if we have received a cancel request
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new expander copies id, title and path settings from the loaded
							// playlist before the tracks are added.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.source = currentPlaylist.source;
								expander.audioFolder = currentPlaylist.audioFolder;
								expander.alternativeBaseDirectory = currentPlaylist.alternativeBaseDirectory;
								expander.queryString = currentPlaylist.queryString;
								expandedPlaylist = expander
										.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked before the result, so a cancel during build discards any expanded
					// playlist. Returning here skips the save.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio422638_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after EXPANDED is set and broadcast, so a save error follows
						// an already reported expansion.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, outputPlaylistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and validates the playlist and filename itself.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	// Intent actions - for external callers
	/**
	 * Loads a playlist from a file.
	 * <p>
	 * The {@link #EXTRA_FILENAME} and {@link #EXTRA_MAX_AGE_MILLISECS} extras should be specified with an intent.
	 */
	static final String ACTION_LOAD = "com.example.twice.Audio422638.PlaylistManager.action.LOAD";
	
	/**
	 * Expands the currently loaded playlist.
	 * <p>
	 * The {@link #EXTRA_FILENAME}, {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_FILES_RES_ID},
	 * {@link #EXTRA_DESCRIPTIONS_RES_ID}, and {@link #EXTRA_TRACK_TYPES_RES_ID} extras should be specified with an intent.
	 * Also, the playlist should be loaded into memory. If not, that is, if the current playlist is null, an error
	 * will be generated.
	 */
	static final String ACTION_EXPAND = "com.example.twice.Audio422638.PlaylistManager.action.EXPAND";
	
	/**
	 * Saves a playlist to a file.
	 * <p>
	 * The {@link #EXTRA_FILENAME} extra should be specified with an intent so that the filename is available. The playlist
	 * should also be loaded into memory. If not, that is, if the current playlist is null, an error will be
	 * generated.
	 */
	static final String ACTION_SAVE = "com.example.twice.Audio422638.PlaylistManager.action.SAVE";
	
	/**
	 * Cancels loading, expansion, or saving.
	 */
	static final String ACTION_CANCEL = "com.example.twice.Audio422638.PlaylistManager.action.CANCEL";
	
	// Playlist manager related broadcast intents
	/**
	 * Broadcast action signals that a playlist has been loaded. Usually corresponds with a loadPlaylist.
	 * <p>
	 * {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID} extras are included.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.example.twice.Audio422638.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * Broadcast action signals that a playlist has not been loaded. Usually corresponds with a loadPlaylist.
	 * <p>
	 * {@link #EXTRA_STATUS} and {@link #EXTRA_FILENAME} extras are included.
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.example.twice.Audio422638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Broadcast action signals that a playlist has been expanded. Usually corresponds with an EXPAND ACTION.
	 * <p>
	 * {@link #EXTRA_PLAYLIST_ID} extra is included.
	 */
	public static final String ACTION_PLAYLIST_EXPANDED = "com.example.twice.Audio422638.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Broadcast action signals that a playlist has been saved. Usually corresponds with a ACTION_SAVE.
	 * <p>
	 * {@link #EXTRA_FILENAME} extra is included.
	 */
	public static final String ACTION_PLAYLIST_SAVED = "com.example.twice.Audio422638.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Broadcast action signals that an error has occurred.
	 * <p>
	 * {@link #EXTRA_STATUS} extra is included.
	 */
	public static final String ACTION_PLAYLIST_ERROR = "com.example.twice.Audio422638.PlaylistManager.broadcast.ERROR";

	// Intent extras
	/**
	 * Intent extra specifying a filename.
	 */
	static final String EXTRA_FILENAME = "com.example.twice.PlaylistManager.extra.FILENAME";
	
	/**
	 * Intent extra specifying maximum cache age in milliseconds for when a playlist is loaded from a file.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.example.twice.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Intent extra specifying descriptions array resource ID.
	 */
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.twice.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Intent extra specifying files array resource ID.
	 */
	static final String EXTRA_FILES_RES_ID = "com.example.twice.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * Intent extra specifying titles array resource ID.
	 */
	static final String EXTRA_TITLES_RES_ID = "com.example.twice.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * Intent extra specifying track types array resource ID.
	 */
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.twice.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Intent extra specifying a Boolean indicating whether the playlist should be saved after expansion to a new file or not.
	 * <p>
	 * The file name should be specified using the {@link #EXTRA_FILENAME} extra.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.twice.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Intent extra specifying a playlist ID. Typically included in broadcast intents.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.example.twice.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Intent extra specifying a status. Typically included in broadcast intents.
	 * <p>
	 * Holds the name of a {@link PlaylistStatus}.
	 */
	public static final String EXTRA_STATUS = "com.example.twice.PlaylistManager.extra.STATUS";

	// Shared preferences
	private static final String PREFERENCE_PREFIX = "com.example.twice.Audio422638.PlaylistManager.";
	
	private static final String PREFERENCES_ID = "com.example.twice.Audio422638.PlaylistManager";
}
