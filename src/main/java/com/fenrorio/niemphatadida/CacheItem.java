package com.fenrorio.niemphatadida;

/**
 * One item of an AudioCacheMap: the key (the URI it is downloaded from), the name of its file in
 * the cache directory, its status, its download progress and whether its file is downloaded.
 */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String key;
    public String fileName;
    /**
     * A new item starts READY, with progress 0 and not downloaded.
     */
    public CacheStatus status = CacheStatus.READY;
    public int progress;
    public boolean downloaded;

    public CacheItem(String key) {
        this.key = key;
    }

    /**
     * The item given for a key that is not held.
     */
    public static CacheItem emptyItem() {
        // Its key is "", the same value that AudioCacheMap.getKey gives when no item matches.
        return new CacheItem("");
    }
}
