package com.fenrorio.niemphatadida;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items by key, least recently used first. When more items than the capacity are held,
 * the least recently used one is dropped and its file deleted, the result going to deleteListener.
 * Files live in one directory on the device's storage, named from their keys.
 */
public class AudioCacheMap {

    /**
     * Told whether the file of a dropped item could be deleted.
     */
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * Stands for "no cache"; AudioCacheService replaces it with a real map.
     */
    public static final AudioCacheMap NO_CACHE = new AudioCacheMap(0, null);

    /**
     * Called outside the map's lock, on whichever thread changed the status.
     */
    public AudioCacheInterface.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // Access order is on. A get or put moves the key to the end, so getFilePath, isCached and
        // getItem count as use. containsKey and iterating do not.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs inside put, so it runs under this map's lock and drops at most one item per
                // put.
                if (size() > AudioCacheMap.this.capacity) {
                    // Uses the item's stored file name if it has one, or else the name derived
                    // from the key.
                    deleteFile(eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    public final int getCacheCapacity() {
        return capacity;
    }

    public final String getCacheDirectory() {
        // Every map uses this same directory on external storage.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * The SHA-1 of the key in hex, with the extension of the key's path: "http://host/a.mp3" gives
     * 40 hex digits and ".mp3".
     */
    public final String getCacheFileName(String key) {
        StringBuilder name = new StringBuilder();
        try {
            // Hashes the UTF-8 bytes. SHA-1 gives 20 bytes, which makes 40 hex digits.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8))) {
                // %02x keeps the leading zero and prints a byte as unsigned: 10 gives "0a" and -1
                // gives "ff".
                name.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has to provide SHA-1, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
        // Can be empty, and then the name is just the 40 hex digits.
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        if (extension != null && extension.length() > 0) {
            name.append('.').append(extension);
        }
        return name.toString();
    }

    public final synchronized String getFilePath(String key) {
        return pathOf(key, items.get(key));
    }

    private String pathOf(String key, CacheItem item) {
        // Gives a path even for a key that is not held, by deriving the name from the key.
        String fileName = item != null && item.fileName != null ? item.fileName : getCacheFileName(key);
        return new File(getCacheDirectory(), fileName).getAbsolutePath();
    }

    /**
     * The key of the item whose file has this name, or "" when no item has it.
     */
    public final synchronized String getKey(String fileName) {
        for (CacheItem item : items.values()) {
            if (item.fileName != null && item.fileName.equals(fileName)) {
                // If several items share a file name, the least recently used one wins.
                return item.key;
            }
        }
        return "";
    }

    public final synchronized boolean hasKey(String key) {
        return items.containsKey(key);
    }

    public final synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public final synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A new object on each call. Changes made to it never reach the map.
        return item != null ? item : CacheItem.emptyItem();
    }

    /**
     * The items, least recently used first.
     */
    public final synchronized List<CacheItem> getItems() {
        // The list is a copy, but the items are shared, so changing one changes the map.
        return new ArrayList<CacheItem>(items.values());
    }

    /**
     * Adds the item when the key is not held yet.
     */
    public final void setKeyStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            heldItem(key).status = status;
        }
        // Told after the lock is released. The listener is read at this point, not when the status
        // was set.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    /**
     * Adds the item when the key is not held yet.
     */
    public final void setItemStatus(String key, int progress, CacheItem.CacheStatus status) {
        synchronized (this) {
            // Progress and status are set under two separate locks. Between them, another thread
            // can see the new progress with the old status.
            heldItem(key).progress = progress;
        }
        setKeyStatus(key, status);
    }

    private CacheItem heldItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            // The caller must hold the lock. This put can drop the least recently used item.
            items.put(key, item);
        }
        return item;
    }

    public final synchronized void setKeyProgress(String key, int progress) {
        // Unlike setKeyStatus, this does nothing for a key that is not held. So do
        // setItemDownloaded and setFileName.
        CacheItem item = items.get(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    public final synchronized void setItemDownloaded(String key, boolean downloaded) {
        CacheItem item = items.get(key);
        if (item != null) {
            item.downloaded = downloaded;
        }
    }

    public final synchronized void setFileName(String key, String fileName) {
        CacheItem item = items.get(key);
        if (item != null) {
            item.fileName = fileName;
        }
    }

    /**
     * Takes over the other map's items, which leave it; for a key held by both, the other's item
     * wins.
     */
    public final void mergeAndDelete(AudioCacheMap other) {
        // The other map is emptied under its own lock before this one is locked. The two locks are
        // never held together.
        List<CacheItem> taken;
        synchronized (other) {
            taken = new ArrayList<CacheItem>(other.items.values());
            other.items.clear();
        }
        synchronized (this) {
            // The taken items become the most recently used. When the total is over capacity, this
            // map's oldest items are dropped first.
            for (CacheItem item : taken) {
                items.put(item.key, item);
            }
        }
    }

    private void deleteFile(CacheItem item) {
        final String key = item.key;
        final String path = pathOf(key, item);
        // A file that does not exist is skipped, and deleteListener is not told.
        if (new File(path).exists()) {
            new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                @Override
                public void onDeleted(boolean success) {
                    // Read when the deletion ends, not when it was started.
                    if (deleteListener != null) {
                        deleteListener.onDeleteResult(key, path, success);
                    }
                }
            }).execute(path);
        }
    }
}
