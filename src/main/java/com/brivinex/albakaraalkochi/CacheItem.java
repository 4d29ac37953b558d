package com.brivinex.albakaraalkochi;

/**
 * One entry of an AudioCacheMap: where the audio file is kept and how its download stands.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String localPath = "";
    public Status status = Status.READY;
    public int progress;
    public boolean downloaded;

    /**
     * An entry with no file, status READY, no progress and not downloaded.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        final CacheItem item = new CacheItem();
        item.localPath = localPath;
        item.status = status;
        item.progress = progress;
        item.downloaded = downloaded;
        return item;
    }
}
