package com.fenrorio.niemphatadida;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, source, title, description, type and folder, and its entries.
 */
public class Playlist {

    public static class Entry {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Entry(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public final String playlistId;
    public final String source;
    public final String title;
    public final String description;
    public final String type;
    public final String folder;
    public final List<Entry> entries;

    private Playlist(String playlistId, String source, String title, String description, String type, String folder, List<Entry> entries) {
        this.playlistId = playlistId;
        this.source = source;
        this.title = title;
        this.description = description;
        this.type = type;
        this.folder = folder;
        // Copied, so later changes to the list passed in do not reach the playlist. The entries'
        // fields are final.
        this.entries = Collections.unmodifiableList(new ArrayList<Entry>(entries));
    }

    /**
     * The playlist that the loader read.
     */
    Playlist(PlaylistLoader loader, Context context) {
        this(loader.playlistId, loader.source, loader.title, loader.description, loader.type, loader.folder, loader.entries);
    }

    /**
     * Loads and saves a playlist among the app's files. The file is text: a line of the time it was
     * saved (milliseconds since 1970), id, source, title, description, type and folder, then a line
     * an entry of file, title, description and track type; the fields of a line are parted by tabs.
     */
    public static class PlaylistLoader {

        /**
         * LOADED: a playlist was read. DONE: the save ended, or the file held no playlist.
         */
        public enum LoaderState {
            IDLE, READING, WRITING, LOADED, DONE, CANCELLED
        }

        /**
         * Set to CANCELLED from another thread to stop a read or write in progress.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /**
         * When the playlist was saved.
         */
        public long timestamp;
        String playlistId;
        String source;
        String title;
        String description;
        String type;
        String folder;
        final List<Entry> entries = new ArrayList<Entry>();

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlistId = playlist.playlistId;
            this.source = playlist.source;
            this.title = playlist.title;
            this.description = playlist.description;
            this.type = playlist.type;
            this.folder = playlist.folder;
            // Copies the entries into the loader's own list.
            this.entries.addAll(playlist.entries);
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException for a missing file and IOException for one that is not a
         * playlist file.
         */
        public void load(Context context, String name) throws IOException {
            // Replaces any earlier state, CANCELLED included.
            state = LoaderState.READING;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(name), StandardCharsets.UTF_8))) {
                String header = reader.readLine();
                // An empty file ends in DONE with every field still null, and nothing is thrown.
                if (header == null) {
                    state = LoaderState.DONE;
                    return;
                }
                // The header must have exactly 7 fields.
                String[] fields = fields(header, 7);
                try {
                    timestamp = Long.parseLong(fields[0]);
                } catch (NumberFormatException e) {
                    throw new IOException("Not a playlist file: " + name, e);
                }
                playlistId = fields[1];
                source = fields[2];
                title = fields[3];
                description = fields[4];
                type = fields[5];
                folder = fields[6];
                String line;
                // Cancellation is checked between lines. A cancel keeps the entries read so far
                // and leaves the state CANCELLED.
                while (state == LoaderState.READING && (line = reader.readLine()) != null) {
                    // A line without exactly 4 fields throws, and the state stays READING.
                    String[] entry = fields(line, 4);
                    entries.add(new Entry(entry[0], entry[1], entry[2], entry[3]));
                }
            }
            // Only an uncancelled read becomes LOADED.
            if (state == LoaderState.READING) {
                state = LoaderState.LOADED;
            }
        }

        /**
         * The file is written only when the whole playlist is ready; a cancelled save writes
         * nothing and throws InterruptedIOException.
         */
        public void save(Context context, String name) throws IOException {
            state = LoaderState.WRITING;
            // Set before the entries are checked, so even a cancelled save changes the timestamp.
            timestamp = System.currentTimeMillis();
            StringBuilder text = new StringBuilder();
            line(text, String.valueOf(timestamp), playlistId, source, title, description, type, folder);
            for (Entry entry : entries) {
                // Checked once before each entry. A playlist with no entries cannot be cancelled
                // here.
                if (state != LoaderState.WRITING) {
                    throw new InterruptedIOException("Saving " + name + " cancelled");
                }
                line(text, entry.file, entry.title, entry.description, entry.trackType);
            }
            // Reached only after the whole text is built, so a cancelled save leaves the old file
            // as it was. MODE_PRIVATE replaces the file.
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                out.write(text.toString().getBytes(StandardCharsets.UTF_8));
            }
            // If writing throws, the state stays WRITING.
            state = LoaderState.DONE;
        }

        private static String[] fields(String line, int count) throws IOException {
            // The limit of -1 keeps trailing empty fields: "a\tb\t\t" gives 4 fields, not 2.
            String[] fields = line.split("\t", -1);
            if (fields.length != count) {
                throw new IOException("Not a playlist line: " + line);
            }
            return fields;
        }

        private static void line(StringBuilder text, String... fields) {
            for (int i = 0; i < fields.length; i++) {
                // A null field is written as empty, so it reads back as "". A tab or newline
                // inside a field breaks the field count on reading.
                text.append(i > 0 ? "\t" : "").append(fields[i] != null ? fields[i] : "");
            }
            text.append('\n');
        }
    }

    /**
     * Builds a playlist with the id and source given and the entries added from arrays.
     */
    public static class PlaylistExpander {

        public enum ExpanderState {
            QUEUED, EXPANDING, DONE, CANCELLED
        }

        public volatile ExpanderState state = ExpanderState.QUEUED;
        public String title;
        public String description;
        public String type;
        public String folder;
        private final String playlistId;
        private final String source;
        private final List<Entry> entries = new ArrayList<Entry>();

        public PlaylistExpander(String playlistId, String source) {
            this.playlistId = playlistId;
            this.source = source;
        }

        /**
         * Adds an entry for each file, with the title, description and track type at its index.
         */
        public PlaylistExpander addEntries(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only QUEUED becomes EXPANDING. After a cancel, the loop below adds nothing.
            if (state == ExpanderState.QUEUED) {
                state = ExpanderState.EXPANDING;
            }
            // titles, descriptions and trackTypes must be at least as long as files. Cancellation
            // is checked between entries.
            for (int i = 0; i < files.length && state == ExpanderState.EXPANDING; i++) {
                entries.add(new Entry(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        public Playlist build() {
            // A cancelled expander stays CANCELLED but still builds a playlist with the entries
            // added so far.
            if (state == ExpanderState.EXPANDING) {
                state = ExpanderState.DONE;
            }
            // The Playlist copies the entries, so later addEntries calls do not change it.
            return new Playlist(playlistId, source, title, description, type, folder, entries);
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
