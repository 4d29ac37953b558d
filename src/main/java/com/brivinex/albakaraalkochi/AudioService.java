package com.brivinex.albakaraalkochi;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays the tracks of the playlist that the playlist managers last handed it, over MediaPlayer,
 * holding audio focus while it plays.
 */
public class AudioService implements Player {
    /** The playlist whose settings playback follows. */
    static volatile Playlist playlist;

    private final AudioManager audioManager;
    /** The component it plays for, named to the listener with each focus change. */
    private final String componentName;
    private MediaPlayer mediaPlayer;
    private AudioManager.OnAudioFocusChangeListener focusListener;

    AudioService(Context context, String componentName) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.componentName = componentName;
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    /** Prepares item's file or stream and starts it once prepared and given audio focus. */
    @Override
    public void play(AudioItem item, Listener listener) {
        release();
        focusListener = change -> listener.onComponentChanged(componentName, change);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setLooping(playlist != null && playlist.repeat);
        mediaPlayer.setOnErrorListener((player, what, extra) -> {
            listener.onError(new PlayerError("MediaPlayer error " + what + " (" + extra + ")"));
            return true;
        });
        mediaPlayer.setOnPreparedListener(player -> {
            if (audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                player.start();
        });
        try {
            mediaPlayer.setDataSource(item.file);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            listener.onError(new PlayerError(e.toString()));
        }
    }

    @Override
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            audioManager.abandonAudioFocus(focusListener);
        }
    }
}
