package com.brivinex.albakaraalkochi;

/** Why a player could not play a track. */
public class PlayerError {
    /** MediaPlayer's error codes, or the exception the track's data source raised. */
    public final String message;

    public PlayerError(String message) {
        this.message = message;
    }
}
