/*
 * Launches the Audio422638, Audio422646 and Audio422647 screens through AppHost and drives them as
 * a user would, through row clicks, buttons, option items and row context items. It then checks
 * AudioService, AudioCacheService, the playlist manager status, notifications, toasts, started
 * activities and the ringtone settings. Every helper that acts on a screen calls AppHost.dispatch
 * afterwards, so the services have answered before the assertions run. A MediaHost serves the
 * remote tracks and the feed in each test; a test that needs it gone stops it and nulls the field,
 * so tearDown skips it.
 */
package com.elratec.twice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.elratec.twice.mediahost.MediaHost;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The three screens as the app starts them, with the services run by AppHost. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * The Remote Tone row of Audio422638, the third one; it serves as the cache key, the download
     * target and the source that is made to fail.
     */
    private static final String REMOTE = "http://localhost:8765/files/remote1.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private MediaHost host;

    @Before
    public void setUp() throws IOException {
        host = MediaHost.start(8765, new File("stubs/mediahost/files"));
        // What the device's decoder would report for every track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    /**
     * Sets the WRITE_SETTINGS app op for this app's uid and package, which the ringtone tests
     * switch on or off before a screen tries to write the default sounds.
     */
    private void canWrite(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Rows can appear only after the playlist has been loaded or expanded, so dispatch is repeated
     * until they show. The loop stops after 20 rounds, so a screen that never fills still returns
     * and fails on the test's own assertions.
     */
    private <T extends Activity> T launch(Class<T> cls) {
        T activity = AppHost.launch(cls, new Intent(app, cls)).get();
        for (int i = 0; i < 20 && AppHost.rows(activity).isEmpty(); i++) {
            AppHost.dispatch(app);
        }
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        AppHost.dispatch(app);
    }

    private void clickRow(Activity activity, int index) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // findViewByPosition returns null for a row that has not been laid out, so only rows on
        // screen can be clicked this way.
        list.getLayoutManager().findViewByPosition(index).performClick();
        AppHost.dispatch(app);
    }

    private void contextItem(Activity activity, int group, int index) {
        // The item is made by hand, with its id set to index and its group to group, the two
        // values the screen's context handler reads.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        AppHost.dispatch(app);
    }

    private void option(Activity activity, int id) {
        // The item is looked up in the menu the screen itself created, so the same MenuItem
        // carries the state of its action view.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(id));
        AppHost.dispatch(app);
    }

    @Test
    public void eachScreenOpensWithItsRows() {
        // Each row reads as the title and the description joined by " | ".
        assertEquals(List.of("Low Tone | A short low tone", "High Tone | A short high tone",
                "Remote Tone | A tone from the media host", "Live Radio | A live stream"),
                AppHost.rows(launch(Audio422638.class)));
        assertEquals(List.of("Episode One | The first stand-in episode.",
                "Episode Two | The second stand-in episode.", "Live Radio | A live stream"),
                AppHost.rows(launch(Audio422646.class)));
        // Audio422647's rows are only counted, and its action bar title is checked instead.
        Audio422647 screen = launch(Audio422647.class);
        assertEquals(2, AppHost.rows(screen).size());
        assertEquals("More Tracks", screen.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void feedScreenExpandsSavesAndLoadsItsPlaylist() {
        // The first launch expands the feed and saves it to Audio422646_playlist.json with status
        // SAVED.
        launch(Audio422646.class);
        assertEquals(PlaylistStatus.SAVED, Audio422646_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath("Audio422646_playlist.json").exists());

        // With the host gone, the second launch can only get its three rows from the saved file.
        host.stop();
        host = null;
        Audio422646 again = launch(Audio422646.class);
        assertEquals(3, AppHost.rows(again).size());
    }

    @Test
    public void refreshReplacesTheRowsAndStopsItsProgress() throws IOException {
        Audio422646 screen = launch(Audio422646.class);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // A copy of feed.xml with one changed title is served from a temp directory by a new host
        // on the same port, so a refresh must fetch the feed again to show the change.
        File served = Files.createTempDirectory("served").toFile();
        String feed = new String(Files.readAllBytes(new File("stubs/mediahost/files/feed.xml").toPath()),
                StandardCharsets.UTF_8);
        Files.write(new File(served, "feed.xml").toPath(),
                feed.replace("Episode Two", "Episode Two, revised").getBytes(StandardCharsets.UTF_8));
        host.stop();
        host = MediaHost.start(8765, served);

        option(screen, R.id.refresh);
        assertEquals("Episode Two, revised | The second stand-in episode.", AppHost.rows(screen).get(1));
        // After a successful refresh, the action view that shows the progress is collapsed again.
        assertFalse(refresh.isActionViewExpanded());

        host.stop();
        host = null;
        // Selected directly, without dispatch, so the expanded action view can be seen while the
        // refresh is pending; the dispatch then lets it fail against the stopped host, which
        // records ERROR_EXPANDING and collapses the view as well.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        AppHost.dispatch(app);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio422646_PlaylistManager.readStatus(app));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void rowsAndControlsDriveThePlayer() {
        Audio422638 screen = launch(Audio422638.class);
        AudioService service = AppHost.service(AudioService.class);
        // Launching the screen starts its first track without any click.
        assertTrue(service.isPlaying());
        assertEquals("Low Tone", service.getCurrentItem().title);

        // A row click switches both the playing track and the title view, and while playing only
        // pause is shown.
        clickRow(screen, 1);
        assertEquals("High Tone", service.getCurrentItem().title);
        assertTrue(text(screen, R.id.track_title).contains("High Tone"));
        assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));

        // Pause and play swap which of the two buttons is visible.
        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
        click(screen, R.id.play);
        assertTrue(service.isPlaying());

        // next and prev follow the playlist order: from High Tone to Remote Tone and back.
        click(screen, R.id.next);
        assertEquals("Remote Tone", service.getCurrentItem().title);
        click(screen, R.id.prev);
        assertEquals("High Tone", service.getCurrentItem().title);

        // The stop option stops the service and shows play again.
        option(screen, R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void aFreshScreenLeavesWhatPlaysAlone() {
        // High Tone is started from the second row, then every screen, Audio422638 included, is
        // launched again.
        clickRow(launch(Audio422638.class), 1);
        AudioService service = AppHost.service(AudioService.class);
        for (Class<? extends Activity> screen : List.of(Audio422646.class, Audio422647.class, Audio422638.class)) {
            launch(screen);
            // The service's playlist id is the screen's class name; it must stay Audio422638's,
            // with the same track playing, whichever screen opens.
            assertEquals(screen.getName(), Audio422638.class.getName(), service.getPlaylist().id);
            assertEquals(screen.getName(), "High Tone", service.getCurrentItem().title);
            assertTrue(service.isPlaying());
        }
    }

    @Test
    public void stopAfterPauseLeavesNoNotification() {
        Audio422638 screen = launch(Audio422638.class);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A pause leaves exactly one notification, and the stop option must remove it even from
        // the paused state.
        click(screen, R.id.pause);
        assertEquals(1, shadowOf(notifications).size());
        option(screen, R.id.stop);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void shuffleAndRepeatIndicatorsAreSavedAndReachTheService() {
        Audio422647 screen = launch(Audio422647.class);
        AudioService service = AppHost.service(AudioService.class);
        // One click on each indicator turns shuffle on and sets repeat to the current track. Both
        // settings reach the service and are stored by enum name in the AudioActivity preferences,
        // with shuffle stored under PLAYLIST_MODE.
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals("ONE_TRACK", app.getSharedPreferences("com.example.twice.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", app.getSharedPreferences("com.example.twice.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        Audio422646 screen = launch(Audio422646.class);
        // The share option sends the current track, Episode One, as ACTION_SEND text.
        option(screen, R.id.share);
        Intent shared = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Episode One"));

        // The row menu shares a chosen row instead; for the third row, Live Radio, the text ends
        // with its stream URL on the host.
        contextItem(screen, 4, 2);
        assertEquals("Listening to Live Radio http://localhost:8765/stream",
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheError() {
        // Any MediaPlayer given REMOTE as its data source now throws, so playing the Remote Tone
        // row fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("no decoder"));
        Audio422638 screen = launch(Audio422638.class);
        clickRow(screen, 2);
        // The failure shows in the track title, and the service ends up stopped.
        assertTrue(text(screen, R.id.track_title).startsWith("Unable to play Remote Tone"));
        assertTrue(AppHost.service(AudioService.class).isStopped());
    }

    @Test
    public void setAsRingtoneAndAlarmFromTheRowMenu() {
        // The settings grant, the external storage permission and mounted storage are all in
        // place, so each set succeeds unless the track itself rules it out.
        canWrite(true);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio422638 screen = launch(Audio422638.class);
        contextItem(screen, 1, 0);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        contextItem(screen, 3, 1);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // Setting the alarm leaves the ringtone that was set before unchanged.
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // The fourth row is a live stream, which is refused with a toast and leaves the
        // notification sound unset.
        contextItem(screen, 2, 3);
        assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void ringtoneNeedsTheGrantsItAsksFor() {
        // Without the settings grant, the ringtone action asks first, and accepting the dialog
        // opens the system settings screen for this package.
        canWrite(false);
        Audio422647 screen = launch(Audio422647.class);
        contextItem(screen, 1, 0);
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("package:com.elratec.twice", settings.getDataString());

        // The settings grant is given and its result handed back to the screen.
        canWrite(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // The storage request is answered with -1, PackageManager.PERMISSION_DENIED, so no
        // ringtone is set in the end.
        screen.onRequestPermissionsResult(1, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{-1});
        AppHost.dispatch(app);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void downloadPlayAndDeleteFromTheRowMenu() {
        Audio422638 screen = launch(Audio422638.class);
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        // Downloading the Remote Tone row leaves a non-empty file at the path the cache reports
        // for its URL.
        contextItem(screen, 12, 2);
        String path = cache.getFilePath(REMOTE);
        assertTrue(cache.isCached(REMOTE) && new File(path).length() > 0);

        // Playing that row from the menu starts Remote Tone.
        contextItem(screen, 15, 2);
        AudioService service = AppHost.service(AudioService.class);
        assertEquals("Remote Tone", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        // Deleting removes both the file and the cache's record of it.
        contextItem(screen, 19, 2);
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(REMOTE));
    }

    @Test
    public void downloadWithAutoplayPlaysWhenItEnds() {
        // Opened as from a notification, the screen does not start playing, so any playback below
        // comes from the download's autoplay.
        Intent fromNotification = new Intent(app, Audio422638.class).putExtra("fromNotification", true);
        Audio422638 screen = AppHost.launch(Audio422638.class, fromNotification).get();
        AudioService service = AppHost.service(AudioService.class);
        assertFalse(service.isPlaying());
        // The download runs to its end within the dispatch, after which the track is both cached
        // and playing.
        contextItem(screen, 11, 2);
        assertTrue(AppHost.service(AudioCacheService.class).isCached(REMOTE));
        assertEquals("Remote Tone", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void downloadWithAutoplayPlaysWhileAnotherScreensListPlays() {
        ActivityController<Audio422638> first = AppHost.launch(Audio422638.class, new Intent(app, Audio422638.class));
        // The first screen is stopped before the second one plays, so the service's list becomes
        // Audio422647's.
        first.pause().stop();
        ActivityController<Audio422647> second = AppHost.launch(Audio422647.class, new Intent(app, Audio422647.class));
        clickRow(second.get(), 0);
        AudioService service = AppHost.service(AudioService.class);
        assertEquals(Audio422647.class.getName(), service.getPlaylist().id);
        second.pause().stop();
        // Back on the first screen, an autoplay download must switch playback to its Remote Tone
        // even though the service holds the other screen's list.
        first.restart().resume();
        AppHost.dispatch(app);
        contextItem(first.get(), 11, 2);
        assertEquals("Remote Tone", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }
}
