package com.fenrorio.niemphatadida;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the tests and the start: a fresh process (no caches, no local broadcast
 * manager), one instance of each service, started with the intents that it is sent, each service
 * that the app starts handed on in turn, and the app's local broadcasts kept as they come back.
 */
final class Host {

    static final String CACHE = "com.example.niemphatadida.AudioCache.broadcast.";
    static final String PLAYLIST = PlaylistManager.getPackagePrefix() + "broadcast.";

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<Intent>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
    private int startId;

    Host() {
        // The singleton is reset so that each Host registers with a manager of its own
        // application, not one left over from an earlier test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Cleared so that no caches are loaded at the start, as in a fresh process.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        // The current playlist is static, so it would otherwise outlive a test.
        PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"LOADED", "SAVED", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "CANCELLED", "ERROR", "STATUS_CHANGE"}) {
            filter.addAction(CACHE + action);
        }
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PLAYLIST + action);
        }
        // An intent that carries categories matches only if the filter holds each of them. With
        // DEFAULT added, broadcasts that carry that category still come back.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * The service's one instance, created when it is first needed.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // Keyed by class name, so start(), which finds the class by name, gets the same instance.
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            // Only created here; start() calls onStartCommand.
            controller = Robolectric.buildService(type, new Intent(app, type)).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        try {
            Service service = service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
            // Each start gets a new id: 1, 2, 3 and so on.
            service.onStartCommand(intent, 0, ++startId);
            return (T) service;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Extras come in name, value pairs. An odd count throws on the last name.
     */
    Intent intent(Class<? extends Service> type, String action, String... extras) {
        Intent intent = new Intent(action, null, app, type);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    /**
     * Runs the main looper and the services that the app starts until done, for ten seconds at most.
     */
    void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // A started service may start others, so all of them are drained before done is
            // checked.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                start(started);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out; broadcasts: " + broadcasts);
            }
            try {
                // Gives background threads time to post their work before the next idle.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Whether a broadcast of the action has come back.
     */
    boolean came(String action) {
        // Looks without removing, unlike await.
        return broadcasts.stream().anyMatch(intent -> intent.getAction().equals(action));
    }

    /**
     * Takes the first broadcast of the action that has come back, running until one has.
     */
    Intent await(String action) {
        runUntil(() -> came(action));
        // Ends within the list, since runUntil returns only once such a broadcast is there.
        // Removing it makes a later await wait for a new broadcast.
        for (int i = 0; ; i++) {
            if (broadcasts.get(i).getAction().equals(action)) {
                return broadcasts.remove(i);
            }
        }
    }
}
