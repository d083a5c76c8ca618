package com.fenrorio.niemphatadida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes for intent actions and extras. The workers test imports them too.
     */
    static final String ACTION = "com.example.niemphatadida.AudioCache.action.";
    static final String EXTRA = "com.example.niemphatadida.extra.";
    /**
     * Used only as a cache key here; no test expects a download from it.
     */
    private static final String KEY = "http://127.0.0.1:9/song.mp3";

    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() {
        host = new Host();
        service = host.service(AudioCacheService.class);
    }

    @SuppressWarnings("unchecked")
    private AudioCacheInterface bind() {
        // onBind hands back a ServiceBinder, whose getService gives the interface within this
        // process.
        return ((ServiceBinder<AudioCacheInterface>) service.onBind(new Intent(host.app, AudioCacheService.class))).getService();
    }

    /**
     * Marks the key READY and downloaded and backs it with a real three-byte file. Broadcasts are
     * then cleared so that awaits see only later ones.
     */
    private File cached(String key) throws IOException {
        service.setItemState(key, CacheItem.CacheStatus.READY);
        service.setItemDownloaded(key, true);
        File file = new File(service.getFilePath(key));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        host.broadcasts.clear();
        return file;
    }

    @Test
    public void deleteTakesTheFileOutOfTheCache() throws IOException {
        File file = cached(KEY);
        host.start(host.intent(AudioCacheService.class, ACTION + "DELETE", EXTRA + "FROM_URI", KEY));
        Intent deleted = host.await(Host.CACHE + "DELETED");
        assertEquals(file.getAbsolutePath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isFileCached(KEY));
        // Deleting removes the file but keeps the item with its READY status.
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(KEY).status);

        // A delete still ends when the service is destroyed before the file has gone.
        file = cached(KEY + "2");
        host.start(host.intent(AudioCacheService.class, ACTION + "DELETE", EXTRA + "FROM_URI", KEY + "2"));
        service.onDestroy();
        assertEquals(file.getAbsolutePath(), host.await(Host.CACHE + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void aChangeMadeWhileSavingIsSavedNextTime() throws Exception {
        service.setItemState(KEY, CacheItem.CacheStatus.READY);
        Intent save = host.intent(AudioCacheService.class, ACTION + "SAVE_CACHE", EXTRA + "FILENAME", "audio.cache");
        host.start(save);
        // The saver writes, and its reply waits on the main thread while the item is downloaded.
        host.start(shadowOf(host.app).getNextStartedService());
        // Spin until the main looper has the saver's reply queued, so the changes below land while
        // saving is in flight.
        do {
            Thread.sleep(2);
        } while (shadowOf(Looper.getMainLooper()).isIdle());
        service.setItemDownloaded(KEY, true);
        service.setItemState(KEY, CacheItem.CacheStatus.DOWNLOADED);
        host.await(Host.CACHE + "SAVED");
        // With ONLY_IF_CHANGED set this must still write, because the change came during the first
        // save. The file then starts with the downloaded flag "true".
        host.start(save.putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.await(Host.CACHE + "SAVED");
        assertTrue(new String(Files.readAllBytes(host.app.getFileStreamPath("audio.cache").toPath())).startsWith("true\t"));
    }

    @Test
    public void boundClientReadsAndSetsItems() {
        AudioCacheInterface client = bind();
        // Progress 40 is stored along with the status and read back through getItem.
        client.setItemStatus(KEY, 40, CacheItem.CacheStatus.DOWNLOADING);
        Intent change = host.await(Host.CACHE + "STATUS_CHANGE");
        assertEquals(KEY, change.getStringExtra(EXTRA + "FILE"));
        assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));
        assertTrue(client.containsItem(KEY));
        assertEquals(40, client.getItem(KEY).progress);
        assertFalse(client.isFileCached(KEY));
        client.setItemState(KEY, CacheItem.CacheStatus.CANCELLED);
        assertEquals("CANCELLED", host.await(Host.CACHE + "STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void downloadOfACachedFileStartsNothingAndLeavesNoNotification() throws IOException {
        File file = cached(KEY);
        host.start(host.intent(AudioCacheService.class, ACTION + "DOWNLOAD", EXTRA + "FROM_URI", KEY));
        assertEquals(file.getAbsolutePath(), host.await(Host.CACHE + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // A file already in the cache starts no worker service.
        assertNull(shadowOf(host.app).getNextStartedService());
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());
    }
}
