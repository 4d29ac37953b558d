package com.brivinex.albakaraalkochi;

/**
 * One track of a playlist: the file (a local path or a stream URL) and its type, with the title
 * and description that the player screen shows.
 */
public class AudioItem {
    public String file;
    public String title;
    public String description;
    /** "file" for a local file whose tags can be read, "stream" for a URL that has none. */
    public String trackType;

    public AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
