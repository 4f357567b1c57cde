/*
 * Tests the track-info dialog of Audio422638 by calling its context-menu handler directly and
 * reading the dialog's text views. showInfo() idles the main looper until a dialog that has a
 * title view is showing. text() reads one view and also asserts that it is visible. Asset tags are
 * registered with Robolectric's ShadowMediaMetadataRetriever under a DataSource key. Live rows are
 * pointed, by reflection, at a MediaHost serving on a free port. Each test runs on a fresh
 * instance; stopHost() clears the host and the static DataSource state afterwards.
 */
package com.elratec.twice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elratec.twice.mediahost.MediaHost;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** Job 8: the context-menu track info of Audio422638 (rows: 0 asset, 3 live stream). */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * openFd on this asset gives the start offset that becomes part of the data source key the
     * retriever is looked up by.
     */
    private static final String ASSET = "Audio422638/playlist_852132_756127_422638/track1.wav";

    /**
     * Assigned only by tests that serve a live page, so stopHost must check it for null.
     */
    private MediaHost host;

    @After
    public void stopHost() {
        if (host != null) {
            host.stop();
        }
        // Static DataSource state outlives the test instance, so it is reset here; otherwise the
        // descriptor transform installed by the asset test would carry into later tests.
        DataSource.reset();
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        // The shadow retriever knows tags by data source: name the asset's by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Audio422638 activity = launch();
        long offset;
        // try-with-resources closes the descriptor; only its offset is kept, and it must equal
        // what the activity's own openFd yields for the keys to meet.
        try (AssetFileDescriptor fd = activity.getAssets().openFd(ASSET)) {
            offset = fd.getStartOffset();
        }
        // Built from the same "asset@<offset>" string the transform produces, so the tags below
        // sit under the exact key the retriever will ask for.
        DataSource source = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        Dialog info = showInfo(activity, 0);
        assertEquals("Tagged Tone", text(info, R.id.title_text));
        assertEquals("The Artist", text(info, R.id.artist_text));
        assertEquals("The Album", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        // The description is not among the registered tags, so it has to come from the app's own
        // data for the row.
        assertEquals("A short low tone", text(info, R.id.description_text));
        // The stats view is checked for GONE directly, because text() would fail on its visibility
        // assertion.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void liveStreamShowsTheStatsPage() throws Exception {
        Audio422638 activity = launch();
        serveLiveItem(activity);

        Dialog info = showInfo(activity, 3);
        // With the stats page read, the title view holds two parts separated by a blank line; the
        // unreadable-page test shows the first part alone.
        assertEquals("Live Radio\n\nStand-in Song", text(info, R.id.title_text));
        String stats = text(info, R.id.shoutcast_text);
        // contains() leaves the wording around each figure and the order of the lines free;
        // passing stats as the message prints the whole page on failure.
        assertTrue(stats, stats.contains("Stream is online"));
        assertTrue(stats, stats.contains("Listeners: 12 (9 unique)"));
        assertTrue(stats, stats.contains("Peak listeners: 30"));
        assertTrue(stats, stats.contains("Maximum listeners: 100"));
        assertTrue(stats, stats.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void unreadablePageShowsTitleAloneAndIsNotFetchedAgain() throws Exception {
        Audio422638 activity = launch();
        // Nothing listens on this port, so the first lookup cannot connect.
        int port = freePort();
        String uri = "http://localhost:" + port + "/stream";
        liveItem(activity).uri = uri;

        Dialog first = showInfo(activity, 3);
        assertEquals("Live Radio", text(first, R.id.title_text));
        assertEquals(View.GONE, first.findViewById(R.id.shoutcast_text).getVisibility());
        // After the failed fetch, the activity holds the stream uri in lastHtml.
        assertEquals(uri, activity.lastHtml);
        first.dismiss();

        // The page is served now, but the remembered stream is not asked again.
        host = MediaHost.start(port, new File("stubs/mediahost/files"));
        Dialog second = showInfo(activity, 3);
        assertEquals("Live Radio", text(second, R.id.title_text));
        assertEquals(View.GONE, second.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void cancellingTheProgressDialogShowsNoInfo() throws Exception {
        Audio422638 activity = launch();
        serveLiveItem(activity);

        // The lookup is held until the user has cancelled.
        List<Runnable> held = new ArrayList<>();
        // AsyncTask bodies are collected instead of run, so the lookup stays pending while the
        // progress dialog is showing.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        select(activity, 3);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertNotNull(progress);
        assertNotNull(activity.metadataTask);
        // cancel(), unlike dismiss(), fires the dialog's cancel handling; idling runs what it
        // posts to the main thread, after which metadataTask must be null.
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.metadataTask);

        // Running the held bodies now makes the lookup finish late. The sleep gives background
        // work time, and idle delivers its results. The progress dialog still being the latest
        // dialog shows that no info dialog was created.
        for (Runnable task : held) {
            task.run();
        }
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        assertFalse(activity.showingTrackInfo);
    }

    private static Audio422638 launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("fromNotification", true);
        return AppHost.launch(Audio422638.class, intent).get();
    }

    private static void select(Activity activity, int row) {
        // The row index travels as the menu item's id, with group id 6 set on it; no real menu is
        // shown.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    /** Picks "Track info" for the row and waits for the info dialog (dialog 2). */
    private static Dialog showInfo(Audio422638 activity, int row) throws InterruptedException {
        select(activity, row);
        // Polls for up to 10 s in 20 ms steps. The title_text check skips the progress dialog,
        // which is also the latest dialog while the lookup runs.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest.isShowing() && latest.findViewById(R.id.title_text) != null) {
                return latest;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no track info dialog");
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Asserting visibility first makes a hidden view fail here rather than pass on stale text.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    /**
     * Serves the stand-in files on a free port and points the live row (shipped as
     * http://localhost:8765/stream) there, so that a host left on 8765 does not matter.
     */
    private void serveLiveItem(Audio422638 activity) throws Exception {
        // Port 0 lets the system choose, and the choice is read back through host.port().
        host = MediaHost.start(0, new File("stubs/mediahost/files"));
        liveItem(activity).uri = "http://localhost:" + host.port() + "/stream";
    }

    private static AudioItem liveItem(Audio422638 activity) throws Exception {
        // currentPlaylist is private, hence reflection; the assertion makes sure row 3 really is
        // the live stream before its uri is rewritten.
        Field field = Audio422638.class.getDeclaredField("currentPlaylist");
        field.setAccessible(true);
        AudioItem item = ((Playlist) field.get(activity)).get(3);
        assertTrue(item.type.isLiveStream());
        return item;
    }

    private static int freePort() throws Exception {
        // The socket is closed on return, freeing the port it was given.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
