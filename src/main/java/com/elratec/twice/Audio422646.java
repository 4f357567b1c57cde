/*
 * Shows a playlist of audio tracks in a RecyclerView, with a transport bar for play, pause,
 * previous, next, shuffle, repeat and seeking. In onStart it binds AudioService for playback and
 * AudioCacheService for download and cache state, and registers local broadcast receivers; onStop
 * undoes all of this. The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded or expanded by Audio422646_PlaylistManager, whose broadcasts swap in the new
 * playlist and merge it with whatever the service is playing. Shuffle and repeat choices persist
 * in shared preferences and are pushed to both the local and the service playlist. Context menu
 * rows start downloads, set a track as ringtone, notification or alarm sound after permission
 * round trips, or open a track info dialog fed by background metadata tasks.
 */
package com.elratec.twice;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio422646 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextListener
{
    /**
     * Playlist file name given to the playlist manager for load, save and expand requests, and
     * used to build the reload intent that is nested inside download autoplay intents.
     */
    private static final String filename = "Audio422646_playlist.json";
    private static boolean ready = true;

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();
    
    // Menu group IDs for context menu
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Each context menu item is added with the playlist row position as its item ID, so
     * onContextItemSelected reads the row from getItemId and the action from getGroupId. This
     * class adds the info, ringtone, notification, alarm and share items itself and handles every
     * group listed here.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD = 11;
    private static final int MENU_GROUP_STREAM = 12;
    private static final int MENU_GROUP_CLEAR = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_DOWNLOADED = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;
    
    // Permission request codes
    private static final int REQUEST_RINGTONE = 1;
    /**
     * The first three codes do two jobs: they are the permission request codes passed to
     * requestPermissions, and they are kept in permissionRequestCode to tell saveWithPermission
     * which sound to set. REQUEST_WRITE_SETTINGS is the activity result code for the system write
     * settings screen.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    
    // Sound types passed to SetRingtoneService
    private static final int SOUND_TYPE_RINGTONE = 1;
    /**
     * getSoundTypeLabel maps these three values to display labels and throws for any other value;
     * the chosen value travels to SetRingtoneService in the RINGTONE_TYPE extra.
     */
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;
    
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000; passed as the maximum age when loading the
     * saved playlist file.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;
    
    private static final String PLAYLIST_MANAGER_EXPAND = "com.example.twice.Audio422646.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_MANAGER_LOAD = "com.example.twice.Audio422646.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_MANAGER_SAVE = "com.example.twice.Audio422646.PlaylistManager.action.SAVE";
    
    // Intent actions: AudioService
    private static final String AUDIO_PLAY = "com.example.twice.audio.action.PLAY";
    /**
     * AUDIO_PLAY starts playback from the download autoplay PendingIntent; AUDIO_START is only the
     * intent used to bind the service in onStart.
     */
    private static final String AUDIO_START = "com.example.twice.audio.action.START";

    // Intent actions: AudioCacheService
    private static final String CACHE_DOWNLOAD = "com.example.twice.AudioCache.action.DOWNLOAD";
    /**
     * Used only when the cache service is not bound yet, to reach it through startService instead
     * of a direct call.
     */
    private static final String CACHE_DELETE = "com.example.twice.AudioCache.action.DELETE";

    // Intent actions: broadcast
    private static final String ACTION_STATE_CHANGED = "com.example.twice.broadcast.STATE_CHANGED";
    /**
     * All five audio broadcast actions are registered together for AudioServiceReceiver in
     * onStart.
     */
    private static final String ACTION_SEEK_POSITION = "com.example.twice.broadcast.POSITION_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT = "com.example.twice.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_TRACK_CHANGED = "com.example.twice.broadcast.TRACK_CHANGED";
    private static final String ACTION_AUDIO_ERROR = "com.example.twice.broadcast.ERROR";

    // Intent actions: SetRingtoneService
    private static final String ACTION_RINGTONE_SET = "com.example.twice.SetRingtoneService.RINGTONE_SET";
    /**
     * Registered for SetRingtoneReceiver in onStart.
     */
    private static final String ACTION_RINGTONE_ERROR = "com.example.twice.SetRingtoneService.ERROR";

    // Intent actions: PlaylistManager
    private static final String ACTION_PLAYLIST_LOADED = "com.example.twice.Audio422646.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Broadcasts from the playlist manager; PlaylistManagerReceiver swaps in the playlist on
     * LOADED and EXPANDED, expands on NOT_LOADED and reads a PlaylistStatus name from ERROR.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.example.twice.Audio422646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.example.twice.Audio422646.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.example.twice.Audio422646.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR = "com.example.twice.Audio422646.PlaylistManager.broadcast.ERROR";

    // Intent extras: AudioService
    private static final String EXTRA_TRACK_INDEX = "com.example.twice.extra.TRACK_INDEX";
    /**
     * EXTRA_PLAYER_TYPE is always sent as 0 from this class, even though playerType is read from
     * preferences in onStart.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.example.twice.extra.PLAYER_TYPE";

    // Intent extras: AudioCacheService
    private static final String EXTRA_AUTOPLAY = "com.example.twice.extra.AUTOPLAY";

    // Intent extras: broadcast
    private static final String EXTRA_SEEK_POSITION = "com.example.twice.extra.SEEK_POSITION";
    /**
     * Read by AudioServiceReceiver; EXTRA_AUDIO_STATE must hold an AudioService.PlaybackState
     * constant name because it is parsed with valueOf.
     */
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.example.twice.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.example.twice.extra.ERROR_MESSAGE";
    private static final String EXTRA_AUDIO_STATE = "com.example.twice.extra.STATE";
    
    // Intent extras: PlaylistManager
    private static final String EXTRA_PLAYLIST_ERROR = "com.example.twice.PlaylistManager.extra.STATUS";
    
    /**
     * Track whose metadata is being fetched for the info dialog: set before showDialog(3), cleared
     * when showTrackInfo runs or the progress dialog is cancelled, and saved across recreation so
     * the fetch can be restarted.
     */
    AudioItem trackInfoItem;
    /**
     * Background metadata task for trackInfoItem; cancelled in onDestroy and when the progress
     * dialog is cancelled.
     */
    MetadataTask trackInfoTask;
    /**
     * URL compared by hasNewHtml: a live stream whose URL equals it skips the stream metadata
     * fetch. Volatile, so a value written on another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist shown in the list; it can be replaced by the loaded or expanded playlist, or by the
     * service's own instance when both are the same playlist.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Runs once per cache service connection and is cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private CacheController pendingLoader;
    /**
     * -1 means the app default color has not been read yet; onCreate fills it once.
     */
    int defaultColor = -1;
    /**
     * Both -1 when no ringtone, notification or alarm request is pending; they carry the request
     * across the permission dialog, the system settings screen and the permission result, and
     * every outcome resets them to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from preferences on every onStart.
     */
    private StreamType playerType = StreamType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Both colors are recomputed by applyToolbarColors; activeColor tints buttons and times,
     * inactiveColor the shuffle and repeat indicators when off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceStarting is true from bindService until onServiceConnected sets serviceBound; onStop
     * unbinds when either is set, so a bind still in flight is also released, and the pair stops
     * onStart from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean cacheBound;
    
    /**
     * Feature switches for the context and options menus; they start true and are not changed in
     * this class.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    
    /**
     * Found in onCreateOptionsMenu when the refresh action is wanted, otherwise null; the refresh
     * animation expands and collapses its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the options menu existed, so
     * onCreateOptionsMenu can start it; saved across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True when the playlist is built by the playlist manager instead of directly from resources;
     * decides whether onStop saves and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set true when a configuration change retains this instance and reset to false in onPause.
     */
    private boolean retainingInstance;
    
    /**
     * True only on a fresh launch not opened from a notification; the first track then starts once
     * both the playlist and the service are ready, and the flag is cleared after that decision.
     */
    private boolean autoPlayPending;
    /**
     * Last text placed in the track title view; kept even when the view is missing so it survives
     * recreation.
     */
    private String statusText;
    
    /**
     * State of the track info dialog (id 2): whether it is on screen, its scroll offset and the
     * texts it shows. All of it is saved in onSaveInstanceState and read back in onCreate so the
     * dialog can be rebuilt.
     */
    boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
    
    /**
     * Vibrant swatch color applied to the music controls background.
     */
    private int toolbarColor;
    
    /**
     * Toggled on every blink tick, so the current time text alternates between visible and
     * invisible while playback is paused; stopBlink makes it visible again.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() { public void run() {if (currentTimeView != null) {currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE); blinkVisible = !blinkVisible;}}});
    /**
     * Screen rotation read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; refreshList or
     * onServiceConnected consumes it once and resets it.
     */
    private int autoPlayTrack = -1;
    
    /*
     * Activity overrides
     */
    
    @Override
    protected boolean getHandleCustomWindowColor() {return false;}
    
    @Override
    protected String getActivityTitleForAnalytics() {return getString(R.string.Audio422646_activity_title);}

    @Override
    protected String getActivityTypeForAnalytics() {return "Audio";}
    
    /**
     * Builds the share text for a track: the title plus a parenthesis of whichever of artist,
     * album and year are set, joined by ", ". Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)". A remote item then gets a space and its URI appended. With no
     * title, only the URI is used.
     */
    private String buildListeningText(AudioItem selectedItem)
    {
    	String listeningText = "";
    	
    	// A null item still goes through the listening_to format, with an empty string as its
    	// argument.
    	if (selectedItem != null)
    	{
    		String title = selectedItem.title;
    		
    		if ((title != null) && (title.length() > 0))
    		{
                String artist = selectedItem.artist;
                String album = selectedItem.album;
                String year = selectedItem.year;
                
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                
                // The parenthesis is added only when at least one of the three parts is present,
                // so a title alone stays bare.
                if (haveArtist || haveAlbum || haveYear)
                {
                	title += " (";
                	
                	if (haveArtist)
                	{
                		title += artist;
                		
                		if (haveAlbum) {title += ", " + album;}
                		if (haveYear) {title += ", " + year;}
                	}
                	else if (haveAlbum)
                	{
                		title += album;
                		if (haveYear) {title += ", " + year;}
                	}
                	else if (haveYear) {title += year;}
                	
                	title += ")";
                }

            	// Remote items get their URI after the text, separated by one space.
            	if (selectedItem.isRemote())
            	{
            		if (title.length() > 0) {title += " ";}
            		title += selectedItem.uri;
            	}
            	
                listeningText = title;
    		}
        	else
        	{
        		// Reached only when the title is null or empty; an empty URI then leaves the text
        		// empty.
        		String uri = selectedItem.uri;
        		
        		if ((uri != null) && (uri.length() > 0))
        		{
        			listeningText = selectedItem.uri;
        		}
        	}
    	}
    	
    	// The text, possibly empty, is wrapped in the listening_to resource string.
    	listeningText = getString(R.string.listening_to, listeningText);
    	
    	return listeningText;
    }
    
    /**
     * Background pass that reconciles cache entries with files on storage and, when AudioService
     * is bound, with the service's current playback state. It returns whether any entry changed,
     * and onPostExecute then redraws the list. The activity field has to be set before execute;
     * cacheConnection does that.
     */
    final class CacheSyncTask extends AsyncTask
    {
    	Audio422646 activity;

	    @Override
    	protected final Object doInBackground(Object[] params)
    	{
			boolean changed = false;
			
			// Without both a playlist and a bound cache service nothing is checked and the result
			// is false.
			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				// Read once per pass; when storage is not mounted every downloaded file counts as
				// missing, and when offline no queued download is started.
				boolean canReadCache = NetworkUtil.isStorageMounted();
				boolean queuedVisible = NetworkUtil.isConnected();
				String uri;
				
				// With the service bound, the pass also fixes playback statuses; without it, only
				// file presence is checked in the branch below.
				if (activity.audioService != null)
		    	{
					// When the service plays another playlist, an empty item is used, so
					// isSameTrack matches no row and any PLAYING or STREAMING status in this
					// playlist becomes STOPPED.
					boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = (playingThis) ? activity.audioService.getCurrentItem() : AudioItem.empty();
			        int count = activity.playlist.size();
			        
					// The loop checks isCancelled on every row, so cancelling from onStop ends the
					// pass early.
					for (int i = 0; ((i < count) && (! isCancelled())); i++)
					{
		                AudioItem item = activity.playlist.get(i);
		                
		                if (item != null)
		                {
			                uri = item.uri;

			                boolean isActive = item.isSameTrack(currentItem);
		                	
			                // Only rows that already have a cache entry get their file and status
			                // checks.
			                if (activity.audioCacheService.hasEntry(uri))
			                {
			                	CacheItem cacheItem = activity.audioCacheService.getItem(uri);
			                	
				    			// An entry marked downloaded whose file is gone, or whose file
				    			// name is empty, is marked not downloaded.
				    			if (cacheItem.downloaded)
				    			{
				    				boolean hasDownloadedFile = ((canReadCache) && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) ? (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists() : false;
				    				
				    				if (! hasDownloadedFile)
				    				{
						    			activity.audioCacheService.setDownloaded(uri, false);
							    		changed = true;
				    				}
				    			}
				    			else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
				    			{
				    				boolean hasDownloadedFile = ((canReadCache) && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) ? (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists() : false;
				    				
				    				if (hasDownloadedFile)
				    				{
					    				activity.audioCacheService.setDownloaded(uri, true);
				    				}
				    				else
				    				{
					    				activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
				    				}
				    				
				    				changed = true;
				    			}
				    			
			                	CacheItem.Status status = cacheItem.status;
			                	
			                	// Queued entries are started only while connected, and only for
			                	// downloadable items that are not live streams.
			                	if ((queuedVisible) && (status == CacheItem.Status.QUEUED))
					    		{
						    		if (item.isDownloadable()) {if (! item.type.isLiveStream()) {activity.audioCacheService.downloadFile(item.uri);}}
					    		}
			                	else if ((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING))
					    		{
					    			if ((! playingThis) || (! isActive))
					    			{
						    			activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
			    			    		changed = true;

			    			    		continue;
					    			}
					    		}
			                }
			                
			                // For the service's current track the status follows the service:
			                // streaming gives STREAMING, playing gives PLAYING, paused gives
			                // PAUSED, and any other state leaves it unchanged.
			                if (playingThis && isActive)
			                {
			                	CacheItem.Status newStatus = null;
			                	
			                	if (activity.audioService.isPlaying())
			                	{
			                		newStatus = (activity.audioService.isStreaming()) ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
			                	}
			                	else if (activity.audioService.isPaused())
			                	{
			                		newStatus = CacheItem.Status.PAUSED;
			                	}
			                	
			                	if (newStatus != null)
			                	{
					    			activity.audioCacheService.setStatus(uri, newStatus);
		    			    		changed = true;
			                	}
			                }
		                }
		    		}
		    	}
		    	else
		    	{
			        // Service not bound: only the file checks run, and playback statuses are left
			        // as they are.
			        int count = activity.playlist.size();

		    		for (int i = 0; ((i < count) && (! isCancelled())); i++)
					{
		                AudioItem item = activity.playlist.get(i);
		                
		                if (item != null)
		                {
			                uri = item.uri;
			                
			                if (activity.audioCacheService.hasEntry(uri))
			                {
			                	CacheItem cacheItem = activity.audioCacheService.getItem(uri);
			                	
				    			// Same rule as above: a downloaded entry with a file still present
				    			// is left alone, otherwise it is marked not downloaded.
				    			if (cacheItem.downloaded)
				    			{
				    				boolean hasDownloadedFile = ((canReadCache) && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) ? (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists() : false;
				    				
				    				if (hasDownloadedFile) {continue;}
				    				
					    			activity.audioCacheService.setDownloaded(uri, false);
						    		changed = true;
				    			}
				    			else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
				    			{
				    				boolean hasDownloadedFile = ((canReadCache) && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) ? (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists() : false;

				    				if (hasDownloadedFile)
				    				{
				    					activity.audioCacheService.setDownloaded(uri, true);	
				    				}
				    				else
				    				{
					    				activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
				    				}
				    				
				    				changed = true;
				    			}
				    			else {continue;}
			    			}
		                }
		    		}
		    	}
			}
			
			// Autoboxed into a Boolean, which onPostExecute casts back.
			return changed;
    	}
	    
	    @Override
	    protected final void onPostExecute(Object result)
	    {
	    	Boolean changed = (Boolean)result;
	    	
			// A cancelled task does not touch the list, and an unchanged result does not redraw
			// it.
			if ((! isCancelled()) && (changed))
			{
				if (activity.recyclerView != null)
				{
		    		RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
		    		if (adapter != null) {adapter.notifyDataSetChanged();}
				}
			}
	    }
	    
	    /**
	     * Nothing to release on cancel; the cancelled result is simply dropped.
	     */
	    @Override
	    protected final void onCancelled()
	    {
	    }
    }

    /*
     * PlaylistContextListener overrides
     */

    @Override
    public void onPlaylistContextMenu(ContextMenu menu, int position)
    {
    	// Builds the row context menu with the row position as the ID of every item. Invalid
    	// positions or a missing playlist give an empty menu; a null item gets the generic header
    	// and still offers the sound and share items.
    	String title = null;
    	
    	if (playlist != null)
    	{
        	if (playlist.isValidIndex(position))
        	{
            	AudioItem item = playlist.get(position);
            	if (item != null)
            	{
            		title = item.title;
            		
            		menu.setHeaderTitle(title);
            		menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            		// The last argument tells addTrackItems whether this row is the service's
            		// current track within this same playlist.
            		PlaylistAdapter.addTrackItems(menu, position, item, audioCacheService, isPlayingPlaylist() && playlist.isCurrent(position));
            	}
            	else {menu.setHeaderTitle(R.string.audio_context_menu_title);}
            	
                // The ringtone item is offered only on devices that hasTelephony reports as
                // phones.
                if ((ringtoneMenuEnabled) && (hasTelephony())) {menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);}
                if (notificationMenuEnabled) {menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);}
                if (alarmMenuEnabled) {menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);}
                if (shareMenuEnabled) {menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);}
        	}
    	}
    }
    
    /*
     * PlaylistItemListener overrides
     */
    
    @Override
    public void onPlaylistItem(int position)
    {
    	// Negative positions, such as a row with no adapter position, are ignored.
    	if (position < 0) {return;}
    	
    	playTrack(position);
    }

    /*
     * View.OnClickListener overrides
     */
    
    @Override
    public void onClick(View view)
    {
    	// Dispatches transport bar clicks by view ID; clicks with no playlist or service mostly do
    	// nothing or show a toast.
    	if (view == null) {return;}
    	
    	int id = view.getId();
    	
    	// Play hands this playlist to the service, resets the start position and starts the play
    	// action at the playlist's current index, or at 0 when there is no playlist.
    	if (id == R.id.play)
    	{
    		if (audioService != null)
    		{
    			audioService.setPlaylist(playlist);
    			audioService.startPosition = 0;

    			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	        	intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
	        	intent.putExtra(EXTRA_PLAYER_TYPE, 0);
	        	startService(intent);
    		}
    	}
    	else if (id == R.id.pause)
    	{
    		// Pause and stop are sent only when the service is bound; they act on whatever it is
    		// playing.
    		if (audioService != null) {startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));}
    	}
    	else if (id == R.id.stop)
    	{
    		if (audioService != null) {startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));}
    	}
    	else if (id == R.id.prev)
    	{
    		// When the service plays this playlist it moves to the previous track; otherwise only
    		// the local current index moves and the list is redrawn, without starting playback.
    		if (isPlayingPlaylist()) {startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));}
    		else if (playlist != null)
    		{
    			playlist.previous();

    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null) {adapter.notifyDataSetChanged();}
        	}
    		else {Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();}
    	}
    	else if (id == R.id.next)
    	{
    		// Same split as previous: service next action, or a manual advance of the local index
    		// only.
    		if (isPlayingPlaylist()) {startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));}
    		else if (playlist != null)
    		{
    			playlist.next(Playlist.AdvanceReason.MANUAL);

    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null) {adapter.notifyDataSetChanged();}
    		}
    		else {Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();}
    	}
    	else if (id == R.id.indicator_shuffle)
    	{
    		// Toggles between sequential and shuffle, reading the current mode from preferences,
    		// and shows a toast naming the new state.
    		if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));}
    		else {setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));}
    	}
    	else if (id == R.id.indicator_repeat)
    	{
    		// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each new mode.
    		Playlist.RepeatMode repeatMode = getRepeatMode();
    		
			switch (repeatMode)
			{
    			case OFF: {setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;}
    			case ONE_TRACK: {setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;}
    			case ALL_TRACKS: {setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;}
			}
    	}
    }
    
    /*
     * AndromoActivity overrides
     */

    @Override
    protected boolean isParentReachable()
    {
    	// Asks the shared helper whether the parent activity can be reached, using the "material"
    	// key.
    	return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {return true;}

    @Override
    protected void setContentView() {setContentView(R.layout.audio_main);}
    
    @Override
    protected boolean isDetailActivity() {return false;}

    @SuppressWarnings("deprecation")
    @Override
    public String[] getParentClassNamesArray() {return getResources().getStringArray(R.array.activity_000_classes);}

    @Override
    public void onDelayedAdLoad()
    {
    	super.onDelayedAdLoad();
    	
    	// Fills the content ad slot in this activity's layout after the base class handles the
    	// delayed load.
    	AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
        
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
    	// The item ID is the playlist position set in onPlaylistContextMenu; an ID of -1 goes to
    	// the base class.
    	int position = item.getItemId();
    	
        if (position != -1)
        {
            switch (item.getGroupId())
            {
			    case MENU_GROUP_SHARE:
			    {
	                // Shares plain text built by buildListeningText; with no playlist or no item a
	                // toast explains why nothing is shared.
	                if (shareMenuEnabled)
	                {
    			    	Intent shareIntent = null;
    			    	
				        if (playlist != null)
				        {
				            AudioItem selectedItem = playlist.get(position);
			    			if (selectedItem != null)
			    			{
			    				String title = buildListeningText(selectedItem);
			    				
                                // An empty text falls back to "listening to" plus the app name.
                                if (title.length() == 0) {title = getString(R.string.listening_to, AppInfo.getAppName(Audio422646.this, defaultColor));}
				    				
				    			shareIntent = new Intent(Intent.ACTION_SEND);
				    			shareIntent.setType("text/plain");
				    			shareIntent.putExtra(Intent.EXTRA_TEXT, title);
			    			}
				    		else {Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();}
				        }
				    	else {Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();}
				    	
    			    	if (shareIntent != null) {startActivity(shareIntent); return true;}
	                }

					break;
			    }
			    case MENU_GROUP_RINGTONE:
			    {
                    if (ringtoneMenuEnabled)
                    {
                        // Ringtone, notification and alarm all follow one flow: with write
                        // settings access, go straight to the storage permission step; otherwise
                        // ask the user to grant write settings first. Both paths report the item
                        // as handled.
                        if (canWriteSettings()) {saveWithPermission(REQUEST_RINGTONE, position); return true;}
                        else {requestWriteSettings(REQUEST_RINGTONE, position); return true;}
                    }
                    
			    	break;
			    }
			    case MENU_GROUP_NOTIFICATION:
			    {
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings()) {saveWithPermission(REQUEST_NOTIFICATION, position); return true;}
                        else {requestWriteSettings(REQUEST_NOTIFICATION, position); return true;}
                    }
                    
			    	break;
			    }
			    case MENU_GROUP_ALARM:
			    {
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings()) {saveWithPermission(REQUEST_ALARM, position); return true;}
                        else {requestWriteSettings(REQUEST_ALARM, position); return true;}
                    }
                    
			    	break;
			    }
	            // Stores the item and shows the progress dialog (id 3); its onPrepareDialog starts
	            // the metadata fetch. The item counts as handled even when nothing could be shown.
	            case MENU_GROUP_INFO:
	            {
	                if (playlist != null)
	                {
	                    AudioItem selectedItem = playlist.get(position);
	                    
	                    if (selectedItem != null)
	                    {
	                        trackInfoItem = selectedItem;

	                        showDialog(3);
	                    }
	                }
	                
	                return true;
	            }
			    // Download works only for downloadable items that are not live streams. The play
			    // intent is wrapped in a PendingIntent and handed to the cache service as the
			    // autoplay intent of the download.
			    case MENU_GROUP_DOWNLOAD:
			    {
                	if (playlist != null)
                	{
                        AudioItem selectedItem = playlist.get(position);
                        
    					if (selectedItem != null)
    					{
                            boolean available = selectedItem.isDownloadable();
                            
                            boolean isStream = available && selectedItem.type.isLiveStream();
                            
                            if ((! isStream) && (available))
                            {
		                    	// Each PendingIntent gets its own request code from
		                    	// RequestCodeGenerator. Android shares PendingIntents whose
		                    	// intents match and whose request codes are equal, so a reused
		                    	// code could return an older one with stale extras.
		                    	int requestCode = RequestCodeGenerator.next();
		                    	
		                        String title = selectedItem.title;
		                        Intent playerIntent = new Intent(AUDIO_PLAY, null, this, AudioService.class);
		                        
	                            playerIntent.putExtra(EXTRA_TRACK_INDEX, position);
	                            playerIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
	                            // Carries the playlist ID, the manager's action prefix and a
	                            // nested PendingIntent that reloads the saved playlist file, along
	                            // with the track index.
	                            if (playlist != null) {playerIntent.putExtra("com.example.twice.extra.PLAYLIST_ID", playlist.id);}
	                            playerIntent.putExtra("com.example.twice.extra.PLAYLIST_MANAGER_PREFIX", Audio422646_PlaylistManager.getActionPrefix());
	                            
			                    if ((title != null) && (! title.isEmpty())) {playerIntent.putExtra("com.example.twice.extra.TITLE", title);}

			                    Intent loadIntent = Audio422646_PlaylistManager.createLoadIntent(this, filename);
			                    playerIntent.putExtra("com.example.twice.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
			                    
			                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playerIntent, 0);

			                    if (pendingIntent != null)
			                    {
        							// A bound cache service is called directly; otherwise the same
        							// request goes out as a CACHE_DOWNLOAD intent with the URI,
        							// autoplay set and the PendingIntent.
        							if (audioCacheService != null) {audioCacheService.download(selectedItem.uri, false, true, pendingIntent);}
        							else
        							{
	                                    Intent cacheIntent = new Intent(CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
								    			
	                                    cacheIntent.putExtra("com.example.twice.extra.FROM_URI", selectedItem.uri);
	                                    cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
	                                    cacheIntent.putExtra("com.example.twice.extra.AUTOPLAY_INTENT", pendingIntent);
	                                    
	                                    startService(cacheIntent);
        							}
			                    }
			                    else {Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show(); return true;}
    							
                                return true;
                            }
    					}
                	}
                	
			    	break;
			    }
			    // Asks the cache service for a file download of the track without autoplay,
			    // directly when bound or through a CACHE_DOWNLOAD intent with autoplay false; live
			    // streams and items that cannot be downloaded fall through.
			    case MENU_GROUP_STREAM:
			    {
                	if (playlist != null)
                	{
                        AudioItem selectedItem = playlist.get(position);
                        
    					if (selectedItem != null)
    					{
                            boolean available = selectedItem.isDownloadable();
                            
                            boolean isStream = available && selectedItem.type.isLiveStream();
                            
                            if ((! isStream) && (available))
                            {
                                if (audioCacheService != null) {audioCacheService.downloadFile(selectedItem.uri); return true;}
                                else
                                {
                                    Intent cacheIntent = new Intent(CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.example.twice.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra(EXTRA_AUTOPLAY, false);
                                    startService(cacheIntent);
                                    return true;
                                }
                            }
    					}
                	}
                	
			    	break;
			    }
			    case MENU_GROUP_CLEAR:
			    {
                	// Cancelling a download needs the bound cache service; there is no intent
                	// fallback as there is for download and delete.
                	if ((playlist != null) && (audioCacheService != null))
                	{
                        AudioItem selectedItem = playlist.get(position);
                        
    					if (selectedItem != null)
    					{
    			    	    audioCacheService.cancelDownload(selectedItem.uri);
    			    	    return true;
    					}
                	}
                	
			    	break;
			    }
			    // Both play groups simply make this row the current track and start it through
			    // playTrack.
			    case MENU_GROUP_PLAY:
			    case MENU_GROUP_PLAY_DOWNLOADED:
			    {
			    	playTrack(position);
			    	
			    	return true;
			    }
			    case MENU_GROUP_PAUSE:
			    {
			    	boolean isCurrentTrack = false;
			    	
			    	// Pause, stop and rewind act on the service only when it is playing this
			    	// playlist and the row is its current track. The start position and auto-resume
			    	// flag are reset first.
			    	if ((audioService != null) && (playlist != null))
		    		{
		        		// The row must be the current track of the service's playlist, and the
		        		// service must be playing this same playlist; otherwise pause does nothing
		        		// and the item falls through.
		        		if (playlist.isSamePlaylist(audioService.getPlaylist()))
		        		{
		        			if (playlist.isCurrent(position)) {isCurrentTrack = true;}
		        		}
		    		}
			    	
			    	if (isCurrentTrack)
			    	{
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

                        return true;
			    	}
			    	
			    	break;
			    }
			    case MENU_GROUP_STOP:
			    {
			    	// Stop uses the same current track test as pause.
			    	boolean isCurrentTrack = false;
			    	
			    	if ((audioService != null) && (playlist != null))
		    		{
		        		if (playlist.isSamePlaylist(audioService.getPlaylist()))
		        		{
		        			if (playlist.isCurrent(position)) {isCurrentTrack = true;}
		        		}
		    		}
			    	
			    	if (isCurrentTrack)
			    	{
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                        return true;
			    	}
			    	
			    	break;
			    }
			    case MENU_GROUP_REWIND:
			    {
			    	// flag first marks the row as the service's current track; later it marks that
			    	// some progress was reset, so the list needs redrawing.
			    	boolean flag = false;

			    	if ((audioService != null) && (playlist != null))
		    		{
		        		if (playlist.isSamePlaylist(audioService.getPlaylist()))
		        		{
		        			if (playlist.isCurrent(position)) {flag = true;}
		        		}
		    		}

			    	// For the current track the service seeks to 0 and the saved progress is
			    	// cleared; for any other row only the cache service's saved progress is reset,
			    	// and only when it is bound.
			    	if (flag)
			    	{
			    		audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null) {audioCacheService.setProgress(playlist.getTrackUri(position), 0);}
                        
                        flag = true;
			    	}
                    else if (audioCacheService != null) {audioCacheService.setProgress(playlist.getTrackUri(position), 0); flag = true;}
                    
                    if (flag)
                    {
			    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    		// The item counts as handled only when an adapter exists to redraw;
			    		// otherwise it breaks out to the shared return below.
			    		if (adapter != null) {adapter.notifyDataSetChanged(); return true;}
			    	}
			    	
			    	break;
			    }
			    case MENU_GROUP_DELETE:
			    {
                	if (playlist != null)
                	{
                        AudioItem selectedItem = playlist.get(position);
                        
    					if (selectedItem != null)
    					{
                            // Deletes the cached file directly when the cache service is bound, or
                            // through a CACHE_DELETE intent carrying the URI.
                            if (audioCacheService != null) {audioCacheService.deleteCachedFile(selectedItem.uri); return true;}
                            else
                            {
                                Intent cacheIntent = new Intent(CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.example.twice.extra.FROM_URI", selectedItem.uri);
                                startService(cacheIntent);
                                return true;
                            }
    					}
                	}
                	
			    	break;
			    }
			    default:
			    {
			    	return super.onContextItemSelected(item);
			    }
            }
            
            // Cases that break, for example because an action is disabled or the item is missing,
            // still report the item as handled.
            return true;
        }
        
        return super.onContextItemSelected(item);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the system write settings screen: if access is now granted and a request is
        // pending, continue with the storage permission step; otherwise drop the pending request.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {saveWithPermission(permissionRequestCode, pendingTrackIndex);}
            }
            else {permissionRequestCode = -1; pendingTrackIndex = -1;}
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    /**
     * Pins share as an always-visible action when enabled, and keeps the refresh item only when
     * the playlist is expandable. A refresh animation requested before the menu existed starts
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        
		if (shareActionEnabled)
		{
    		MenuItem item = menu.findItem(R.id.share);
			if (item != null) {item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); item.setIcon(R.drawable.ic_share_black_24dp);}
		}
		else {menu.removeItem(R.id.share);}
		
		if (needRefreshAction)
		{
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
		}
		else
		{
	        refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handles options menu items; items not marked handled go to the base class, and the method
     * returns false only when the base class does too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		boolean wasHandled = false;
		
		int id = item.getItemId();

		// There is no jump to the current track here; the item always answers with a toast.
		if (id == R.id.goto_current_track)
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			wasHandled = true;
		}
		else if (id == R.id.repeat_mode_off)
		{
			// Repeat choices from the menu need a playlist and show no toast, unlike the repeat
			// indicator button.
			if (playlist != null) {setRepeatMode(Playlist.RepeatMode.OFF, null); wasHandled = true;}
		}
		else if (id == R.id.repeat_mode_single)
		{
			if (playlist != null) {setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); wasHandled = true;}
		}
		else if (id == R.id.repeat_mode_all)
		{
			if (playlist != null) {setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); wasHandled = true;}
		}
		else if (id == R.id.shuffle_mode_off)
		{
			// Shuffle choices leave wasHandled false, so the base class also sees them.
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (id == R.id.shuffle_mode_on)
		{
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (id == R.id.share)
		{
    		String title = "";
    		AudioItem currentItem = null;
    		
    		// Prefers the service's now-playing text when the service is prepared, skipping the
    		// "no track" placeholder, and appends the URI of a remote current item. Otherwise it
    		// falls back to the playlist's current track, and finally to the app name.
    		if ((audioService != null) && (audioService.isPrepared()))
    		{
                title = audioService.getNowPlayingText();
                
                if ((title != null) && (title.length() > 0) && (! title.equals(getString(R.string.no_track)))) {title = getString(R.string.listening_to, title);}
                else {title = "";}
                
                currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && (currentItem.isRemote())) {if (title.length() > 0) {title += " ";} title += currentItem.uri;}
    		}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
    		{
    			if (playlist.getCurrentIndex() != -1) {title = buildListeningText(playlist.getCurrent());}
    		}

            if (title.length() == 0) {title = getString(R.string.listening_to, AppInfo.getAppName(Audio422646.this, defaultColor));}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(shareIntent);
			
			wasHandled = true;
		}
		else if (id == R.id.stop)
    	{
    		if (audioService != null) {startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));}
    		wasHandled = true;
    	}
		else if (id == R.id.refresh)
		{
	    	// Saves the scroll position and playback state, then re-expands the playlist from
	    	// resources; the expanded broadcast later swaps it in.
	    	savePlaybackState();
	    	
	    	expandPlaylist();
			
			wasHandled = true;
		}
		
		if (! wasHandled)
		{
			if (! super.onOptionsItemSelected(item)) {return false;}
		}
        
        return true;
    }
    
    @Override
    protected void onDestroy()
    {
    	// Cancels any running metadata fetch and drops the service reference so nothing is kept
    	// for a destroyed activity.
    	if (trackInfoTask != null)
    	{
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
        
        trackInfoItem = null;
        
    	audioService = null;
        
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
    	super.onPause();
    	
    	// Persists the list scroll position, player state and current track each time the activity
    	// leaves the foreground.
    	savePlaybackState();
    	
        retainingInstance = false;
    }
    
    /**
     * Only for expandable playlists: after a restart it reads the manager's status, expands again
     * when the last run was an expansion, or reloads the saved file with a one-day maximum age
     * when it was saved.
     */
    @Override
    protected void onRestart() {super.onRestart(); if (playlistExpandable) {AdLoader.onActivityRestart(); PlaylistStatus readyStatus = Audio422646_PlaylistManager.readStatus(this); if (readyStatus == PlaylistStatus.EXPANDED) {expandPlaylist();} else if (readyStatus == PlaylistStatus.SAVED) {loadPlaylist(ONE_DAY_MILLISECS);}}}
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {super.onRestoreInstanceState(savedInstanceState);}
    
    @Override
    protected void onResume() {super.onResume();}
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
    	// Marks that a configuration change is retaining this instance.
    	retainingInstance = true;
    	
    	return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);

        // Key names, including "LastBad7Html", must match the ones read back in onCreate.
        if (trackInfoItem != null) {outState.putParcelable("GettingTrackInfo", trackInfoItem);}
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
    	// The scroll offset is saved only while the info dialog is showing and its view exists;
    	// otherwise onCreate reads the default of 0.
    	if ((showingTrackInfo) && (trackInfoView != null))
    	{
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		
    		if (scrollView != null)
        	{
    			trackInfoScrollY = scrollView.getScrollY();
    			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
    	}
    	
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Refresh animation and expandability flags are saved so a rebuilt activity can show the
        // same menu state without recomputing it mid-load.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        
        // Player type preference is read on every start.
        playerType = PodcastPreferences.getStreamType(this);
        
        // Bind to the audio service
        if ((! serviceBound) && (! serviceStarting))
        {
        	// Marks the bind as in flight so a second onStart, or playTrack, does not bind again
        	// before onServiceConnected runs.
        	serviceStarting = true;
        	
        	Intent intent = new Intent(AUDIO_START, null, this, AudioService.class);
        	intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        	
        	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound separately; its connection starts the cache sync pass.
        if (! cacheBound) {bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);}
        
        // Each receiver is registered once per start; onStop unregisters it and sets it to null,
        // so the next onStart registers a fresh one. localBroadcastManager is set in onCreate,
        // which runs before onStart.
        if (audioServiceReceiver == null)
        {
            IntentFilter broadcastIntentFilter = new IntentFilter(ACTION_STATE_CHANGED);
            broadcastIntentFilter.addAction(ACTION_NOW_PLAYING_TEXT);
            broadcastIntentFilter.addAction(ACTION_SEEK_POSITION);
            broadcastIntentFilter.addAction(ACTION_TRACK_CHANGED);
            broadcastIntentFilter.addAction(ACTION_AUDIO_ERROR);
            broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastIntentFilter);}
        }
        
        if (setRingtoneReceiver == null)
        {
            IntentFilter broadcastIntentFilter = new IntentFilter(ACTION_RINGTONE_SET);
            broadcastIntentFilter.addAction(ACTION_RINGTONE_ERROR);
            broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {localBroadcastManager.registerReceiver(setRingtoneReceiver, broadcastIntentFilter);}
        }
        
        if (playlistManagerReceiver == null)
        {
        	IntentFilter broadcastIntentFilter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            broadcastIntentFilter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            broadcastIntentFilter.addAction(ACTION_PLAYLIST_SAVED);
            broadcastIntentFilter.addAction(ACTION_PLAYLIST_EXPANDED);
            broadcastIntentFilter.addAction(ACTION_PLAYLIST_ERROR);
        	broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastIntentFilter);}
        }
        
        // Refreshes controls at once; they are refreshed again when the service connects.
        updateControls();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        
        // Saves an expandable playlist unless the manager is still saving or expanding it.
        if (playlistExpandable) {if (! Audio422646_PlaylistManager.isSavingOrExpanding(this)) {savePlaylist();}}
        
        // Stops the cache sync pass before the cache service is unbound.
        if (cacheSyncTask != null) {cacheSyncTask.cancel(true); cacheSyncTask = null;}

        // Unbinds even a bind still in flight, and clears both flags so the next onStart binds
        // again.
        if (serviceBound || serviceStarting) {unbindService(audioConnection); serviceBound = false; serviceStarting = false;}
        if (cacheBound) {unbindService(cacheConnection); cacheBound = false;}
        
        if (audioServiceReceiver != null) {localBroadcastManager.unregisterReceiver(audioServiceReceiver); audioServiceReceiver = null;}
        if (setRingtoneReceiver != null) {localBroadcastManager.unregisterReceiver(setRingtoneReceiver); setRingtoneReceiver = null;}
        if (playlistManagerReceiver != null) {localBroadcastManager.unregisterReceiver(playlistManagerReceiver); playlistManagerReceiver = null;}
        
        // Cached views are cleared so the next start looks them up again.
        titleView = null;
        seekBar = null;
        
        stopRefreshAnimation();
        // onServiceConnected starts it again on the next start while paused
        stopBlink();
    }
    
    @Override
	protected void onToolbarSwatchReady(int vibrantColor, int primaryColor)
	{
		// A vibrant color of -1 means none was found; the music controls then keep their
		// background.
		if (vibrantColor != -1)
		{
			toolbarColor = vibrantColor;
			
	        LinearLayout musicRegion = (LinearLayout)findViewById(R.id.music_controls);
	        if (musicRegion != null) {musicRegion.setBackgroundColor(toolbarColor);}
		}
		
		// Passes the primary color on, so buttons and texts use it instead of the theme
		// foreground.
		applyToolbarColors(primaryColor);
	}
    
	@SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
        // Needed before onStart registers the broadcast receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    	
        setToolbarTitle(R.string.Audio422646_activity_title);
        
        // Inflates the music controls into the stub. With NO_ID the inflated root keeps its own ID
        // instead of taking the stub's.
        ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicStub != null)
        {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(ViewStub.NO_ID);
            View viewStubInflatedView = musicStub.inflate();
            if (viewStubInflatedView == null) {musicStub.setVisibility(View.GONE);}
        }
        
        if (playButton == null) {playButton = (ImageButton)findViewById(R.id.play);}
        if (playButton != null) {playButton.setOnClickListener(this);}
        
        if (pauseButton == null) {pauseButton = (ImageButton)findViewById(R.id.pause);}
        if (pauseButton != null) {pauseButton.setOnClickListener(this);}
        
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {button.setOnClickListener(this);}
        
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {button.setOnClickListener(this);}
        
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {button.setOnClickListener(this);}
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {button.setOnClickListener(this);}
        
    	recyclerView = (RecyclerView)findViewById(R.id.recycler);
        
        // The list's size does not change with its contents, so RecyclerView can skip extra layout
        // passes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (defaultColor == -1) {defaultColor = AppInfo.getDefaultColor(this);}
        
        boolean restoringTrackInfo = false;
        
        // Restores dialog state, status text and menu flags; a saved trackInfoItem means a
        // metadata fetch was in progress, which also counts as restoring the info dialog.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {restoringTrackInfo = true;}
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back into the title view.
            if (statusText != null) {setTrackTitle(statusText);}
            
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        boolean fromNotification = false;
        
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        
        // Only a fresh launch that did not come from a notification may start playback by itself.
        autoPlayPending = (savedInstanceState == null) && (! fromNotification);
        
        // If the manager is not already loading or expanding, decide how to build the playlist
        // now; otherwise wait for its broadcast, and only show the refresh animation when it is
        // expanding.
        if ((! Audio422646_PlaylistManager.isLoadingOrExpanding(this)))
        {
        	// Expandable playlists are loaded from the saved file through the manager and arrive
        	// later by broadcast.
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio422646_track_types, R.array.Audio422646_track_files);
        	
        	if (playlistExpandable)
        	{
        		needRefreshAction = true;
        		
        		// Reload right away when the track info dialog has to be restored
        		loadPlaylist(((! showingTrackInfo) && (! restoringTrackInfo)) ? ONE_DAY_MILLISECS : 0L);
        	}
        	else
        	{
	            // Non-expandable playlists are built right here from the four resource arrays,
	            // with the saved shuffle and repeat modes, and shown at once.
	            Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
	    		playlistBuilder.audioFolder = "Audio422646/playlist_852132_756127_422646";
	    		
	    		Playlist.PlaylistExpander trackBuilder = playlistBuilder.addTracks(this, R.array.Audio422646_track_files, R.array.Audio422646_track_titles, R.array.Audio422646_track_descriptions, R.array.Audio422646_track_types);
	    		trackBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
	    		trackBuilder.shuffleMode = getPlaylistMode();
	    		trackBuilder.repeatMode = getRepeatMode();
	    		// The ID is this class's name, as in expandPlaylist, so both build paths give the
	    		// same ID.
	    		trackBuilder.id = this.getClass().getName();
	    		
	    		playlist = trackBuilder.build();
	    		
	    		refreshList();
        	}
        }
        else
        {
            // On a fresh launch the flags are recomputed from resources; after recreation the
            // values saved earlier are kept.
            if (savedInstanceState == null)
            {
        	    boolean needLoad = Playlist.isExpandable(this, R.array.Audio422646_track_types, R.array.Audio422646_track_files);
        	    
            	needRefreshAction = needLoad;
            	playlistExpandable = needLoad;
            }
            
            if (Audio422646_PlaylistManager.isExpanding(this)) {startRefreshAnimation();}
        }
        
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {displayRotation = display.getRotation();}
        
        // -1 asks applyToolbarColors to take its colors from the toolbar theme.
        applyToolbarColors(-1);
    }
	
	/**
	 * Dialog 2 is the track info dialog: both OK and cancel clear showingTrackInfo so it is not
	 * restored later. Dialog 3 is the indeterminate progress shown while metadata loads.
	 */
	@Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new android.support.v7.app.AlertDialog.Builder(this)).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int whichButton) {showingTrackInfo = false;}}).setOnCancelListener(new DialogInterface.OnCancelListener() {public void onCancel(DialogInterface dialog) {showingTrackInfo = false;}}).create();
            }
            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling the progress dialog stops the fetch and removes the
                            // dialog, so the next showDialog(3) creates a fresh one and
                            // onPrepareDialog runs again.
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    };
                    
                dialog.setOnCancelListener(cancelListener);

                return dialog;
            }
            default:
            {
            	return super.onCreateDialog(id);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Fills dialog 2 from the saved texts, or starts the metadata fetch for dialog 3.
        super.onPrepareDialog(id, dialog);
        
        switch (id)
        {
        	case 2:
        	{
        	    // Nothing is filled unless the dialog is meant to be showing and its view was
        	    // inflated.
        	    if ((! showingTrackInfo) || (trackInfoView == null)) {return;}
        	    
        	    TextView itemTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
        	    if (itemTitleView != null)
        	    {
    	    		// A missing title shows the track_has_no_title text.
    	    		String itemText = getString(R.string.track_has_no_title);
	        	    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {itemText = trackInfoTitle;}
        	        itemTitleView.setText(itemText);
        	    }
        	    
        	    View labelView = trackInfoView.findViewById(R.id.artist_heading);
        	    View lineView = trackInfoView.findViewById(R.id.artist_line);
            	TextView itemView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        	    
        	    // Each section hides its heading, divider line and text together when its value is
        	    // empty, so no empty label is shown.
        	    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        	    {
					if (labelView != null) {labelView.setVisibility(View.VISIBLE);}
					if (lineView != null) {lineView.setVisibility(View.VISIBLE);}
					if (itemView != null) {itemView.setText(trackInfoArtist); itemView.setVisibility(View.VISIBLE);}
        	    }
        	    else
        	    {
        			if (labelView != null) {labelView.setVisibility(View.GONE);}
        			if (lineView != null) {lineView.setVisibility(View.GONE);}
        			if (itemView != null) {itemView.setVisibility(View.GONE);}
        	    }
        	    
        	    labelView = trackInfoView.findViewById(R.id.album_heading);
        	    lineView = trackInfoView.findViewById(R.id.album_line);
            	itemView = (TextView)trackInfoView.findViewById(R.id.album_text);
        	    
        	    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        	    {
					if (labelView != null) {labelView.setVisibility(View.VISIBLE);}
					if (lineView != null) {lineView.setVisibility(View.VISIBLE);}
					if (itemView != null) {itemView.setText(trackInfoAlbum); itemView.setVisibility(View.VISIBLE);}
        	    }
        	    else
        	    {
        			if (labelView != null) {labelView.setVisibility(View.GONE);}
        			if (lineView != null) {lineView.setVisibility(View.GONE);}
        			if (itemView != null) {itemView.setVisibility(View.GONE);}
        	    }
        	    
        	    labelView = trackInfoView.findViewById(R.id.year_heading);
        	    lineView = trackInfoView.findViewById(R.id.year_line);
            	itemView = (TextView)trackInfoView.findViewById(R.id.year_text);
        	    
        	    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        	    {
					if (labelView != null) {labelView.setVisibility(View.VISIBLE);}
					if (lineView != null) {lineView.setVisibility(View.VISIBLE);}
					if (itemView != null) {itemView.setText(trackInfoYear); itemView.setVisibility(View.VISIBLE);}
        	    }
        	    else
        	    {
        			if (labelView != null) {labelView.setVisibility(View.GONE);}
        			if (lineView != null) {lineView.setVisibility(View.GONE);}
        			if (itemView != null) {itemView.setVisibility(View.GONE);}
        	    }
        	    
        	    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
        	    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            	itemView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        	    
        	    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        	    {
					if (labelView != null) {labelView.setVisibility(View.VISIBLE);}
					if (lineView != null) {lineView.setVisibility(View.VISIBLE);}
					if (itemView != null) {itemView.setText(trackInfoShoutcast); itemView.setVisibility(View.VISIBLE);}
        	    }
        	    else
        	    {
        			if (labelView != null) {labelView.setVisibility(View.GONE);}
        			if (lineView != null) {lineView.setVisibility(View.GONE);}
        			if (itemView != null) {itemView.setVisibility(View.GONE);}
        	    }
        	    
        	    labelView = trackInfoView.findViewById(R.id.description_heading);
        	    lineView = trackInfoView.findViewById(R.id.description_line);
            	itemView = (TextView)trackInfoView.findViewById(R.id.description_text);
        	    
        	    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        	    {
					if (labelView != null) {labelView.setVisibility(View.VISIBLE);}
					if (lineView != null) {lineView.setVisibility(View.VISIBLE);}
					
					if (itemView != null)
					{
	        	        itemView.setText(trackInfoDescription);
	        	        itemView.setVisibility(View.VISIBLE);
	        	        
	        	        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	        	        // The scroll restore is posted so it runs after layout, when the
	        	        // description height is known.
	        	        if (scrollView != null) {scrollView.post(new Runnable() {public void run() {scrollView.scrollTo(0, trackInfoScrollY);}});}
					}
        	    }
        	    else
        	    {
        			if (labelView != null) {labelView.setVisibility(View.GONE);}
        			if (lineView != null) {lineView.setVisibility(View.GONE);}
        			if (itemView != null) {itemView.setVisibility(View.GONE);}
        	    }
        	    
        	    break;
        	}
        	case 3:
        	{
        		// Dialog 3 starts the fetch that suits the item: stream metadata for live streams,
        		// asset metadata for bundled files, and URL metadata for anything else. A null
        		// item only posts removal of the progress dialog.
        		final AudioItem currentTrackInfoItem = trackInfoItem;
        		
        		if (currentTrackInfoItem != null)
        		{
    	    		if (currentTrackInfoItem.type.isLiveStream())
    	    		{
    	    			// A live stream whose URL equals lastBadHtml skips the fetch and shows the
    	    			// dialog with empty metadata.
    	    			boolean isNew = hasNewHtml(currentTrackInfoItem.uri);

    		    		if (isNew)
    		    		{
    		    			trackInfoItem = currentTrackInfoItem;
    	                    StreamMetadataTask.Listener metadataListener =
    	                        new Audio422646MetadataCallback(this, currentTrackInfoItem);
    	                    StreamMetadataTask streamTask = new StreamMetadataTask(metadataListener);
    	                    trackInfoTask = streamTask;
    	                    streamTask.execute(currentTrackInfoItem.uri);
    		    		}
    		    		else {showTrackInfo(currentTrackInfoItem, ItemData.empty());}
    	    		}
    	    		else
    	    		{
            			trackInfoItem = currentTrackInfoItem;
                        MetadataTask.Listener metadataListener =
                            new Audio422646TrackInfoDialogCallback(this, currentTrackInfoItem);
                            
                        if (currentTrackInfoItem.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
							trackInfoTask = assetTask;
							
							try
							{
								String filename = currentTrackInfoItem.uri;
								String folder = playlist.audioFolder;

								// Assets sit under the playlist's audio folder: folder "f" and URI
								// "a.mp3" open "f/a.mp3". An empty or null folder uses the URI
								// alone.
								if ((folder != null) && (! "".equals(folder))) {filename = folder + "/" + filename;}

								AssetFileDescriptor file = getAssets().openFd(filename);
								// An asset that cannot be opened clears the task and item, and the
								// info dialog is shown with empty metadata.
								assetTask.execute(file);
							}
							catch (IOException e) {e.printStackTrace(); trackInfoTask = null; trackInfoItem = null; if (handler != null) {handler.post(new Runnable() {public void run() {showTrackInfo(currentTrackInfoItem, ItemData.empty());}});}}
                        } else {
	                        UrlMetadataTask remoteTask = new UrlMetadataTask(metadataListener);
	                        trackInfoTask = remoteTask;
	                        remoteTask.execute(currentTrackInfoItem.uri);
                        }
    	    		}
        		}
        		else {if (handler != null) {handler.post(new Runnable() {public void run() {removeDialog(3);}});}}
            	
        		break;
        	}
    	}
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	// Checks the submenu entries that match the saved shuffle and repeat modes; any mode other
    	// than ONE_TRACK or ALL_TRACKS checks repeat off.
    	MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    	if (shuffleMenuItem != null)
    	{
    		SubMenu shuffleModeMenu = shuffleMenuItem.getSubMenu();
    		if (shuffleModeMenu != null)
    		{
    			MenuItem menuItem = shuffleModeMenu.findItem((getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
    			if (menuItem != null) {menuItem.setChecked(true);}
    		}
    	}

    	MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    	if (repeatMenuItem != null)
    	{
    		SubMenu repeatModeMenu = repeatMenuItem.getSubMenu();
    		if (repeatModeMenu != null)
    		{
    			int checkedId = R.id.repeat_mode_off;
    			Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
    			    case ONE_TRACK: {checkedId = R.id.repeat_mode_single; break;}
    			    case ALL_TRACKS: {checkedId = R.id.repeat_mode_all; break;}
				}

    			MenuItem menuItem = repeatModeMenu.findItem(checkedId);
    			if (menuItem != null) {menuItem.setChecked(true);}
    		}
    	}

    	return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // A grant sets the sound for the pending track; a denial does nothing. In every case,
        // including codes passed to the base class, the pending request is cleared afterwards.
        switch (requestCode)
        {
	        case (REQUEST_RINGTONE):
	        {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {setRingtone(pendingTrackIndex, SOUND_TYPE_RINGTONE);}
	            break;
	        }
	        case (REQUEST_NOTIFICATION):
	        {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {setRingtone(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);}
	            break;
	        }
	        case (REQUEST_ALARM):
	        {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {setRingtone(pendingTrackIndex, SOUND_TYPE_ALARM);}
	            break;
	        }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
	@Override
    protected void onUserLeaveHint() {}
    
    /**
     * Returns false for a null URL or the last bad one, so only other stream URLs are fetched.
     */
    private boolean hasNewHtml(String url)
    {
    	if (url == null) {return false;}
    	if (url.equals(lastBadHtml)) {return false;}
    	
    	return true;
    }
    
    /*
     * Private methods
     */
    
    private void setTrackTitle(String title)
    {    	
    	// The text is stored first so it is saved even when the title view cannot be found.
    	statusText = title;
    	
    	if (titleView == null) {titleView = (TextView)findViewById(R.id.track_title);}
    	if (titleView != null) {titleView.setText(title);}
    }
    
    private void startRefreshAnimation()
    {
    	// If the refresh item does not exist yet, the request is remembered and started in
    	// onCreateOptionsMenu.
    	boolean pending = true;
    	
        if (refreshMenuItem != null) {android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem); pending = false;}
    	
        startProgressWhenReady = pending;
    }
    
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);}
        // Also cancels any request remembered for a menu not yet built.
        startProgressWhenReady = false;
    }
    
    private void applyToolbarColors(int color)
    {
		// -1 means use the toolbar theme's foreground color; otherwise the given color is used.
		// The inactive color is the theme's dimmed form of the active one, or equal to it when the
		// theme attribute is missing.
		if (color == -1)
		{
	        int appearance = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
	        if (appearance != 0) {activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getToolbarStyle(this, appearance));}
		}
		else {activeColor = color;}
		
		inactiveColor = activeColor;
		
        int appearance = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (appearance != 0) {inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getToolbarStyle(this, appearance), activeColor);}
    
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);}
        
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);}
        
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {textView.setTextColor(activeColor);}
        
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {textView.setTextColor(activeColor);}
        
        ImageView btnImageView = (ImageView)findViewById(R.id.prev);
        if (btnImageView != null) {btnImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);}
        
        btnImageView = (ImageView)findViewById(R.id.next);
        if (btnImageView != null) {btnImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);}
        
        btnImageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (btnImageView != null) {btnImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);}
        
        btnImageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (btnImageView != null) {btnImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);}
        
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {textView.setTextColor(activeColor);}
    }
    
    private void updatePlayPauseButtons(boolean isPlaying)
    {
    	// Pause shows only when the service is playing this playlist; exactly one of the two
    	// buttons is visible.
    	boolean playing = (isPlaying) && (isPlayingPlaylist());
    	
        if (playButton == null) {playButton = (ImageButton)findViewById(R.id.play);}
		if (playButton != null) {playButton.setVisibility((playing) ? View.GONE : View.VISIBLE);}
        
        if (pauseButton == null) {pauseButton = (ImageButton)findViewById(R.id.pause);}
		if (pauseButton != null) {pauseButton.setVisibility((playing) ? View.VISIBLE : View.GONE);}
    }
    
    private void showToast(String message)
    {
        // Null or empty messages show nothing.
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null) {toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);}
            if (toast != null) {toast.setText(message); toast.show();}
        }
    }

    /**
     * Sets the mode on the local playlist and the service's playlist and shuffles both when
     * switching to shuffle. The service playlist is not reshuffled when hasSameOrder says it
     * already matches the local order. The mode is then saved to preferences and optionally
     * announced.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
            {
            	playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
        	{
        		if ((playlist != null) ? (! servicePlaylist.hasSameOrder(playlist)) : true)
        		{
        			servicePlaylist.shuffle();
        		}
        	}
        }

    	updateShuffleIndicator(playlistMode);
    	
        SharedPreferences settings = getPrefs();
        if (settings != null) {SharedPreferences.Editor settingsEditor = settings.edit(); if (settingsEditor != null) {settingsEditor.putString("PLAYLIST_MODE", playlistMode.name()); settingsEditor.commit();}}

        if ((message != null) && (message.length() > 0)) {showToast(message);}
    }
    
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode)
    {
    	// Sequential shows the shuffle icon in the inactive color; shuffle keeps the icon and
    	// tints it with the active color.
    	int color = inactiveColor;
    	
    	ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    	if (indicator != null)
    	{
        	switch (playlistMode)
        	{
        		case SEQUENTIAL:
        		{
            		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            		break;
        		}
        		case SHUFFLE: {color = activeColor; break;}
            	default:
            	{
            		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            		indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

            		return;
            	}
        	}
	        
	        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    	}
    }
    
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
    	// OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active, and ALL_TRACKS
    	// the repeat icon active.
    	int color = inactiveColor;
    	
    	ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
    	if (indicator != null)
    	{
        	switch (repeatMode)
        	{
        		case OFF:
        		{
            		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            		break;
        		}
        		case ONE_TRACK: {color = activeColor; indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)); break;}
        		case ALL_TRACKS:
        		{
            		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    	        	indicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
        			color = activeColor;
        			break;
        		}
            	default:
            	{
            		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            		indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

            		return;
            	}
        	}
	        
	        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    	}
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, saves it
     * under "REPEAT_MODE" and optionally announces it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) {audioService.setRepeatMode(repeatMode);}

        if (playlist != null) {playlist.repeatMode = repeatMode;}
         
    	updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {SharedPreferences.Editor settingsEditor = settings.edit(); if (settingsEditor != null) {settingsEditor.putString("REPEAT_MODE", repeatMode.name()); settingsEditor.commit();}}
        
        if ((message != null) && (message.length() > 0)) {showToast(message);}
    }
    
    /**
     * Maps a sound type to its label for error toasts; any value other than the three SOUND_TYPE
     * constants throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type)
    {
    	int id;
    	
    	switch (type)
    	{
    		case SOUND_TYPE_RINGTONE: {id = R.string.ringtone; break;}
    		case SOUND_TYPE_NOTIFICATION: {id = R.string.notification_sound; break;}
    		case SOUND_TYPE_ALARM: {id = R.string.alarm_sound; break;}
    		default:
    		{
    			throw new IllegalArgumentException("Invalid type: " + type);
    		}
    	}
    	
    	return getString(id);
    }
    
    private void setRingtone(int position, int type)
    {
        // Setting a sound requires mounted external storage.
        if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // Without mounted external storage the toast names the sound type that could not be
            // set.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            
            return;
        }
        
        if (playlist != null)
        {
            // Checks run in order: valid index, not a live stream, and for ringtones a telephony
            // device; only then is SetRingtoneService started with the item, the audio folder and
            // the sound type.
            AudioItem selectedItem = (playlist.isValidIndex(position)) ? playlist.get(position) : null;
            
            if (selectedItem != null)
            {
                if (selectedItem.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();

                    return;
                }
                
                if ((! hasTelephony()) && (type == SOUND_TYPE_RINGTONE)) {Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show(); return;}
                
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.example.twice.SetRingtoneService.AUDIO_ITEM", selectedItem);
                intent.putExtra("com.example.twice.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                intent.putExtra("com.example.twice.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else {Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();}
        }
        else {Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();}
    }
    
    /**
     * Shows a message with OK and Cancel buttons, both wired to okListener, plus a listener for
     * cancelling with back or touch outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * Records the pending request first, since both the rationale dialog and the permission result
     * read it later. With WRITE_EXTERNAL_STORAGE granted it sets the sound at once and clears the
     * pending state; otherwise it asks, after a rationale dialog when Android advises one, and
     * onRequestPermissionsResult finishes the job.
     */
    private void saveWithPermission(final int requestCode, final int position)
    {
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener clickListener =
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Only the positive button goes on to the system permission request;
                            // any other button drops the pending request.
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    ActivityCompat.requestPermissions(Audio422646.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                                default:
                                {
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                        }
                    };
                    
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    };
                    
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
                
                return;
            }
            
            // No rationale needed: request the permission directly, with the pending request code
            // as the request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            
            return;
        }

        // Permission already granted: the request code selects the sound type directly.
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
            {
                setRingtone(position, SOUND_TYPE_RINGTONE);
                break;
            }
            case REQUEST_NOTIFICATION:
            {
                setRingtone(position, SOUND_TYPE_NOTIFICATION);
                break;
            }
            case REQUEST_ALARM:
            {
                setRingtone(position, SOUND_TYPE_ALARM);
                break;
            }
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * Records the pending request, then explains why write settings access is needed. The positive
     * button opens the system screen for this package and onActivityResult continues; any other
     * answer drops the request.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex)
    {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        
        DialogInterface.OnClickListener clickListener =
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.elratec.twice"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            
                            break;
                        }
                        default:
                        {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }
            };
            
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            };
            
        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }
    
    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as a phone; only a reported phone type of NONE counts
        // as no telephony.
        TelephonyManager telMan = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telMan == null) || (telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    private boolean canWriteSettings()
    {
        // Before Android M apps did not need this runtime grant, so access is assumed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
        }
    }
    
    /**
     * Updates the transport bar from AudioService broadcasts; they are ignored unless the service
     * is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            final String action = intent.getAction();
			
			if (! isPlayingPlaylist()) {return;}
			
            if (ACTION_STATE_CHANGED.equals(action))
            {
				String stateExtra = intent.getStringExtra(EXTRA_AUDIO_STATE);
				// The state extra must be a PlaybackState constant name; valueOf throws for null
				// or unknown names.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
				
				switch (state)
				{
					// Preparing shows the now-playing title and the pause button, stops blinking
					// and resets the seek bar and time to zero.
					case Preparing:
					{
				        if (audioService != null) {setTrackTitle(audioService.getNowPlayingText());}

				        updatePlayPauseButtons(true);
				        stopBlink();

				        if (seekBar != null) {seekBar.setProgress(0);}
				        setCurrentTime("0:00");
				        
				        break;
				    }
					case Stopped:
					{
				        // Stopped resets seek bar and time, shows play, stops blinking and clears
				        // the title unless it already shows the "no track" text.
				        if (seekBar == null) {seekBar = (SeekBar)findViewById(R.id.seekbar);}
				        if (seekBar != null) {seekBar.setProgress(0);}
				        setCurrentTime("0:00");
				        updatePlayPauseButtons(false);
				        stopBlink();
				        
						if ((statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {setTrackTitle("");}
						
						break;
					}
					case Playing:
					{
				        // Playing runs updateControls, which reads position and duration and
				        // restarts the seek bar updater.
				        updateControls();
				        updatePlayPauseButtons(true);
				        stopBlink();
				        
				        break;
				    }
					case Paused:
					{
				        updatePlayPauseButtons(false);
				        
				        // Paused starts blinking the current time to mark the pause.
				        if (blinkTimer != null) {blinkTimer.start();}
				        
				        break;
				    }
				}

				// Every state change redraws the list so row status icons follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {adapter.notifyDataSetChanged();}
            }
            else if (ACTION_SEEK_POSITION.equals(action))
            {
		        // Position updates are ignored until the seek bar has been found.
		        if (seekBar != null)
		        {
	                int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);

		            seekBar.setProgress(seekPosition);
		            setCurrentTime(TimeFormat.format(seekPosition));
		        }
            }
            else if (ACTION_NOW_PLAYING_TEXT.equals(action))
            {
                String titleText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				
                // An empty title becomes the "no track" text; a non-empty one is blanked while the
                // service is stopped and the title already shows something other than "no track".
                if ((titleText == null) || (titleText.length() == 0)) {titleText = getString(R.string.no_track);}
				else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {titleText = "";}
                
                setTrackTitle(titleText);
            }
            else if (ACTION_TRACK_CHANGED.equals(action))
            {
            }
            else if (ACTION_AUDIO_ERROR.equals(action))
            {
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                // Errors replace the track title with the service's message.
                if (errorMessage != null) {setTrackTitle(errorMessage);}
            }
        }
    }
    
    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index, into this activity's own preferences. These differ from the
     * getPrefs file; refreshList reads listIndex back.
     */
    private void savePlaybackState() {if (layoutManager != null) {int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition(); if (listIndex == -1) {listIndex = 0;} SharedPreferences settings = getPreferences(MODE_PRIVATE); if (settings != null) {SharedPreferences.Editor settingsEditor = settings.edit(); if (settingsEditor != null) {settingsEditor.putInt("listIndex", listIndex); if (playlist != null) {settingsEditor.putString("playerState", playlist.playerState.name()); settingsEditor.putInt("currentTrack", playlist.getCurrentIndex());} settingsEditor.commit();}}}}
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if (ACTION_RINGTONE_SET.equals(action))
            {
            }
            else if (ACTION_RINGTONE_ERROR.equals(action))
            {
            }
        }
    }
    
	/**
	 * Reacts to playlist manager results: adopts loaded or expanded playlists, expands when
	 * nothing could be loaded, and stops the refresh animation on expansion errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(final Context context, Intent intent)
	    {
	        final String action = intent.getAction();
	        
	        if (ACTION_PLAYLIST_LOADED.equals(action))
	        {
	        	// updateService must be worked out before the playlist field is replaced below;
	        	// afterwards the field points at the loaded playlist and the isSame test would no
	        	// longer say whether the service was playing the old one.
	        	boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
				// Modes come from preferences before the swap, so the user's current choices carry
				// over to the loaded playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Audio422646_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
		    	    playlist = loadedPlaylist;
	    	        playlist.repeatMode = repeatMode;
	    	        playlist.shuffleMode = shuffleMode;
	    	        
					// Copies the service's current track and state onto the loaded playlist and
					// hands it to the service.
					mergeLoadedPlaylist(playlist);
	    	        
	    	    	refreshList();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
			    	
			    	// Writes the loaded playlist back to the file at once through the manager.
			    	savePlaylist();
			    	
                    // Only a service that had no playlist or was playing the previous one is
                    // pointed at the new playlist.
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    
			    	updateControls();
			        // If the service is paused on this playlist, the blink is restarted because
			        // the controls were just refreshed.
			        if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {if (blinkTimer != null) {blinkTimer.start();}}
				}
	        }
	        else if (ACTION_PLAYLIST_NOT_LOADED.equals(action))
	        {
	        	// No saved playlist could be loaded, so it is rebuilt from resources.
	        	expandPlaylist();
	        }
	        else if (ACTION_PLAYLIST_EXPANDED.equals(action))
	        {
	        	// Same swap as for a loaded playlist, but without the save step, since the expand
	        	// request already carries SAVE_AFTER_EXPANDING. The refresh animation stops even
	        	// when no playlist came back.
	        	boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				
	        	Playlist loadedPlaylist = Audio422646_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
		    	    playlist = loadedPlaylist;
	    	        playlist.repeatMode = repeatMode;
	    	        playlist.shuffleMode = shuffleMode;

					mergeLoadedPlaylist(playlist);
					
		    	    refreshList();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
			    	
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
				}
	        	
				stopRefreshAnimation();
	        }
	        else if (ACTION_PLAYLIST_SAVED.equals(action))
	        {
	        	
	        }
	        else if (ACTION_PLAYLIST_ERROR.equals(action))
	        {
	        	String errorStatus = intent.getStringExtra(EXTRA_PLAYLIST_ERROR);
				
				if (errorStatus != null)
				{
					// errorStatus must be a PlaylistStatus constant name. Only an expansion error
					// stops the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					
					// Saving and loading errors do nothing more; an expansion error stops the
					// animation; any other status returns.
					switch (status)
					{
						case ERROR_SAVING: {break;}
						case ERROR_LOADING: {break;}
						case ERROR_EXPANDING: {stopRefreshAnimation(); return;}
						default: {return;}
					}
				}
	        }
	    }
	    
	    // Keeps the service's current track and state when it is playing the same playlist
	    private void mergeLoadedPlaylist(Playlist loadedPlaylist)
	    {
	    	// Runs only with a bound service that has a playlist. When the service's playlist does
	    	// not match the activity's field (already the loaded one) but is the same playlist,
	    	// the current index is kept: the service index if its row is the service's current
	    	// item, else the index of that item in the loaded list, matched by item then by URI.
	    	// The service's state is copied and the loaded list handed over even without a service
	    	// playlist.
	    	if ((audioService != null) && (loadedPlaylist != null))
	    	{
	    		Playlist servicePlaylist = audioService.getPlaylist();
	    		
	    		if (servicePlaylist != null)
	    		{
	    			Playlist.syncState();
	    			
	    			if (! servicePlaylist.matches(playlist))
	    			{
	    				if (! servicePlaylist.isSamePlaylist(loadedPlaylist)) {return;}
	    				
	    				int index = servicePlaylist.getCurrentIndex();
	    				
	    				if ((index == -1) || (! AudioItem.areSameTrack(servicePlaylist.get(index), audioService.getCurrentItem())))
	    				{
	    					AudioItem currentItem = audioService.getCurrentItem();
	    					
	    					if (currentItem != null)
	    					{
	    						index = loadedPlaylist.indexOf(currentItem);
	    						if (index == -1) {index = loadedPlaylist.indexOf(currentItem.uri);}
	    					}
	    					else {index = -1;}
	    				}
	    				
	    				if (loadedPlaylist.isValidIndex(index)) {loadedPlaylist.setCurrentIndex(index);}
	    			}
	    			
	    			loadedPlaylist.playerState = audioService.getState();
	    		}
	    		
	    		audioService.setPlaylist(loadedPlaylist);
	    		audioService.startPosition = 0;
	    	}
	    }
	}
    
	/**
	 * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
	 * saved row and decides autoplay once the service is bound.
	 */
	private void refreshList()
	{
	    if (recyclerView == null) {return;}
	    
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio422646));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {adapter.setPlaylist(playlist);}
		}
        
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            int listIndex = settings.getInt("listIndex", 0);
	        if (layoutManager != null) {layoutManager.scrollToPosition(listIndex);}
        }
        
        if ((playlist != null) && (audioService != null))
        {
	        // An explicit track from the intent wins over the default of track 0; either starts
	        // only when the service is stopped or paused on another playlist, so playback already
	        // under way is not interrupted.
	        if (autoPlayTrack >= 0)
	        {
	            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			    if (audioService.isStopped() || ((audioService.isPaused()) && (! samePlaylist))) {playTrack(autoPlayTrack);}
			    autoPlayTrack = -1;
        	}
	        else if (autoPlayPending)
	        {
	            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			    if (audioService.isStopped() || ((audioService.isPaused()) && (! samePlaylist))) {playTrack(0);}
	        }
	        else {return;}
	        
	        autoPlayPending = false;
        }
	}
	
	private void loadPlaylist(long maxAge)
	{
		// maxAge is in milliseconds and goes to the manager with the playlist file name; onCreate
		// passes 0 when the info dialog must be restored.
		Intent intent = new Intent(PLAYLIST_MANAGER_LOAD, null, this, Audio422646_PlaylistManager.class);
	    intent.putExtra("com.example.twice.PlaylistManager.extra.FILENAME", filename);
	    intent.putExtra("com.example.twice.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
    
    private void savePlaylist()
	{
		Intent intent = new Intent(PLAYLIST_MANAGER_SAVE, null, this, Audio422646_PlaylistManager.class);
	    intent.putExtra("com.example.twice.PlaylistManager.extra.FILENAME", filename);
	    // The manager saves the playlist placed in its static current-playlist slot, so the slot
	    // is filled before the service starts.
	    Audio422646_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
    
    private void expandPlaylist()
    {
		// Seeds the manager with a playlist built without tracks, but with the audio folder, modes
		// and the same ID as the direct build. The manager fills it from the four resource arrays
		// and saves the result to the playlist file.
		Intent intent = new Intent(PLAYLIST_MANAGER_EXPAND, null, getApplicationContext(), Audio422646_PlaylistManager.class);

        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		playlistBuilder.audioFolder = "Audio422646/playlist_852132_756127_422646";
		playlistBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaylistMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.id = this.getClass().getName();
        
	    Audio422646_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
	    
	    intent.putExtra("com.example.twice.PlaylistManager.extra.FILES_RES_ID", R.array.Audio422646_track_files);
	    intent.putExtra("com.example.twice.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio422646_track_titles);
	    intent.putExtra("com.example.twice.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio422646_track_descriptions);
	    intent.putExtra("com.example.twice.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio422646_track_types);
	    intent.putExtra("com.example.twice.PlaylistManager.extra.FILENAME", filename);
	    intent.putExtra("com.example.twice.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startRefreshAnimation();
    }

    /**
     * Separate preference file, shared by name, holding the shuffle and repeat modes; the scroll
     * and playback state use getPreferences instead.
     */
    private SharedPreferences getPrefs() {return getSharedPreferences("com.example.twice.AudioActivity", MODE_PRIVATE);}
    
    private Playlist.ShuffleMode getPlaylistMode()
    {
    	Playlist.ShuffleMode playlistMode = null;
    	SharedPreferences settings = getPrefs();
    	// With preferences available the default name always yields a mode; the playlist and
    	// service fallbacks apply only when no preferences object is returned. A stored name that
    	// is not a ShuffleMode constant makes valueOf throw.
    	String value = (settings != null) ? settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()) : null;
    	
    	if (value != null) {playlistMode = Playlist.ShuffleMode.valueOf(value);}

    	if (playlistMode != null) {return playlistMode;}
    	
        if (playlist != null) {return playlist.shuffleMode;}
        else if (audioService != null) {return audioService.getShuffleMode();}
    	
    	return Playlist.ShuffleMode.SEQUENTIAL;
    }
    
    private Playlist.RepeatMode getRepeatMode()
    {
    	Playlist.RepeatMode repeatMode = null;
    	SharedPreferences settings = getPrefs();
    	// Same lookup as getPlaylistMode, for the "REPEAT_MODE" key with OFF as default.
    	String value = (settings != null) ? settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()) : null;
    	
    	if (value != null) {repeatMode = Playlist.RepeatMode.valueOf(value);}

    	if (repeatMode != null) {return repeatMode;}
    	
        if (playlist != null) {return playlist.repeatMode;}
        else if (audioService != null) {return audioService.getRepeatMode();}
        
    	return Playlist.RepeatMode.OFF;
    }
    
    private void playTrack(int position)
    {
        // Marks the row current, then reads the item through the adapter, so nothing plays until
        // the adapter exists.
        if (playlist != null) {playlist.setCurrentIndex(position);}

    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
    	AudioItem item = (adapter != null) ? ((PlaylistAdapter)adapter).getItem(position) : null;
    	
    	if (item != null)
        {
            if (audioService != null)
            {
            	// The service gets this playlist, a zero start position and auto-resume off before
            	// the play action for the given index is sent.
            	audioService.setPlaylist(playlist);
            	audioService.startPosition = 0;
            	audioService.setAutoResume(false);
            	
	            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	        	intent.putExtra(EXTRA_TRACK_INDEX, position);
	            
	            startService(intent);
	            
	            // Cleared so the title view is looked up again on the next update.
	            titleView = null;
	            
	            // If the service is not bound, the same play intent also binds it; otherwise the
	            // controls are refreshed at once.
	            if (! serviceBound) {serviceStarting = true; bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);}
	            else {updateControls();}
            }
        }
    }
   
    private void setCurrentTime(String time)
    {
        // Looked up lazily and cached; onStop does not clear it.
        if (currentTimeView == null)
        {
        	currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
    	
        if (currentTimeView != null) {currentTimeView.setText(time);}
    }
    
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
        	totalTimeView = (TextView)findViewById(R.id.time_total);
    	}
    	
        if (totalTimeView != null) {totalTimeView.setText(time);}
    }
    
    /**
     * True only when both exist and the service holds the same playlist, as judged by
     * isSamePlaylist.
     */
    private boolean isPlayingPlaylist() {return ((audioService != null) && (playlist != null)) ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;}
	
    private ServiceConnection audioConnection =
        new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder iService) {
                // The service comes from the LocalBinder's reference; the controls are refreshed
                // and a blink started when it is paused on this playlist.
                audioService = (AudioService) ((LocalBinder) iService).serviceRef.get();
                serviceBound = true;
                
                updateControls();
                
                if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {if (blinkTimer != null) {blinkTimer.start();}}
                
                if ((playlist != null) && (audioService != null))
                {
                	Playlist servicePlaylist = audioService.getPlaylist();
                	// A service holding the same non-empty playlist keeps its instance, which this
                	// activity and the adapter adopt so both share one object. A service with no
                	// playlist or an empty one gets this one. A different non-empty playlist is
                	// left playing.
                	if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                	{
                    	if (playlist.isSamePlaylist(servicePlaylist)) {playlist = servicePlaylist; audioService.startPosition = 0; audioService.setAutoResume(false);
                    	    
	                    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                    	if (adapter != null) {((PlaylistAdapter)adapter).setPlaylist(servicePlaylist);}
                    	}
                	}
                	else {audioService.setPlaylist(playlist); audioService.startPosition = 0; audioService.setAutoResume(false);}
                	
                    // Runs any autoplay that refreshList could not start because the service was
                    // not yet bound, under refreshList's guard: stopped, or paused on another playlist.
                    boolean idle = audioService.isStopped() || ((audioService.isPaused()) && (! isPlayingPlaylist()));
                    // An explicit track from the intent is tried first, then the default of track
                    // 0; both flags are cleared whether or not playback starts.
                    if (autoPlayTrack >= 0) {if (idle) {playTrack(autoPlayTrack);} autoPlayTrack = -1; autoPlayPending = false;}
                    else if (autoPlayPending) {if (idle) {playTrack(0);} autoPlayPending = false;}
                }
                
				// Indicators are redrawn because the modes may now come from the service.
				updateShuffleIndicator(getPlaylistMode());
				updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared; the stale service reference stays until onDestroy.
                serviceBound = false;
            }
        };
        
    private ServiceConnection cacheConnection =
        new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder iService) {
                // Selects the shared cache file and merges this activity's own cache file into it
                // before the sync pass reads entries.
                audioCacheService = (AudioCacheService) ((LocalBinder) iService).serviceRef.get();
                cacheBound = true;
                
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.mergeFile("Audio422646_cache.dat");
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio422646.this;
                cacheSyncTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                // pendingLoader is dropped with the connection.
                pendingLoader = null;
            }
        };
        
    private void updateControls()
    {
        // The seek bar is enabled only while the service plays this playlist; otherwise every
        // control is reset to zero and "no track" and the list is redrawn.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && (isPlayingPlaylist()))
            {
                seekBar.setEnabled(true);
                
                if (audioService.isPrepared())
                {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is replaced only when none is shown yet or it shows the "no track"
                    // placeholder, so status or error texts are kept.
                    if ((titleView == null) || (statusText == null) || ((statusText != null) && (statusText.equals(getString(R.string.no_track)))))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    
                    String seekPosition = "0:00";
                    // A position of -1 means unknown and shows as 0:00.
                    if (position != -1) {seekPosition = TimeFormat.format(position);}
                    else {position = 0;}
                    
                    seekBar.setProgress(position);
                    setCurrentTime(seekPosition);
                    
                    duration = audioService.getDuration();
                    String totalDuration = "0:00";
                    if (duration != -1) {totalDuration = TimeFormat.format(duration);}
                    setTotalTime(totalDuration);
                    
                    // While playing, progressUpdater takes over the once-a-second refresh.
                    if (audioService.isPlaying()) {seekBar.postDelayed(progressUpdater, 1000);}
                }
                else {seekBar.setProgress(0);}
                
                seekBar.setOnSeekBarChangeListener(
                	new SeekBar.OnSeekBarChangeListener()
                	{
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {if ((fromUser) && (audioService != null)) {if (isPlayingPlaylist()) {audioService.seekTo(progress);} setCurrentTime(TimeFormat.format(progress));}}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {}
                	}
                );

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {                    	
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                
        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		if (adapter != null) {adapter.notifyDataSetChanged();}
            }
        }
    };
    
    // Updating seek bar
    private Runnable progressUpdater = new Runnable() {
        // Moves the seek bar and time once a second and reposts itself only while the service is
        // playing, so a pause or stop ends the loop.
        public void run() {
            if (audioService == null) {return;}
            
            if (seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                if (position != -1) {seekBar.setProgress(position); setCurrentTime(TimeFormat.format(position));}
                else {seekBar.setProgress(position); setCurrentTime("0:00");}
                
                // Run again after 1 second
                if (audioService.isPlaying()) {seekBar.postDelayed(progressUpdater, 1000);}
            }
        }
    };
    
    private void stopBlink()
    {
        // Needs the current time view already found; otherwise the blink timer is left running.
        if (blinkTimer != null)
        {
            if (currentTimeView != null)
            {
            	blinkTimer.stop();
            	currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Clears the fetch state, then on the UI thread removes the progress dialog and fills the info
     * dialog texts. With stream metadata the title gets the current song after a blank line, for
     * example "Radio", two line separators, "Song", and the Shoutcast section lists status,
     * listeners, peak, maximum and bitrate. Without it only title and description are shown.
     */
    void showTrackInfo(final AudioItem item, final ItemData info)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        
    	if (handler != null) {handler.post(
	    	new Runnable()
	    	{
	    		public void run()
	    		{
		    	    removeDialog(3);
		    		
			    	trackInfoArtist = "";
		    		trackInfoAlbum = "";
		    		trackInfoYear = "";
		            
		    		// Compared by identity with the shared empty ItemData, which callers pass when
		    		// no metadata is available.
		    		if ((info != null) && (info != ItemData.empty()))
		    		{
		                String eol = System.getProperty("line.separator");
		                String listeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
		                String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
		                String max = getString(R.string.metadata_max_listeners, info.maxListeners);
		                // A status of 0 reads as offline, and any other value as online.
		                String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
		                String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
		
		                trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + eol + eol + info.getSongTitle() : item.title;
		                trackInfoShoutcast = status + eol + listeners + eol + peak + eol + max + eol + bitrate;
	    		    }
		    		else
		    		{
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
		    		}
                        
                	trackInfoDescription = item.description;
                	trackInfoScrollY = 0;
                        
                	showingTrackInfo = true;
                         
                	showDialog(2);
	    		}
	    	}
	    );}
    }
}
