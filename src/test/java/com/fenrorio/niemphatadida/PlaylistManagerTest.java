package com.fenrorio.niemphatadida;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String EXTRA = "com.sampledev.niemphatadida.PlaylistManager.extra.";
    /**
     * These are framework string arrays. The checks read what they hold rather than fixed strings.
     */
    private static final int FILES = android.R.array.emailAddressTypes;
    private static final int TITLES = android.R.array.postalAddressTypes;

    private Host host;

    @Before
    public void setUp() throws IOException {
        host = new Host();
        // Stamped with the current time, so it counts as fresh.
        write("fresh.playlist", System.currentTimeMillis());
    }

    private void write(String name, long savedAt) throws IOException {
        // The header is the save time in ms, then id list-1, …, title Morning and the description.
        // Each further line is the file, title, description and track type, as the assertions read
        // them.
        String text = savedAt + "\tlist-1\tradio\tMorning\tSongs for the morning\tmusic\tmorning\n"
                + "one.mp3\tOne\tThe first\taudio\n";
        // Written among the app's files, where a load looks for the name.
        Files.write(host.app.getFileStreamPath(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private Intent action(String action, String... extras) {
        return host.intent(PlaylistManager.class,
                PlaylistManager.getPackagePrefix() + "action." + action, extras);
    }

    private Intent load(String name) {
        return PlaylistManager.createLoadIntent(host.app, name);
    }

    private String status(String broadcast) {
        return host.await(Host.PLAYLIST + broadcast).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void loadsFreshPlaylistsOnly() throws IOException {
        host.start(load("fresh.playlist"));
        assertEquals("list-1", host.await(Host.PLAYLIST + "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals("Morning", playlist.title);
        assertEquals("The first", playlist.entries.get(0).description);
        assertFalse(PlaylistManager.isLoading(host.app));

        // 2 × 86400000 ms is two days old, against a limit of one day, so the load reports STALE.
        write("old.playlist", System.currentTimeMillis() - 2 * 86400000L);
        host.start(load("old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));
        host.start(load("missing.playlist"));
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));
        // An empty name gives an ERROR broadcast, not NOT_FOUND.
        host.start(load(""));
        assertEquals("ERROR_LOADING", status("ERROR"));
        // Failed loads leave the playlist from the first load as the current one.
        assertEquals(playlist, PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandsTheCurrentPlaylistFromResourcesAndSavesIt() {
        // With no current playlist, expanding fails.
        host.start(action("EXPAND"));
        assertEquals("ERROR_EXPANDING", status("ERROR"));

        host.start(load("fresh.playlist"));
        host.await(Host.PLAYLIST + "PLAYLIST_LOADED");
        // Expanding makes one entry per item of the files array, taking each title from the same
        // index of the titles array.
        Intent expand = action("EXPAND", EXTRA + "FILENAME", "expanded.playlist")
                .putExtra(EXTRA + "FILES_RES_ID", FILES).putExtra(EXTRA + "TITLES_RES_ID", TITLES)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", TITLES).putExtra(EXTRA + "TRACK_TYPES_RES_ID", FILES)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        host.start(expand);
        assertEquals("list-1", host.await(Host.PLAYLIST + "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        String[] files = host.app.getResources().getStringArray(FILES);
        assertEquals(files.length, expanded.entries.size());
        assertEquals(files[1], expanded.entries.get(1).file);
        assertEquals(host.app.getResources().getStringArray(TITLES)[1], expanded.entries.get(1).title);
        // The header of the loaded playlist is kept.
        assertEquals("Morning", expanded.title);
        assertEquals("expanded.playlist", host.await(Host.PLAYLIST + "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertFalse(PlaylistManager.isExpanding(host.app));

        host.start(load("expanded.playlist"));
        host.await(Host.PLAYLIST + "PLAYLIST_LOADED");
        // This needs the files array to hold at least four items.
        assertEquals(files[3], PlaylistManager.getCurrentPlaylist().entries.get(3).file);
    }

    @Test
    public void savesTheCurrentPlaylist() {
        host.start(load("fresh.playlist"));
        host.await(Host.PLAYLIST + "PLAYLIST_LOADED");
        host.start(action("SAVE", EXTRA + "FILENAME", "copy.playlist"));
        assertEquals("copy.playlist", host.await(Host.PLAYLIST + "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertFalse(PlaylistManager.isSaving(host.app));
        // An empty file name fails the save.
        host.start(action("SAVE", EXTRA + "FILENAME", ""));
        assertEquals("ERROR_SAVING", status("ERROR"));

        host.start(load("copy.playlist"));
        host.await(Host.PLAYLIST + "PLAYLIST_LOADED");
        Playlist copy = PlaylistManager.getCurrentPlaylist();
        // The description and track type survive a save and a reload.
        assertArrayEquals(new String[] {"Songs for the morning", "one.mp3", "audio"},
                new String[] {copy.description, copy.entries.get(0).file, copy.entries.get(0).trackType});
    }

    @Test
    public void cancelStopsTheNextLoad() {
        // Sent before any load, yet it still cancels the load that follows.
        host.start(action("CANCEL"));
        host.start(load("fresh.playlist"));
        assertEquals("CANCELLED_LOADING", status("ERROR"));
    }
}
