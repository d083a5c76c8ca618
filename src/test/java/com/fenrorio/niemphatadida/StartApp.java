package com.fenrorio.niemphatadida;

import static com.fenrorio.niemphatadida.AudioCacheServiceTest.ACTION;
import static com.fenrorio.niemphatadida.AudioCacheServiceTest.EXTRA;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Starts the app in its host, as the README tells: mvn -q test -Dtest=StartApp -Dcache=FILE -Durl=URL
 * -Dplaylist=FILE. The host puts the cache and playlist files among the app's files, as a device
 * holds them, and prints the broadcasts that come back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private final Host host = new Host();

    private String push(String property) throws IOException {
        // The cache and playlist properties must both be given; new File(null) throws.
        File file = new File(System.getProperty(property));
        // A missing file is not copied, but its name is still passed, so the service reports on
        // it.
        if (file.exists()) {
            Files.copy(file.toPath(), host.app.getFileStreamPath(file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Only the name is passed, since the services look among the app's files.
        return file.getName();
    }

    private void print() {
        for (Intent intent : host.broadcasts) {
            System.out.println(intent.getAction() + " " + intent.getExtras());
        }
        // Cleared so that each step prints only its own broadcasts.
        host.broadcasts.clear();
    }

    @Test
    public void start() throws IOException {
        String cache = push("cache");
        host.start(host.intent(AudioCacheService.class, ACTION + "LOAD_CACHE", EXTRA + "FILENAME", cache));
        host.runUntil(() -> host.came(Host.CACHE + "LOADED") || host.came(Host.CACHE + "ERROR"));
        print();
        String url = System.getProperty("url");
        host.start(host.intent(AudioCacheService.class, ACTION + "DOWNLOAD", EXTRA + "FROM_URI", url));
        host.runUntil(() -> host.came(Host.CACHE + "SAVED") || host.came(Host.CACHE + "ERROR") || host.came(Host.CACHE + "ALREADY_IN_CACHE"));
        print();
        AudioCacheService service = host.service(AudioCacheService.class);
        System.out.println("File: " + service.getFilePath(url) + ", cached: " + service.isFileCached(url));

        host.start(PlaylistManager.createLoadIntent(host.app, push("playlist")));
        // Any playlist broadcast ends the wait, whether it reports success or failure.
        host.runUntil(() -> host.broadcasts.stream().anyMatch(intent -> intent.getAction().startsWith(Host.PLAYLIST)));
        print();
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        // Null when the load failed.
        if (playlist != null) {
            System.out.println("Playlist: " + playlist.title + ", " + playlist.entries.size() + " entries");
        }

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("Grid of 3 columns as wide as the screen: " + GridAndPreferenceTest.columnsOfAScreenWideGrid(activity, 3) + " columns");
        System.out.println("Checkbox preference title wraps: " + GridAndPreferenceTest.titleWraps(activity));
    }
}
