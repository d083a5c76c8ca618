package com.fenrorio.niemphatadida;

/**
 * What a client bound to AudioCacheService reads and sets on the items of the current cache.
 */
public interface AudioCacheInterface {

    /**
     * Told of every status change of an item.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus newStatus);
    }

    void setItemProgress(String key, int progress);

    void setItemStatus(String key, int progress, CacheItem.CacheStatus status);

    void setItemState(String key, CacheItem.CacheStatus state);

    boolean enqueueDownload(String key);

    boolean deleteCachedFile(String key);

    CacheItem getItem(String key);

    boolean containsItem(String key);

    boolean isFileCached(String key);

    String getFilePath(String key);

    String getFileKey(String fileName);
}
