/*
 * Keeps one in-memory audio cache map current and coordinates the services that load, save and
 * update cache files and download audio, talking to them through local broadcasts. Requests come
 * in through onStartCommand actions or through the AudioCacheInterface methods reached by binding.
 * Work is handed to AudioCacheLoader, AudioCacheSaver, FileDownloader and AudioCacheUpdater, whose
 * result broadcasts come back to four receivers registered in onCreate. Shared state ties these
 * together: currentFileName and currentCache, the names of the load and save in progress,
 * lastUpdateTime against lastSavedTime for unsaved changes, and activeDownloads with
 * pendingDownloads for the foreground notification. When the last counted download ends, any
 * unsaved changes are saved and the service leaves the foreground.
 */
package com.fenrorio.niemphatadida;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheInterface, so bound clients and the started-service actions end up in the
 * same methods and act on the same currentCache.
 */
public class AudioCacheService extends Service implements AudioCacheInterface {

    /**
     * Handles results from AudioCacheSaver. Only a result whose FILENAME equals savingFileName is
     * acted on, so results for any other file are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // After a successful save the cache is clean again, because isChanged() compares
            // lastUpdateTime with lastSavedTime. The save counts from the time it was started, so
            // a change made while the saver ran is still unsaved.
            if ("com.example.niemphatadida.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.niemphatadida.extra.FILENAME");
                // A null or different name fails this check and leaves savingFileName and
                // pendingLoadFileName as they are.
                if (filename != null && filename.equals(savingFileName)) {
                    lastSavedTime = savingStartTime;
                    broadcastSaved(filename);
                    // Clearing the name lets startSaver accept a new save of the same file.
                    savingFileName = "";
                    // A load held in pendingLoadFileName is started once the save has finished,
                    // and the field is then cleared.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.example.niemphatadida.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.niemphatadida.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.example.niemphatadida.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.niemphatadida.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader. There are two modes: a normal load, which makes the
     * loaded file current, and a MERGE_AND_DELETE load where another cache file is folded into the
     * current cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // A LOADED result runs one of two paths, chosen by the MERGE_AND_DELETE extra.
            if ("com.example.niemphatadida.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.niemphatadida.extra.FILENAME");
                boolean success = false;
                if (intent.getBooleanExtra("com.example.niemphatadida.extra.MERGE_AND_DELETE", false)) {
                    // A cache other than the current one is merged into the current cache and its file deleted.
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {

                        // If no map is registered under the loaded name, success stays false and
                        // no LOADED broadcast is sent.
                        AudioCacheMap cache = getCache(filename);
                        if (cache != null) {
                            cache.deleteListener = deleteListener;
                            cache.statusListener = statusListener;
                            // The loaded map takes over the items of the current map, then becomes
                            // current while staying registered under currentFileName, so the
                            // current file name now points at the merged map.
                            if (cache != currentCache && currentCache != null) {
                                cache.mergeAndDelete(currentCache);
                            }
                            currentCache = cache;
                            registerCache(currentFileName, currentCache);

                            // Delete the cache file.
                            File f = getFileStreamPath(filename);
                            String filePath = f.getAbsolutePath();
                            if (f.exists()) {
                                AsyncFileDeleter fileDeleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean success) {

                                    }
                                });
                                fileDeleter.execute(filePath);
                            }
                            // A notfound_ flag is written for the merged file, and its entry is
                            // removed from the static map so getCache no longer returns it.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && caches != null) {
                                caches.remove(filename);
                            }

                            success = true;
                        }
                    }

                    if (success) {
                        // Moving lastUpdateTime forward makes isChanged() true, so the next save
                        // writes the merged items into the current file.
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
                else if (filename != null && filename.length() > 0 && (filename.equals(currentFileName) || filename.equals(loadingFileName))) {
                    // isLoad is true, so the loaded cache for this file becomes current and takes
                    // over the items of the cache in use before it.
                    switchCache(filename, true);
                    if (filename.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }
                    // The cache is marked changed because switchCache may have merged the old
                    // map's items into the loaded one.
                    lastUpdateTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    // Cleared last, after the broadcast, so startLoader accepts a new load of the
                    // same name.
                    loadingFileName = "";
                }
            }
            else if ("com.example.niemphatadida.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.niemphatadida.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.example.niemphatadida.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.niemphatadida.extra.FILENAME");
                if (intent.getBooleanExtra("com.example.niemphatadida.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.example.niemphatadida.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.niemphatadida.extra.FILENAME");
                // Errors from a merge-mode load are dropped without a broadcast; only the load in
                // progress is reported.
                if (!intent.getBooleanExtra("com.example.niemphatadida.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts to mark a
     * download in a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.example.niemphatadida.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.niemphatadida.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.niemphatadida.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.example.niemphatadida.extra.AUTOPLAY", false);

                    // The PendingIntent is sent as soon as the file is recorded; if its owner has
                    // cancelled it, the send fails and the result is skipped.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.niemphatadida.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Too bad.
                            }
                        }
                    }

                    // Only a key still in pendingDownloads gives back its count in
                    // activeDownloads; otherwise the result is just forwarded as DOWNLOADED.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                // The set is dropped when empty; isPendingDownload and
                                // addPendingDownload both handle null.
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // Clamped at zero so an extra end event cannot push the count negative; at
                        // zero unsaved changes are saved and stopForeground(true) removes the
                        // download notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.example.niemphatadida.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed updates do the same bookkeeping as SAVED without sending a
                // broadcast.
                String key = intent.getStringExtra("com.example.niemphatadida.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.niemphatadida.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.niemphatadida.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Registered with broadcastManager in onCreate and unregistered and nulled in onDestroy; the
     * null checks keep each one from being registered twice.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Given to every map this service creates or adopts; turns the map's own delete results into
     * DELETED or error broadcasts.
     */
    private AudioCacheMap.DeleteListener deleteListener =
        new AudioCacheMap.DeleteListener() {
            @Override
            public void onDeleteResult(String key, String path, boolean success) {
                if (success) {
                    broadcastDeleted(key, path);
                }
                else {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
            }
        };

    /**
     * Static map from cache file name to its map, shared by all instances in the process; null
     * until registerCache first adds an entry, and a ConcurrentHashMap after that.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Capacity given to every map this service creates.
     */
    static int getCacheCapacity() {
        return 1024;
    }
    /**
     * Set in onCreate; each broadcast method sends through it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the file currentCache belongs to; empty means none, and SAVE_CACHE and LOAD_CACHE
     * fall back to it when no FILENAME is given.
     */
    String currentFileName = "";
    /**
     * Name of the load in progress, empty when none; null only until onCreate registers the loader
     * receiver.
     */
    private String loadingFileName;
    /**
     * Name of the save in progress, empty when none; startSaver refuses a second save of the same
     * name while it is set.
     */
    private String savingFileName;
    /**
     * A load to start after the current save finishes; checked and cleared by the saver receiver
     * and by startLoader.
     */
    private String pendingLoadFileName = "";
    /**
     * Set on each status change and after each load; isChanged() compares it with lastSavedTime.
     */
    private long lastUpdateTime;
    private long lastSavedTime;
    /**
     * Time the current save started; copied into lastSavedTime only when that save reports SAVED.
     */
    private long savingStartTime;
    /**
     * deleteListener is declared above, so it is already set when this initializer runs;
     * statusListener is declared below and is attached in onCreate instead.
     */
    AudioCacheMap currentCache = new AudioCacheMap(getCacheCapacity(), deleteListener);
    /**
     * Optional listener that statusListener calls after each status broadcast.
     */
    private AudioCacheInterface.StatusListener externalListener;

    // Download notification state.
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates change the same
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground notification. It goes up in
     * startDownloadForeground, or when a download started elsewhere is seen, and is clamped at
     * zero on the way down.
     */
    private int activeDownloads;

    /**
     * Keys whose downloads are counted in activeDownloads; null when empty, and an ArraySet so
     * each key is held once.
     */
    private Set<String> pendingDownloads;

    /**
     * Attached to every map made current; each status change marks the cache changed, broadcasts
     * STATUS_CHANGE and then calls externalListener.
     */
    private AudioCacheInterface.StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus newStatus) {
            lastUpdateTime = System.currentTimeMillis();
            broadcastStatusChange(key, newStatus);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, newStatus);
            }
        }
    };

    /**
     * Handles FileDownloader broadcasts and keeps item status, the pending set, the download count
     * and the notification in step with them.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String filename = intent.getStringExtra("com.example.niemphatadida.extra.AUDIO_CACHE_FILENAME");
            // True when the download was started for the current cache file, since download() puts
            // currentFileName into AUDIO_CACHE_FILENAME.
            boolean mine = filename != null && filename.equals(currentFileName);

            if ("com.example.niemphatadida.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.example.niemphatadida.extra.FROM_URI");
                // A download seen here, even one started elsewhere, is added to pendingDownloads
                // so that its end will reduce activeDownloads; one started elsewhere is counted
                // first, so that its end takes back only what it added.
                if (key != null && key.length() > 0 && (mine || currentCache.hasKey(key))) {
                    String path = intent.getStringExtra("com.example.niemphatadida.extra.TO_PATH");
                    currentCache.setKeyStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                    if (!isPendingDownload(key)) {
                        activeDownloads++;
                    }
                    addPendingDownload(key);
                    broadcastDownloading(key, path);
                }
            }

            // A plain if rather than else if; the actions differ, so only one branch runs for each
            // broadcast.
            if ("com.example.niemphatadida.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.example.niemphatadida.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (mine || currentCache.hasKey(key)) {
                        String path = intent.getStringExtra("com.example.niemphatadida.extra.TO_PATH");

                        // Marking the item sends a status change through statusListener, which
                        // marks the cache changed before the save at zero downloads.
                        currentCache.setItemDownloaded(key, true);
                        currentCache.setKeyStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.example.niemphatadida.extra.AUTOPLAY", false);

                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.niemphatadida.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Too bad.
                                }
                            }
                        }

                        // Worked out before the key is removed below, since the removal would make
                        // isPendingDownload false.
                        boolean download = mine || isPendingDownload(key);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        // Only counted downloads give back their count; a key seen only through
                        // currentCache.hasKey and never marked pending leaves activeDownloads
                        // alone.
                        if (download) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download for another cache file is also recorded in that file by
                    // AudioCacheUpdater, even when the current map holds the same key.
                    if (!mine) {
                        String toPath = intent.getStringExtra("com.example.niemphatadida.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && toPath != null && toPath.length() > 0) {
                            // Mark the item downloaded in the cache file it belongs to.
                            Intent downloadIntent = new Intent("com.example.niemphatadida.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras are copied, so the updater also receives
                                // AUTOPLAY and AUTOPLAY_INTENT; the three extras set below
                                // overwrite any copied values.
                                downloadIntent.putExtras(intent.getExtras());
                            }
                            downloadIntent.putExtra("com.example.niemphatadida.extra.AUDIO_CACHE_FILENAME", filename);
                            downloadIntent.putExtra("com.example.niemphatadida.extra.KEY", key);
                            downloadIntent.putExtra("com.example.niemphatadida.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, downloadIntent);
                        }
                    }
                }
            }
            else if ("com.example.niemphatadida.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.example.niemphatadida.extra.FROM_URI");
                if (key != null && key.length() > 0 && (mine || currentCache.hasKey(key))) {
                    long progress = intent.getLongExtra("com.example.niemphatadida.extra.PROGRESS_BYTES", 0);
                    long size = intent.getLongExtra("com.example.niemphatadida.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.example.niemphatadida.extra.TO_PATH");
                    // Only the last path segment is shown, e.g. "/data/files/a.mp3" gives "a.mp3";
                    // a backslash is tried only when there is no slash, and a path with neither is
                    // shown whole.
                    String filenamePart = "";
                    if (path != null) {
                        int ix = path.lastIndexOf('/');
                        if (ix < 0) {
                            ix = path.lastIndexOf('\\');
                        }
                        if (ix >= 0) {
                            filenamePart = path.substring(ix + 1);
                        }
                        else {
                            filenamePart = path;
                        }
                    }
                    // setProgress takes ints, so the byte counts are cast before use.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filenamePart)
                            .setProgress((int) size, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification instead of adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.example.niemphatadida.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.niemphatadida.extra.FROM_URI");
                if (key != null && key.length() > 0 && (mine || currentCache.hasKey(key))) {
                    currentCache.setKeyStatus(key, CacheItem.CacheStatus.CANCELLED);
                    boolean download = mine || isPendingDownload(key);
                    if (download) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.example.niemphatadida.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.niemphatadida.extra.FROM_URI");
                if (key != null && key.length() > 0 && (mine || currentCache.hasKey(key))) {
                    currentCache.setKeyStatus(key, CacheItem.CacheStatus.ERROR);
                    // The downloader's message goes in the FILE extra of the ERROR broadcast;
                    // without one broadcastError sends an empty FILE.
                    String error = intent.getStringExtra("com.example.niemphatadida.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.niemphatadida.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.niemphatadida.extra.FILE", error);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    boolean download = mine || isPendingDownload(key);
                    if (download) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Sets a notfound_ flag for the name in the private AudioCacheService preferences; apply()
     * writes it in the background. Null or empty names write nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + filename, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Ignores empty names, a null map and a save already running for the same name.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Make sure this cache is the current cache.
            registerCache(filename, cache);
            // The saver intent carries only the file name, so the map is registered under that
            // name first.
            intent.putExtra("com.example.niemphatadida.extra.FILENAME", filename);
            savingFileName = filename;
            // Taken before the saver starts, so a change made while it runs has a later
            // lastUpdateTime than the lastSavedTime set on SAVED.
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0 && caches != null) {
            cache = caches.get(filename);
        }
        return cache;
    }

    /**
     * A null map removes the entry for the name; a null or empty name changes nothing.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                }
                else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Does nothing when currentFileName is empty, since startSaver ignores empty names.
     */
    private void saveCacheIfChanged() {
        if (isChanged()) {
            startSaver(currentFileName, currentCache);
        }
    }

    // Local state change broadcasting implementation
    final void broadcastLoaded(String filename) {
        // Each broadcast method sends through LocalBroadcastManager, so only receivers in this
        // process get it, and adds CATEGORY_DEFAULT so filters listing that category match.
        Intent intent = new Intent();
        intent.setAction("com.example.niemphatadida.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.niemphatadida.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.niemphatadida.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers read the cache key from FROM_URI and the local file from TO_PATH.
        intent.putExtra("com.example.niemphatadida.extra.FROM_URI", key);
        intent.putExtra("com.example.niemphatadida.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.niemphatadida.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.niemphatadida.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.niemphatadida.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.niemphatadida.extra.FROM_URI", key);
        intent.putExtra("com.example.niemphatadida.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.niemphatadida.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.niemphatadida.extra.FROM_URI", key);
        intent.putExtra("com.example.niemphatadida.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.niemphatadida.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.niemphatadida.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is set to an empty string so receivers reading it get "" instead of null.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.niemphatadida.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.niemphatadida.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers pass the cache key as fileName; it goes in FILE with the message in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String fileName, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.example.niemphatadida.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.niemphatadida.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.example.niemphatadida.extra.FILE", fileName);

        broadcastManager.sendBroadcast(intent);
    }


    void broadcastStatusChange(String key, CacheItem.CacheStatus newStatus) {
        Intent intent = new Intent();
        intent.setAction("com.example.niemphatadida.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, so a receiver can turn it back with
        // CacheItem.CacheStatus.valueOf.
        intent.putExtra("com.example.niemphatadida.extra.STATUS", newStatus.name());
        intent.putExtra("com.example.niemphatadida.extra.FILE", key);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download() when the file is already present and nothing is downloaded.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.niemphatadida.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.niemphatadida.extra.FROM_URI", key);
        intent.putExtra("com.example.niemphatadida.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Both times start at 0, so a new service with no changes reports false and saveCacheIfChanged
     * writes nothing; one status change at 500 against a save started at 400 gives true.
     */
    private boolean isChanged() {
        return lastUpdateTime > lastSavedTime;
    }

    /**
     * Each call adds one to activeDownloads, which a later DOWNLOADED, CANCELLED or ERROR result
     * must take back before the service leaves the foreground.
     */
    private void startDownloadForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * setOnlyAlertOnce keeps repeated progress updates from alerting again; callers replace the
     * content text on each use.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AudioCacheService.NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Adding a key already present leaves the set unchanged.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Saves the current map under the given name, which need not be currentFileName; startSaver
     * also registers the map under that name.
     */
    final void save(String filename) {
        startSaver(filename, currentCache);
    }

    @Override
    public final void setItemProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setKeyProgress(key, progress);
        }
    }

    @Override
    public final void setItemStatus(String key, int progress, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setItemStatus(key, progress, status);
        }
    }

    @Override
    public final void setItemState(String key, CacheItem.CacheStatus state) {
        if (currentCache != null) {
            currentCache.setKeyStatus(key, state);
        }
    }

    public final void setItemDownloaded(String key, boolean downloaded) {
        if (currentCache != null) {
            currentCache.setItemDownloaded(key, downloaded);
        }
    }

    final void switchCache(String filename, boolean isLoad) {
        // Use the registered cache for this file, or create and load a new one.
        AudioCacheMap cache = getCache(filename);
        // A file with no registered map gets a new empty map at once; its items arrive later when
        // the loader reports LOADED.
        if (cache == null) {
            currentCache = new AudioCacheMap(getCacheCapacity(), deleteListener);
            currentCache.statusListener = statusListener;
            registerCache(filename, currentCache);
            startLoader(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            // Items are merged only for a load; a plain switch to an already registered map keeps
            // the two maps apart.
            if (isLoad && currentCache != null && cache != currentCache) {
                // Take over the items of the old cache.
                cache.mergeAndDelete(currentCache);
            }
            currentCache = cache;
        }
        // Set in both branches, so the new file is current before any load result comes back.
        currentFileName = filename;
    }

    /**
     * Returns true when the key is already pending, already cached with its file present, or a
     * download was started; false for a null or empty key, a null currentCache or no network.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(key)) {
            return true;
        }
        if (currentCache != null && key != null && key.length() > 0) {

            // With overwrite the cache check is skipped; a cached item whose file is gone is
            // downloaded again.
            if (!overwrite && currentCache.isCached(key)) {
                String path = currentCache.getFilePath(key);
                if (new File(path).exists()) {
                    // Already in cache.
                    currentCache.setKeyStatus(key, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }

            if (ConnectivityChecker.isNetworkAvailable()) {

                // QUEUED is set before anything else, so listeners see the request before the
                // downloader reports DOWNLOADING.
                currentCache.setKeyStatus(key, CacheItem.CacheStatus.QUEUED);

                // Download the file.
                File cacheDir = new File(currentCache.getCacheDirectory());
                cacheDir.mkdirs();
                String fileName = currentCache.getCacheFileName(key);
                currentCache.setFileName(key, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.niemphatadida.extra.FROM_URI", key);
                intent.putExtra("com.example.niemphatadida.extra.TO_PATH", currentCache.getFilePath(key));
                intent.putExtra("com.example.niemphatadida.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.niemphatadida.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver compares this name with currentFileName to decide whether
                // a result belongs to the current cache.
                intent.putExtra("com.example.niemphatadida.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.example.niemphatadida.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.example.niemphatadida.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.example.niemphatadida.extra.OVERWRITE", overwrite);
                // Reject HTML responses.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                // The unacceptable types go as a list, here holding only "text/html".
                intent.putStringArrayListExtra("com.example.niemphatadida.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The service goes to the foreground only for a download that is started.
                startDownloadForeground(notification);
                startService(intent);
                // Marking the key pending makes repeat download calls return early and stops a
                // later DOWNLOADING broadcast for it from counting it again.
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "" after onDestroy.
     */
    public final String getCacheDirectory() {
        return currentCache != null ? currentCache.getCacheDirectory() : "";
    }

    /**
     * Ignores empty names and a second request for the load already in progress; a matching
     * pendingLoadFileName is cleared because the load is now started.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.example.niemphatadida.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(loadIntent);
            if (filename.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    @Override
    public final boolean enqueueDownload(String key) {
        return download(key, false, false, null);
    }

    @Override
    public final boolean deleteCachedFile(final String key) {
        // Deleting needs network as well as a cached item; the result is true whenever these hold,
        // even if the later async delete fails or the path is empty.
        boolean result = currentCache != null && key != null && key.length() > 0 && ConnectivityChecker.isNetworkAvailable() && currentCache.isCached(key);
        if (result) {
            final String filePath = currentCache.getFilePath(key);
            if (filePath != null && filePath.length() > 0) {
                if (new File(filePath).exists()) {
                    // The map is captured so the callback updates the map that held the item when
                    // deletion was asked for.
                    final AudioCacheMap cache = currentCache;
                    AsyncFileDeleter fileDeleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            // The item is reset to READY and not downloaded only after the async
                            // delete succeeds, in the cache that held it, even if the service has
                            // switched caches or been destroyed since.
                            if (success) {
                                cache.setItemDownloaded(key, false);
                                cache.setKeyStatus(key, CacheItem.CacheStatus.READY);
                                broadcastDeleted(key, filePath);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    fileDeleter.execute(filePath);
                } else {
                    currentCache.setItemDownloaded(key, false);
                    currentCache.setKeyStatus(key, CacheItem.CacheStatus.READY);
                }
            }
        }
        return result;
    }

    @Override
    public final CacheItem getItem(String key) {

        // Returns CacheItem.emptyItem() after onDestroy instead of null.
        return currentCache != null ? currentCache.getItem(key) : CacheItem.emptyItem();
    }

    @Override
    public final boolean containsItem(String key) {
        return currentCache != null ? currentCache.hasKey(key): false;
    }

    @Override
    public final boolean isFileCached(String key) {
        return currentCache != null ? currentCache.isCached(key): false;
    }

    @Override
    public final String getFilePath(String key) {
        return currentCache != null ? currentCache.getFilePath(key): "";
    }

    @Override
    public final String getFileKey(String fileName) {
        // Looks up the key for a cached file name; "" after onDestroy.
        return currentCache != null ? currentCache.getKey(fileName): "";
    }

    /**
     * Used both by the notification builder and for the channel created in onCreate.
     */
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; IMPORTANCE_LOW keeps download
        // notifications silent, and they are hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The NO_CACHE value is replaced so the service always starts with a map it can change.
        if (currentCache == null || currentCache == AudioCacheMap.NO_CACHE) {
            currentCache = new AudioCacheMap(getCacheCapacity(), deleteListener);
        }
        // Attached here because statusListener is not yet set when the field initializer of
        // currentCache runs.
        currentCache.statusListener = statusListener;

        // Create the broadcast receiver for the downloader if not present.
        if (downloaderReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.example.niemphatadida.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.niemphatadida.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.niemphatadida.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.niemphatadida.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.niemphatadida.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.example.niemphatadida.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.niemphatadida.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.niemphatadida.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Registering the receivers also resets the null initial names to "", before any
                // result can arrive.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.niemphatadida.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.niemphatadida.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.niemphatadida.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.niemphatadida.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.niemphatadida.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.niemphatadida.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.niemphatadida.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save, so that save's result never reaches this
        // instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs before currentCache is nulled, because it needs the map and its file name.
        saveCacheIfChanged();

        // Detaching the listeners stops a map kept in the static caches map from calling back into
        // this destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only passes the call on; nothing is freed here.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not restart the service with a null intent, so
        // each call brings an intent; its action is used without a null check.
        String action = intent.getAction();

        // START only brings the service up; SET_ITEM below does nothing either.
        if (action.equals("com.example.niemphatadida.AudioCache.action.START")) {

        }
        else if (action.equals("com.example.niemphatadida.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.niemphatadida.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // With ONLY_IF_CHANGED the save runs only when isChanged(); without it the cache is
            // always saved.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.niemphatadida.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChanged()) {
                save(filename);
            }
        }
        else if (action.equals("com.example.niemphatadida.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.niemphatadida.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            startLoader(filename);
        }
        else if (action.equals("com.example.niemphatadida.AudioCache.action.SET_ITEM")) {

        }
        else if (action.equals("com.example.niemphatadida.AudioCache.action.DOWNLOAD")) {
            // The result of download is not used; progress and outcome reach clients as
            // broadcasts.
            download(intent.getStringExtra("com.example.niemphatadida.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.niemphatadida.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.niemphatadida.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.example.niemphatadida.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.example.niemphatadida.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.example.niemphatadida.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only passes the call on; downloads and saves keep running after the task is removed.
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService().
        return true;
    }
}
