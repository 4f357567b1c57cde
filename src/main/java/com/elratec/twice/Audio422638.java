/*
 * Runs a single-playlist audio screen. It lists the tracks in a RecyclerView, mirrors the state of
 * a bound AudioService in a seek bar, time labels and play/pause buttons, and sends user commands
 * to that service as start intents. The playlist is built straight from resource arrays, or, when
 * it is expandable, comes from Audio422638_PlaylistManager, which is driven by LOAD, EXPAND and
 * SAVE intents and answers through local broadcasts to PlaylistManagerReceiver. onStart sets up
 * the service bindings and three receivers and onStop releases them; the audio connection
 * reconciles the activity's playlist with the service's before any pending auto-play. Per-track
 * context menus open a track info flow, set the track as a ringtone, notification or alarm sound
 * behind permission checks, share it, or run cache actions, while shuffle and repeat modes persist
 * in shared preferences.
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

/**
 * The activity is its own click listener for the control bar and its own PlaylistAdapter listener,
 * so row taps arrive in onPlaylistItem and row context menus in onPlaylistContextMenu.
 */
public class Audio422638 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextListener {
    private static boolean isEnabled = true;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable delegates to
     * it.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();
    /**
     * Set from onToolbarSwatchReady when the swatch is not -1, and used as the control bar
     * background.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is saved in the bundle and compared with the
     * no_track string to tell whether a real title is showing.
     */
    private String statusText;
    /**
     * Null until onServiceConnected, and cleared again in onDestroy; it is not cleared on
     * disconnect, so serviceBound is the flag that tracks the live connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache service connecting and onStop or a disconnect; onStart binds again
     * only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started by the cache connection and cancelled in onStop, so a reconciliation pass never
     * outlives the started state.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The inflated layout of the details dialog, kept so onPrepareDialog and onSaveInstanceState
     * can reach its views.
     */
    private View trackInfoView;
    /**
     * Values shown by the track details dialog (dialog 2); onPrepareDialog reads them and
     * onSaveInstanceState carries them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Non-null means the progress dialog's fetch is under
     * way, and onCreate treats a restored one as a track info restore.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch, kept so it can be cancelled from the progress dialog or
     * onDestroy.
     */
    MetadataTask metadataTask;
    /**
     * Compared with a live stream's uri in hasNewHtml and restored from the LastBad7Html bundle
     * key.
     */
    volatile String lastHtml;
    /**
     * True when the resource arrays can be expanded by the playlist manager; that decides whether
     * the playlist is saved in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Armed in onCreate for a fresh launch, and consumed by whichever of updateList or
     * onServiceConnected first has both a playlist and a service.
     */
    private boolean autoPlayPending;
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, present only while needRefresh; startRefresh and stopRefresh expand
     * and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records that refresh progress was requested before refreshItem existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while the details dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the views only while it holds.
     */
    boolean showingTrackInfo;
    private Playlist currentPlaylist;
    private CacheController cacheController;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fills it from AppInfo.getDefaultColor; it is then passed to
     * AppInfo.getAppName for share text.
     */
    int defaultColor = -1;
    /**
     * The context group (1 ringtone, 2 notification, 3 alarm) and track index of a set-as request
     * that waits on a permission; -1 means none pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private StreamType streamType = StreamType.STREAM;
    private Toast toast = null;
    /**
     * Starting tint for active and inactive controls; applyTheme replaces both values before the
     * controls are first shown.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound follows the live audio connection, while bindRequested records that bindService
     * was called, so a second bind is avoided while the first is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gates for the ringtone, notification, alarm and share context entries; each one is checked
     * both when the menu is built and when an entry is chosen.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * The visibility the next blink tick applies to the current-time label.
     */
    private boolean timeVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread; it is used to
     * move dialog work off background callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * The track named by the launch intent's AutoPlayTrack extra; -1 once it is consumed or when
     * none was given.
     */
    private int trackIndexToPlay = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Receives the audio service. It paints the controls, reconciles playlists, runs pending
        // auto-play and finally tints the mode indicators.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // serviceRef.get() may yield null, which the null checks that follow allow for.
            audioService = (AudioService) ((LocalBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service paused on this playlist starts the blinking time label at once, as the
            // Paused broadcast does.
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            // When the service holds a non-empty playlist that isSamePlaylist reports as ours, the
            // activity and adapter switch to the service's object and with it its index and state.
            // When the service holds none, or an empty one, the activity's playlist is handed
            // over. A different non-empty playlist in the service is left alone.
            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (currentPlaylist.isSamePlaylist(playlist)) {
                        currentPlaylist = playlist;
                        // Clears the service's startPosition and auto-resume flag, the same pair
                        // playTrack sets before it starts a track.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // Pending auto-play runs once. An explicit track index from the launching intent
                // wins over playing track 0, and both flags are cleared so updateList does not
                // start playback again. As in updateList, a track plays only when the service is
                // stopped, or is paused on a different playlist.
                boolean idle = audioService.isStopped() || audioService.isPaused() && !isPlaylistActive();
                if (trackIndexToPlay >= 0) {
                    if (idle) {
                        playTrack(trackIndexToPlay);
                    }
                    trackIndexToPlay = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // The indicators are repainted last because getShuffleMode and getRepeatMode can fall
            // back to the service's modes, which exist only from here on.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // CacheSyncTask is started only after selectFile and mergeFile, so its hasEntry and
            // getItem lookups run against the file chosen here.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFile("Audio422638_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // activity must be set before execute because doInBackground and onPostExecute reach
            // every field through it.
            cacheSyncTask.activity = Audio422638.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheController = null;
        }
    };
    /**
     * Each tick flips the current-time label. startBlink runs the timer while playback is paused
     * on this playlist, and resetBlink stops it and forces the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // The label toggles between VISIBLE and INVISIBLE. INVISIBLE keeps its layout
                // space, so the controls do not shift while it blinks.
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays and moves the seek bar and current-time
     * label. It reschedules itself only while isPlaying holds, so after a pause or stop it ends on
     * the next tick.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 is passed to the seek bar as is, but the label shows 0:00
                    // instead of a formatted -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. It appends to the title the non-empty parts of artist,
     * album and year in parentheses, adds the uri for remote items, and wraps the result in the
     * listening_to string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Examples: title Song with artist Ann and year 1999 gives Song (Ann, 1999); album
                // Live and year 2001 with no artist gives Song (Live, 2001); only year 1999 gives
                // Song (1999); with no extra fields the title stays Song.
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            text = text + year;
                        }
                    } else {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    title = text + ")";
                }
                // A remote item gets a space and its uri after the title, for example Song (Ann)
                // followed by a space and the uri. A local item keeps only the title.
                nowPlaying = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                // With no title the uri alone is used, and when the uri is empty too the
                // listening_to text is formatted with an empty string.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Entry point for the three set-as context actions. The type is the context group 1, 2 or 3,
     * which becomes ringtone type 1, 2 or 4 for startSetRingtone. Without storage permission the
     * work is deferred to onRequestPermissionsResult, either at once or after the rationale
     * dialog's OK.
     */
    private void requestSetAs(int type, int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        // The pending type and index are stored first because every permission path finishes later
        // in a callback that reads them.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android advises a rationale, the OK/Cancel dialog comes first. Cancel, any
            // other button or dismissal drops the pending request; OK asks for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type doubles as the permission request code, which
                                // tells onRequestPermissionsResult which ringtone type to set; the
                                // index stays in pendingIndex.
                                ActivityCompat.requestPermissions(Audio422638.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                return;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Group 3 (alarm) maps to ringtone type 4 to match getTypeName, which accepts only 1, 2
        // and 4 and throws for 3.
        switch (type) {
            case 1:
                startSetRingtone(index, 1);
                break;
            case 2:
                startSetRingtone(index, 2);
                break;
            case 3:
                startSetRingtone(index, 4);
                break;
            default:
                break;
        }
        // The pending values are cleared here only on the direct path; the permission paths clear
        // them in their own callbacks.
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge through as
     * MAX_AGE_MILLISECS. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and PlaylistManagerReceiver answers the second by expanding from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.example.twice.Audio422638.PlaylistManager.action.LOAD", null, this,
                Audio422638_PlaylistManager.class);
        intent.putExtra("com.example.twice.PlaylistManager.extra.FILENAME", "Audio422638_playlist.json");
        intent.putExtra("com.example.twice.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the details fields for a live stream from its ItemData. Artist, album and year are
     * always blanked here, so onPrepareDialog hides those three sections for streams.
     */
    private void setTrackInfo(AudioItem audioItem, ItemData data) {
        String shoutcastText;
        // The check against ItemData.empty() uses != and so compares references; null also takes
        // the plain branch with no statistics.
        if (data != null && data != ItemData.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: title Station with song title Track gives Station, two line separators,
            // then Track; an empty song title leaves just Station.
            this.trackInfoTitle = data.getSongTitle().length() > 0
                    ? audioItem.title + separator + separator + data.getSongTitle() : audioItem.title;
            // The statistics block has five lines: online or offline (any nonzero status counts as
            // online), current listeners with unique listeners, peak, maximum and bitrate, each
            // formatted by its string resource.
            shoutcastText = new StringBuilder()
                    .append(getString(data.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            data.currentListeners, data.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, data.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, data.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, data.bitrate))
                    .toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Completion path for fetches that deliver ItemData. It clears the task and pending item at
     * once, then posts the dialog switch to the handler so removeDialog and showDialog run on the
     * main thread, whatever thread calls this.
     */
    void fetchTrackInfo(final AudioItem audioItem, final ItemData data) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the managed
                    // instance is discarded and the next showDialog(3) builds a new one through
                    // onCreateDialog.
                    removeDialog(3);
                    setTrackInfo(audioItem, data);
                    // New info starts at the top; only a restored bundle supplies a nonzero scroll
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: the active colour for SHUFFLE, the inactive colour for SEQUENTIAL
     * and anything else. SHUFFLE keeps the current drawable, while the other cases reset it to the
     * plain shuffle icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's, repaints the
     * button, persists the mode and optionally shows a toast. A null or empty message, as the
     * options menu passes, skips the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reorders the activity's list at once; switching to SEQUENTIAL
            // only changes the mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when the activity has no playlist or
            // hasSameOrder(currentPlaylist) is false, so a service list already in the activity's
            // order is not shuffled again.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (currentPlaylist == null || !servicePlaylist.hasSameOrder(currentPlaylist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored as the enum name and read back with valueOf in getShuffleMode, so
                // renaming a ShuffleMode constant would make stored values fail to parse.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new mode is on disk before any later read.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat indicator's icon and tint. OFF shows the plain repeat icon in the inactive
     * colour, ONE_TRACK the repeat-one icon in the active colour, and ALL_TRACKS the plain icon in
     * the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service directly and on the activity's playlist, repaints the
     * indicator and persists the name under REPEAT_MODE, the key getRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows an OK/Cancel dialog in which both buttons share one listener that tells them apart by
     * BUTTON_POSITIVE and BUTTON_NEGATIVE. Back or an outside touch goes to cancelListener
     * instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updateControls(boolean playing) {
        // The pause button shows only while the service is playing this playlist. Play and pause
        // are never visible together.
        boolean showPause = playing && isPlaylistActive();
        // The buttons are looked up lazily and cached, so this works whether or not onCreate found
        // them.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the service's
     * path for that name; CacheSyncTask uses it to verify downloaded entries.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null uri that differs from lastHtml. onPrepareDialog uses it to choose
     * between starting a StreamMetadataTask and opening the details with empty ItemData.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastHtml);
    }

    /**
     * Used when Settings.System.canWrite is false. After OK the system write-settings screen for
     * this package opens with request code 50, and onActivityResult rechecks the grant and resumes
     * requestSetAs with the stored type and index.
     */
    private void requestWriteSettings(int type, int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.elratec.twice"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service without losing its place. When
     * the service's list does not match the activity's but isSamePlaylist says it is the same
     * playlist, the position is carried across. Example: the service plays index 4 and its item is
     * still there, so the new list gets index 4; if the item moved, indexOf finds it by item, then
     * by uri.
     */
    private void mergePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                if (!servicePlaylist.matches(this.currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        // A service playing a different playlist is left alone; returning here
                        // also skips setPlaylist.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it still points at the item the
                    // service reports as current; otherwise the item is searched for, and with no
                    // current item the index becomes -1, which isValidIndex rejects.
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.get(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Whenever the service had a playlist, its current state is copied onto the new
                // list, so savePosition later stores the live state.
                playlist.playerState = this.audioService.getState();
            }
            // Also reached when the service had no playlist; in that case the new list is simply
            // installed.
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Reuses one Toast, created on first use, so a new message replaces the text of that toast
     * instead of stacking separate toasts; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Colours the control bar. A color of -1 means the active colour comes from the toolbar
     * theme's foreground, and without that theme attribute the previous activeColor is kept. The
     * inactive colour is the theme's dimmed form of the active one, or equal to it when there is
     * no theme.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getToolbarStyle(this, themeId));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getToolbarStyle(this, themeId), this.activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive colour here; updateIndicators later tints
        // whichever of them is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * The checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and telephony for a ringtone (type 1). Each failure shows a long toast and stops.
     */
    private void startSetRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.currentPlaylist != null) {
                AudioItem audioItem;
                if (this.currentPlaylist.isValidIndex(index)) {
                    audioItem = this.currentPlaylist.get(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only type 1 (ringtone) is refused without telephony; notification and alarm
                    // sounds go ahead on any device.
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService gets the item, the playlist's audio folder and the
                    // numeric type 1, 2 or 4. Its outcome comes back as a RINGTONE_SET or ERROR
                    // broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.example.twice.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.example.twice.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.audioFolder);
                    intent.putExtra("com.example.twice.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * The total-time view is looked up once and cached; later calls reuse it.
     */
    private void setTotalTime(String time) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(time);
        }
    }

    /**
     * Starts a track through the service. The activity playlist's index always moves, but playback
     * is requested only when the adapter has an item at that index and a service reference exists.
     */
    private void playTrack(int index) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.example.twice.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updatePlaybackUi treat the title as
            // unset and show the service's now-playing text.
            this.trackTitleView = null;
            // When audioService is kept but the connection is gone (serviceBound false), the play
            // intent is also used to bind again. onServiceConnected then repaints, so
            // updatePlaybackUi runs here only while bound.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTime(String time) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }
    }

    /**
     * Maps a ringtone type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound.
     * Any other value, including context group 3, throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Also records the text in statusText, which survives recreation through the bundle and is
     * compared with no_track to tell whether a real title is showing.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays in the playlist manager service. The
     * manager's current playlist is first set to one built without addTracks that carries folder,
     * modes and id, then the EXPAND intent supplies the array resource ids. PLAYLIST_EXPANDED
     * later delivers the result and ends the refresh progress.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.twice.Audio422638.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio422638_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.audioFolder = "Audio422638/playlist_852132_756127_422638";
        playlistExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();
        Audio422638_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.example.twice.PlaylistManager.extra.FILES_RES_ID", R.array.Audio422638_track_files);
        intent.putExtra("com.example.twice.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio422638_track_titles);
        intent.putExtra("com.example.twice.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio422638_track_descriptions);
        intent.putExtra("com.example.twice.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio422638_track_types);
        intent.putExtra("com.example.twice.PlaylistManager.extra.FILENAME", "Audio422638_playlist.json");
        // The manager is asked to save after expanding; the PLAYLIST_EXPANDED handler, unlike
        // PLAYLIST_LOADED, does not call savePlaylist.
        intent.putExtra("com.example.twice.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress shows at once if the refresh item exists, otherwise as soon as the options menu
        // creates it.
        startRefresh();
    }

    /**
     * Binds currentPlaylist to the list, scrolls back to the saved position, then runs any pending
     * auto-play. It returns early before the RecyclerView exists, and leaves auto-play to
     * onServiceConnected while no service is known.
     */
    private void updateList() {
        if (this.recyclerView == null) {
            return;
        }
        // The first call creates the adapter; later calls only swap the playlist, so the adapter
        // and its listeners stay the same.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist,
                    R.layout.audio_list_row_audio422638));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.currentPlaylist);
            }
        }
        // getPreferences is this activity's private file, which holds the list position. Player
        // modes live in getPrefs instead.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // An explicit AutoPlayTrack index is tried first, and track 0 only while autoPlayPending.
        // Example: launched with AutoPlayTrack 3 while the service is paused on another playlist,
        // track 3 plays and both flags are cleared.
        if (this.currentPlaylist != null && this.audioService != null) {
            if (this.trackIndexToPlay >= 0) {
                boolean samePlaylist = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(this.trackIndexToPlay);
                }
                this.trackIndexToPlay = -1;
            } else {
                // Without a pending auto-play the method stops here; autoPlayPending is already
                // false, so nothing needs clearing.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * A named preferences file, separate from this activity's getPreferences file, that holds
     * REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.twice.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the persisted repeat mode, defaulting to OFF when unset. Enum.valueOf never returns
     * null, so the playlist, service and OFF fallbacks apply only when getPrefs returns null; an
     * unknown stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                return currentPlaylist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                return currentPlaylist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the list position in this activity's own preferences, along with the playlist's
     * player state and current track. updateList scrolls back to the stored index.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example in an empty list, and that is stored as 0.
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (this.currentPlaylist != null) {
                        edit.putString("playerState", this.currentPlaylist.playerState.name());
                        edit.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Decides whether controls and broadcasts drive the service or act on the local list: true
     * only with a service reference and a service playlist that isSamePlaylist matches.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.currentPlaylist != null
                && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Write-settings is a runtime grant only from API 23 (M); before that it always counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. If the menu has not
     * created that item yet, progressPending records the request instead.
     */
    private void startRefresh() {
        boolean pending;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        this.progressPending = pending;
    }

    /**
     * Zeroes the seek bar and shows 0:00, looking the bar up again if onStop dropped it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Collapses the action view if the item exists and always clears progressPending, so a later
     * menu creation does not restart the progress.
     */
    private void stopRefresh() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }

    /**
     * Repaints every playback widget from the service. On the active playlist it enables the seek
     * bar and, once the service is prepared, loads duration, position and times and starts
     * polling. Otherwise it disables and zeroes everything, shows no_track and stops the blinking.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up on every call because onStop clears the cached reference.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced by the service's text only when no title view is
                    // cached or no real title is showing, so another text set earlier stays while
                    // the view is cached.
                    if (this.trackTitleView == null || this.statusText == null
                            || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    String currentTime;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = this.audioService.getDuration();
                    // A duration of -1 shows as 0:00 rather than a formatted negative time.
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    // Polling starts only while playing, and progressRunnable stops rescheduling
                    // once playback ends.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags act. The service seeks only while it plays this
                        // playlist, but the time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updateControls(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updateControls(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            // The rows redraw so they no longer show this playlist as active.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.example.twice.Audio422638.PlaylistManager.action.SAVE", null, this,
                Audio422638_PlaylistManager.class);
        intent.putExtra("com.example.twice.PlaylistManager.extra.FILENAME", "Audio422638_playlist.json");
        Audio422638_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        startService(intent);
    }

    private void startBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    private void resetBlink() {
        if (this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative indices are ignored. Any other index goes to playTrack, which itself checks that
     * the adapter has an item there.
     */
    @Override
    public final void onPlaylistItem(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
    }

    /**
     * Builds one track's context menu. Every entry added here uses the track index as item id and
     * the group id as the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which is
     * how onContextItemSelected decodes the choice.
     */
    @Override
    public final void onPlaylistContextMenu(ContextMenu contextMenu, int index) {
        if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(index)) {
            AudioItem audioItem = this.currentPlaylist.get(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
                // The last argument tells addTrackItems whether this row is the current track of
                // the playlist the service is playing.
                PlaylistAdapter.addTrackItems(contextMenu, index, audioItem, audioCacheService,
                        isPlaylistActive() && currentPlaylist.isCurrent(index));
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, the same condition startSetRingtone
            // enforces.
            if (this.allowRingtone && hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.allowNotification) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.allowAlarm) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.allowShare) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio422638_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the write-settings screen opened by requestWriteSettings. If the
        // grant now holds and a type and index are pending, requestSetAs continues and may ask for
        // storage permission next; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingIndex != -1) {
                    requestSetAs(this.pendingType, this.pendingIndex);
                }
            } else {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches control bar clicks. Play, pause and stop need a service. Prev and next drive the
     * service while it plays this playlist, and otherwise only move the local playlist's index and
     * redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands the activity's playlist to the service and starts from its
                    // current index, or 0 without a playlist; unlike playTrack it does not call
                    // setAutoResume.
                    this.audioService.setPlaylist(this.currentPlaylist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.example.twice.extra.TRACK_INDEX",
                            this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.twice.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    return;
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (isPlaylistActive()) {
                        // isPlaylistActive has already confirmed audioService is non-null, so no
                        // separate check is needed here.
                        startService(new Intent(this.audioService.getPreviousAction(), null, this,
                                this.audioService.getClass()));
                        return;
                    }
                    if (this.currentPlaylist != null) {
                        this.currentPlaylist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    // With neither an active service playlist nor a local one, prev shows the
                    // no-playlist toast.
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlaylistActive()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this,
                                this.audioService.getClass()));
                        return;
                    }
                    if (this.currentPlaylist != null) {
                        this.currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
                // state.
                if (id == R.id.indicator_shuffle) {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each new mode.
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Decodes context menu choices by group id, with the item id as the track index; an id of -1
     * goes to the superclass. Groups 1 to 4 set sounds or share, 6 opens track info, 11 to 19 run
     * cache and playback actions, and any other group goes to the superclass. Every other path,
     * handled or gated off, returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                menuGroups:
                switch (groupId) {
                    case 1:
                        if (this.allowRingtone) {
                            // Setting a sound first needs the system write-settings grant; without
                            // it the request waits in requestWriteSettings and resumes from
                            // onActivityResult.
                            if (canWriteSettings()) {
                                requestSetAs(1, itemId);
                                return true;
                            }
                            requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.allowNotification) {
                            if (canWriteSettings()) {
                                requestSetAs(2, itemId);
                                return true;
                            }
                            requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.allowAlarm) {
                            if (canWriteSettings()) {
                                requestSetAs(3, itemId);
                                return true;
                            }
                            requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (this.allowShare) {
                            // Share builds the same text as the options menu share, but for the
                            // chosen row's item rather than the current track.
                            if (this.currentPlaylist != null) {
                                AudioItem audioItem = this.currentPlaylist.get(itemId);
                                if (audioItem != null) {
                                    String nowPlayingText = getNowPlayingText(audioItem);
                                    // Falls back to listening_to with the app name when the
                                    // composed text is empty.
                                    String shareText = nowPlayingText.length() == 0
                                            ? getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultColor))
                                            : nowPlayingText;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        // Groups 11 to 19 act on the cache and on the current track. In this
                        // nested switch a plain break falls to the return true after it, while
                        // break menuGroups leaves the outer switch and also ends in return true.
                        switch (groupId) {
                            case 11:
                                if (this.currentPlaylist != null) {
                                    AudioItem audioItem = this.currentPlaylist.get(itemId);
                                    // Group 11 downloads the track and then plays it; only
                                    // downloadable, non-live items qualify.
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        // Each PendingIntent takes its own
                                        // RequestCodeGenerator.next() value. PendingIntent
                                        // identity ignores extras but includes the request code,
                                        // so differing codes keep this play intent's extras from
                                        // merging into another pending intent.
                                        int requestCode = RequestCodeGenerator.next();
                                        Playlist playlist = this.currentPlaylist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("com.example.twice.audio.action.PLAY", null,
                                                this, AudioService.class);
                                        playIntent.putExtra("com.example.twice.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.example.twice.extra.PLAYER_TYPE", 0);
                                        if (playlist != null) {
                                            playIntent.putExtra("com.example.twice.extra.PLAYLIST_ID", playlist.id);
                                        }
                                        playIntent.putExtra("com.example.twice.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio422638_PlaylistManager.getPreferencePrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.example.twice.extra.TITLE", title);
                                        }
                                        // The play intent also carries, under
                                        // PLAYLIST_LOAD_INTENT, a PendingIntent for the manager's
                                        // load intent on this screen's saved playlist file.
                                        Intent loadIntent = Audio422638_PlaylistManager.createLoadIntent(this,
                                                "Audio422638_playlist.json");
                                        playIntent.putExtra("com.example.twice.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (autoplayIntent != null) {
                                            // A bound cache service takes the download directly.
                                            // Otherwise the same request goes to AudioCacheService
                                            // as a DOWNLOAD intent carrying the autoplay
                                            // PendingIntent.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.example.twice.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.example.twice.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.example.twice.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.example.twice.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        // Reached only when PendingIntent.getService returned null
                                        // for the play intent.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Group 12 downloads without playing. Like group 11 it accepts only
                            // downloadable, non-live items, and it falls back to an intent while
                            // the cache service is not bound.
                            case 12:
                                if (this.currentPlaylist != null) {
                                    AudioItem audioItem = this.currentPlaylist.get(itemId);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.downloadFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.example.twice.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.example.twice.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.example.twice.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Group 13 cancels a download and needs a bound cache service; it has
                            // no intent fallback.
                            case 13:
                                if (this.currentPlaylist != null && this.audioCacheService != null) {
                                    AudioItem audioItem = this.currentPlaylist.get(itemId);
                                    if (audioItem != null) {
                                        this.audioCacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Groups 14 and 15 both play the track.
                            case 14:
                            case 15:
                                playTrack(itemId);
                                break;
                            // Groups 16 and 17 pause or stop, but only when the row is the current
                            // track of the playlist the service is playing; otherwise they end in
                            // return true and do nothing.
                            case 16:
                                if (this.audioService != null && this.currentPlaylist != null
                                        && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist())
                                        && this.currentPlaylist.isCurrent(itemId)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoResume(false);
                                    startService(new Intent(this.audioService.getPauseAction(), null, this,
                                            this.audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            case 17:
                                if (this.audioService != null && this.currentPlaylist != null
                                        && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist())
                                        && this.currentPlaylist.isCurrent(itemId)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoResume(false);
                                    startService(new Intent(this.audioService.getStopAction(), null, this,
                                            this.audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            // Group 18 restarts a track's progress at 0. The current track of the
                            // active playlist also seeks the service to 0, and with a bound cache
                            // service any track has its stored progress reset. The list redraws
                            // only when something was reset.
                            case 18:
                                if (this.audioService != null && this.currentPlaylist != null) {
                                    boolean reset = false;
                                    if (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist())
                                            && this.currentPlaylist.isCurrent(itemId)) {
                                        this.audioService.startPosition = 0;
                                        this.audioService.setAutoResume(false);
                                        this.audioService.seekTo(0);
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setProgress(this.currentPlaylist.getTrackUri(itemId), 0);
                                        }
                                        reset = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setProgress(this.currentPlaylist.getTrackUri(itemId), 0);
                                        reset = true;
                                    }
                                    if (reset) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            // Group 19 deletes the cached file, directly or through a DELETE
                            // intent while the cache service is not bound.
                            case 19:
                                if (this.currentPlaylist != null) {
                                    AudioItem audioItem = this.currentPlaylist.get(itemId);
                                    if (audioItem != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.example.twice.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.example.twice.extra.FROM_URI", audioItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            default:
                                return super.onContextItemSelected(menuItem);
                        }
                        return true;
                }
            } else if (this.currentPlaylist != null) {
                AudioItem audioItem = this.currentPlaylist.get(itemId);
                if (audioItem != null) {
                    this.pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up views, restores saved UI state, reads the launch extras and obtains the playlist,
     * either from the resource arrays or through the playlist manager. Service binding is left to
     * onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio422638_activity_title);
        // The stub is inflated first so the lookups that follow can find the controls from the
        // music_controls layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }
        indicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }
        // recyclerView is used without a null check here and elsewhere, so the audio_main layout
        // must contain R.id.recycler.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultColor == -1) {
            this.defaultColor = AppInfo.getDefaultColor(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo turns true when the details dialog was open or a metadata fetch
        // (GettingTrackInfo) was under way; it later makes loadPlaylist receive a max age of 0.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastHtml = bundle.getString("LastBad7Html");
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack names a track to start once a service and a playlist are both
            // available; -1 means none.
            this.trackIndexToPlay = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-play of track 0 is armed only on a fresh launch with no bundle that is not marked
        // fromNotification.
        this.autoPlayPending = bundle == null && !fromNotification;
        // If the manager is not already loading, an expandable playlist is loaded from its saved
        // file and a fixed one is built straight from the arrays. If it is loading, only the
        // refresh state is prepared and the playlist comes from the manager's broadcast.
        if (!Audio422638_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio422638_track_types,
                    R.array.Audio422638_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // loadPlaylist gets a max age of 86400000 ms (24 hours) on a plain start, and 0
                // when track info was showing or being fetched before recreation.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.audioFolder = "Audio422638/playlist_852132_756127_422638";
                playlistExpander = playlistExpander.addTracks(this, R.array.Audio422638_track_files,
                        R.array.Audio422638_track_titles, R.array.Audio422638_track_descriptions,
                        R.array.Audio422638_track_types);
                playlistExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.id = getClass().getName();
                this.currentPlaylist = playlistExpander.build();
                updateList();
            }
        } else {
            // On recreation both flags come from the bundle; only a fresh start recomputes them.
            if (bundle == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio422638_track_types, R.array.Audio422638_track_files);
            }
            // An expansion still running from before shows refresh progress again.
            if (Audio422638_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }
        // The hardware volume keys change media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // applyTheme(-1) colours the controls from the toolbar theme until onToolbarSwatchReady
        // supplies a title colour.
        applyTheme(-1);
    }

    /**
     * Dialog 2 shows the track details and is filled in onPrepareDialog; dialog 3 is the
     * indeterminate progress shown while metadata loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Leaving the details by OK or cancel clears the flag, so
                        // onSaveInstanceState stops restoring them.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the running task with
                        // interruption, forgets the pending item and removes the dialog; with no
                        // task running the dialog is only cancelled.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Removes the share item when showShareAction is off, and the refresh item unless needRefresh.
     * A refresh requested before the menu existed, recorded in progressPending, starts now that
     * refreshItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                startRefresh();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops the pending item and service references before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu: refresh saves the list position and expands again, the repeat
     * items need a playlist, share builds listening_to text, and stop needs a service; unhandled
     * items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // goto_current_track always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String nowPlayingText = "";
                // While the service has a prepared track, its now-playing text (unless it is
                // no_track) is used, followed by the uri of a remote current item. Otherwise the
                // activity playlist's current item is described with getNowPlayingText.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String serviceText = this.audioService.getNowPlayingText();
                    if (serviceText != null && serviceText.length() > 0 && !serviceText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, serviceText);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
                    nowPlayingText = getNowPlayingText(this.currentPlaylist.getCurrent());
                }
                String shareText = nowPlayingText.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultColor)) : nowPlayingText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items report false after applying the mode, so the superclass also
            // receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Every pause saves the list position and player state, which updateList uses to scroll back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        this.configRetained = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. For dialog 2 each optional section
     * (artist, album, year, stream statistics, description) appears with its heading and divider
     * only when its text is non-empty. For dialog 3 the fetch that suits the pending item is
     * started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled while the details are not marked as showing or the view has not
            // been inflated.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title falls back to track_has_no_title.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied only when there is a description,
                        // because only that branch posts the scroll.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the scroll position once the dialog has been laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Picks the fetch for the pending item: stream statistics for live streams, embedded
            // tags for assets, and tags read from the URL for everything else.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A uri that differs from lastHtml gets a StreamMetadataTask whose callback
                    // receives the item. Otherwise the details open at once with empty ItemData,
                    // that is title and description only.
                    if (hasNewHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        StreamMetadataTask streamTask = new StreamMetadataTask(new AudioItemMetadataCallback(this, audioItem));
                        this.metadataTask = streamTask;
                        streamTask.execute(audioItem.uri);
                        return;
                    }
                    fetchTrackInfo(audioItem, ItemData.empty());
                    return;
                }
                this.pendingItem = audioItem;
                // For files and URLs the listener fills the title (falling back to the item's),
                // artist, album and year, clears the stream statistics and swaps dialog 3 for
                // dialog 2.
                MetadataTask.Listener listener = new MetadataTask.Listener() {
                    @Override
                    public void onMetadataLoaded(String title, String artist, String album, String year) {
                        metadataTask = null;
                        pendingItem = null;
                        removeDialog(3);
                        trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Assets are opened inside the playlist's audio folder when one is set. Example:
                // folder music and uri a.mp3 open music/a.mp3, and a null or empty folder uses the
                // uri alone.
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    this.metadataTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.currentPlaylist.audioFolder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    setTrackInfo(audioItem, ItemData.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is read by UrlMetadataTask from its uri.
                UrlMetadataTask urlTask = new UrlMetadataTask(listener);
                this.metadataTask = urlTask;
                urlTask.execute(audioItem.uri);
                return;
            }
            // With no pending item the progress dialog is just removed, in a post that runs after
            // showDialog returns.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu item for the current shuffle and repeat modes; any repeat mode other than
     * ONE_TRACK and ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the pending context group, mapped to ringtone types 1, 2 and 4
        // as in requestSetAs. A denial only clears the pending values, and any other code goes to
        // the superclass and clears them too.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    /**
     * For an expandable playlist, coming back to the activity expands again when the manager's
     * status is EXPANDED, and reloads from file with a 24-hour max age when it is SAVED; other
     * statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Audio422638_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // configRetained is set on a configuration-change retain and cleared again in onPause.
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves track-info state, refresh flags and status text for onCreate. The details scroll
     * offset is read from the live view only while they are showing; otherwise no offset is saved
     * and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio and cache services and registers the three local receivers, each guarded so
     * a repeated start does not bind or register twice; onStop undoes all of them.
     * updatePlaybackUi then paints the controls even before the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The stream type preference is reread on every start, so changes made elsewhere take
        // effect on return.
        this.streamType = PodcastPreferences.getStreamType(this);
        // bindRequested blocks a second bind while the first connection is still pending; onStop
        // clears both flags after unbinding.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.example.twice.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.twice.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.twice.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.twice.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.twice.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.twice.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.twice.broadcast.ERROR");
            // LocalBroadcastManager delivers only in-process broadcasts, so these receivers hear
            // only this app's services.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.example.twice.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.example.twice.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter managerFilter = new IntentFilter("com.example.twice.Audio422638.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.example.twice.Audio422638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.example.twice.Audio422638.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.example.twice.Audio422638.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.example.twice.Audio422638.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, managerFilter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving.
        if (this.playlistExpandable && !Audio422638_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Either flag is enough to unbind, so a bind requested but not yet connected is released
        // too.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefresh();
        // onServiceConnected starts it again on the next start while paused
        resetBlink();
    }

    /**
     * Once the toolbar swatch is known, the control bar takes the swatch colour as background
     * (unless it is -1) and titleColor becomes the active colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyTheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.twice.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.example.twice.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist with the persisted modes, merge it into the service and refresh the list.
     * NOT_LOADED falls back to expanding from resources, and an ERROR_EXPANDING error ends the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.example.twice.Audio422638.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided against the playlist in use before the swap: true when
                // a service exists and holds no playlist or the same one. It must be computed
                // before currentPlaylist changes.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                    updateService = false;
                }
                // The modes are read before the swap and then written onto the loaded playlist, so
                // the persisted choices override whatever the file held.
                Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistShuffleMode = getShuffleMode();
                Playlist playlist = Audio422638_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = playlistRepeatMode;
                    currentPlaylist.shuffleMode = playlistShuffleMode;
                    mergePlaylist(currentPlaylist);
                    updateList();
                    updateIndicators();
                    // Only the loaded path saves, handing this playlist to the manager under the
                    // same JSON file name.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // As in onServiceConnected, a service paused on this playlist restarts the
                    // blinking label.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.example.twice.Audio422638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
                return;
            }
            if ("com.example.twice.Audio422638.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                    updateService = false;
                }
                Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistShuffleMode = getShuffleMode();
                Playlist playlist = Audio422638_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = playlistRepeatMode;
                    currentPlaylist.shuffleMode = playlistShuffleMode;
                    mergePlaylist(currentPlaylist);
                    updateList();
                    updateIndicators();
                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                // Expansion is over, so the refresh progress started by expandPlaylist ends here.
                stopRefresh();
                return;
            }
            // The condition holds only for ERROR; PLAYLIST_SAVED needs no work. STATUS is parsed
            // with valueOf, and of the statuses only ERROR_EXPANDING has an effect.
            if (!"com.example.twice.Audio422638.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.twice.Audio422638.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.example.twice.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefresh();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the service's local broadcasts into the controls, but only while the service plays
     * this playlist; broadcasts about any other playlist are dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.example.twice.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.example.twice.extra.STATE");
                // The STATE extra carries a PlaybackState constant name, which valueOf turns back
                // into the enum.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, the pause button and a zeroed position, and
                    // stops any blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the seek bar and blanks the title, but leaves no_track in
                    // place if that is what shows.
                    case Stopped:
                        resetSeekBar();
                        updateControls(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing repaints everything through updatePlaybackUi, which also restarts
                    // the one-second polling.
                    case Playing:
                        updatePlaybackUi();
                        updateControls(true);
                        resetBlink();
                        break;
                    case Paused:
                        updateControls(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.example.twice.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // POSITION_CHANGED carries the position in SEEK_POSITION, read as 0 when
                    // missing.
                    int progress = intent.getIntExtra("com.example.twice.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }
                return;
            }
            if ("com.example.twice.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.example.twice.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows no_track. A non-empty text that arrives while the
                // service is stopped and a real title is showing is blanked instead.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only ERROR carries a message to show; TRACK_CHANGED is registered but needs no work
            // here.
            if (!"com.example.twice.broadcast.TRACK_CHANGED".equals(action)
                    && "com.example.twice.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.example.twice.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with the activity's playlist and the files on
     * storage. It works through activity, checks isCancelled on every item, and returns whether
     * any entry changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio422638 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Storage and network state are sampled once for the whole pass.
                boolean storageReady = NetworkUtil.isStorageMounted();
                boolean connected = NetworkUtil.isConnected();
                if (activity.audioService != null) {
                    boolean isActive = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty(), and isActive false keeps every entry from being treated
                    // as the current track.
                    AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.currentPlaylist.get(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An entry with the downloaded flag loses it when storage is
                                // unmounted or the file is gone. Example: an entry marked
                                // downloaded whose file was deleted becomes not downloaded, and
                                // changed becomes true.
                                if (cacheItem.downloaded) {
                                    if (!(storageReady && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageReady && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued entries start downloading when online and the item is
                                // downloadable and not live. PLAYING or STREAMING entries that are
                                // not the active current track are set to STOPPED.
                                CacheItem.Status status = cacheItem.status;
                                if (connected && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!isActive || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The active current track takes its status from the service:
                            // STREAMING or PLAYING while it plays, PAUSED while paused. In any
                            // other state the entry is left as it is.
                            if (isActive && isCurrent) {
                                CacheItem.Status newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-file checks run; playback statuses are
                    // left as they are.
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.currentPlaylist.get(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReady && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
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

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only after an uncancelled pass that changed something, and only while
         * the RecyclerView exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
