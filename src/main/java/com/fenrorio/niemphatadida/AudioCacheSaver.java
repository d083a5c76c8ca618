package com.fenrorio.niemphatadida;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache registered under FILENAME (AudioCacheService.getCache) to that file among the
 * app's files, in the format that AudioCacheLoader reads, and broadcasts SAVED or ERROR with
 * FILENAME. It is started in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called before any other work, as a service started in the foreground has to do promptly.
        // Id 1 differs from AudioCacheUpdater's 2.
        startForeground(1, foregroundNotification(this));
        String filename = intent.getStringExtra("com.example.niemphatadida.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // Stays ERROR when no cache is registered under the name, as well as when writing fails.
        String result = "ERROR";
        if (cache != null) {
            try {
                write(this, filename, cache);
                result = "SAVED";
            } catch (IOException e) {
                // Reported as ERROR.
            }
        }
        Intent reply = new Intent("com.example.niemphatadida.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.niemphatadida.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        // true also removes the notification.
        stopForeground(true);
    }

    static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE replaces the whole file. Items are written least recently used first, so
        // reading the file back keeps their order.
        try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
            for (CacheItem item : cache.getItems()) {
                writer.write(item.downloaded + "\t" + (item.fileName != null ? item.fileName : "") + "\t" + item.key + "\n");
            }
        }
    }

    /**
     * The notification that the cache's worker services show while they run in the foreground.
     */
    static Notification foregroundNotification(Context context) {
        // Builds against the channel that AudioCacheService.NOTIFICATION_CHANNEL_ID names.
        return new NotificationCompat.Builder(context, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }
}
