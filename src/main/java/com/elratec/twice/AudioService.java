/*
 * Plays one playlist at a time, with a new MediaPlayer for each track, and reports every change as
 * a local broadcast. Commands arrive as start intents or as calls through the binder. Playlists
 * arrive through setPlaylist or from the managers' static hand-over, which posts to the main
 * thread and uses the running instance. State goes to Preparing, then Playing or Paused, and
 * Stopped on end, stop or error. Each change updates the playlist's playerState, the notification
 * and a STATE_CHANGED broadcast. Position, duration and seeking work only after onPrepared.
 */
package com.elratec.twice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the handed Playlist with a MediaPlayer. Started (actions) and bound (LocalBinder);
 * reports its state through local broadcasts and shows a notification while playing or paused.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    private static final String ACTION = "com.example.twice.audio.action.";
    private static final String EXTRA = "com.example.twice.extra.";
    private static final String BROADCAST = "com.example.twice.broadcast.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 4226;

    /** The running instance, for the managers' static hand-over. */
    private static AudioService instance;

    /**
     * Milliseconds to seek to once a track is prepared; while it is above zero it applies to every
     * prepared track.
     */
    public int startPosition;
    /**
     * When set, onPrepared starts playback even if a pause was asked for during preparation.
     */
    private boolean autoResume;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only between onPrepared and releasePlayer; it guards every player query.
     */
    private boolean prepared;
    /**
     * Index of the last announced track, so TRACK_CHANGED is sent only when the index moves.
     */
    private int lastIndex = -1;
    private boolean foreground;
    private LocalBroadcastManager broadcaster;
    // Waiting for a manager to load a playlist (PLAY with PLAYLIST_LOAD_INTENT)
    private String pendingId;
    /**
     * Track to play once the awaited playlist arrives; -1 means the playlist's current track.
     */
    private int pendingIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Set for handOver, which reaches the service without a binding.
        instance = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Playback", NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        clearPending();
        releasePlayer();
        // Checked so that a newer instance, already registered by its own onCreate, is not
        // cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            onPlayIntent(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not restart the service after its process is killed unless start intents
        // are still pending.
        return START_NOT_STICKY;
    }

    private void onPlayIntent(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        // The manager is asked only for a playlist other than the held one, and only when the load
        // intent and the manager prefix are both given.
        if (id != null && loadIntent != null && prefix != null
                && (playlist == null || !id.equals(playlist.id))) {
            // Ask the manager for the playlist; handOver plays it when the manager hands it over
            pendingId = id;
            pendingIndex = index;
            try {
                // A cancelled PendingIntent will never deliver a playlist, so the wait is dropped
                // and nothing plays.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                clearPending();
            }
            return;
        }
        // Without a playlist there is nothing to play yet.
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // Example: index -1 with current index 3 plays track 3; with current index -1 it plays
            // track 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // The track already in the player resumes rather than restarting
        if (prepared && state == PlaybackState.Paused
                && AudioItem.areSameTrack(currentItem, playlist.get(index))) {
            playlist.setCurrentIndex(index);
            resume();
        } else {
            play(index);
        }
    }

    /**
     * Plays the pending track when a playlist with the pending id is handed over: loaded or
     * expanded by its manager, or set by its screen.
     */
    private void onManagerResult(Playlist loadedPlaylist) {
        if (pendingId == null || loadedPlaylist == null || !pendingId.equals(loadedPlaylist.id)) {
            return; // not loaded (its screen expands it) or another playlist; keep waiting
        }
        playlist = loadedPlaylist;
        if (playlist.size() == 0) {
            return; // an empty placeholder: the expanded copy follows (handOver or setPlaylist)
        }
        int index = pendingIndex;
        clearPending();
        play(index >= 0 ? index : Math.max(playlist.getCurrentIndex(), 0));
    }

    private void clearPending() {
        pendingId = null;
    }

    /** Called by the playlist managers (any thread) with a playlist they loaded. */
    public static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /** Called by the playlist managers (any thread) with a playlist they expanded. */
    public static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /**
     * Managers may call from any thread; posting to the main looper keeps all playlist and player
     * changes on one thread. If no service is running when the post runs, the playlist is dropped.
     */
    private static void handOver(final Playlist updated) {
        if (updated == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null) {
                    // adopt runs first so a held copy is swapped while keeping its track;
                    // onManagerResult then serves a pending request.
                    service.adopt(updated);
                    service.onManagerResult(updated);
                }
            }
        });
    }

    /** Switches to the updated copy of the held playlist, keeping the current track. */
    private void adopt(Playlist updated) {
        // Only a different object that isSamePlaylist accepts replaces the held one; the first
        // playlist comes only through onManagerResult or setPlaylist.
        if (playlist == null || playlist == updated || !playlist.isSamePlaylist(updated)) {
            return;
        }
        AudioItem item = getCurrentItem();
        // The current track is found in the new copy by uri. Example: b.mp3 playing at index 1,
        // found at index 4 in the expanded copy, moves the current index and lastIndex to 4, so a
        // later play(4) sends no TRACK_CHANGED.
        int index = item != null ? updated.indexOf(item.uri) : -1;
        if (index >= 0) {
            updated.setCurrentIndex(index);
            lastIndex = index;
        }
        // The new copy takes over the player state, since setState wrote it only to the old copy.
        updated.playerState = state;
        playlist = updated;
    }

    private void play(int index) {
        // An invalid index stops playback rather than leaving the old track running.
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        // The old player is released first, so only one MediaPlayer exists, and its late callbacks
        // fail the mp != player checks.
        releasePlayer();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.get(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlaybackState.Preparing);
        // Replaying the same index sends no TRACK_CHANGED, only the state and text broadcasts.
        if (index != lastIndex) {
            lastIndex = index;
            send(new Intent(BROADCAST + "TRACK_CHANGED"));
        }
        sendNowPlayingText();
        try {
            if (item.isAsset()) {
                String folder = playlist.audioFolder;
                // Example: folder music and uri a.mp3 open the asset music/a.mp3; an empty or null
                // folder uses the uri as the asset path.
                String path = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor is closed once setDataSource has taken it, even if that call
                    // throws.
                    afd.close();
                }
            } else {
                // The downloaded copy of a remote file when there is one, else the uri itself
                File local = AudioCacheService.getDownloadedFile(item.uri);
                player.setDataSource(local != null ? local.getPath() : item.uri);
            }
            // Preparation runs in the background; playback starts in onPrepared.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure while opening or setting the source stops playback and broadcasts ERROR
            // with the exception's message.
            fail(e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a released or replaced player are ignored.
        if (mp != player) {
            return;
        }
        prepared = true;
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        // A pause asked for while preparing holds, unless auto-resume is set
        if (state == PlaybackState.Preparing || autoResume) {
            resume();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player || playlist == null) {
            return;
        }
        // When the playlist has no next track for TRACK_ENDED, playback stops.
        if (playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        fail("error " + what + "/" + extra);
        return true;
    }

    private void fail(String reason) {
        // Example: title Song and reason timeout give the message "Unable to play Song (timeout)";
        // a null reason drops the brackets.
        String title = currentItem != null && currentItem.title != null ? currentItem.title : "";
        stop();
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", "Unable to play " + title
                + (reason != null ? " (" + reason + ")" : ""));
        send(intent);
    }

    private void resume() {
        // Ignored before onPrepared; onPrepared starts the player itself.
        if (player != null && prepared) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // A second stop sends no further broadcasts.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
            sendNowPlayingText();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is reset even without a player, so position and duration return -1.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist object carries the state for every holder that shares it.
            playlist.playerState = newState;
        }
        updateNotification();
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        send(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    private void updateNotification() {
        // Stopped and Preparing both take the notification down.
        Notification notification = state == PlaybackState.Playing || state == PlaybackState.Paused
                ? buildNotification() : null;
        if (notification == null) {
            if (foreground) {
                stopForeground(true);
                foreground = false;
            }
            // A paused player's notification is posted outside the foreground: it goes too
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        } else if (state == PlaybackState.Playing) {
            // While playing, the service stays in the foreground with an ongoing notification.
            // When paused it leaves the foreground but reposts the notification as an ordinary one
            // that can be swiped away.
            startForeground(NOTIFICATION_ID, notification);
            foreground = true;
        } else {
            stopForeground(false);
            foreground = false;
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
        }
    }

    /** The notification opening the playlist's screen, or null when its id names no class. */
    private Notification buildNotification() {
        Class<?> screen;
        try {
            // The playlist id is used as the screen's class name. An id that names no class gives
            // null, and updateNotification then removes any notification.
            screen = Class.forName(playlist != null ? playlist.id : "");
        } catch (ClassNotFoundException | RuntimeException e) {
            return null;
        }
        Intent open = new Intent(this, screen);
        // The extra marks the intent as coming from the notification; SINGLE_TOP reuses the screen
        // when it is already on top.
        open.putExtra("fromNotification", true);
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is added only from API 23, where it exists.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, open, flags))
                .setOngoing(state == PlaybackState.Playing)
                .build();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // A direct set also completes a pending request with the same id.
        this.playlist = playlist;
        onManagerResult(playlist);
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /** The track in the player, else the playlist's current one (null without either). */
    public AudioItem getCurrentItem() {
        // currentItem is never cleared by stop, so it still names the last track played.
        if (currentItem != null) {
            return currentItem;
        }
        return playlist != null ? playlist.getCurrent() : null;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && item.type != null && item.type.isLiveStream();
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return state == PlaybackState.Stopped || item == null || item.title == null ? "" : item.title;
    }

    public int getDuration() {
        // Returns -1 before preparation or after release.
        return prepared ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * A seek before preparation is dropped and sends no broadcast.
     */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            send(intent);
        }
    }

    /**
     * Without a playlist the mode is dropped, and the getters report OFF and SEQUENTIAL.
     */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * onStartCommand compares incoming actions against these strings, so senders must use them.
     */
    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }
}
