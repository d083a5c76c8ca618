package com.fenrorio.niemphatadida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    /**
     * Every entry is marked READY before its file name is set.
     */
    private static void add(AudioCacheMap map, String key, String fileName) {
        map.setKeyStatus(key, CacheItem.CacheStatus.READY);
        map.setFileName(key, fileName);
    }

    @Test
    public void dropsTheLeastRecentlyUsedPastCapacityAndDeletesItsFile() throws IOException {
        Host host = new Host();
        List<String> results = new ArrayList<>();
        // Capacity 2, so a third key evicts one. The callback records each eviction as "key path
        // success".
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> results.add(key + " " + path + " " + success));
        add(map, "a", "a.mp3");
        File file = new File(map.getFilePath("a"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        add(map, "b", "b.mp3");
        // Reading "a" marks it used, so adding "c" pushes out "b" instead.
        map.getItem("a");
        add(map, "c", "c.mp3");
        assertFalse(map.hasKey("b"));
        assertTrue(map.hasKey("a"));
        // "c" was added after "a" was read, so "a" is now least recently used and "d" evicts it.
        add(map, "d", "d.mp3");
        // The eviction report arrives asynchronously, so wait for it before checking the file.
        host.runUntil(() -> !results.isEmpty());
        assertEquals(List.of("a " + file.getAbsolutePath() + " true"), results);
        assertFalse(file.exists());
        assertFalse(map.hasKey("a"));
    }

    @Test
    public void mergeAndDeleteTakesOverTheOtherMapsItems() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        add(map, "x", "x.mp3");
        add(map, "y", "old.mp3");
        AudioCacheMap other = new AudioCacheMap(10, null);
        add(other, "y", "new.mp3");
        add(other, "z", "z.mp3");
        // On the shared key "y", the other map's item wins ("new.mp3"), and the other map ends
        // empty.
        map.mergeAndDelete(other);
        assertTrue(map.hasKey("x") && map.hasKey("z"));
        assertEquals("new.mp3", map.getItem("y").fileName);
        assertTrue(other.getItems().isEmpty());
    }

    @Test
    public void fileNamesAndKeysGoBothWays() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        String key = "http://host/music/a.mp3?session=1";
        String name = map.getCacheFileName(key);
        // A name is 40 lowercase hex digits plus the key's extension, without its query string.
        assertTrue(name, name.matches("[0-9a-f]{40}\\.mp3"));
        assertEquals(new File(map.getCacheDirectory(), name).getAbsolutePath(), map.getFilePath(key));
        add(map, key, name);
        assertEquals(key, map.getKey(name));
        // An unknown file name maps to the empty string, not null.
        assertEquals("", map.getKey("other.mp3"));
        assertFalse(name.equals(map.getCacheFileName("http://host/music/b.mp3")));
    }
}
