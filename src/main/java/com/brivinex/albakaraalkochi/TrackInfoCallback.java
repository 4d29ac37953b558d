package com.brivinex.albakaraalkochi;

/** Receives, on the UI thread, the tags read from a track's file. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
