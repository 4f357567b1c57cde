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

/**
 * Acts as its own click listener for the control bar and as both listeners the PlaylistAdapter
 * calls back, so row taps and row context menus land in onPlaylistItem and onPlaylistContextMenu
 * here.
 */
public class Audio422647 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextListener
{
    /**
     * Static, so one checker serves every instance; isParentReachable is its only caller here.
     */
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();
    /**
     * Static default copied into all five menu flags by the constructor; with it true, every
     * ringtone, notification, alarm and share entry is offered.
     */
    private static boolean enabled = true;
    private int toolbarColor;
    /**
     * -1 means no colour chosen yet; onCreate replaces it with AppInfo.getDefaultColor, and the
     * share fallback passes it to AppInfo.getAppName.
     */
    int themeColor = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Set only when onCreateOptionsMenu keeps the refresh item; start and stop of the refresh
     * animation act on it, and null means the menu is not built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the toolbar offers a refresh action, which happens for expandable playlists; it
     * survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True when the track arrays must be expanded by the playlist manager service rather than
     * built in place; it selects load, save and restart behaviour in onCreate, onStop and
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a refresh animation that was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Set in onCreate only for a fresh launch not opened from a notification; cleared after the
     * first autoplay attempt so later reconnects do not restart playback.
     */
    private boolean autoPlayOnStart;
    /**
     * Together with pendingTrackIndex, holds the ringtone kind (1 ringtone, 2 notification, 3
     * alarm) and the row while a permission flow is in progress; -1 in either means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private Audio422647.AudioServiceReceiver audioServiceReceiver;
    private StreamType playerType = StreamType.STREAM;
    private Audio422647.SetRingtoneReceiver setRingtoneReceiver;
    private Audio422647.PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private Toast toast = null;
    /**
     * Replaced by applyThemeColors during onCreate; until then this initial value tints nothing
     * because the indicators are not yet drawn with it.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private AudioService audioService;
    private ServiceConnection playerConnection;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested is set as
     * soon as bindService is called; onStop unbinds if either is set, because the connection is
     * registered from the moment bindService is called.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean serviceBindRequested = false;
    /**
     * Bound cache service; null until cacheConnection connects, so each cache action checks it and
     * falls back to starting the service with an intent.
     */
    private AudioCacheService audioCacheService;
    private CacheController pendingLoader;
    private ServiceConnection cacheConnection;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private Audio422647.CacheSyncTask cacheTask;
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    /**
     * Visibility the next blink tick will apply to the current-time view; flipped on every tick.
     */
    private boolean blinkVisible;
    private BlinkTimer blinkTask;
    /**
     * Created in the constructor on the thread that builds the activity; metadata callbacks post
     * their dialog changes through it.
     */
    private final Handler handler;
    private boolean configChanging;
    private int rotation;
    private Runnable progressRunnable;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra; -1 means no explicit track, and
     * it is reset to -1 once used.
     */
    private int autoPlayTrackIndex;
    /**
     * Last text handed to setTrackTitle; saved across recreation and compared with the no_track
     * string to decide whether a title may be replaced or cleared.
     */
    private String statusText;
    /**
     * True while the track info dialog (id 2) is meant to be shown; the dialog's OK and cancel
     * handlers clear it, and onPrepareDialog fills nothing when it is false.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track info text, captured when state is saved and re-applied after
     * the dialog lays out; zeroed whenever new info is loaded.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched for the progress dialog (id 3); saved as a Parcelable so a
     * recreated activity resumes the fetch.
     */
    AudioItem pendingItem;
    /**
     * Metadata fetch in flight for pendingItem; cancelled by onDestroy and by cancelling the
     * progress dialog.
     */
    MetadataTask pendingTask;
    /**
     * Compared with a live stream's uri by hasNewHtml: an equal uri skips the stream metadata
     * fetch; it is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastHtml;

    /**
     * Builds the field-held callbacks: the progress poller, the two service connections and the
     * blink timer, all referring back to this instance; the handler is created here too.
     */
    public Audio422647() {
        this.ringtoneMenuEnabled = enabled;
        this.notificationMenuEnabled = enabled;
        this.alarmMenuEnabled = enabled;
        this.shareMenuEnabled = enabled;
        this.shareActionEnabled = enabled;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.rotation = -1;
        // Polls the service once a second; it re-posts itself only while isPlaying() is true, so a
        // pause or stop ends the loop until updateControls posts it again.
        this.progressRunnable = new Runnable() {
            public final void run() {
                if(Audio422647.this.audioService != null && Audio422647.this.seekBar != null) {
                    int pos = Audio422647.this.audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means the position is unknown, so the time text
                    // falls back to "0:00".
                    if(pos != -1) {
                        Audio422647.this.seekBar.setProgress(pos);
                        Audio422647.this.setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        Audio422647.this.seekBar.setProgress(pos);
                        Audio422647.this.setCurrentTimeText("0:00");
                    }

                    if(Audio422647.this.audioService.isPlaying()) {
                        Audio422647.this.seekBar.postDelayed(Audio422647.this.progressRunnable, 1000L);
                    }
                }

            }
        };
        this.autoPlayTrackIndex = -1;
        this.showingTrackInfo = false;
        // Receives AudioService: records it, refreshes the controls, reconciles the service's
        // playlist with this one, then performs any pending autoplay.
        this.playerConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder is an in-process LocalBinder, so the service object is taken from it
                // directly; the later null checks on audioService cover an empty reference.
                Audio422647.this.audioService = (AudioService)((LocalBinder)service).serviceRef.get();
                Audio422647.this.serviceBound = true;
                Audio422647.this.updateControls();
                // A service paused on this playlist restarts the blinking time that onStop turned
                // off.
                if(Audio422647.this.audioService != null && Audio422647.this.isPlayingCurrentPlaylist() && Audio422647.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if(Audio422647.this.blinkTask != null) {
                        Audio422647.this.blinkTask.start();
                    }
                }

                if(Audio422647.this.playlist != null && Audio422647.this.audioService != null) {
                    Playlist currentPlaylist = Audio422647.this.audioService.getPlaylist();
                    // A service with no playlist or an empty one is given this activity's
                    // playlist, starting at position 0 with auto-resume off.
                    if(currentPlaylist == null || currentPlaylist.size() == 0) {
                        Audio422647.this.audioService.setPlaylist(Audio422647.this.playlist);
                        Audio422647.this.audioService.startPosition = 0;
                        Audio422647.this.audioService.setAutoResume(false);
                    } else if(Audio422647.this.playlist.isSamePlaylist(currentPlaylist)) {
                        Audio422647.this.playlist = currentPlaylist;
                        Audio422647.this.audioService.startPosition = 0;
                        Audio422647.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio422647.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }

                    // Autoplay runs only here or in refreshPlaylistAdapter, whichever finds both
                    // the playlist and the service first. An explicit track index takes priority
                    // over starting at track 0. Either plays only when the service is stopped, or
                    // is paused on another playlist, as in refreshPlaylistAdapter.
                    boolean idle = Audio422647.this.audioService.isStopped() || Audio422647.this.audioService.isPaused()
                            && !Audio422647.this.isPlayingCurrentPlaylist();
                    if(Audio422647.this.autoPlayTrackIndex >= 0) {
                        if(idle) {
                            Audio422647.this.playTrack(Audio422647.this.autoPlayTrackIndex);
                        }
                        Audio422647.this.autoPlayTrackIndex = -1;
                        Audio422647.this.autoPlayOnStart = false;
                    } else if(Audio422647.this.autoPlayOnStart) {
                        if(idle) {
                            Audio422647.this.playTrack(0);
                        }
                        Audio422647.this.autoPlayOnStart = false;
                    }
                }

                // Indicators come from the saved preferences, not from the service, so they match
                // what the options menu shows.
                Audio422647.this.updateShuffleIndicator(Audio422647.this.getSavedShuffleMode());
                Audio422647.this.updateRepeatIndicator(Audio422647.this.getSavedRepeatMode());
            }

