package com.brivinex.albakaraalkochi;

/** The tags of a track's file; each is null when the file has none. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
