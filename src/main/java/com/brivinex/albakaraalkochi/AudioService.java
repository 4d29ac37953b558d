package com.brivinex.albakaraalkochi;

/** Plays the tracks of the playlist that the playlist managers last handed it. */
public class AudioService {
    /** The playlist whose settings playback follows. */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
