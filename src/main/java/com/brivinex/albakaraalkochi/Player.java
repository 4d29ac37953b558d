package com.brivinex.albakaraalkochi;

/** Plays one track at a time. */
public interface Player {
    /** Hears what happens to the track being played. */
    interface Listener {
        /** The track could not be played. */
        void onError(PlayerError error);

        /** Audio focus changed (an AudioManager.AUDIOFOCUS_* code) for the named component. */
        void onComponentChanged(String componentName, int change);
    }

    /** Stops the track playing, if any, and plays item, telling listener what happens to it. */
    void play(AudioItem item, Listener listener);

    /** Stops playing and gives up the media player and audio focus. */
    void release();
}
