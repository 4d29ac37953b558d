package com.brivinex.albakaraalkochi;

import android.content.Context;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache entries keyed by download URL. It keeps at most maxEntries of them: adding one more drops
 * the least recently used entry, deletes that entry's file and reports it to the delete listener.
 * Every method that touches the entries locks the map, so the saver and updater threads may
 * use it while the service does.
 */
public class AudioCacheMap {
    /**
     * Told when an entry is dropped: success is false if its file could not be deleted.
     */
    public interface DeleteListener {
        void onDelete(String url, String filePath, boolean success);
    }

    /** Placeholder for "no map": with room for no entries, nothing written to it stays. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Folder of the downloaded files, set by AudioCacheService once a context exists. */
    private static String directory = "";

    public StatusListener statusListener;
    public DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> entries;

    public AudioCacheMap(final int maxEntries, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // access order: the eldest entry is the least recently used one
        entries = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxEntries)
                    return false;
                onDropped(eldest.getKey(), eldest.getValue().localPath);
                return true;
            }
        };
    }

    static void setDirectory(String path) {
        directory = path;
    }

    private void onDropped(String url, String path) {
        if (path.length() > 0) {
            final File file = new File(path);
            final boolean success = file.delete() || !file.exists();
            if (deleteListener != null)
                deleteListener.onDelete(url, path, success);
        }
    }

    private CacheItem entry(String url) {
        CacheItem item = entries.get(url);
        if (item == null) {
            item = new CacheItem();
            entries.put(url, item);
        }
        return item;
    }

    public synchronized boolean contains(String url) {
        return entries.containsKey(url);
    }

    /**
     * Returns the entry itself, or a new empty one for an unknown URL.
     */
    public synchronized CacheItem getEntry(String url) {
        final CacheItem item = entries.get(url);
        return ((item != null) ? item : CacheItem.empty());
    }

    public synchronized boolean isDownloaded(String url) {
        return getEntry(url).downloaded;
    }

    public synchronized String getLocalPath(String url) {
        return getEntry(url).localPath;
    }

    public synchronized CacheItem.Status getStatus(String url) {
        return getEntry(url).status;
    }

    public void setStatus(String url, CacheItem.Status status) {
        synchronized (this) {
            entry(url).status = status;
        }
        reportStatus(url, status);
    }

    public synchronized void setPath(String url, String path) {
        entry(url).localPath = path;
    }

    public synchronized void setFlag(String url, boolean downloaded) {
        entry(url).downloaded = downloaded;
    }

    public synchronized void setProgress(String url, int progress) {
        entry(url).progress = progress;
    }

    public void setProgressStatus(String url, int progress, CacheItem.Status status) {
        synchronized (this) {
            final CacheItem item = entry(url);
            item.progress = progress;
            item.status = status;
        }
        reportStatus(url, status);
    }

    private void reportStatus(String url, CacheItem.Status status) {
        final StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(url, status);
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A name of the URL's own: the name-based (MD5) UUID of the whole URL, then '_' and the URL's
     * last path segment with every character other than letters, digits, '.', '-' and '_' replaced
     * by '_'. A URL without a usable segment gets the UUID alone.
     */
    public String getFileName(String url) {
        final String name = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
        final String segment = Uri.parse(url).getLastPathSegment();
        if (segment == null || segment.matches("\\.*"))
            return name;
        return name + "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Where a download of the URL is written; the entry keeps this path once it is queued.
     */
    public String getTempPath(String url) {
        return new File(directory, getFileName(url)).getPath();
    }

    /**
     * Copies every entry of other into this map, replacing entries for the same URL; the copies
     * count as the most recently used, in other's order.
     */
    public void mergeFrom(AudioCacheMap other) {
        final Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.entries.entrySet())
                copies.put(e.getKey(), e.getValue().copy());
        }
        synchronized (this) {
            // put counts as use in an access-ordered map, so replaced entries move to the end too
            entries.putAll(copies);
        }
    }

    /**
     * Writes every entry, least recently used first, to the app's private file of that name.
     */
    public synchronized void save(Context context, String fileName) throws IOException {
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
                final CacheItem item = e.getValue();
                out.writeUTF(e.getKey());
                out.writeUTF(item.localPath);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
                out.writeBoolean(item.downloaded);
            }
        }
    }

    /**
     * Reads a map written by save into a new map without listeners.
     *
     * @throws java.io.FileNotFoundException if there is no such file.
     * @throws IOException if the file is cut short.
     * @throws IllegalArgumentException if a status name is unknown.
     */
    public static AudioCacheMap load(Context context, String fileName) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxEntries(), null);
        try (DataInputStream in = new DataInputStream(context.openFileInput(fileName))) {
            for (int count = in.readInt(); count > 0; count--) {
                final CacheItem item = map.entry(in.readUTF());
                item.localPath = in.readUTF();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.downloaded = in.readBoolean();
            }
        }
        return map;
    }
}
