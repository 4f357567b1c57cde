/*
 * Runs AudioCacheService under Robolectric against a MediaHost HTTP server that is started once
 * per class and serves stubs/mediahost/files. Each test builds the service directly and calls its
 * methods. runUntil then delivers the intents the service starts, creating target services on
 * demand and keeping them in services, and idles the main looper until a condition holds. tearDown
 * destroys every service the test made, so their receivers do not carry into the next test.
 */
package com.elratec.twice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.elratec.twice.mediahost.MediaHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AudioCacheService with its downloader, deleter, saver and loader against the media host stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static MediaHost host;
    private static String base;
    private static String track;

    private Application app;
    private AudioCacheService cache;
    /** Services that received started intents, by class name; the test plays the system's part. */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Start ids for start(), rising across all services within one test.
     */
    private int startId;

    /** The media host stand-in on a free port, so a host in another JVM on 8765 cannot interfere. */
    @BeforeClass
    public static void startHost() throws Exception {
        host = MediaHost.start(0, new File("stubs/mediahost/files"));
        base = "http://localhost:" + host.port();
        // host.port() reports the port that the OS picked for port 0.
        track = base + "/files/remote1.wav";
    }

    @AfterClass
    public static void stopHost() {
        host.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cache = newCacheService();
    }

    /** Ends the services, so their receivers leave the shared LocalBroadcastManager. */
    @After
    public void tearDown() {
        for (Service service : services.values())
            service.onDestroy();
        AudioCacheService.putCache("test_cache.dat", null);
    }

    @Test
    public void downloadWritesFileAndMarksEntryDownloaded() {
        // The download completes only as runUntil delivers the intents it starts and idles the
        // looper.
        assertTrue(cache.downloadFile(track));
        runUntil(() -> cache.isCached(track));
        File file = new File(cache.getFilePath(track));
        // The URL path /files/remote1.wav lies under the served folder, which is
        // stubs/mediahost/files; equal lengths mean the whole file arrived.
        assertEquals(new File("stubs/mediahost/files/files/remote1.wav").length(), file.length());
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(track).status);
    }

    @Test
    public void callForCachedTrackLeavesForeground() {
        cache.downloadFile(track);
        runUntil(() -> cache.isCached(track));
        assertTrue(cache.downloadFile(track));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelLeavesNoFile() {
        String stream = base + "/stream";
        assertTrue(cache.downloadFile(stream));
        // Waits for DOWNLOADING so that the cancel lands on a transfer in progress.
        runUntil(() -> cache.getItem(stream).status == CacheItem.Status.DOWNLOADING);
        cache.cancelDownload(stream);
        runUntil(() -> cache.getItem(stream).status == CacheItem.Status.CANCELLED);
        String path = cache.getFilePath(stream);
        assertFalse(new File(path).exists());
        // Neither the final file nor its .part sibling may remain.
        assertFalse(new File(path + ".part").exists());
        assertFalse(cache.isCached(stream));
    }

    @Test
    public void deleteRemovesFile() {
        cache.downloadFile(track);
        runUntil(() -> cache.isCached(track));
        File file = new File(cache.getFilePath(track));
        assertTrue(cache.deleteCachedFile(track));
        runUntil(() -> !cache.isCached(track));
        assertFalse(file.exists());
    }

    @Test
    public void saveAndLoadKeepEntries() {
        cache.selectFile("test_cache.dat");
        cache.downloadFile(track);
        runUntil(() -> cache.isCached(track));
        cache.setProgress(track, 1234);
        // SAVE_CACHE goes straight to onStartCommand, without passing through the started-service
        // queue.
        cache.onStartCommand(new Intent("com.example.twice.AudioCache.action.SAVE_CACHE"), 0, 1);
        File saved = app.getFileStreamPath("test_cache.dat");
        runUntil(saved::exists);

        // A new service with nothing in memory reads the file back.
        String path = cache.getFilePath(track);
        // tearDown destroys the first service; services is then emptied so that later starts
        // create fresh instances.
        tearDown();
        services.clear();
        shadowOf(app).clearStartedServices(); // the final save on destroy, of a map now dropped
        AudioCacheService other = newCacheService();
        other.selectFile("test_cache.dat");
        // The second service starts with nothing in memory, so isCached turning true shows the
        // entry was read back from the file.
        runUntil(() -> other.isCached(track));
        CacheItem item = other.getItem(track);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(1234, item.progress);
        assertEquals(path, other.getFilePath(track));
    }

    @Test
    public void unacceptableTypeEndsInError() {
        String page = base + "/page.html";
        cache.downloadFile(page);
        runUntil(() -> cache.getItem(page).status == CacheItem.Status.ERROR);
        assertFalse(cache.isCached(page));
        assertFalse(new File(cache.getFilePath(page)).exists());
    }

    private AudioCacheService newCacheService() {
        // Stored in services so that runUntil sends intents aimed at AudioCacheService to this
        // instance and tearDown destroys it.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        services.put(AudioCacheService.class.getName(), service);
        return service;
    }

    /** Delivers started intents and idles the main looper until done holds (10 s at most). */
    private void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Each pass drains every queued start, including the ones queued by the previous
            // pass's idle.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
                start(intent);
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after idling, so the callbacks posted by delivered intents
            // have already run.
            if (done.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out");
    }

    private void start(Intent intent) {
        // Only explicit intents are handled here: getComponent must not be null.
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, service);
        }
        // ++startId gives 1, 2, ... across all services, whereas the system numbers starts per
        // service.
        service.onStartCommand(intent, 0, ++startId);
    }
}
