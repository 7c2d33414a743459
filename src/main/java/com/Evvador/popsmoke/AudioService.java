/*
 * Holds the current playlist in a static volatile field. Both callbacks only replace it, so
 * whichever call comes last wins.
 */
package com.Evvador.popsmoke;

/**
 * The player's side of playlist hand-over: it keeps the playlist that playback uses. The player
 * itself is not part of this project.
 */
public class AudioService {
    static volatile Playlist playlist;

    public static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
