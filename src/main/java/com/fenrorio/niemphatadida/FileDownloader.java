package com.fenrorio.niemphatadida;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP, with ACCEPT_HEADER as its Accept header, into the file TO_PATH. It
 * broadcasts DOWNLOADING, PROGRESS as bytes arrive, then DOWNLOADED; ERROR with an ERROR_MESSAGE
 * when the fetch fails or the response's type is one of UNACCEPTABLE_MIME_TYPES, and CANCELLED when
 * the service is stopped first. Nothing is left at TO_PATH unless the download ends.
 */
public class FileDownloader extends IntentService {

    /**
     * Volatile because onDestroy sets it on the main thread while the loop reads it on the worker
     * thread.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy. The download loop sees it only after its current read
        // returns.
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra("com.example.niemphatadida.extra.TO_PATH"));
        // Sent before connecting, so even a download that fails at once first reports DOWNLOADING.
        send(reply(intent, "DOWNLOADING"));
        try {
            // FROM_URI has to be an http or https URL to give an HttpURLConnection.
            HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra("com.example.niemphatadida.extra.FROM_URI")).openConnection();
            try {
                connection.setRequestProperty("Accept", intent.getStringExtra("com.example.niemphatadida.extra.ACCEPT_HEADER"));
                int code = connection.getResponseCode();
                // Only 200 counts as success. Any other code, 206 included, becomes ERROR.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.niemphatadida.extra.UNACCEPTABLE_MIME_TYPES");
                // Parameters are cut off and the type is lower-cased: "Audio/MPEG; charset=x" is
                // tested as "audio/mpeg". Entries in the list must be lower case with no
                // parameters.
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                    throw new IOException("Unacceptable type " + type);
                }
                // -1 when the server sends no length. TOTAL_BYTES is then -1.
                long total = connection.getContentLengthLong();
                long received = 0;
                // The file is opened only after the status and type checks pass, and it replaces
                // any earlier file at TO_PATH.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[65536];
                    int n;
                    // The stop flag is checked before each read. A read that blocks is not cut
                    // short. read gives -1 at the end of the stream.
                    while (!stopped && (n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        received += n;
                        // One broadcast for each buffer of up to 64 KiB. A 1 MiB file gives at
                        // least 16.
                        Intent progress = reply(intent, "PROGRESS");
                        progress.putExtra("com.example.niemphatadida.extra.PROGRESS_BYTES", received);
                        progress.putExtra("com.example.niemphatadida.extra.TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Removes a partial file. For a file that was never created, delete just gives false.
            file.delete();
            Intent error = reply(intent, "ERROR");
            error.putExtra("com.example.niemphatadida.extra.ERROR_MESSAGE", e.toString());
            send(error);
            return;
        }
        // If the stop came after the last read, a complete download is still reported CANCELLED
        // and deleted.
        if (stopped) {
            file.delete();
            send(reply(intent, "CANCELLED"));
            return;
        }
        Intent downloaded = reply(intent, "DOWNLOADED");
        downloaded.putExtra("com.example.niemphatadida.extra.AUTOPLAY",
                intent.getBooleanExtra("com.example.niemphatadida.extra.AUTOPLAY", false));
        downloaded.putExtra("com.example.niemphatadida.extra.AUTOPLAY_INTENT",
                (PendingIntent) intent.getParcelableExtra("com.example.niemphatadida.extra.AUTOPLAY_INTENT"));
        send(downloaded);
    }

    private static Intent reply(Intent request, String what) {
        Intent reply = new Intent("com.example.niemphatadida.FileDownloader.broadcast." + what);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every reply carries these three extras, so a receiver can match it to its request even
        // though the service itself never uses AUDIO_CACHE_FILENAME.
        for (String extra : new String[] {"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            reply.putExtra("com.example.niemphatadida.extra." + extra, request.getStringExtra("com.example.niemphatadida.extra." + extra));
        }
        return reply;
    }

    private void send(Intent reply) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
