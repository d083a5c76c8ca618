package com.fenrorio.niemphatadida;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads a cache file among the app's files into a new AudioCacheMap, registers it under the file
 * name with AudioCacheService and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and the
 * MERGE_AND_DELETE that it was given. The file holds a line an item, least recently used first:
 * downloaded (true or false), a tab, the file name, a tab, the key.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.niemphatadida.extra.FILENAME");
        String result;
        try {
            // The map is registered only when the whole file was read; after a failure nothing is
            // registered under the name.
            AudioCacheService.registerCache(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.example.niemphatadida.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.niemphatadida.extra.FILENAME", filename);
        // Passed on unchanged, so the receiver of the broadcast knows what to do with the loaded
        // cache.
        reply.putExtra("com.example.niemphatadida.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.niemphatadida.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    static AudioCacheMap read(Context context, String filename) throws IOException {
        // If the file has more lines than the capacity, its first items are dropped while it is
        // read, and any of their files that exist are deleted.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t", 3);
                if (fields.length < 3) {
                    throw new IOException("Not a cache line in " + filename + ": " + line);
                }
                // The status is set first because setKeyStatus adds the item. setFileName and
                // setItemDownloaded do nothing for a key that is not held.
                cache.setKeyStatus(fields[2], CacheItem.CacheStatus.READY);
                cache.setFileName(fields[2], fields[1]);
                // parseBoolean gives true only for "true", in any case, and false for everything
                // else.
                cache.setItemDownloaded(fields[2], Boolean.parseBoolean(fields[0]));
            }
        }
        return cache;
    }
}
