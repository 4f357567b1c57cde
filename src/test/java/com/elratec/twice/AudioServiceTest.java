/*
 * Drives AudioService directly through onStartCommand with play, pause, next and previous actions,
 * and checks both its getters and the local broadcasts it sends. setUp makes every MediaPlayer
 * source decode as a 1000 ms track, registers a receiver that records every broadcast, and then
 * builds the service. command delivers one action and runs what is due on the main looper, and
 * lastExtra reads an extra from the newest matching broadcast. playlist() maps each ASSET to a
 * bundled file and every other type to an unreachable URL.
 */
package com.elratec.twice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService over the shadow MediaPlayer: the decoder's answers come from the MediaInfo given here. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefixes for AudioService's broadcast actions and extras; each use appends the suffix.
     */
    private static final String B = "com.example.twice.broadcast.";
    private static final String X = "com.example.twice.extra.";
    /**
     * No server runs in this test; the URL fails only where a test registers an exception for it.
     */
    private static final String MISSING = "http://localhost:8765/files/missing.wav";

    /**
     * Every broadcast received, in order, kept for the whole test.
     */
    private final List<Intent> received = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // every source decodes as a one-second track
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(B + "STATE_CHANGED");
        for (String action : new String[] {"NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(B + action);
        }
        // A broadcast matches only if the filter has every category the intent carries, so this
        // admits broadcasts sent with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Context context = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Built after the receiver is registered, so any broadcast from onCreate is recorded too.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    private static Playlist playlist(String... types) {
        String[] files = new String[types.length];
        String[] titles = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            // Assets alternate: index 0 gets track1.wav, index 1 track2.wav, index 2 track1.wav
            // again; every type other than ASSET points at MISSING.
            files[i] = types[i].equals("ASSET") ? "track" + (i % 2 + 1) + ".wav" : MISSING;
            titles[i] = "Song " + i;
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio422638.class.getName(), "List");
        expander.audioFolder = "Audio422638/playlist_852132_756127_422638";
        // addTracks takes parallel arrays of file, title, an all-null third array, and type, with
        // one entry per track.
        return expander.addTracks(files, titles, new String[types.length], types).build();
    }

    private void command(String action, int index) {
        Intent intent = new Intent(action, null, service, AudioService.class);
        if (index >= 0) {
            // A negative index sends no TRACK_INDEX, leaving the track to the service;
            // pauseThenPlayResumes relies on this to resume at index 0.
            intent.putExtra(X + "TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        // idle(0) runs only what is due now, such as the prepared callback of a source with no
        // delay, without moving the clock toward the track's end.
        idle(0);
    }

    private static void idle(long millis) {
        // idleFor advances the paused main looper's clock, so timed MediaPlayer events such as
        // completion fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String lastExtra(String action, String extra) {
        String value = null;
        // Each match overwrites the value, so the last matching broadcast wins; the result is null
        // if nothing matched.
        for (Intent intent : received) {
            if ((B + action).equals(intent.getAction())) {
                value = intent.getStringExtra(X + extra);
            }
        }
        return value;
    }

    @Test
    public void playingAnAssetBroadcastsStateAndTitle() {
        service.setPlaylist(playlist("ASSET", "ASSET"));
        command(service.getPlayAction(), 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // 1000 is the duration given to every source in setUp.
        assertEquals(1000, service.getDuration());
        assertEquals("Playing", lastExtra("STATE_CHANGED", "STATE"));
        assertEquals("Song 1", lastExtra("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
    }

    @Test
    public void pauseThenPlayResumes() {
        service.setPlaylist(playlist("ASSET", "ASSET"));
        command(service.getPlayAction(), 0);
        command(service.getPauseAction(), -1);
        assertEquals("Paused", lastExtra("STATE_CHANGED", "STATE"));
        command(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void nextAndPreviousChangeTrack() {
        service.setPlaylist(playlist("ASSET", "ASSET", "ASSET"));
        command(service.getPlayAction(), 0);
        // From index 0, next moves to index 1; next followed by previous comes back to 1.
        command(service.getNextAction(), -1);
        assertEquals("Song 1", service.getNowPlayingText());
        command(service.getNextAction(), -1);
        command(service.getPreviousAction(), -1);
        assertEquals("Song 1", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void trackEndWithRepeatAllWrapsToFirst() {
        service.setPlaylist(playlist("ASSET", "ASSET"));
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command(service.getPlayAction(), 1);
        // 1100 ms passes the end of the one-second track, so completion fires and repeat-all wraps
        // from the last index to 0.
        idle(1100);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void lastTrackEndWithRepeatOffStops() {
        service.setPlaylist(playlist("ASSET", "ASSET"));
        command(service.getPlayAction(), 1);
        // The same completion with no repeat stops playback, and the last now-playing text
        // broadcast is empty.
        idle(1100);
        assertTrue(service.isStopped());
        assertEquals("", lastExtra("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
    }

    @Test
    public void failingDataSourceBroadcastsError() {
        // Registers an IOException for MISSING's data source, so setting the data source of the
        // REMOTE_FILE track at index 1 throws.
        ShadowMediaPlayer.addException(DataSource.toDataSource(MISSING), new IOException("not found"));
        service.setPlaylist(playlist("ASSET", "REMOTE_FILE"));
        command(service.getPlayAction(), 1);
        assertTrue(service.isStopped());
        String message = lastExtra("ERROR", "ERROR_MESSAGE");
        // Passing the message as the first argument shows the actual text if the assertion fails.
        assertTrue(message, message.contains("Song 1") && message.contains("not found"));
    }

    @Test
    public void notificationOpensThePlaylistScreen() {
        service.setPlaylist(playlist("ASSET"));
        command(service.getPlayAction(), 0);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // getSavedIntent reads the intent inside the PendingIntent, the one that a tap would
        // start.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio422638.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void playWithLoadIntentPlaysTheLoadedPlaylist() {
        Context context = RuntimeEnvironment.getApplication();
        String prefix = "com.example.twice.Audio422638.PlaylistManager.";
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class);
        play.putExtra(X + "TRACK_INDEX", 1);
        play.putExtra(X + "PLAYLIST_ID", Audio422638.class.getName());
        play.putExtra(X + "PLAYLIST_MANAGER_PREFIX", prefix);
        play.putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0,
                new Intent(context, Audio422638_PlaylistManager.class), PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        // the manager's part: hand over the playlist, then broadcast
        assertEquals(Audio422638_PlaylistManager.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // onPlaylistLoaded is static, so the playlist is handed over outside any intent; the
        // PLAYLIST_LOADED broadcast under the given prefix follows.
        AudioService.onPlaylistLoaded(playlist("ASSET", "ASSET"));
        Intent loaded = new Intent(prefix + "broadcast.PLAYLIST_LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(loaded);
        // LocalBroadcastManager.sendBroadcast delivers through a main-thread handler, so the
        // looper must run before anything is checked.
        idle(0);
        assertTrue(service.isPlaying());
        // The TRACK_INDEX of 1 from the play intent applies to the loaded playlist.
        assertEquals("Song 1", service.getNowPlayingText());
    }
}
