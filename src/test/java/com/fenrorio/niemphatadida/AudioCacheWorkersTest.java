package com.fenrorio.niemphatadida;

import static com.fenrorio.niemphatadida.AudioCacheServiceTest.ACTION;
import static com.fenrorio.niemphatadida.AudioCacheServiceTest.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

/**
 * The worker services that AudioCacheService starts, with an HTTP server on 127.0.0.1 for the
 * network.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheWorkersTest {

    /**
     * 150,000 bytes, so a byte-for-byte compare shows that the whole body arrived intact.
     */
    private static final byte[] SONG = new byte[150000];

    private HttpServer server;
    private String url;
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // A fixed seed gives the same content on every run.
        new Random(1).nextBytes(SONG);
        // Port 0 lets the system pick a free port; url is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/song.mp3", "audio/mpeg", SONG);
        // Named .mp3 but served as HTML, so that the download is refused by its Content-Type.
        serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes(StandardCharsets.UTF_8));
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new Host();
        service = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // A fixed length, equal to the body size, is sent before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /**
     * Writes into the app's files directory, which is where cache files are loaded from and saved
     * to.
     */
    private File file(String name, String text) throws IOException {
        File file = host.app.getFileStreamPath(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String text(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Waits for LOADED and checks that it names this file.
     */
    private void load(String name) {
        host.start(host.intent(AudioCacheService.class, ACTION + "LOAD_CACHE", EXTRA + "FILENAME", name));
        assertEquals(name, host.await(Host.CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    private Intent download(String key) {
        return host.intent(AudioCacheService.class, ACTION + "DOWNLOAD", EXTRA + "FROM_URI", key);
    }

    @Test
    public void downloadIntoTheCurrentCache() throws IOException {
        // An empty cache file loads as an empty cache.
        File cacheFile = file("main.cache", "");
        load("main.cache");
        String key = url + "/song.mp3";
        host.start(download(key));
        Intent downloaded = host.await(Host.CACHE + "DOWNLOADED");
        File song = new File(downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(SONG, Files.readAllBytes(song.toPath()));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(key).status);
        assertTrue(service.isFileCached(key));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download notification is gone once the download has ended.
        assertEquals(null, shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertEquals("main.cache", host.await(Host.CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        // One line per item: downloaded flag, file name and key, separated by tabs.
        assertEquals("true\t" + song.getName() + "\t" + key + "\n", text(cacheFile));
    }

    @Test
    public void refusedTypeAndHttpErrorFailTheItem() {
        // "/missing.mp3" has no handler, so the server answers 404.
        for (String path : new String[] {"/page.mp3", "/missing.mp3"}) {
            String key = url + path;
            host.start(download(key));
            String message = host.await(Host.CACHE + "ERROR").getStringExtra(EXTRA + "FILE");
            assertTrue(message, message.contains(path.equals("/page.mp3") ? "text/html" : "404"));
            assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(key).status);
            // A failed download leaves no file at the item's path.
            assertFalse(new File(service.getFilePath(key)).exists());
        }
    }

    @Test
    public void saveThenLoadInAFreshService() {
        String key = url + "/song.mp3";
        service.setItemState(key, CacheItem.CacheStatus.READY);
        host.start(host.intent(AudioCacheService.class, ACTION + "SAVE_CACHE", EXTRA + "FILENAME", "saved.cache"));
        host.await(Host.CACHE + "SAVED");

        // A new Host and service share nothing in memory, so only the saved file can carry the
        // item across.
        host = new Host();
        service = host.service(AudioCacheService.class);
        load("saved.cache");
        assertTrue(service.containsItem(key));
        assertEquals("saved.cache", service.currentFileName);

        // A missing file reports ERROR and leaves the current file name unchanged.
        host.start(host.intent(AudioCacheService.class, ACTION + "LOAD_CACHE", EXTRA + "FILENAME", "missing.cache"));
        host.await(Host.CACHE + "ERROR");
        assertEquals("saved.cache", service.currentFileName);
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIntoTheCurrentCache() throws IOException {
        // "false" with an empty file name: "kept" is known but not downloaded.
        file("main.cache", "false\t\tkept\n");
        File other = file("other.cache", "true\tb.mp3\tmerged\n");
        load("main.cache");
        // Starts the loader directly, with no action, so that other.cache is merged in rather than
        // replacing the cache.
        Intent merge = host.intent(AudioCacheLoader.class, null, EXTRA + "FILENAME", "other.cache");
        host.start(merge.putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertEquals("other.cache", host.await(Host.CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.containsItem("kept"));
        assertTrue(service.isFileCached("merged"));
        // Merging keeps main.cache as the current file. The other file is deleted later, hence the
        // wait.
        assertEquals("main.cache", service.currentFileName);
        host.runUntil(() -> !other.exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereAndAutoplays() throws IOException {
        File first = file("first.cache", "");
        file("second.cache", "");
        load("first.cache");
        String key = url + "/song.mp3";
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.start(download(key).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // Holds the downloader's start so the current cache can switch to second.cache first.
        Intent downloader = shadowOf(host.app).getNextStartedService();
        load("second.cache");
        host.start(downloader);
        String name = service.getItem(key).fileName;
        // The result goes to first.cache, the file that was current when the download was
        // requested.
        host.runUntil(() -> {
            try {
                return text(first).equals("true\t" + name + "\t" + key + "\n");
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(intent -> "test.AUTOPLAY".equals(intent.getAction())));
    }
}
