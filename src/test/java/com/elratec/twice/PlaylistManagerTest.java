/*
 * Drives each of the four Audio<number>_PlaylistManager services, found by reflection from
 * NUMBERS, through LOAD, EXPAND, SAVE and CANCEL intents. It checks the local broadcasts each
 * intent sends and the STATUS each manager leaves in its shared preferences. manager builds a
 * service and registers a receiver that collects its broadcasts into received. handle runs one
 * intent on the test thread and turns those broadcasts into short strings. load and expand build
 * the intents, and handOver installs the playlist that EXPAND works on. A MediaHost is started
 * before every test and stopped after it, so feed URLs resolve unless a test stops the host.
 */
package com.elratec.twice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.elratec.twice.mediahost.MediaHost;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The four playlist managers driven through their intents: LOAD, EXPAND, SAVE and CANCEL. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.example.twice.PlaylistManager.extra.";
    private static final String[] NUMBERS = {"422631", "422638", "422646", "422647"};

    /**
     * Shared by every receiver that manager registers; handle clears it before each intent so it
     * returns only that intent's broadcasts.
     */
    private final List<Intent> received = new ArrayList<>();
    private MediaHost host;

    @Before
    public void startHost() throws Exception {
        host = MediaHost.start(8765, new File("stubs/mediahost/files"));
    }

    @After
    public void stopHost() {
        // A test that stops the host itself sets the field to null, so the host is not stopped
        // twice.
        if (host != null) {
            host.stop();
        }
    }

    private static String prefix(String number) {
        return "com.example.twice.Audio" + number + ".PlaylistManager.";
    }

    /**
     * The class is loaded by the name Audio<number>_PlaylistManager, so a number without such a
     * class fails here with ClassNotFoundException. The filter takes the five broadcast actions
     * under this number's prefix only, so each receiver hears just its own manager, yet all of
     * them add to the one received list.
     */
    private IntentService manager(String number) throws Exception {
        Class<?> cls = Class.forName("com.elratec.twice.Audio" + number + "_PlaylistManager");
        IntentService service = (IntentService) Robolectric.buildService(cls.asSubclass(IntentService.class)).create().get();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix(number) + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(receiver, filter);
        return service;
    }

    /** Runs one intent on the manager as its worker thread would, and returns what it broadcast. */
    private List<String> handle(IntentService service, String number, Intent intent) throws Exception {
        received.clear();
        // onHandleIntent is protected in IntentService, so reflection is used to run it
        // synchronously on the test thread instead of on the service's worker thread.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        // LocalBroadcastManager delivers through the main looper, so the receivers see nothing
        // until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> outcome = new ArrayList<>();
        for (Intent broadcast : received) {
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // Strips the number's prefix and "broadcast." and appends any STATUS extra; for
            // example, action
            // com.example.twice.Audio422631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED with
            // STATUS NOT_FOUND becomes "PLAYLIST_NOT_LOADED NOT_FOUND".
            outcome.add(broadcast.getAction().substring(prefix(number).length() + "broadcast.".length())
                    + (status != null ? " " + status : ""));
        }
        return outcome;
    }

    /**
     * Each number reads and writes its own file, test<number>.json, so the managers' saved
     * playlists never mix.
     */
    private static Intent load(String number, long maxAge) {
        Intent intent = new Intent(prefix(number) + "action.LOAD");
        intent.putExtra(EXTRA + "FILENAME", "test" + number + ".json");
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private static Intent expand(String number) {
        Intent intent = new Intent(prefix(number) + "action.EXPAND");
        // Every manager is expanded from the same Audio422646 arrays, and the test expects three
        // tracks from each of them.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio422646_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio422646_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio422646_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio422646_track_types);
        intent.putExtra(EXTRA + "FILENAME", "test" + number + ".json");
        // With this flag set, EXPAND also saves, which gives the two broadcasts PLAYLIST_EXPANDED
        // and then PLAYLIST_SAVED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /**
     * The preferences file is named per manager and keeps the last status under the key STATUS;
     * null means no status has been written.
     */
    private static String savedStatus(String number) {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.example.twice.Audio" + number + ".PlaylistManager", Context.MODE_PRIVATE)
                .getString("STATUS", null);
    }

    /** The playlist a screen hands its manager before EXPAND: the empty one of its own id. */
    private static Playlist handOver(String number) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.id = "list" + number;
        Class<?> cls = Class.forName("com.elratec.twice.Audio" + number + "_PlaylistManager");
        // Audio422647's manager takes the playlist through setLastPlaylist and the others through
        // setCurrentPlaylist; invoking with a null target works only because the setter is static.
        String setter = number.equals("422647") ? "setLastPlaylist" : "setCurrentPlaylist";
        Method method = cls.getDeclaredMethod(setter, Playlist.class);
        method.setAccessible(true);
        Playlist playlist = expander.build();
        method.invoke(null, playlist);
        return playlist;
    }

    @Test
    public void loadExpandSaveThenLoadFresh() throws Exception {
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        for (String number : NUMBERS) {
            IntentService service = manager(number);
            // No file exists yet, so a LOAD ends in NOT_FOUND whatever the maximum age.
            assertEquals(number, List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(service, number, load(number, 0L)));

            // The AudioService gets the very object handed to the manager, so the size check below
            // shows whether the expansion reached the service.
            audio.setPlaylist(handOver(number));
            assertEquals(number, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(service, number, expand(number)));
            assertEquals(number, 3, audio.getPlaylist().size()); // the service holds the expanded copy
            assertEquals("SAVED", savedStatus(number));

            // 86400000 ms is one day, so the file saved a moment ago is young enough; the load
            // succeeds and leaves status FRESH.
            assertEquals(number, List.of("PLAYLIST_LOADED"), handle(service, number, load(number, 86400000L)));
            assertEquals("FRESH", savedStatus(number));
        }
        // The playlist Audio422646 loaded last is read back through its static getter, which
        // checks the content and not just the broadcasts.
        Playlist loaded = Audio422646_PlaylistManager.getCurrentPlaylist();
        assertEquals("list422646", loaded.id);
        assertEquals(3, loaded.size());
        assertEquals("Episode One", loaded.get(0).title);
    }

    @Test
    public void cancelStopsLoading() throws Exception {
        for (String number : NUMBERS) {
            IntentService service = manager(number);
            // The CANCEL goes through onStartCommand rather than handle, and the LOAD handled next
            // must already report it as CANCELLED_LOADING.
            service.onStartCommand(new Intent(prefix(number) + "action.CANCEL"), 0, 1);
            assertEquals(number, List.of("ERROR CANCELLED_LOADING"), handle(service, number, load(number, 0L)));
        }
    }

    @Test
    public void unreachableFeedIsAnExpansionError() throws Exception {
        // With the host stopped, EXPAND cannot fetch the tracks named in the Audio422646 arrays,
        // so it fails and records ERROR_EXPANDING.
        host.stop();
        host = null;
        for (String number : NUMBERS) {
            IntentService service = manager(number);
            // handOver is still needed so that the manager has a playlist to expand.
            handOver(number);
            assertEquals(number, List.of("ERROR ERROR_EXPANDING"), handle(service, number, expand(number)));
            assertEquals("ERROR_EXPANDING", savedStatus(number));
        }
    }
}
