/*
 * An IntentService that loads, expands and saves a shared playlist on its worker thread and
 * reports each outcome as a local broadcast. A LOAD intent reads a file through
 * Playlist.PlaylistLoader, an EXPAND intent rebuilds the current playlist from string-array
 * resources through Playlist.PlaylistExpander, and a SAVE intent writes the current playlist back
 * to a file. Results are kept in the static currentPlaylist. Every status change is also written
 * to private shared preferences, so other components can poll it through readStatus. A CANCEL
 * intent is handled in onStartCommand on the main thread, where it flags the running loader or
 * expander and stops the service.
 */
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

public class Audio422646_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared with callers of getCurrentPlaylist and setCurrentPlaylist; it is
	 * replaced after a successful load or expand and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * In-memory copy of the last value passed to setStatus; volatile because onDestroy reads it on
	 * the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each load and save; volatile so the main-thread cancel in onStartCommand and
	 * onDestroy sees the instance the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared within this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public final static String ACTION_LOAD = "com.example.twice.Audio422646.PlaylistManager.action.LOAD";
	public final static String ACTION_EXPAND = "com.example.twice.Audio422646.PlaylistManager.action.EXPAND";
	public final static String ACTION_SAVE = "com.example.twice.Audio422646.PlaylistManager.action.SAVE";
	public final static String ACTION_CANCEL = "com.example.twice.Audio422646.PlaylistManager.action.CANCEL";

	public final static String ACTION_PLAYLIST_LOADED = "com.example.twice.Audio422646.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String ACTION_PLAYLIST_NOT_LOADED = "com.example.twice.Audio422646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String ACTION_PLAYLIST_EXPANDED = "com.example.twice.Audio422646.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String ACTION_PLAYLIST_SAVED = "com.example.twice.Audio422646.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String ACTION_PLAYLIST_ERROR = "com.example.twice.Audio422646.PlaylistManager.broadcast.ERROR";

	public final static String EXTRA_FILENAME = "com.example.twice" + ".PlaylistManager.extra.FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.example.twice" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.example.twice" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_FILES_RES_ID = "com.example.twice" + ".PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.example.twice" + ".PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.example.twice" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.example.twice" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public final static String EXTRA_PLAYLIST_ID = "com.example.twice" + ".PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_STATUS = "com.example.twice" + ".PlaylistManager.extra.STATUS";

	/**
	 * Name of the preferences file that holds the persisted status under SHARED_PREF_STATUS.
	 */
	private final static String PLAYLIST_MANAGER_SHARED_PREFERENCES = "com.example.twice.Audio422646.PlaylistManager";
	private final static String SHARED_PREF_STATUS = "STATUS";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, the age limit applied when a LOAD intent carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final int DEFAULT_EXPIRY_DURATION = 24 * 60 * 60 * 1000; // 24 hours

	public static String getActionPrefix(){ return "com.example.twice.Audio422646.PlaylistManager.";}

	public Audio422646_PlaylistManager(){
		super("Audio422646_PlaylistManager");
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a loader that is still running or pending is
		// marked cancelled; the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING){
			if (loader != null){
				if (loader.isRunning() || loader.isPending())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null){
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Intents built here accept a saved file of any age, whereas a LOAD intent lacking the extra
	 * falls back to DEFAULT_EXPIRY_DURATION in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent loadIntent = new Intent(ACTION_LOAD,	null, context, Audio422646_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
		return loadIntent;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is too old or throws. Stale, not-found and
	 * IO-error cases set their own status, but cancellation and hasFailed leave it at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxLoadAge){
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled())
					return playlist;
				if (loader.hasFailed())
					return playlist;
				long age = now - loader.timestamp;
				// Example: with maxLoadAge 86,400,000 and a timestamp 90,000,000 ms before now,
				// age exceeds the limit and the result is STALE. A negative age, meaning a
				// timestamp in the future, is also stale.
				if (maxLoadAge > 0L && (age < 0L || age > maxLoadAge)){
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the new playlist before onHandleIntent broadcasts
				// ACTION_PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e){
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename){
		// A null playlist or a null or empty filename is reported as ERROR_SAVING, with no write
		// attempted.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
			} catch (IOException e){
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
			// ACTION_PLAYLIST_SAVED is sent only after save returned without an IOException.
			Intent saved = new Intent();
			saved.setAction(ACTION_PLAYLIST_SAVED);
			saved.addCategory(Intent.CATEGORY_DEFAULT);
			saved.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(saved); // broadcast to local app
		}
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so they work from any context
	 * even when no service instance exists; they reflect the last status written.
	 */
	static boolean isExpanding(ContextWrapper context){ return (readStatus(context) == PlaylistStatus.EXPANDING); }
	static boolean isLoadingOrExpanding(ContextWrapper context){ 
		PlaylistStatus savedStatus = readStatus(context);
		return (savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus savedStatus = readStatus(context);
		return (savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist(){ return Audio422646_PlaylistManager.currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist){ currentPlaylist = playlist; }
	
	/**
	 * commit() writes synchronously, so the new status is stored before any broadcast that
	 * follows, and a receiver that calls readStatus sees it.
	 */
	private void setStatus(PlaylistStatus aStatus){
		this.status = aStatus;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null){
				editor.putString(SHARED_PREF_STATUS, aStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Yields UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException for a
	 * name that matches no constant, so only enum names, as written by setStatus, may be stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null){
			if (prefs.contains(SHARED_PREF_STATUS))
				returnStatus = PlaylistStatus.valueOf((prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name())));
		}
		return returnStatus;
	}
	
	private void broadcastError(String filename, String playlistId){
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_PLAYLIST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name, so receivers can tell which failure or cancellation
		// occurred; the filename and id are added only when non-null.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent); // broadcast to local app
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null){
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxLoadAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_EXPIRY_DURATION);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxLoadAge);
				// Cancellation overrides the result: even a playlist that was loaded is discarded,
				// and CANCELLED_LOADING is broadcast.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
		
					if (playlist == null){
						Intent notLoaded = new Intent();
						notLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left, for example STALE,
						// NOT_FOUND or ERROR_LOADING, or LOADING when the loader reported failure.
						notLoaded.putExtra(EXTRA_STATUS, status.name());
						notLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoaded); // broadcast to local app
					} else {
						if (playlist != null){
							Intent loaded = new Intent();
							loaded.setAction(ACTION_PLAYLIST_LOADED);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so a receiver
							// calling getCurrentPlaylist sees the new playlist.
							currentPlaylist = playlist;
							loaded.putExtra(EXTRA_FILENAME, filename);
							loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loaded); // broadcast to local app
						}
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static playlist, so the id and metadata come from one object
				// even if currentPlaylist is replaced meanwhile.
				Playlist sourcePlaylist = currentPlaylist;
				
				Playlist playlist = null;
				String playlistId = null;
				int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
				String fileName = "";
				boolean saveAfterExpanding = false;
				
				if (sourcePlaylist != null){
					
					playlistId = sourcePlaylist.id;
					// Each resource id defaults to 0 when its extra is absent.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs both the extra set to true and a filename other
					// than the empty string.
					saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// The cancel flag is checked once, before any resources are read.
					if (!cancelled){
					
						if (sourcePlaylist != null){
							
							Resources res = getResources();
							if (res != null){
								
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
								if (expander != null){
									
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									
									// The expanded playlist keeps the source's id, title,
									// description, author, image and version; only its tracks come
									// from the resource arrays.
									expander.description = sourcePlaylist.description;
									expander.author = sourcePlaylist.author;
									expander.imageUrl = sourcePlaylist.imageUrl;
									expander.version = sourcePlaylist.version;
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
								
							}
							
						}
						
					} else {
						
						// A cancel that arrived before expansion began is reported with the source
						// playlist's id.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
						
					}
					
				} else {
					
					// Without a current playlist there is nothing to expand, so the request ends
					// as ERROR_EXPANDING.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
					
				}
						
				// An expander cancelled during the build overrides the built playlist, which is
				// then discarded.
				if ((expander != null && expander.isCancelled())){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The order is: notify AudioService, replace currentPlaylist, broadcast
						// EXPANDED, then save, so listeners receive EXPANDED before SAVED or the
						// save error.
						AudioService.onPlaylistExpanded(playlist);
					
						if (playlist != null){
							Intent expanded = new Intent();
							expanded.setAction(ACTION_PLAYLIST_EXPANDED);
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expanded); // broadcast to local app
						}
						if (saveAfterExpanding){
							savePlaylist(playlist, fileName);
						}
					
					} else {
						// A null result without cancellation, for example when getResources
						// returned null, is reported as ERROR_EXPANDING.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}

			} else if (ACTION_SAVE.equals(action)) {
				
				// Saves whatever currentPlaylist holds at this moment; a null playlist ends as
				// ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(currentPlaylist, fileName);
				
			} else if (ACTION_CANCEL.equals(action)){
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null){
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)){
				// Setting the flag covers an expansion that has not yet built its expander, and
				// the loader and expander states stop work already under way.
				cancelled = true;
				// if we're loading or expanding stop doing that
				if (loader != null){
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null){
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels a loader or expander that is still
				// pending.
				stopSelf();
			} 
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent takes no action for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
