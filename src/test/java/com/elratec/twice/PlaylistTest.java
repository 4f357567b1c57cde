/*
 * Exercises Playlist without any screen. It covers moving through tracks under each repeat and
 * shuffle mode, saving and loading through PlaylistLoader, and building playlists with
 * PlaylistExpander from string arrays, from resource arrays and from a feed served by MediaHost.
 * Only the feed test starts the host; the other tests build their tracks without it.
 */
package com.elratec.twice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elratec.twice.mediahost.MediaHost;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Playlist moves, the JSON loader and the feed expander, without any screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Same port as the MediaHost started below, so the built URLs point at that local host.
     */
    private static final String HOST = "http://localhost:8765";

    /**
     * Builds n tracks, Track 0 to Track n-1, under /files on the host. The description array is
     * empty and shorter than the others, yet the later size checks show that the expander still
     * builds all n tracks.
     */
    private static Playlist playlist(int n) {
        String[] files = new String[n];
        String[] titles = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = HOST + "/files/t" + i + ".wav";
            titles[i] = "Track " + i;
            types[i] = "REMOTE_FILE";
        }
        return new Playlist.PlaylistExpander("list", "List")
                .addTracks(files, titles, new String[0], types).build();
    }

    /** Null when the port is taken, as by a parallel test run whose host serves the same files. */
    private static MediaHost startHost() throws IOException {
        // Callers stop the returned host only when it is non-null, because a null return means
        // some other host owns the port.
        try {
            return MediaHost.start(8765, new File("stubs/mediahost/files"));
        } catch (BindException e) {
            return null;
        }
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        // With three tracks, next from no current track selects 0. previous at 0 and a TRACK_ENDED
        // next at 2 both return false and leave the index alone, and previous from 2 gives 1.
        Playlist p = playlist(3);
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL)); // none -> first
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.previous());
        p.setCurrentIndex(2);
        assertFalse(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(1, p.getCurrentIndex());

        // ONE_TRACK changes only TRACK_ENDED, which replays index 1; a MANUAL next still moves on
        // to 2 and then fails at the end.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.next(Playlist.AdvanceReason.MANUAL));

        // ALL_TRACKS wraps both ways: TRACK_ENDED at 2 goes to 0, and previous at 0 goes back to
        // 2.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceInItsOrder() {
        Playlist p = playlist(6);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The track that is current before shuffle must stay current and head the shuffled order,
        // as the first check after the walk confirms.
        p.setCurrentIndex(3);
        p.shuffle();
        List<Integer> seen = new ArrayList<Integer>();
        seen.add(p.getCurrentIndex());
        // Walking forward until next fails visits the shuffled order once; six distinct indexes
        // show that no track is skipped or repeated.
        while (p.next(Playlist.AdvanceReason.MANUAL)) {
            seen.add(p.getCurrentIndex());
        }
        assertEquals(3, (int) seen.get(0)); // the current track starts the order
        assertEquals(6, new HashSet<Integer>(seen).size());
        // Walking back with previous must retrace the same order exactly, down to its first track.
        for (int i = seen.size() - 2; i >= 0; i--) {
            assertTrue(p.previous());
            assertEquals(seen.get(i), Integer.valueOf(p.getCurrentIndex()));
        }
        // At the first track of the order, ALL_TRACKS makes previous wrap to the last track of
        // that order, seen.get(5), not to index 5.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.previous());
        assertEquals(seen.get(5), Integer.valueOf(p.getCurrentIndex()));
        // hasSameOrder is true against the playlist itself and false against one with five tracks.
        assertTrue(p.hasSameOrder(p));
        assertFalse(p.hasSameOrder(playlist(5)));
    }

    @Test
    public void saveThenLoadKeepsTracksOrderAndTime() throws Exception {
        Playlist p = playlist(4);
        p.author = "Author";
        p.get(1).artist = "Artist";
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        p.shuffle();
        // Taken before the save, so the loader's timestamp can be bounded on both sides.
        long before = System.currentTimeMillis();
        // The loader built around a playlist does the saving, and a fresh loader does the loading.
        new Playlist.PlaylistLoader(p).save(context(), "test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context(), "test_playlist.json");
        Playlist q = loader.getPlaylist(context());
        assertFalse(loader.hasFailed() || loader.isCancelled() || loader.isRunning());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        assertEquals(4, q.size());
        // The loaded copy counts as the same playlist and keeps its order, yet matches returns
        // false for it, so the two checks can't stand in for each other.
        assertTrue(q.isSamePlaylist(p));
        assertFalse(q.matches(p));
        assertTrue(q.hasSameOrder(p));
        // The current index, author, per-track artist and repeat mode all survive the round trip.
        assertEquals(2, q.getCurrentIndex());
        assertEquals("Author", q.author);
        assertEquals("Artist", q.get(1).artist);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        assertTrue(AudioItem.areSameTrack(p.get(3), q.get(3)));
    }

    @Test
    public void loaderReportsMissingBadAndCancelledFiles() throws Exception {
        // A missing file surfaces as FileNotFoundException from load, while a file that is not
        // JSON is reported through hasFailed instead of an exception.
        assertThrows(FileNotFoundException.class,
                () -> new Playlist.PlaylistLoader().load(context(), "absent.json"));

        try (OutputStream out = context().openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{not json".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        bad.load(context(), "bad.json");
        assertTrue(bad.hasFailed());

        new Playlist.PlaylistLoader(playlist(2)).save(context(), "cancel.json");
        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // Setting the state to CANCELLED before load makes the loader end cancelled and hand out
        // no playlist, even though cancel.json was saved as a valid playlist just above.
        cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        cancelled.load(context(), "cancel.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.getPlaylist(context()));
    }

    @Test
    public void arraysGiveFixedPlaylistOrFeed() {
        // isExpandable is true for Audio422646's arrays and false for Audio422638's, whose four
        // tracks are built here without any host.
        assertTrue(Playlist.isExpandable(context(), R.array.Audio422646_track_types, R.array.Audio422646_track_files));
        assertFalse(Playlist.isExpandable(context(), R.array.Audio422638_track_types, R.array.Audio422638_track_files));
        Playlist p = new Playlist.PlaylistExpander(context()).addTracks(context(), R.array.Audio422638_track_files,
                R.array.Audio422638_track_titles, R.array.Audio422638_track_descriptions,
                R.array.Audio422638_track_types).build();
        // Audio422638 gives four tracks, the first an asset and the fourth a live stream.
        assertEquals(4, p.size());
        assertTrue(p.get(0).isAsset());
        assertTrue(p.get(3).type.isLiveStream());
    }

    @Test
    public void expanderReadsFeedFromMediaHost() throws Exception {
        MediaHost host = startHost();
        try {
            // A null title leaves the expander pending until build, and the feed then supplies the
            // title, author, category and image.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("feed", null);
            assertTrue(expander.isPending());
            Playlist p = expander.addTracks(
                    new String[]{HOST + "/feed.xml", HOST + "/stream"},
                    new String[]{"Feed", "Radio"}, new String[]{"", "Live"},
                    new String[]{"FEED", "LIVE_STREAM"}).build();
            // The FEED source expands to its two episodes and the LIVE_STREAM source follows as
            // the third track; the episode and cover URLs point at the host.
            assertEquals(3, p.size());
            assertEquals("Stand-in Podcast", p.title);
            assertEquals("Stand-in Author", p.author);
            assertEquals("Music", p.category);
            assertEquals(HOST + "/files/cover.png", p.imageUrl);
            assertEquals("Episode Two", p.get(1).title);
            assertEquals(HOST + "/files/episode2.wav", p.get(1).uri);
            assertTrue(p.get(1).isDownloadable());
            assertTrue(p.get(2).type.isLiveStream());

            Playlist.PlaylistExpander failing = new Playlist.PlaylistExpander("feed", "Feed");
            // A feed the host cannot serve makes build return null while isCancelled stays false,
            // so a failed expansion can be told apart from a cancelled one.
            assertNull(failing.addTracks(new String[]{HOST + "/missing.xml"}, new String[]{"x"},
                    new String[]{"x"}, new String[]{"FEED"}).build());
            assertFalse(failing.isCancelled());
        } finally {
            // Only a host that this test started is stopped here.
            if (host != null) {
                host.stop();
            }
        }
    }
}
