package com.fenrorio.niemphatadida;

/**
 * Stand-in for the player's side of the playlists, which this project doesn't hold: the playlist
 * service hands it each playlist that it loads or expands, and it takes them without playing.
 */
public final class AudioService {

    private AudioService() {
    }

    /**
     * Called on PlaylistManager's worker thread after the status is set to FRESH.
     */
    static void playlistLoaded(Playlist playlist) {
    }

    /**
     * Called on the worker thread after EXPANDED is set and before PLAYLIST_EXPANDED is sent.
     */
    static void playlistExpanded(Playlist playlist) {
    }
}
