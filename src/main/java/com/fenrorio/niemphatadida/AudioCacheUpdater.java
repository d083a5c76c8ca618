package com.fenrorio.niemphatadida;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its registered
 * cache, else the file) and saves that file; it broadcasts SAVED with KEY, PATH and the AUTOPLAY
 * extras that it was given, or ERROR with KEY. It is started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored.
        if (!"com.example.niemphatadida.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        // Id 2, distinct from AudioCacheSaver's 1.
        startForeground(2, AudioCacheSaver.foregroundNotification(this));
        String filename = intent.getStringExtra("com.example.niemphatadida.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.niemphatadida.extra.KEY");
        String path = intent.getStringExtra("com.example.niemphatadida.extra.PATH");
        Intent reply;
        try {
            // The registered cache is preferred so that the in-memory items see the change.
            // Otherwise the file is read, changed and written back, and is not registered.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // A missing file throws FileNotFoundException, which is reported as ERROR.
                cache = AudioCacheLoader.read(this, filename);
            }
            // The status is set first because it adds the key if it is absent. A registered map's
            // status listener is told.
            cache.setKeyStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // Only the last part of PATH is kept. The full path is later rebuilt under
            // getCacheDirectory.
            cache.setFileName(key, new File(path).getName());
            cache.setItemDownloaded(key, true);
            // Rewrites the whole file from the cache.
            AudioCacheSaver.write(this, filename, cache);
            reply = new Intent("com.example.niemphatadida.AudioCacheUpdater.broadcast.SAVED");
            reply.putExtra("com.example.niemphatadida.extra.PATH", path);
            reply.putExtra("com.example.niemphatadida.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.example.niemphatadida.extra.AUTOPLAY", false));
            reply.putExtra("com.example.niemphatadida.extra.AUTOPLAY_INTENT",
                    (PendingIntent) intent.getParcelableExtra("com.example.niemphatadida.extra.AUTOPLAY_INTENT"));
        } catch (IOException e) {
            // ERROR carries only KEY, with no PATH or AUTOPLAY extras.
            reply = new Intent("com.example.niemphatadida.AudioCacheUpdater.broadcast.ERROR");
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.niemphatadida.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        stopForeground(true);
    }
}