            // Only the flag is cleared; audioService keeps its last value, which is why other code
            // also checks the playlist match before acting.
            public final void onServiceDisconnected(ComponentName className) {
                Audio422647.this.serviceBound = false;
            }
        };
        // Receives AudioCacheService, selects and merges the cache files, then starts a
        // CacheSyncTask to reconcile cache entries with storage and playback.
        this.cacheConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName className, IBinder service) {
                Audio422647.this.audioCacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
                Audio422647.this.cacheBound = true;
                Audio422647.this.audioCacheService.selectFile("audio_cache.dat");
                Audio422647.this.audioCacheService.mergeFile("Audio422647_cache.dat");
                // The activity reference is set before execute because doInBackground reads the
                // playlist and both services through it.
                Audio422647.this.cacheTask = new CacheSyncTask();
                Audio422647.this.cacheTask.activity = Audio422647.this;
                Audio422647.this.cacheTask.execute();
            }

            public final void onServiceDisconnected(ComponentName className) {
                // Dropping pendingLoader here keeps no loader tied to a service that has gone
                // away.
                Audio422647.this.cacheBound = false;
                Audio422647.this.pendingLoader = null;
            }
        };
        // Each tick of the timer runs this runnable, which alternates the current-time view
        // between shown and hidden; stopBlinking ends the cycle and leaves it shown.
        this.blinkTask = new BlinkTimer(new Runnable() {
            public final void run() {
                if(Audio422647.this.currentTimeView != null) {
                    if(Audio422647.this.blinkVisible) {
                        Audio422647.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE keeps the time view's space, so the controls do not shift
                        // while it blinks.
                        Audio422647.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    Audio422647.this.blinkVisible = !Audio422647.this.blinkVisible;
                }

            }
        });
    }

    /**
     * Fixed category and the activity title are what this screen reports to the analytics hooks of
     * the superclass.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio422647_activity_title);
    }

    /**
     * Builds the "listening to" text for a track: the title, then artist, album and year in
     * parentheses when present, then the uri for remote items; a track with no title uses the uri
     * alone. For example title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)",
     * and a remote item appends " " and its uri. A null item, or one with neither title nor uri,
     * formats the string with an empty value.
     */
    private String buildListeningText(AudioItem item) {
        String result = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one of artist, album or year is non-empty,
                // and the present values are joined with ", " in that order.
                if(hasArtist || hasAlbum || hasYear) {
                    String tail = title + " (";
                    if(hasArtist) {
                        tail = tail + artist;
                        if(hasAlbum) {
                            tail = tail + ", " + album;
                        }

                        if(hasYear) {
                            tail = tail + ", " + year;
                        }
                    } else if(hasAlbum) {
                        tail = tail + album;
                        if(hasYear) {
                            tail = tail + ", " + year;
                        }
                    } else if(hasYear) {
                        tail = tail + year;
                    }

                    title = tail + ")";
                }

                // Only remote items carry their uri into the text, so a shared message links to
                // the stream or file.
                if(item.isRemote()) {
                    result = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    result = title;
                }
            } else if(item.uri != null && item.uri.length() > 0) {
                result = item.uri;
            }
        }

        return this.getString(R.string.listening_to, result);
    }

    /**
     * Window colour is not handled by this activity, it is not a detail screen, and it always uses
     * a toolbar.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Whether the parent screen can be reached is answered by the shared checker for the
     * "material" style.
     */
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    /**
     * Parent activity class names come from a resource array.
     */
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Layout hook the superclass calls; audio_main supplies the recycler, the control stub and the
     * ad area looked up in onCreate.
     */
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    protected void onResume() {
        super.onResume();

    }

    /**
     * Binds both services and registers the three receivers; each step is guarded so a second
     * onStart before onStop does not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getStreamType(this);
        IntentFilter filter;
        if(!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // The bind intent carries the START action and player type 0, the same type used by
            // the play intents below.
            Intent broadcastIntent = new Intent("com.example.twice.audio.action.START", null, this, AudioService.class);
            broadcastIntent.putExtra("com.example.twice.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running yet.
            this.bindService(broadcastIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever not already connected; its connection starts the
        // cache sync.
        if(!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this process
        // reach them; onStop unregisters and nulls each one, which lets the next onStart register
        // again.
        if(this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.example.twice.broadcast.STATE_CHANGED");
            filter.addAction("com.example.twice.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.twice.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.twice.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.twice.broadcast.ERROR");
            // Filters name CATEGORY_DEFAULT, so a broadcast must carry that category (or none) to
            // match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Audio422647.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.example.twice.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.twice.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new Audio422647.SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        // Playlist manager actions are prefixed with this activity's name, keeping them apart from
        // other playlist screens.
        if(this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.example.twice.Audio422647.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.twice.Audio422647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.twice.Audio422647.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.twice.Audio422647.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.twice.Audio422647.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new Audio422647.PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // At this point the service may not be connected yet, so this usually draws the idle "no
        // track" state; onServiceConnected calls updateControls again once it is.
        this.updateControls();
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes every key onCreate reads back, so a recreated activity can reopen the track info
     * dialog, resume a metadata fetch and restore the refresh state and title.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A fetch in progress is saved as its item; onCreate turns a restored item into a reason
        // to force a fresh playlist load.
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // Scroll is read from the live dialog only while it is showing; otherwise the last stored
        // trackInfoScrollY is not written.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Marks a configuration change in progress; onPause clears it again.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Persists the list scroll position and the playlist's state and current track every time the
     * activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.configChanging = false;
    }

    /**
     * Tears down in order: save an expandable playlist, cancel the cache sync, unbind both
     * services, unregister the receivers, drop cached views, then stop the refresh and blink
     * animations.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding, so two writes of the
        // playlist file do not overlap.
        if(this.playlistExpandable && !Audio422647_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // cancel(true) may interrupt the background thread; the sync loop also checks isCancelled
        // on each pass and stops.
        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinding also when only a request is outstanding releases a connection that was
        // registered but has not yet connected.
        if(this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next setTrackTitle and updateControls look them up
        // afresh.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
        // onServiceConnected starts it again on the next start while paused
        this.stopBlinking();
    }

    /**
     * Inflates the options menu, keeping or removing the share and refresh actions according to
     * the flags.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if(menuItem != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar instead of the overflow.
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for playlists that can be refreshed; an animation requested
        // earlier is started now that the item is available.
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries from the saved preferences each time the menu
     * opens, so they follow changes made through the indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;

        // Handle shuffle menu item
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int shuffleModeID = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(shuffleModeID);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Handle repeat menu item
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
                // OFF and any unlisted mode keep the "off" entry checked.
                int repeatModeID = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeID = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(repeatModeID);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled=false hands the item to the superclass as well; the shuffle entries always do this,
     * and the repeat entries do it when there is no playlist.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {
            // Only a notice is shown for "go to current track".
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Refresh saves the scroll position and current track first, then asks the manager to
            // expand the track list again.
            case R.id.refresh:
                this.savePlaybackState();
                this.startPlaylistExpand();
                break;
            // A null message means no toast, unlike the indicator taps in onClick.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            // The share text prefers what the prepared service is playing, then the playlist's
            // current track, then just the app name.
            case R.id.share:
                String shareBody = "";
                if(this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareBody = this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(shareBody.length() > 0) {
                            shareBody = shareBody + " ";
                        }

                        shareBody = shareBody + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem track = this.playlist.getCurrent();
                    shareBody = this.buildListeningText(track);
                }

                // The last fallback is the app's name.
                if(shareBody.length() == 0) {
                    shareBody = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                this.startActivity(shareIntent);
                break;
            // Stop is sent as an intent to the service rather than a direct call, using whichever
            // stop action the service reports.
            case R.id.stop:
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            default:
                handled = false;
        }

        return handled?true:super.onOptionsItemSelected(item);
    }

    /**
     * After a restart an expandable playlist is refreshed from the manager's status: EXPANDED
     * starts a new expansion, SAVED reloads from the file with a maximum age of 86400000 ms, one
     * day.
     */
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Audio422647_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpand();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    /**
     * Cancels any metadata fetch and drops the item and service references before the superclass
     * tears the activity down.
     */
    protected void onDestroy() {
        if(this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * A toolbarColor of -1 leaves the control bar background alone; titleColor goes to
     * applyThemeColors, where -1 means derive colours from the toolbar theme.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
        if(toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(titleColor);
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Sets up in this order: broadcast manager, control stub, button listeners, list, restored
     * state, launch extras, playlist source, volume stream, ad and theme colours.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched first because onStart, which runs after onCreate, registers the receivers
        // through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio422647_activity_title);
        // The control bar is a ViewStub; if inflation yields nothing, the stub is hidden so it
        // takes no space.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own id. Inflation must come first,
            // because the buttons looked up below live in the inflated controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are only looked up if not already cached, and each listener is set only when the
        // view exists, so a layout without one of them is tolerated.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)this.findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }

        // Set up click listeners for indicators
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it can skip relayout of itself on updates.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // A colour still at -1 here is replaced with the app's default colour.
        if(this.themeColor == -1) {
            this.themeColor = AppInfo.getDefaultColor(this);
        }

        // showInfo becomes true when the track info dialog was open or a metadata fetch was
        // pending; that forces a playlist load with maximum age 0 instead of one day.
        boolean showInfo = false;
        if(savedInstanceState != null) {
            this.showingTrackInfo = showInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null) {
                showInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                // The saved title is shown again before the service reconnects, so the bar is not
                // briefly blank.
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The launch intent can name a track to autoplay and can say it came from the playback
        // notification.
        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if(intent != null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Opening from the notification or restoring after recreation does not autoplay track 0;
        // only a fresh, ordinary launch does.
        this.autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // When the manager is not already busy, the resource arrays decide the source: expandable
        // lists are loaded through the manager, others are built here at once.
        if(!Audio422647_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio422647_track_types, R.array.Audio422647_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis = showInfo?0L:86400000L;
                this.loadPlaylist(maxAgeMillis);
            } else {
                // Fixed lists are built in place with the saved shuffle and repeat modes and the
                // class name as id, the same folder, modes and id startPlaylistExpand uses, so
                // both paths produce playlists with one id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.audioFolder = "Audio422647/playlist_852132_756127_422647";
                Playlist.PlaylistExpander configured = expander.addTracks(this, R.array.Audio422647_track_files, R.array.Audio422647_track_titles, R.array.Audio422647_track_descriptions, R.array.Audio422647_track_types);
                configured.updateMode = Playlist.UpdateMode.AUTOMATIC;
                configured.shuffleMode = this.getSavedShuffleMode();
                configured.repeatMode = this.getSavedRepeatMode();
                configured.id = this.getClass().getName();
                this.playlist = configured.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // While the manager is busy, its result arrives later as a broadcast; only a fresh
            // instance recomputes the flags, because a recreated one restored them from the saved
            // state.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio422647_track_types, R.array.Audio422647_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // An expansion already running gets its animation back, deferred through
            // startProgressWhenReady if the menu is not built yet.
            if(Audio422647_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The hardware volume keys change media volume while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // Current display rotation is recorded once per creation.
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            this.rotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the colours from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 is filled with the stored track info; dialog 3 starts the metadata fetch for
     * pendingItem and closes itself when the result arrives.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            // Nothing is filled unless the info is meant to show and the dialog view from
            // onCreateDialog exists.
            if(!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }

            TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(textView != null) {
                // An empty or missing title shows the track_has_no_title string rather than a
                // blank line.
                textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            // Each section shows only for a non-empty value. Hidden sections are GONE and take no
            // space.
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if(artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if(artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if(artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if(artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if(albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if(albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if(albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if(albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }

                if(albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }

                if(albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if(yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if(yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if(yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if(yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }

                if(yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }

                if(yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if(shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if(shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if(shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if(shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if(descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if(descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if(descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // Scrolling is posted so it runs after the dialog has laid out the new text;
                    // scrolling earlier would be clamped by the old content height.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null) {
                        scrollView.post(new Runnable() {
                            public final void run() {
                                scrollView.scrollTo(0, Audio422647.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if(descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }

                if(descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }

                if(descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if(id == 3) {
            final AudioItem item = this.pendingItem;
            // With no item the dialog is removed through the handler, after this prepare call has
            // returned.
            if(item == null) {
                if(this.handler != null) {
                    this.handler.post(new Runnable() {
                        public final void run() {
                            Audio422647.this.removeDialog(3);
                        }
                    });
                }
            } else if(item.type.isLiveStream()) {
                if(this.hasNewHtml(item.uri)) {
                    this.pendingItem = item;
                    StreamMetadataTask.Listener shoutcastListener = new Audio422647MetadataCallback(this, item);
                    StreamMetadataTask shoutcastTask = new StreamMetadataTask(shoutcastListener);
                    this.pendingTask = shoutcastTask;
                    shoutcastTask.execute(item.uri);
                } else {
                    this.showTrackInfo(item, ItemData.empty());
                }
            } else {
                // For files, an asset gets AssetMetadataTask on its file descriptor and anything
                // else gets UrlMetadataTask on its uri, both reporting to this one listener.
                this.pendingItem = item;
                MetadataTask.Listener metadataListener = new MetadataTask.Listener() {
                    @Override
                    public void onMetadataLoaded(final String title, final String artist, final String album, final String year) {
                        Audio422647.this.pendingTask = null;
                        Audio422647.this.pendingItem = null;
                        if(Audio422647.this.handler != null) {
                            Audio422647.this.handler.post(new Runnable() {
                                public final void run() {
                                    Audio422647.this.removeDialog(3);
                                    // An empty or missing title from the metadata falls back to
                                    // the playlist item's title; the stream section is cleared so
                                    // it stays hidden.
                                    Audio422647.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    Audio422647.this.trackInfoArtist = artist;
                                    Audio422647.this.trackInfoAlbum = album;
                                    Audio422647.this.trackInfoYear = year;
                                    Audio422647.this.trackInfoShoutcast = "";
                                    Audio422647.this.trackInfoDescription = item.description;
                                    Audio422647.this.trackInfoScrollY = 0;
                                    Audio422647.this.showingTrackInfo = true;
                                    Audio422647.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset paths are joined with the playlist folder when one is set: folder "A/b"
                // and uri "x.mp3" give "A/b/x.mp3"; an empty folder leaves the uri as it is.
                if(item.isAsset()) {
                    AssetMetadataTask currentTask = new AssetMetadataTask(metadataListener);
                    this.pendingTask = currentTask;

                    try {
                        String url = item.uri;
                        String folder = this.playlist.audioFolder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        currentTask.execute(this.getAssets().openFd(path));
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Runnable() {
                                public final void run() {
                                    Audio422647.this.removeDialog(3);
                                }
                            });
                        }
                    }
                } else {
                    UrlMetadataTask fetcher = new UrlMetadataTask(metadataListener);
                    this.pendingTask = fetcher;
                    fetcher.execute(item.uri);
                }
            }
        }

    }

    /**
     * Shows info for a live stream: the title gains the current song on a line two breaks below
     * when the data has one, and the stream status and listener figures fill the stream section.
     * Artist, album and year are cleared, so those sections hide, and the description comes from
     * the item.
     */
    void showTrackInfo(final AudioItem item, final ItemData data) {
        this.pendingTask = null;
        this.pendingItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    Audio422647.this.removeDialog(3);
                    String shoutcastText = "";
                    streamInfo: {
                        // Compared by reference with the empty sentinel; with null or empty data
                        // only the item title is used and the stream section stays empty.
                        if(data != null && data != ItemData.empty()) {
                            String separator = System.getProperty("line.separator");
                            Audio422647.this.trackInfoTitle = data.getSongTitle().length() > 0?item.title + separator + separator + data.getSongTitle():item.title;
                            // A non-zero status picks the online string. Each stat goes on its own
                            // line, and bitrate comes last without a trailing separator.
                            shoutcastText = (data.status != 0?Audio422647.this.getString(R.string.metadata_status_online):Audio422647.this.getString(R.string.metadata_status_offline)) + separator;
                            shoutcastText = shoutcastText + Audio422647.this.getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + separator;
                            shoutcastText = shoutcastText + Audio422647.this.getString(R.string.metadata_peak_listeners, data.peakListeners) + separator;
                            shoutcastText = shoutcastText + Audio422647.this.getString(R.string.metadata_max_listeners, data.maxListeners) + separator;
                            shoutcastText = shoutcastText + Audio422647.this.getString(R.string.metadata_bitrate, data.bitrate);
                            break streamInfo;
                        }

                        Audio422647.this.trackInfoTitle = item.title;
                    }

                    Audio422647.this.trackInfoShoutcast = shoutcastText;
                    Audio422647.this.trackInfoArtist = "";
                    Audio422647.this.trackInfoAlbum = "";
                    Audio422647.this.trackInfoYear = "";
                    Audio422647.this.trackInfoDescription = item.description;
                    Audio422647.this.trackInfoScrollY = 0;
                    Audio422647.this.showingTrackInfo = true;
                    Audio422647.this.showDialog(2);
                }
            });
        }

    }

    /**
     * Builds a row's context menu: the group id selects the action and the item id carries the row
     * index, which onContextItemSelected reads back.
     */
    @Override
    public void onPlaylistContextMenu(ContextMenu menu, int index) {
        if(this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.get(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                // The last argument tells addTrackItems whether this row is the track the service
                // is on from this same playlist.
                PlaylistAdapter.addTrackItems(menu, index, item, this.audioCacheService,
                        this.isPlayingCurrentPlaylist() && this.playlist.isCurrent(index));
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony as well as the flag; notification and alarm need
            // only their flags.
            if(this.ringtoneMenuEnabled && this.hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Dispatches on group id with the row index from the item id; groups 1 to 3 set sounds, 4
     * shares, 6 shows info, and 11 to 19 act on playback and the cache.
     */
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int index = menuItem.getItemId();
        // Item ids carry the track index set in onPlaylistContextMenu. An id of -1 is never a
        // track index and goes to the superclass.
        if(index == -1) {
            return super.onContextItemSelected(menuItem);
        } else {
            int groupId = menuItem.getGroupId();
            AudioItem item;
            switch(groupId) {
                // Setting a sound first needs permission to write system settings; without it the
                // settings request runs and stores the kind and row, and the flow resumes in
                // onActivityResult.
                case 1:
                    if(this.ringtoneMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.setRingtoneWithPermission(1, index);
                        } else {
                            this.requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.setRingtoneWithPermission(2, index);
                        } else {
                            this.requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.setRingtoneWithPermission(3, index);
                        } else {
                            this.requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                // The share body is built like the toolbar share from the row's own track; missing
                // playlist or item shows an error instead of sending.
                case 4:
                    if(this.shareMenuEnabled) {
                        Intent shareIntent = null;
                        if(this.playlist != null) {
                            item = this.playlist.get(index);
                            if(item != null) {
                                String shareBody = this.buildListeningText(item);
                                if(shareBody.length() == 0) {
                                    shareBody = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                // The item is stored before showDialog(3), because onPrepareDialog reads
                // pendingItem to start the fetch.
                case 6:
                    if(this.playlist != null) {
                        item = this.playlist.get(index);
                        if(item != null) {
                            this.pendingItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Downloads a non-live track and then plays it: the PLAY intent and a playlist
                // LOAD intent are wrapped in PendingIntents handed to the cache service, which
                // fires them after the download. Each PendingIntent gets its own code from
                // RequestCodeGenerator, so the two are not merged with each other or with earlier
                // ones.
                case 11:
                    if(this.playlist != null) {
                        item = this.playlist.get(index);
                        if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            int requestCode = RequestCodeGenerator.next();
                            String title = item.title;
                            Intent playIntent = new Intent("com.example.twice.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.example.twice.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.example.twice.extra.PLAYER_TYPE", 0);
                            if(this.playlist != null) {
                                playIntent.putExtra("com.example.twice.extra.PLAYLIST_ID", this.playlist.id);
                            }

                            playIntent.putExtra("com.example.twice.extra.PLAYLIST_MANAGER_PREFIX", Audio422647_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.example.twice.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio422647_PlaylistManager.createLoadIntent(this, "Audio422647_playlist.json");
                            PendingIntent playerLoaderIntent = PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.example.twice.extra.PLAYLIST_LOAD_INTENT", playerLoaderIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(pendingIntent != null) {
                                // A bound cache service gets the call directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true and the play PendingIntent
                                // starts the service.
                                if(this.audioCacheService != null) {
                                    this.audioCacheService.download(item.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.example.twice.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.example.twice.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.example.twice.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.example.twice.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(downloadIntent);
                                }
                                return true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                // Downloads a non-live track without playing it, directly when bound, otherwise
                // through a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if(this.playlist != null) {
                        item = this.playlist.get(index);
                        if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(item.uri);
                                return true;
                            }

                            Intent downloadIntent = new Intent("com.example.twice.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.example.twice.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.example.twice.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                            return true;
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the item falls through and
                // is reported handled.
                case 13:
                    if(this.playlist != null && this.audioCacheService != null) {
                        item = this.playlist.get(index);
                        if(item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                            return true;
                        }
                    }
                    break;
                // Both groups start playback of the row through playTrack.
                case 14:
                case 15:
                    this.playTrack(index);
                    return true;
                case 16:
                    // Pause and stop act only when the service is on this playlist and the row is
                    // its current track; either way the item counts as handled.
                    if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(index)) {
                        // Resetting the start position and turning auto-resume off keeps the pause
                        // from later resuming at a stale position.
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }

                    return true;
                case 17:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(index)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }

                    return true;
                // Restarts the row's saved progress at 0: for the service's current track it also
                // seeks to 0, and any other row only has its cached progress reset, which needs
                // the bound cache service.
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(index);
                        boolean update = false;
                        if(sameList) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getTrackUri(index), 0);
                            }

                            update = true;
                        } else if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getTrackUri(index), 0);
                            update = true;
                        }

                        // The list is redrawn only when something was reset, so rows show the new
                        // progress.
                        if(update) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    return true;
                // Deletes the cached copy, directly when bound, otherwise through a DELETE intent
                // to the cache service.
                case 19:
                    if(this.playlist != null) {
                        item = this.playlist.get(index);
                        if(item != null) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(item.uri);
                                return true;
                            }

                            Intent deleteIntent = new Intent("com.example.twice.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.example.twice.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }

            // Groups that break out of the switch land here and report the item handled even when
            // nothing was done.
            return true;
        }
    }

    /**
     * Play, pause and stop go to the service as intents; previous and next move the service when
     * it is on this playlist and otherwise only move the playlist's cursor; the indicators cycle
     * shuffle and repeat.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play button
            if (id == R.id.play) {
                // Play hands this playlist to the service and asks for its current index; with no
                // playlist the index sent is 0.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent broadcastIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    broadcastIntent.putExtra("com.example.twice.extra.TRACK_INDEX", trackIndex);
                    broadcastIntent.putExtra("com.example.twice.extra.PLAYER_TYPE", 0);
                    this.startService(broadcastIntent);
                }
            }
            // Pause button
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent broadcastIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(broadcastIntent);
                }
            }
            // Stop button
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent broadcastIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(broadcastIntent);
                }
            }
            // Previous button
            else if (id == R.id.prev) {
                // When the service is not on this playlist, previous only moves this playlist's
                // current index and redraws the list, without starting playback.
                if (this.isPlayingCurrentPlaylist()) {
                    Intent broadcastIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(broadcastIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            // Next button
            else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent broadcastIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(broadcastIntent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            // Shuffle indicator button
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            // Repeat indicator button
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Draws the control bar from the service: when the service is on this playlist it enables
     * seeking and shows duration, position and title, otherwise it resets everything to the idle
     * "no track" state. Nothing happens if the layout has no seek bar.
     */
    private void updateControls() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no title view is cached yet, no status was
                    // set, or the status is still the no_track placeholder, so an error text stays
                    // visible.
                    if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int pos = this.audioService.getCurrentPosition();
                    if(pos != -1) {
                        this.seekBar.setProgress(pos);
                        this.setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1?TimeFormat.format(duration):"0:00");
                    if(this.audioService.isPlaying()) {
                        // Starts the one-second progress loop only while playing.
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // User drags seek the service only when it plays this playlist, but the time text
                // follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && Audio422647.this.audioService != null) {
                            if(Audio422647.this.isPlayingCurrentPlaylist()) {
                                Audio422647.this.audioService.seekTo(progress);
                            }

                            Audio422647.this.setCurrentTimeText(TimeFormat.format(progress));
                        }

                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * True when the service holds a playlist that isSamePlaylist accepts, whatever its playback
     * state; paused and stopped services count too.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * statusText is recorded even when the title view cannot be found, so later checks and the
     * saved state still see it.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.titleView != null) {
            this.titleView.setText(title);
        }

    }

    /**
     * View lookups are cached after the first success; a missing view makes the call do nothing.
     */
    private void setCurrentTimeText(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    private void setTotalTimeText(String text) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playing and the service is
     * on this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && this.isPlayingCurrentPlaylist()) {
            if (this.playButton == null) {
                this.playButton = (ImageButton) this.findViewById(R.id.play);
            }

            if (this.playButton != null) {
                this.playButton.setVisibility(View.GONE);
            }

            if (this.pauseButton == null) {
                this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
            }

            if (this.pauseButton != null) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (this.playButton == null) {
                this.playButton = (ImageButton) this.findViewById(R.id.play);
            }

            if (this.playButton != null) {
                this.playButton.setVisibility(View.VISIBLE);
            }

            if (this.pauseButton == null) {
                this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
            }

            if (this.pauseButton != null) {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Stops the timer and leaves the time visible; with no cached time view it does nothing, the
     * timer included.
     */
    private void stopBlinking() {
        if(this.blinkTask != null && this.currentTimeView != null) {
            this.blinkTask.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission: with
     * permission now granted the stored sound request continues, otherwise it is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Negative indices from the adapter are ignored; any other tap plays that row.
     */
    @Override
    public void onPlaylistItem(int index) {
        if(index < 0) {
            return;
        }

        this.playTrack(index);
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, persists it and updates the
     * indicator. When both refer to the same object, it is already shuffled above, hasSameOrder
     * holds and it is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist svcPlaylist = this.audioService != null?this.audioService.getPlaylist():null;
        if(svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = false;
                if(this.playlist != null) {
                    shouldShuffle = !svcPlaylist.hasSameOrder(this.playlist);
                } else {
                    shouldShuffle = true;
                }

                if(shouldShuffle) {
                    svcPlaylist.shuffle();
                }
            }
        }

        // Update the indicator to reflect the new state
        this.updateShuffleIndicator(shuffleMode);

        // commit() writes synchronously, so the mode is on disk before the toast shows.
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * Pushes the repeat mode to the service and to this playlist, redraws the indicator and saves
     * the mode under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * SEQUENTIAL resets the icon and dims it with the secondary colour; SHUFFLE keeps the current
     * icon and tints it with the primary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(button != null) {
            int color;
            switch(shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.primaryColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; OFF is
     * dimmed, the other two get the primary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(view != null) {
            int color;
            switch(repeatMode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Needs storage permission to copy the track: with it, the sound is set at once; without it,
     * either a rationale dialog runs first or the system prompt appears. The request code is the
     * ringtone kind, so onRequestPermissionsResult can map it back: 1 and 2 pass through, 3
     * (alarm) becomes type 4.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        this.pendingRequestCode = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any answer other than the positive button drops the pending request.
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio422647.this.pendingRequestCode = -1;
                                Audio422647.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The system prompt is requested with the stored kind as request
                                // code, so the grant arrives in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio422647.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio422647.this.pendingRequestCode);
                                break;
                            default:
                                Audio422647.this.pendingRequestCode = -1;
                                Audio422647.this.pendingTrackIndex = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio422647.this.pendingRequestCode = -1;
                        Audio422647.this.pendingTrackIndex = -1;
                    }
                };
                this.showConfirmDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            switch(ringtoneType) {
                case 1:
                    this.setRingtone(trackIndex, 1);
                    break;
                case 2:
                    this.setRingtone(trackIndex, 2);
                    break;
                case 3:
                    this.setRingtone(trackIndex, 4);
            }

            // The pending request is cleared once the sound has been handed to setRingtone.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Explains the need and, on OK, opens the system screen that lets this package write settings;
     * the answer comes back to onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        this.pendingRequestCode = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio422647.this.pendingRequestCode = -1;
                        Audio422647.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.elratec.twice"));
                        Audio422647.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio422647.this.pendingRequestCode = -1;
                        Audio422647.this.pendingTrackIndex = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                Audio422647.this.pendingRequestCode = -1;
                Audio422647.this.pendingTrackIndex = -1;
            }
        };
        this.showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Codes 1 to 3 are the ringtone kinds used as request codes; a grant sets that sound for the
     * stored row. The pending request is cleared afterwards in every case, other codes included.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                // grantResults can be empty when the request is interrupted, so its length is
                // checked first.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Sets primaryColor from the argument, or from the toolbar theme's foreground when it is -1;
     * if the theme attribute is missing, the previous primaryColor stays. secondaryColor is the
     * theme's dimmed form of it, or the same colour without a theme, and tints the indicators
     * while primary tints buttons and text.
     */
    private void applyThemeColors(int primaryColor) {
        if(primaryColor == -1) {
            int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if(themeResId != 0) {
                this.primaryColor = primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getToolbarStyle(this, themeResId));
            }
        } else {
            this.primaryColor = primaryColor;
        }

        this.secondaryColor = this.primaryColor;
        int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if(themeResId != 0) {
            this.secondaryColor = ThemeUtils.getDimmedColor(ThemeUtils.getToolbarStyle(this, themeResId), this.primaryColor);
        }

        ImageView button = (ImageView)this.findViewById(R.id.play);
        if(button != null) {
            button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)this.findViewById(R.id.pause);
        if(button != null) {
            button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        button = (ImageView)this.findViewById(R.id.prev);
        if(button != null) {
            button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)this.findViewById(R.id.next);
        if(button != null) {
            button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Update the shuffle indicator
        button = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Update the repeat indicator
        button = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)this.findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(this.primaryColor);
        }

    }

    /**
     * Attaches or updates the list adapter, restores the saved scroll position, and performs any
     * pending autoplay when the service is already bound.
     */
    private void refreshPlaylistAdapter() {
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio422647);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // getPreferences is private to this activity, unlike getPrefs, so "listIndex" here is
        // separate from the mode settings.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayTrackIndex >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !samePlaylist). A paused session of this same playlist stays paused instead of
                // being restarted.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrackIndex);
                }

                this.autoPlayTrackIndex = -1;
            } else if(this.autoPlayOnStart) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            } else {
                return;
            }

            this.autoPlayOnStart = false;
        }

    }

    /**
     * Marks the row current, then plays it only if the adapter yields an item and the service is
     * bound: the playlist is handed over and a PLAY intent names the index. The intent is also
     * used to bind if the connection is not up yet; otherwise the controls are redrawn at once.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if(adapter != null) {
            item = adapter.getItem(index);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.example.twice.extra.TRACK_INDEX", index);
            this.startService(playIntent);
            // Dropping the cached title view lets updateControls show the new track's title.
            this.titleView = null;
            if(!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateControls();
            }
        }

    }

    /**
     * Writing system settings needs this grant only from API 23 (M) on; older versions allow it
     * without asking.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void setRingtone(int trackIndex, int ringtoneType) {
        // Requires mounted external storage. Live streams are refused, and type 1 (ringtone) also
        // needs phone service. SetRingtoneService does the work and answers with RINGTONE_SET or
        // ERROR broadcasts.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.get(trackIndex);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if(!this.hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, its folder and the type are all passed, so the service can
                        // locate and copy the audio itself.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.example.twice.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.example.twice.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                        setRingtoneIntent.putExtra("com.example.twice.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                // One Toast is reused, so repeated taps on the indicators replace its text instead
                // of queueing a toast per tap.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Maps the type codes 1, 2 and 4 to display names; any other code throws
     * IllegalArgumentException, so the alarm path passes 4, not 3.
     */
    private String getRingtoneTypeName(int type) {
        int resId = -1;
        switch(type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(resId);
    }

    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service. PHONE_TYPE_NONE means the
        // device has no telephony.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A null uri is never new; a live stream without a uri gets empty stream data instead of a
     * fetch.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(this.lastHtml);
    }

    /**
     * Needs the bound cache service for the path and a non-empty file name; any other case reports
     * the file as absent.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise the request waits in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean pending = true;
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        }

        this.startProgressWhenReady = pending;
    }

    /**
     * Collapsing and clearing the deferred flag both happen, so a stopped animation cannot restart
     * when the menu is rebuilt.
     */
    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved playlist file unless it is older than maxCacheAgeMillis;
     * the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxCacheAgeMillis) {
        Intent msgIntent = new Intent("com.example.twice.Audio422647.PlaylistManager.action.LOAD", null, this, Audio422647_PlaylistManager.class);
        msgIntent.putExtra("com.example.twice.PlaylistManager.extra.FILENAME", "Audio422647_playlist.json");
        msgIntent.putExtra("com.example.twice.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMillis);
        this.startService(msgIntent);
    }

    /**
     * The playlist is handed over through setLastPlaylist before the SAVE intent starts, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent msgIntent = new Intent("com.example.twice.Audio422647.PlaylistManager.action.SAVE", null, this, Audio422647_PlaylistManager.class);
        msgIntent.putExtra("com.example.twice.PlaylistManager.extra.FILENAME", "Audio422647_playlist.json");
        Audio422647_PlaylistManager.setLastPlaylist(this.playlist);
        this.startService(msgIntent);
    }

    private void startPlaylistExpand() {
        // The application context is used for this intent. The expander below uses the same folder,
        // modes and id as the one built in onCreate.
        Intent msgIntent = new Intent("com.example.twice.Audio422647.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio422647_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.audioFolder = "Audio422647/playlist_852132_756127_422647";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = this.getSavedShuffleMode();
        expander.repeatMode = this.getSavedRepeatMode();
        expander.id = this.getClass().getName();
        // The seed playlist is set before the intent starts; the intent carries the resource array
        // ids from which the track list is expanded.
        Audio422647_PlaylistManager.setLastPlaylist(expander.build());
        msgIntent.putExtra("com.example.twice.PlaylistManager.extra.FILES_RES_ID", R.array.Audio422647_track_files);
        msgIntent.putExtra("com.example.twice.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio422647_track_titles);
        msgIntent.putExtra("com.example.twice.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio422647_track_descriptions);
        msgIntent.putExtra("com.example.twice.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio422647_track_types);
        msgIntent.putExtra("com.example.twice.PlaylistManager.extra.FILENAME", "Audio422647_playlist.json");
        // Asking the manager to save after expanding is why the PLAYLIST_EXPANDED handler does not
        // save again.
        msgIntent.putExtra("com.example.twice.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(msgIntent);
        this.startRefreshAnimation();
    }

    /**
     * Reads the mode from the shared preferences, defaulting to SEQUENTIAL; valueOf throws for an
     * unknown stored name rather than returning null, so the playlist and service fallbacks run
     * only when there are no preferences.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode mode = null;
        if(prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if(mode == null) {
            if(this.playlist != null) {
                return this.playlist.shuffleMode;
            }

            if(this.audioService != null) {
                return this.audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Same scheme for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode mode = null;
        if(prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if(mode == null) {
            if(this.playlist != null) {
                return this.playlist.repeatMode;
            }

            if(this.audioService != null) {
                return this.audioService.getRepeatMode();
            }

            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Preferences file shared by name, which holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.example.twice.AudioActivity", MODE_PRIVATE);
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
     * stored as 0; the playlist's state and current index are stored alongside.
     */
    private void savePlaybackState() {
        if(this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    // Keeps the service's current track when it plays an equivalent playlist, then hands the playlist to the service.
    private void syncServicePlaylist(Playlist playlist) {
        if(this.audioService != null && playlist != null) {
            Playlist svcPlaylist = this.audioService.getPlaylist();
            if(svcPlaylist != null) {
                Playlist.syncState();
                // At both call sites `playlist` is already the `playlist` field, so this asks
                // whether the service's list matches the new one; if it does, the index search is
                // skipped.
                if(!svcPlaylist.matches(this.playlist)) {
                    // A service on a different playlist is left alone and is not given this one.
                    if(!svcPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // The service's own index is kept only if it still points at the track the
                    // service is playing; otherwise the playing item is searched in the new list,
                    // first as an item, then by uri. For example, a track at index 3 of the old
                    // list that sits at index 4 now becomes current at 4.
                    int newPlayIndex = svcPlaylist.getCurrentIndex();
                    if(newPlayIndex == -1 || !AudioItem.areSameTrack(svcPlaylist.get(newPlayIndex), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if(item != null) {
                            newPlayIndex = playlist.indexOf(item);
                            if(newPlayIndex == -1) {
                                newPlayIndex = playlist.indexOf(item.uri);
                            }
                        } else {
                            newPlayIndex = -1;
                        }
                    }

                    if(playlist.isValidIndex(newPlayIndex)) {
                        playlist.setCurrentIndex(newPlayIndex);
                    }
                }

                // The new playlist takes the service's playback state before being handed over.
                playlist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Dialog 2 is the track info view with an OK button; dialog 3 is an indeterminate progress
     * dialog whose cancel stops the metadata fetch.
     */
    protected Dialog onCreateDialog(int dialogID) {
        Dialog dialog = null;
        switch(dialogID) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The inflated view is kept in trackInfoView, where onPrepareDialog fills its
                // fields and onSaveInstanceState reads its scroll.
                android.support.v7.app.AlertDialog.Builder builder = (new android.support.v7.app.AlertDialog.Builder(this)).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio422647.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio422647.this.showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling only acts while a fetch is pending, and it also forgets the
                        // item so a recreated activity does not restart it.
                        if(Audio422647.this.pendingTask != null) {
                            Audio422647.this.pendingTask.cancel(true);
                            Audio422647.this.pendingTask = null;
                            Audio422647.this.pendingItem = null;
                            Audio422647.this.removeDialog(3);
                        }

                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(dialogID);
        }

        return dialog;
    }

    /**
     * One listener serves both buttons, so callers tell OK from Cancel by the `which` argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Reloads the content ad into the same container onCreate used.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the manager's results: a loaded or expanded list becomes the current playlist with
     * the saved modes applied, a missing saved file starts an expansion, and an expansion error
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean samePlaylist;
            Playlist loadedPlaylist;
            if("com.example.twice.Audio422647.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when a bound service has no playlist
                // or holds one equivalent to the old list, so it should receive the new one.
                samePlaylist = Audio422647.this.audioService != null && (Audio422647.this.audioService.getPlaylist() == null || Audio422647.this.audioService.getPlaylist().isSamePlaylist(Audio422647.this.playlist));
                // The saved shuffle and repeat modes override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = Audio422647.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio422647.this.getSavedShuffleMode();
                loadedPlaylist = Audio422647_PlaylistManager.getLastPlaylist();
                if(loadedPlaylist != null) {
                    Audio422647.this.playlist = loadedPlaylist;
                    Audio422647.this.playlist.repeatMode = repeatMode;
                    Audio422647.this.playlist.shuffleMode = shuffleMode;
                    Audio422647.this.syncServicePlaylist(Audio422647.this.playlist);
                    Audio422647.this.refreshPlaylistAdapter();
                    Audio422647.this.updateShuffleIndicator(Audio422647.this.getSavedShuffleMode());
                    Audio422647.this.updateRepeatIndicator(Audio422647.this.getSavedRepeatMode());
                    // The loaded list is written back through the manager.
                    Audio422647.this.savePlaylist();
                    if(samePlaylist) {
                        Audio422647.this.audioService.setPlaylist(Audio422647.this.playlist);
                        Audio422647.this.audioService.startPosition = 0;
                    }

                    Audio422647.this.updateControls();
                    // A service paused on this playlist makes the time blink again, as in
                    // onServiceConnected.
                    if(Audio422647.this.audioService != null && Audio422647.this.isPlayingCurrentPlaylist() && Audio422647.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(Audio422647.this.blinkTask != null) {
                            Audio422647.this.blinkTask.start();
                        }
                    }
                }
            } else if("com.example.twice.Audio422647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio422647.this.startPlaylistExpand();
            } else if("com.example.twice.Audio422647.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load, but without saving, because the expansion request already asked
                // the manager to save; the refresh animation stops afterwards even when no
                // playlist came back.
                samePlaylist = Audio422647.this.audioService != null && (Audio422647.this.audioService.getPlaylist() == null || Audio422647.this.audioService.getPlaylist().isSamePlaylist(Audio422647.this.playlist));
                Playlist.RepeatMode repeatMode = Audio422647.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio422647.this.getSavedShuffleMode();
                loadedPlaylist = Audio422647_PlaylistManager.getLastPlaylist();
                if(loadedPlaylist != null) {
                    Audio422647.this.playlist = loadedPlaylist;
                    Audio422647.this.playlist.repeatMode = repeatMode;
                    Audio422647.this.playlist.shuffleMode = shuffleMode;
                    Audio422647.this.syncServicePlaylist(Audio422647.this.playlist);
                    Audio422647.this.refreshPlaylistAdapter();
                    Audio422647.this.updateShuffleIndicator(Audio422647.this.getSavedShuffleMode());
                    Audio422647.this.updateRepeatIndicator(Audio422647.this.getSavedRepeatMode());
                    if(samePlaylist) {
                        Audio422647.this.audioService.setPlaylist(Audio422647.this.playlist);
                        Audio422647.this.audioService.startPosition = 0;
                    }
                }

                Audio422647.this.stopRefreshAnimation();
            } else if("com.example.twice.Audio422647.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.example.twice.Audio422647.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.example.twice.PlaylistManager.extra.STATUS");
                if(statusCode != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only expansion errors end
                    // the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch(status) {
                        case ERROR_EXPANDING:
                            Audio422647.this.stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                    }
                }
            }

        }
    }

    /**
     * Reconciles each playlist entry's cache record with storage and playback, off the main
     * thread, and returns whether anything changed so onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio422647 activity;

        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if(playlist != null && this.activity.audioCacheService != null) {
                // Storage and network state are read once per run and applied to every row.
                boolean storageReady = NetworkUtil.isStorageMounted();
                boolean online = NetworkUtil.isConnected();
                if(this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is the comparison
                    // item in place of its current track.
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.get(i);
                        if(item != null) {
                            String url = item.uri;
                            boolean current = item.isSameTrack(currentItem);
                            if(this.activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if(cacheItem.downloaded) {
                                    // The downloaded flag is kept only when storage is mounted and
                                    // the cached file exists; otherwise it is cleared.
                                    if(!(storageReady && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if(storageReady && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.Status state = cacheItem.status;
                                // Queued entries start downloading only while online, and only for
                                // downloadable, non-live tracks.
                                if(online && state == CacheItem.Status.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!samePlaylist || !current)) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state it is left as
                            // it is.
                            if(samePlaylist && current) {
                                CacheItem.Status newState;
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.Status.STREAMING;
                                    } else {
                                        newState = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if(!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheItem.Status.PAUSED;
                                }

                                this.activity.audioCacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = this.activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.get(i);
                        if(item != null) {
                            String url = item.uri;
                            if(this.activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if(cacheItem.downloaded) {
                                    if(storageReady && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if(cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }

                                    if(storageReady && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        protected final void onCancelled() {
        }

        /**
         * The result is the Boolean from doInBackground; a cancelled task or an unchanged cache
         * leaves the list alone.
         */
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            if(!this.isCancelled()) {
                if(changed) {
                    if(this.activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.example.twice.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.example.twice.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    /**
     * Updates the control bar from playback broadcasts, but only while the service is on this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Audio422647.this.isPlayingCurrentPlaylist()) {
                // Ignore broadcasts while another playlist is playing
            } else if("com.example.twice.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.example.twice.extra.STATE");
                // STATE carries the name of a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch(state) {
                    // Playing redraws the whole bar, which also starts the progress poller, and
                    // stops any blinking.
                    case Playing:
                        Audio422647.this.updateControls();
                        Audio422647.this.updatePlayPauseButtons(true);
                        Audio422647.this.stopBlinking();
                        break;
                    // Paused swaps to the play button and blinks the current time.
                    case Paused:
                        Audio422647.this.updatePlayPauseButtons(false);
                        if (Audio422647.this.blinkTask != null) {
                            Audio422647.this.blinkTask.start();
                        }
                        break;
                    // Preparing shows the new title and the pause button ahead of playback and
                    // rewinds the seek bar and time.
                    case Preparing:
                        if (Audio422647.this.audioService != null) {
                            Audio422647.this.setTrackTitle(Audio422647.this.audioService.getNowPlayingText());
                        }
                        Audio422647.this.updatePlayPauseButtons(true);
                        Audio422647.this.stopBlinking();
                        if (Audio422647.this.seekBar != null) {
                            Audio422647.this.seekBar.setProgress(0);
                        }
                        Audio422647.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped rewinds and shows play; a real title is blanked, while the no_track
                    // placeholder is kept.
                    case Stopped:
                        if (Audio422647.this.seekBar == null) {
                            Audio422647.this.seekBar = (SeekBar)Audio422647.this.findViewById(R.id.seekbar);
                        }
                        if (Audio422647.this.seekBar != null) {
                            Audio422647.this.seekBar.setProgress(0);
                        }
                        Audio422647.this.setCurrentTimeText("0:00");
                        Audio422647.this.updatePlayPauseButtons(false);
                        Audio422647.this.stopBlinking();
                        if (Audio422647.this.statusText != null && !Audio422647.this.statusText.equals(Audio422647.this.getString(R.string.no_track))) {
                            Audio422647.this.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so row state indicators follow playback.
                RecyclerView.Adapter adapter = Audio422647.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.example.twice.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and time text only while the seek bar is
                // cached.
                if(Audio422647.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.example.twice.extra.SEEK_POSITION", 0);
                    Audio422647.this.seekBar.setProgress(seekPosition);
                    Audio422647.this.setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if("com.example.twice.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.example.twice.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a text arriving while the service is stopped is
                // blanked unless the placeholder is showing.
                if(title == null || title.length() == 0) {
                    title = Audio422647.this.getString(R.string.no_track);
                } else if(Audio422647.this.audioService != null && Audio422647.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio422647.this.statusText != null && !Audio422647.this.statusText.equals(Audio422647.this.getString(R.string.no_track))) {
                    title = "";
                }

                Audio422647.this.setTrackTitle(title);
            } else if("com.example.twice.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.example.twice.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title in the control bar.
                String errorTitle = intent.getStringExtra("com.example.twice.extra.ERROR_MESSAGE");
                if(errorTitle != null) {
                    Audio422647.this.setTrackTitle(errorTitle);
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {}
    }
}
