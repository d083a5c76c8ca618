/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND adds
 * entries taken from string-array resources to the current playlist, and SAVE writes the current
 * playlist to a file. Each step records a PlaylistStatus through setStatus, which stores its name
 * in SharedPreferences so the static isLoading, isSaving and isExpanding checks can read it from
 * any ContextWrapper. Results go out as local broadcasts whose action is getPackagePrefix() plus a
 * suffix, and the loaded or expanded playlist is kept in a static field. A CANCEL intent is acted
 * on at once in onStartCommand, setting flags the worker thread reads.
 */
package com.fenrorio.niemphatadida;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService
{
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; nothing here resets it, so once true it stays true for this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Hold the most recent expander and loader so onStartCommand and onDestroy can cancel work the
     * worker thread is running; each LOAD, SAVE or EXPAND replaces the one it uses.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Last status passed to setStatus; broadcastError and the not-loaded broadcast copy its name
     * into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives this service instance and is shared through getCurrentPlaylist and
     * setCurrentPlaylist; LOAD and EXPAND replace it, SAVE reads it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist; an intent without that
     * extra would get one day from onHandleIntent instead.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(getPackagePrefix() + "action.LOAD", null, context, PlaylistManager.class);
        intent.putExtra("com.sampledev.niemphatadida.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.sampledev.niemphatadida.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns the loaded playlist after setting FRESH and handing it to AudioService, or null with
     * the status set to STALE, NOT_FOUND or ERROR_LOADING. If the loader reports cancelled or ends
     * in DONE, null comes back and the status is left as it was.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            PlaylistStatus failure;
            try {
                // Taken before loading starts, so the age below is measured against the moment the
                // load began.
                final long timestamp = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (!this.loader.isCancelled() && this.loader.state != Playlist.PlaylistLoader.LoaderState.DONE) {
                    // Example: with maxAgeMillis = 86400000 and a loader timestamp 90000000 ms before
                    // now, age exceeds maxAgeMillis and the playlist counts as stale.
                    final long age = timestamp - this.loader.timestamp;
                    // with a positive maximum age, playlists that are too old or dated in the future are rejected
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = new Playlist(this.loader, this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.playlistLoaded(playlist);
                }
                return playlist;
            }
            catch (FileNotFoundException ex) {
                // A missing file is reported as NOT_FOUND and, unlike other I/O failures, logs no
                // stack trace.
                failure = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only after one of the catch blocks; every path through the try returns on
            // its own.
            this.setStatus(failure);
        }
        return playlist;
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * A null playlist or a null or empty name fails with ERROR_SAVING before any loader is made.
     * Status is always set before broadcasting, because broadcastError copies the current status
     * into its intent.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // While the status is SAVING, onDestroy leaves this loader running, though a CANCEL intent
        // still marks its state CANCELLED.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(fileName);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(fileName, null);
            }
        }
    }
    
    /**
     * Every status change goes through here so the field and the stored copy stay in step; the
     * stored copy is what the static checks read.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", this.status);
    }
    
    private void broadcastPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.niemphatadida.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
        // Same preferences file and key that readStatus uses. commit writes synchronously, so the
        // new status is readable as soon as setStatus returns.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.sampledev.niemphatadida.Audioplayer_1625066653_032c3494db.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }
    
    /**
     * Either argument may be null, and its extra is then left out; EXPAND failures pass only the
     * playlist id, LOAD and SAVE failures only the file name.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(getPackagePrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.niemphatadida.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.sampledev.niemphatadida.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.sampledev.niemphatadida.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static Playlist getCurrentPlaylist() {
        return PlaylistManager.currentPlaylist;
    }
    
    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as saving here as well.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Gives UNKNOWN when no status has been stored. valueOf accepts only a PlaylistStatus constant
     * name, which is the form saveStatus writes.
     */
    private static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.sampledev.niemphatadida.Audioplayer_1625066653_032c3494db.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    public PlaylistManager() {
        // The name given to IntentService names its worker thread.
        super("PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Prefix for both incoming action strings and outgoing broadcast actions, so senders and
     * receivers must use the full prefixed names.
     */
    public static String getPackagePrefix() {
        return "com.sampledev.niemphatadida.Audioplayer_1625066653_032c3494db.PlaylistManager.";
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Set up here, before any intent is handled, since every broadcast path uses it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader still reading or writing is marked cancelled unless the status is SAVING, so a
        // save under way is left to finish; an expander that is queued or expanding is cancelled
        // in either case.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.state == Playlist.PlaylistLoader.LoaderState.READING || this.loader.state == Playlist.PlaylistLoader.LoaderState.WRITING)) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.state == Playlist.PlaylistExpander.ExpanderState.EXPANDING || this.expander.state == Playlist.PlaylistExpander.ExpanderState.QUEUED)) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Runs on the worker thread, one intent at a time. An action matching none of the three
     * branches, such as a CANCEL already handled in onStartCommand, does nothing here.
     */
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getPackagePrefix() + "action.LOAD").equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.sampledev.niemphatadida.PlaylistManager.extra.FILENAME");
                // Falls back to one day when the extra is absent; createLoadIntent always sends 0,
                // which disables the age check.
                final long maxAgeMillis = intent.getLongExtra("com.sampledev.niemphatadida.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled run reports
                    // CANCELLED_LOADING even when a playlist came back.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                        return;
                    }
                    if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending so receivers of the broadcast can fetch it through
                        // getCurrentPlaylist.
                        PlaylistManager.currentPlaylist = playlist;
                        loadedIntent.putExtra("com.sampledev.niemphatadida.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.sampledev.niemphatadida.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                        return;
                    }
                    // The STATUS extra carries what loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when no playlist came back and nothing
                    // failed.
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.sampledev.niemphatadida.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.sampledev.niemphatadida.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
                // A null or empty file name fails at once without creating a loader.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
            }
            else if ((getPackagePrefix() + "action.EXPAND").equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                // Expanding needs a current playlist; with none, the branch goes straight to
                // ERROR_EXPANDING and a broadcast with neither file name nor id.
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.playlistId;
                    boolean saveAfterExpanding = false;
                    // Each id names a string-array resource read below; an absent extra gives 0.
                    final int filesResId = intent.getIntExtra("com.sampledev.niemphatadida.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.sampledev.niemphatadida.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.sampledev.niemphatadida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.sampledev.niemphatadida.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.sampledev.niemphatadida.PlaylistManager.extra.FILENAME");
                    // A null name passes this test because "".equals(null) is false, and
                    // savePlaylist then fails it with ERROR_SAVING. Example: SAVE_AFTER_EXPANDING
                    // true with no FILENAME gives saveAfterExpanding true and later a failed save.
                    if (!"".equals(fileName) && intent.getBooleanExtra("com.sampledev.niemphatadida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist expandedPlaylist = null;
                    // A CANCEL received before this point skips building the expander and the
                    // expansion.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.playlistId);
                    }
                    else {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.playlistId, currentPlaylist.source);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Title, description, type and folder are copied from the current
                                // playlist onto the expander before build is called.
                                this.expander.title = currentPlaylist.title;
                                this.expander.description = currentPlaylist.description;
                                this.expander.type = currentPlaylist.type;
                                this.expander.folder = currentPlaylist.folder;
                                expandedPlaylist = this.expander.addEntries(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander may have been cancelled from onStartCommand while addEntries or
                    // build was running; that outcome wins over any result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        // On success the expanded playlist replaces the current one before its
                        // broadcast goes out, and a save follows only when saveAfterExpanding is
                        // set, so the SAVING, SAVED or ERROR_SAVING status comes after EXPANDED.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, as the broadcast below names.
                        AudioService.playlistExpanded(expandedPlaylist);
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        PlaylistManager.currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.sampledev.niemphatadida.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, fileName);
                            return;
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
            else if ((getPackagePrefix() + "action.SAVE").equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at this moment, including one left by an
                // earlier EXPAND; savePlaylist handles a null playlist or name itself.
                this.savePlaylist(PlaylistManager.currentPlaylist, intent.getStringExtra("com.sampledev.niemphatadida.PlaylistManager.extra.FILENAME"));
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a CANCEL
     * takes effect while an earlier intent is still being handled. The CANCEL intent is still
     * passed on to super, and onHandleIntent matches no branch for it.
     */
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && (getPackagePrefix() + "action.CANCEL").equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
