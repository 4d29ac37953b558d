/*
 * Keeps a map from audio URLs to locally cached files and drives separate services that download
 * files and that load, save and update cache files, talking to them through local broadcasts.
 * Callers pick a cache file with changeCurrentFile, then ask for downloads. downloadFile marks the
 * entry QUEUED, raises the foreground notification and starts the downloader, and
 * FileDownloaderReceiver moves the entry's status and lowers the download count as replies arrive.
 * Every status change stamps lastActivityTime and is re-broadcast, and when the count reaches zero
 * any unsaved map goes to the saver. Maps are handed to the loader and saver through a static
 * registry keyed by cache file name, while loadingFileName and savingFileName suppress a repeat
 * load or save of the name already in flight.
 */
package com.brivinex.albakaraalkochi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a bound service, where onBind wraps this instance in a LocalBinder, and as a
 * started service, where onStartCommand handles action intents for saving, loading, downloading
 * and deleting through the same methods bound clients call.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static, so it outlives any one service instance. putCache creates it on first use, and
     * getCache returns null until then. The saver's intent carries only a file name, so startSaver
     * registers the map here before starting it.
     */
    private static Map<String, AudioCacheMap> cacheMap;
    /**
     * Set in onCreate and used for every broadcast sent and received here, so all of this traffic
     * stays inside the app process; LocalBroadcastManager delivers to receivers on the main
     * thread.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Raised by every downloadFile call that starts the downloader, and lowered by the
     * receivers when a download ends. Decrements clamp at zero, and reaching zero saves changed
     * state and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * The cache counts as unsaved while lastActivityTime is later than lastSaveTime. Any status
     * change moves the former; only a SAVED reply from the saver moves the latter, to the time that
     * save started (saveStartTime), so changes made while it ran, and those of cancelled or failed
     * saves, stay pending.
     */
    private long lastActivityTime, lastSaveTime, saveStartTime;
    /**
     * URLs whose download was started here or reported DOWNLOADING. It is created lazily and set
     * back to null whenever it empties, so every reader must allow for null, as isPending does.
     */
    private Set<String> pendingDownloads;
    /**
     * currentFileName names the cache file whose map is in cache, and "" means none has been
     * chosen. Downloads are tagged with it so replies can be matched to a file. loadingFileName
     * and savingFileName hold the name of the load or save in flight and are cleared to "" by its
     * reply.
     */
    private String currentFileName = "", pendingFileName = "", loadingFileName, savingFileName;
    /**
     * The four receivers are registered in onCreate and unregistered in onDestroy; the null checks
     * keep each one from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates change one notification instead of creating new
     * ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * An optional second listener; statusListener forwards each change to it after sending the
     * STATUS_CHANGE broadcast.
     */
    private StatusListener listener;
    /**
     * Passed to every map the service creates and attached to maps it adopts, turning the map's
     * delete result into a DELETED broadcast or an ERROR broadcast.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String url, String filePath, boolean success) {
            // On failure the error is keyed by the URL, and the message names the file path that
            // could not be removed.
            if (success) {
                broadcastDeleted(url, filePath);
            } else
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
        }
    };
    /**
     * Every map the service creates starts with getMaxEntries() entries and the delete listener.
     */
    private AudioCacheMap cache = new AudioCacheMap(getMaxEntries(), deleteListener);
    /**
     * Attached to the active map. Each status change stamps lastActivityTime, so hasPendingChanges
     * reports unsaved state until a save that started after this change completes.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.Status newStatus) {
            // Example: with lastSaveTime at 1000, a change at 1500 sets lastActivityTime to 1500,
            // and since 1500 > 1000 the next saveIfChanged starts the saver.
            AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.brivinex.albakaraalkochi.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.brivinex.albakaraalkochi.extra.STATUS", newStatus.name());
            intent.putExtra("com.brivinex.albakaraalkochi.extra.FILE", fileName);
            broadcastManager.sendBroadcast(intent);
            if (listener != null)
                listener.onStatusChanged(fileName, newStatus);
        }
    };

    /**
     * Gets the size that new caches are created with.
     *
     * @return the size passed to every new cache.
     */
    static int getMaxEntries() {
        // A fixed 1024, used by the field initializer, onCreate and switchCache alike.
        return 1024;
    }

    /**
     * Records "notfound_" plus the name as true in the service's private preferences, which
     * mergeCacheFile checks before asking the loader for that name again. Null or empty names are
     * ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    // apply updates the in-memory preferences at once and writes them to disk in
                    // the background, so a check made right after already sees the flag.
                    editor.apply();
                }
            }
        }
    }

    /**
     * The counter is raised together with startForeground. Each call is meant to be matched by one
     * decrement in a receiver when that download ends. The same notification id is used by the
     * progress updates, so they replace this notification.
     */
    private void startDownloadForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the active map under currentFileName only if something changed since the last
     * successful save. When no file has been chosen, currentFileName is "" and startSaver does
     * nothing.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Saves regardless of pending changes. It is used on a file switch and by SAVE_CACHE without
     * ONLY_IF_CHANGED.
     */
    private void saveCache(String cacheFileName) {
        startSaver(cacheFileName, cache);
    }

    /**
     * Null or empty names and a null map are ignored. A request for the name already being saved
     * returns early, so repeated triggers during one save start only one saver.
     */
    private void startSaver(String cacheFileName, AudioCacheMap map) {
        if (cacheFileName != null && cacheFileName.length() > 0 && map != null) {
            if (cacheFileName.equals(savingFileName))
                return;
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the file name before the saver starts, because the
            // intent carries only the name.
            putCache(cacheFileName, map);
            intent.putExtra("com.brivinex.albakaraalkochi.extra.FILENAME", cacheFileName);
            savingFileName = cacheFileName;
            // Taken before the saver runs, so edits made during the save are newer. Example: the
            // save starts at 2000 and a change comes at 2100; SAVED then sets lastSaveTime to
            // 2000, and 2100 > 2000 keeps the map unsaved.
            saveStartTime = System.currentTimeMillis();
            // ContextCompat.startForegroundService calls startForegroundService on Android O and
            // later and startService before that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Null or empty names and the name already loading are ignored. loadingFileName is set before
     * the loader starts and is cleared by the loader receiver's reply, which lets a later load of
     * the same name start.
     */
    final void startLoader(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            if (cacheFileName.equals(loadingFileName)) {
                return;
            }
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.brivinex.albakaraalkochi.extra.FILENAME", cacheFileName);
            loadingFileName = cacheFileName;
            startService(intent);
            // A load queued in pendingFileName is dropped once that name is actually being loaded,
            // so the saver receivers do not start it a second time.
            if (cacheFileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * A null map removes the name's entry instead of storing it, and null or empty names leave the
     * registry untouched.
     */
    public static void putCache(String file, AudioCacheMap cache) {
        if (file != null && file.length() > 0) {
            if (cacheMap == null) {
                cacheMap = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                if (cache != null) {
                    cacheMap.put(file, cache);
                } else {
                    cacheMap.remove(file);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything was ever registered, or when nothing
     * is stored under the name.
     */
    public static AudioCacheMap getCache(String file) {
        return ((file != null && file.length() > 0 && cacheMap != null) ? cacheMap.get(file) : null);
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set. Its LOADED reply
     * merges the active map into the loaded one, makes that the active map and deletes the file.
     * cacheFileName must not be null, because its length is read first.
     */
    public final void mergeCacheFile(String cacheFileName) {
        if (cacheFileName.length() > 0) {
            boolean isNotFound = false;
            final SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                isNotFound = prefs.getBoolean("notfound_" + cacheFileName, false);
            }
            // The not-found flag is set after a merge reply of FILE_NOT_FOUND and after a merged
            // file is deleted, so those names are not requested again. The current file is skipped
            // because it is the merge target.
            if (!isNotFound && !cacheFileName.equals(currentFileName)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.brivinex.albakaraalkochi.extra.FILENAME", cacheFileName);
                // This extra tells the loader receiver to handle the reply as a merge rather than
                // as a load of the current file.
                intent.putExtra("com.brivinex.albakaraalkochi.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * If no map is registered under the name, a fresh empty map becomes active and the loader
     * starts. Downloads made meanwhile land in that empty map. When LOADED arrives for this name,
     * switchCache runs again with tryMerge true and merges the active map into whatever map is
     * then registered, if that is a different object.
     */
    private void switchCache(String cacheFileName, boolean tryMerge) {
        AudioCacheMap newCache = getCache(cacheFileName);
        if (newCache == null) {
            cache = new AudioCacheMap(getMaxEntries(), deleteListener);
            cache.statusListener = statusListener;
            putCache(cacheFileName, cache);
            startLoader(cacheFileName);
        } else {
            // The reused map may come from the registry or the loader, so both listeners are
            // attached again to get its changes broadcast and stamped.
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            // The outgoing map is merged in only when asked and when it is a different object,
            // since merging a map into itself would do nothing useful.
            if (tryMerge && cache != null && newCache != cache)
                newCache.mergeFrom(cache);
            cache = newCache;
        }
        // Set after the map is chosen, so downloads started from now on are tagged with the new
        // name.
        currentFileName = cacheFileName;
    }

    /**
     * The same name returns at once. When a file was already current, its map stays registered
     * under the old name and is saved, and the switch then happens without a merge so the two
     * files keep separate contents. With no current name the switch merges, so entries made before
     * any file was chosen carry into it. The name must not be null.
     */
    public final void changeCurrentFile(String cacheFileName) {
        if (cacheFileName.length() > 0) {
            if (cache != null) {
                if (cacheFileName.equals(currentFileName))
                    return;
                if (currentFileName != null && currentFileName.length() > 0) {
                    // Keeping the outgoing map in the registry means a later switch back finds it
                    // through getCache and skips reloading.
                    putCache(currentFileName, cache);
                    saveCache(currentFileName);
                    switchCache(cacheFileName, false);
                    return;
                }
            }
            // Reached on the first selection, or when there is no active map, and then the active
            // entries are merged into the selected file's map.
            switchCache(cacheFileName, true);
        }
    }

    /**
     * Both times start at 0, so a fresh service reports no changes until a status change stamps
     * lastActivityTime.
     */
    private boolean hasPendingChanges() {
        return (lastActivityTime > lastSaveTime);
    }

    /**
     * The set ignores a URL that is already present, so the DOWNLOADING reply adding a URL a
     * second time changes nothing.
     */
    private void addPending(String downloadUrl) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(downloadUrl);
    }

    /**
     * Null-safe on both sides: a null set or a null URL reports false.
     */
    final boolean isPending(String downloadUrl) {
        return (pendingDownloads != null && downloadUrl != null && pendingDownloads.contains(downloadUrl));
    }

    /**
     * A plain download: no forced reload, no autoplay and no start intent.
     */
    public final boolean download(String url) {
        return downloadFile(url, false, false, null);
    }

    /**
     * The channel "audio_cache" is created in onCreate on Android O and later. setOnlyAlertOnce
     * keeps the frequent progress updates from alerting again, and setOngoing keeps the
     * notification from being swiped away while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A URL already pending returns true at once, without a second foreground start. Otherwise the
     * foreground notification is raised when the downloader is started, since only then will a
     * receiver lower the counter again. Returns false only when there is no active map, the URL is
     * null or empty, or the network is unavailable.
     */
    public final boolean downloadFile(String url, boolean reloadFromURL, boolean autoplay, PendingIntent startIntent) {
        // Checked before cache is tested, so a pending URL reports true even when no map is
        // active.
        if (isPending(url))
            return true;
        if (cache != null && url != null && url.length() > 0) {
            // The shortcut needs the entry and also its file on disk. An entry whose file has gone
            // falls through and is downloaded again, as does any request with reloadFromURL.
            if (!reloadFromURL && cache.contains(url)) {
                final String path = cache.getLocalPath(url);
                // The entry is set to READY and ALREADY_IN_CACHE is broadcast with the existing
                // path instead of starting a download.
                if (new File(path).exists()) {
                    cache.setStatus(url, CacheItem.Status.READY);
                    broadcastAlreadyInCache(url, path);
                    return true;
                }
            }
            // Without a network nothing is queued and the method returns false.
            if (NetworkCheck.isNetworkAvailable()) {
                // Setting QUEUED goes through statusListener, so it broadcasts STATUS_CHANGE and
                // marks the map unsaved before the downloader starts.
                cache.setStatus(url, CacheItem.Status.QUEUED);
                // mkdirs does nothing harmful when the directory already exists, and its result is
                // not checked.
                new File(cache.getDirectory()).mkdirs();
                final String tempFilePath = cache.getTempPath(url);
                // getLocalPath for TO_PATH is read after this setPath, so the downloader receives
                // the path that was just stored for the entry.
                cache.setPath(url, tempFilePath);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.brivinex.albakaraalkochi.extra.FROM_URI", url);
                intent.putExtra("com.brivinex.albakaraalkochi.extra.TO_PATH", cache.getLocalPath(url));
                intent.putExtra("com.brivinex.albakaraalkochi.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.brivinex.albakaraalkochi.extra.AUTOPLAY", autoplay);
                // The downloader echoes this name back in its broadcasts, which is how
                // FileDownloaderReceiver tells a result for the active file from one for a file
                // switched away from.
                intent.putExtra("com.brivinex.albakaraalkochi.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.brivinex.albakaraalkochi.extra.TIMESTAMP", System.currentTimeMillis());
                if (startIntent != null) {
                    intent.putExtra("com.brivinex.albakaraalkochi.extra.AUTOPLAY_INTENT", startIntent);
                }
                // OVERWRITE mirrors reloadFromURL, so a forced reload is also sent to the
                // downloader.
                intent.putExtra("com.brivinex.albakaraalkochi.extra.OVERWRITE", reloadFromURL);

                final ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.brivinex.albakaraalkochi.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                // Clearing the content text stops the reused builder from showing the file name
                // left by an earlier progress update.
                Notification parentNotification = getNotificationBuilder().setContentText("").build();
                // The counter is raised and the foreground is entered before the downloader
                // starts, so a quick reply cannot lower the count below this download.
                startDownloadForeground(parentNotification);
                startService(intent);
                // Marking the URL pending makes further requests for it return true at once until
                // a reply removes it.
                addPending(url);
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING entries get a CANCEL request. The entry's status changes later,
     * when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String url) {
        if (cache != null && url != null && url.length() > 0) {
            final CacheItem.Status status = cache.getStatus(url);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                final Intent cancelIntent = new Intent("com.brivinex.albakaraalkochi.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.brivinex.albakaraalkochi.extra.FROM_URI", url);
                cancelIntent.putExtra("com.brivinex.albakaraalkochi.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.brivinex.albakaraalkochi.extra.AUDIO_CACHE_FILENAME", currentFileName);
                // CANCEL is sent as an action on the downloader service, with the URL, a timestamp
                // and the current cache name.
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true once an active map has the URL and the network is available, even though the
     * file deletion finishes later; its outcome arrives as a DELETED or ERROR broadcast. With no
     * network, or no entry, nothing happens and the method returns false.
     */
    public final boolean deleteCache(final String url) {
        if (cache != null && url != null && url.length() > 0 && NetworkCheck.isNetworkAvailable() && cache.contains(url)) {
            final String path = cache.getLocalPath(url);
            // An entry with a null or empty path is left unchanged, yet the method still returns
            // true.
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleteResult(boolean ok) {
                            if (ok) {
                                cache.setFlag(url, false);
                                cache.setStatus(url, CacheItem.Status.READY);
                                broadcastDeleted(url, path);
                            } else {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    })).execute(path);
                } else {
                    // When the file is already gone, the entry is reset at once and no DELETED
                    // broadcast is sent.
                    cache.setFlag(url, false);
                    cache.setStatus(url, CacheItem.Status.READY);
                }
            }
            // Reached whenever the entry exists and the network is up, whatever the path check
            // above found.
            return true;
        }
        return false;
    }

    /**
     * The accessors below delegate to the active map. cache becomes null only in onDestroy, and
     * from then on they return "", CacheItem.empty() or false, and the setters do nothing.
     */
    public final String getCacheDirectory() {
        return ((cache != null) ? cache.getDirectory() : "");
    }

    public final CacheItem getCacheItem(String fromUrl) {
        return ((cache != null) ? cache.getEntry(fromUrl) : CacheItem.empty());
    }

    public final boolean isDownloaded(String fromUrl) {
        return ((cache != null) && cache.isDownloaded(fromUrl));
    }

    public final boolean hasCacheEntry(String fromUrl) {
        return (cache != null && cache.contains(fromUrl));
    }

    /**
     * The setters go through the active map, so status changes among them reach statusListener and
     * mark the map unsaved.
     */
    public final void setEntryFlag(String fromUrl, boolean isDownloaded) {
        if (cache != null)
            cache.setFlag(fromUrl, isDownloaded);
    }

    public final void setEntryProgress(String fromUrl, int progress) {
        if (cache != null)
            cache.setProgress(fromUrl, progress);
    }

    public final void setEntryStatus(String fromUrl, CacheItem.Status status) {
        if (cache != null)
            cache.setStatus(fromUrl, status);
    }

    public final void setEntryProgressStatus(String fromUrl, int progress, CacheItem.Status status) {
        if (cache != null)
            cache.setProgressStatus(fromUrl, progress, status);
    }

    public final String getLocalPath(String fromUrl) {
        return ((cache != null) ? cache.getLocalPath(fromUrl) : "");
    }

    public final String getFileName(String fromUrl) {
        return ((cache != null) ? cache.getFileName(fromUrl) : "");
    }

    /**
     * Bound clients get this instance through the LocalBinder and call its public methods
     * directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return (new LocalBinder<AudioCacheService>(AudioCacheService.this));
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        // NetworkCheck is initialised here because downloadFile and deleteCache ask it for network
        // state.
        super.onCreate();
        NetworkCheck.init(getApplicationContext());
        // The cache directory is set through a static call, so every map, including ones created
        // later, writes under the app cache's "audio" folder.
        AudioCacheMap.setDirectory(new File(getCacheDir(), "audio").getPath());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. This one has low importance,
        // stays hidden on the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already built a map; it is replaced here only if it is null or is
        // AudioCacheMap.EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getMaxEntries(), deleteListener);
        }
        // statusListener is declared after cache, so it is still null when the field initializer
        // builds the map and must be attached here.
        cache.statusListener = statusListener;

        // The downloader receiver listens for five outcomes: DOWNLOADED, DOWNLOADING, PROGRESS,
        // CANCELLED and ERROR, all with the default category.
        if (downloaderReceiver == null) {
            final IntentFilter downloaderFilter = new IntentFilter("com.brivinex.albakaraalkochi.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.brivinex.albakaraalkochi.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.brivinex.albakaraalkochi.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.brivinex.albakaraalkochi.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.brivinex.albakaraalkochi.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.brivinex.albakaraalkochi.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.brivinex.albakaraalkochi.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.brivinex.albakaraalkochi.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // No save is in flight when the service is created.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.brivinex.albakaraalkochi.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.brivinex.albakaraalkochi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.brivinex.albakaraalkochi.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.brivinex.albakaraalkochi.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // No load is in flight when the service is created.
                loadingFileName = "";
            }
        }

        // The updater's replies report on downloads recorded into cache files other than the
        // current one.
        if (updaterReceiver == null) {
            final IntentFilter updaterFilter = new IntentFilter("com.brivinex.albakaraalkochi.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.brivinex.albakaraalkochi.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.brivinex.albakaraalkochi.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action are read without null checks, so every start must supply an
        // intent with an action. START and SET_ITEM perform no work beyond starting the service.
        final String action = intent.getAction();
        if (action.equals("com.brivinex.albakaraalkochi.AudioCache.action.START")) {
        } else if (action.equals("com.brivinex.albakaraalkochi.AudioCache.action.SAVE_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.brivinex.albakaraalkochi.extra.FILENAME");
            // An empty FILENAME falls back to the current file. If both are empty, startSaver
            // ignores the call.
            if ((cacheFileName == null || cacheFileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                cacheFileName = currentFileName;
            // Example: with ONLY_IF_CHANGED true, lastActivityTime 1500 and lastSaveTime 2000, no
            // save starts; without the extra, the save always runs.
            if (!intent.getBooleanExtra("com.brivinex.albakaraalkochi.extra.ONLY_IF_CHANGED", false) || hasPendingChanges())
                saveCache(cacheFileName);
        } else if (action.equals("com.brivinex.albakaraalkochi.AudioCache.action.LOAD_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.brivinex.albakaraalkochi.extra.FILENAME");
            if ((cacheFileName == null || cacheFileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                cacheFileName = currentFileName;
            startLoader(cacheFileName);
        } else if (action.equals("com.brivinex.albakaraalkochi.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.brivinex.albakaraalkochi.AudioCache.action.DOWNLOAD")) {
            // The extras map one to one onto downloadFile's parameters, and its boolean result is
            // discarded.
            downloadFile(intent.getStringExtra("com.brivinex.albakaraalkochi.extra.FROM_URI"),
                    intent.getBooleanExtra("com.brivinex.albakaraalkochi.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.brivinex.albakaraalkochi.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.brivinex.albakaraalkochi.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.brivinex.albakaraalkochi.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.brivinex.albakaraalkochi.extra.FROM_URI"));
        }
        // START_NOT_STICKY means Android does not recreate the service after killing it unless new
        // start requests are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no reply can touch state after cache is cleared
        // below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save must start before cache is cleared, because saveIfChanged reads the active map
        // and registers it for the saver.
        saveIfChanged();
        if (cache != null) {
            // The map stays in the static registry after the service dies, so its listeners are
            // detached to stop it calling back into this destroyed instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each broadcast below is local, carries CATEGORY_DEFAULT like the filters registered here,
     * and uses the FROM_URI, TO_PATH and FILENAME extras that the receivers in this file also
     * read.
     */
    final void broadcastDownloaded(String url, String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.brivinex.albakaraalkochi.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivinex.albakaraalkochi.extra.FROM_URI", url);
        intent.putExtra("com.brivinex.albakaraalkochi.extra.TO_PATH", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by downloadFile when a request is served from a file already on disk.
     */
    private void broadcastAlreadyInCache(String url, String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.brivinex.albakaraalkochi.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivinex.albakaraalkochi.extra.FROM_URI", url);
        intent.putExtra("com.brivinex.albakaraalkochi.extra.TO_PATH", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load of the current file and after a merge, naming the file that was read.
     */
    final void broadcastLoaded(String cacheFileName) {
        final Intent intent = new Intent();
        intent.setAction("com.brivinex.albakaraalkochi.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivinex.albakaraalkochi.extra.FILENAME", cacheFileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a load or save reply reports that the work was cancelled.
     */
    final void broadcastCancelled(String cacheFileName) {
        final Intent intent = new Intent();
        intent.setAction("com.brivinex.albakaraalkochi.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivinex.albakaraalkochi.extra.FILENAME", cacheFileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by the map's delete listener and by deleteCache once a file is removed.
     */
    final void broadcastDeleted(String url, String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.brivinex.albakaraalkochi.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivinex.albakaraalkochi.extra.FROM_URI", url);
        intent.putExtra("com.brivinex.albakaraalkochi.extra.TO_PATH", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE extra and no message, used for load and save failures and
     * for download errors without text.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.brivinex.albakaraalkochi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivinex.albakaraalkochi.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra here carries the URL, not a file path.
     */
    final void broadcastErrorMessage(String url, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.brivinex.albakaraalkochi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivinex.albakaraalkochi.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.brivinex.albakaraalkochi.extra.FILE", url);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Turns downloader broadcasts into status changes on the active map. A reply is applied when
     * it is tagged with the current file name, or when the active map already reports that URL as
     * downloaded. Each finished, cancelled or failed download lowers activeDownloads once.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String cacheFileName = intent.getStringExtra("com.brivinex.albakaraalkochi.extra.AUDIO_CACHE_FILENAME");
            // true when the download was started for the cache that is currently active
            final boolean isCurrent = (cacheFileName != null && cacheFileName.equals(currentFileName));
            // Only one action arrives per broadcast, so this separate if and the else-if chain
            // below never both act.
            if ("com.brivinex.albakaraalkochi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String url = intent.getStringExtra("com.brivinex.albakaraalkochi.extra.FROM_URI");
                // Besides setting DOWNLOADING, the URL is added to the pending set, so a later
                // downloadFile for it returns at once.
                if (url != null && url.length() > 0 && (isCurrent || cache.isDownloaded(url))) {
                    final String fileName = intent.getStringExtra("com.brivinex.albakaraalkochi.extra.TO_PATH");
                    cache.setStatus(url, CacheItem.Status.DOWNLOADING);
                    addPending(url);
                    final Intent outIntent = new Intent();
                    outIntent.setAction("com.brivinex.albakaraalkochi.AudioCache.broadcast.DOWNLOADING");
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra("com.brivinex.albakaraalkochi.extra.FROM_URI", url);
                    outIntent.putExtra("com.brivinex.albakaraalkochi.extra.TO_PATH", fileName);
                    broadcastManager.sendBroadcast(outIntent);
                }
            }
            if ("com.brivinex.albakaraalkochi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String url = intent.getStringExtra("com.brivinex.albakaraalkochi.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // Both this block and the one after it can run for one broadcast: a result for
                    // another cache file whose URL the active map already has as downloaded
                    // updates the active map and is also sent to the updater.
                    if (isCurrent || cache.isDownloaded(url)) {
                        final String fileName = intent.getStringExtra("com.brivinex.albakaraalkochi.extra.TO_PATH");
                        cache.setFlag(url, true);
                        cache.setStatus(url, CacheItem.Status.DOWNLOADED);
                        // Autoplay fires only after the file is flagged downloaded. A start intent
                        // that has been cancelled is skipped silently.
                        if (intent.getBooleanExtra("com.brivinex.albakaraalkochi.extra.AUTOPLAY", false)) {
                            final PendingIntent startIntent = intent.getParcelableExtra("com.brivinex.albakaraalkochi.extra.AUTOPLAY_INTENT");
                            if (startIntent != null) {
                                try {
                                    startIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Decided before the removal below, because isPending reads the set that
                        // is about to lose this URL.
                        final boolean decrement = (isCurrent || isPending(url));
                        if (pendingDownloads != null) {
                            // Removal happens even when no decrement is due, so a stray entry
                            // cannot keep the URL looking pending.
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(url, fileName);
                        if (decrement) {
                            activeDownloads--;
                            // Example: with one download running the count drops from 1 to 0, any
                            // unsaved map is saved, and stopForeground(true) removes the
                            // notification. A count already at 0 is held at 0.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrent) {
                        // the download belongs to another cache file, so let the updater record it there
                        final String fileName = intent.getStringExtra("com.brivinex.albakaraalkochi.extra.TO_PATH");
                        // The updater needs the source file name, the URL and the path, so a reply
                        // missing any of them is dropped.
                        if (cacheFileName != null && cacheFileName.length() > 0 && url != null && url.length() > 0 && fileName != null && fileName.length() > 0) {
                            Intent updaterIntent = new Intent("com.brivinex.albakaraalkochi.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.brivinex.albakaraalkochi.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.brivinex.albakaraalkochi.extra.KEY", url);
                            updaterIntent.putExtra("com.brivinex.albakaraalkochi.extra.PATH", fileName);
                            // ContextCompat.startForegroundService is used here, as in startSaver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.brivinex.albakaraalkochi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only updates the notification; the entry's status and the count do not
                // change.
                final String url = intent.getStringExtra("com.brivinex.albakaraalkochi.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || cache.isDownloaded(url))) {
                    final long transferred = intent.getLongExtra("com.brivinex.albakaraalkochi.extra.PROGRESS_BYTES", 0L);
                    final long total = intent.getLongExtra("com.brivinex.albakaraalkochi.extra.TOTAL_BYTES", 0L);
                    final String fileName = intent.getStringExtra("com.brivinex.albakaraalkochi.extra.TO_PATH");
                    // Shows the part after the last '/', or failing that the last '\\'. Example:
                    // "/cache/audio/a1.mp3" becomes "a1.mp3". A name without separators is shown
                    // whole, and a null name shows "".
                    String progressText = "";
                    if (fileName != null) {
                        int pos = fileName.lastIndexOf('/');
                        if (pos < 0) pos = fileName.lastIndexOf('\\');
                        if (pos >= 0) {
                            progressText = fileName.substring(pos + 1);
                        } else {
                            progressText = fileName;
                        }
                    }
                    final Notification notification = getNotificationBuilder()
                            .setContentText(progressText)
                            .setProgress((int) total, (int) transferred, false)
                            .build();
                    // Reusing the foreground notification's id replaces it in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.brivinex.albakaraalkochi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("com.brivinex.albakaraalkochi.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || cache.isDownloaded(url))) {
                    // CANCELLED is recorded on the entry even when no decrement is due.
                    cache.setStatus(url, CacheItem.Status.CANCELLED);
                    // Unlike DOWNLOADED, the URL is removed from the pending set only when a
                    // decrement is due.
                    final boolean decrement = (isCurrent || isPending(url));
                    if (decrement) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.brivinex.albakaraalkochi.FileDownloader.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("com.brivinex.albakaraalkochi.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || cache.isDownloaded(url))) {
                    // A non-empty downloader message is forwarded with the URL; otherwise the
                    // generic error broadcast is sent.
                    cache.setStatus(url, CacheItem.Status.ERROR);
                    final String errorMessage = intent.getStringExtra("com.brivinex.albakaraalkochi.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent outIntent = new Intent();
                        outIntent.setAction("com.brivinex.albakaraalkochi.AudioCache.broadcast.ERROR");
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra("com.brivinex.albakaraalkochi.extra.ERROR_MESSAGE", errorMessage);
                        outIntent.putExtra("com.brivinex.albakaraalkochi.extra.FILE", url);
                        broadcastManager.sendBroadcast(outIntent);
                    } else
                        broadcastError();
                    // The same bookkeeping as CANCELLED: the URL is unmarked and the count is
                    // lowered only for current-file or pending downloads.
                    final boolean decrement = (isCurrent || isPending(url));
                    if (decrement) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the updater for downloads recorded into a cache file other than the
     * current one. The active map is not touched here; only URLs still pending lower the download
     * count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // SAVED always broadcasts DOWNLOADED for the URL, and it first fires the autoplay
            // intent if one was asked for.
            if ("com.brivinex.albakaraalkochi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String url = intent.getStringExtra("com.brivinex.albakaraalkochi.extra.KEY");
                if (url != null && url.length() > 0) {
                    final String fileName = intent.getStringExtra("com.brivinex.albakaraalkochi.extra.PATH");
                    if (intent.getBooleanExtra("com.brivinex.albakaraalkochi.extra.AUTOPLAY", false)) {
                        final PendingIntent startIntent = intent.getParcelableExtra("com.brivinex.albakaraalkochi.extra.AUTOPLAY_INTENT");
                        if (startIntent != null) {
                            try {
                                startIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // Only a pending URL still holds a count. Otherwise the count was already
                    // lowered, or was never raised here, so only the broadcast goes out.
                    if (isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(url, fileName);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else
                        broadcastDownloaded(url, fileName);
                }
            } else if ("com.brivinex.albakaraalkochi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("com.brivinex.albakaraalkochi.extra.KEY");
                if (url != null && url.length() > 0) {
                    // A cancelled or failed update sends no broadcast of its own; it only releases
                    // the pending mark and the count.
                    if (isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.brivinex.albakaraalkochi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Handled exactly like CANCELLED.
                final String url = intent.getStringExtra("com.brivinex.albakaraalkochi.extra.KEY");
                if (url != null && url.length() > 0) {
                    if (isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies both for merges requested by mergeCacheFile and for loads of the
     * current file. Replies for a name no longer current or loading only clear loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.brivinex.albakaraalkochi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String cacheFileName = intent.getStringExtra("com.brivinex.albakaraalkochi.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.length() > 0) {
                    // A merge reply for the current file, or one whose map was not registered,
                    // changes nothing and sends no broadcast.
                    if (intent.getBooleanExtra("com.brivinex.albakaraalkochi.extra.MERGE_AND_DELETE", false)) {
                        boolean fileDeleted = false;
                        if (cacheFileName != null && cacheFileName.length() > 0 && !cacheFileName.equals(currentFileName)) {
                            final AudioCacheMap newCache = getCache(cacheFileName);
                            if (newCache != null) {
                                newCache.deleteListener = deleteListener;
                                newCache.statusListener = statusListener;
                                // The active entries are merged into the loaded map, which then
                                // replaces the active one.
                                if (newCache != cache && cache != null)
                                    newCache.mergeFrom(cache);
                                cache = newCache;
                                // The merged map is registered under the current file name, not
                                // the source name, so the next save writes it into the current
                                // file.
                                putCache(currentFileName, cache);
                                // The source file is looked up in the app's private files
                                // directory, and its deletion result is ignored.
                                final File cacheFile = getFileStreamPath(cacheFileName);
                                String filePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleteResult(boolean ok) {
                                        }
                                    });
                                    deleteTask.execute(filePath);
                                }
                                // Flagging the source and dropping it from the registry stops
                                // mergeCacheFile from requesting that file again.
                                markNotFound(AudioCacheService.this, cacheFileName);
                                if (cacheFileName != null && cacheFileName.length() > 0 && cacheMap != null) {
                                    cacheMap.remove(cacheFileName);
                                }
                                fileDeleted = true;
                            }
                        }
                        if (fileDeleted) {
                            // Stamping activity marks the merged map unsaved, so a later
                            // saveIfChanged or ONLY_IF_CHANGED save writes it.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(cacheFileName);
                        }
                    } else if (cacheFileName.equals(currentFileName)) {
                        // Adopts the loaded map and merges into it whatever was recorded while the
                        // load ran.
                        switchCache(cacheFileName, true);
                        if (cacheFileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(cacheFileName);
                        // Cleared last, so the name counts as loading until the adopted map is
                        // announced.
                        loadingFileName = "";
                    } else if (cacheFileName.equals(loadingFileName)) {
                        // The loader has replied, so a later load of this name may start.
                        loadingFileName = "";
                    }
                }
            } else if ("com.brivinex.albakaraalkochi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancel for a load no longer in flight is ignored.
                final String cacheFileName = intent.getStringExtra("com.brivinex.albakaraalkochi.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    broadcastCancelled(cacheFileName);
                    loadingFileName = "";
                }
            } else if ("com.brivinex.albakaraalkochi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String cacheFileName = intent.getStringExtra("com.brivinex.albakaraalkochi.extra.FILENAME");
                // A missing merge source is flagged so it is not requested again. A missing
                // current file sends the generic error.
                if (intent.getBooleanExtra("com.brivinex.albakaraalkochi.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, cacheFileName);
                } else if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.brivinex.albakaraalkochi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String cacheFileName = intent.getStringExtra("com.brivinex.albakaraalkochi.extra.FILENAME");
                // Merge failures are ignored; only a failed load that is still in flight reports
                // an error and clears the name.
                if (!intent.getBooleanExtra("com.brivinex.albakaraalkochi.extra.MERGE_AND_DELETE", false)) {
                    if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Replies count only for the name currently being saved. Only SAVED advances lastSaveTime, to
     * the time its save started, and all three outcomes clear savingFileName so the next save can
     * start.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.brivinex.albakaraalkochi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String cacheFileName = intent.getStringExtra("com.brivinex.albakaraalkochi.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    lastSaveTime = saveStartTime;
                    final Intent outIntent = new Intent();
                    outIntent.setAction("com.brivinex.albakaraalkochi.AudioCache.broadcast.SAVED");
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra("com.brivinex.albakaraalkochi.extra.FILENAME", cacheFileName);
                    broadcastManager.sendBroadcast(outIntent);
                    savingFileName = "";
                    // A non-empty pendingFileName is loaded once the save ends, whether it
                    // succeeded, was cancelled or failed.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.brivinex.albakaraalkochi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Cancellation does not move lastSaveTime, so the map stays unsaved.
                final String cacheFileName = intent.getStringExtra("com.brivinex.albakaraalkochi.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    broadcastCancelled(cacheFileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.brivinex.albakaraalkochi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save also leaves lastSaveTime alone, so the next saveIfChanged tries
                // again.
                final String cacheFileName = intent.getStringExtra("com.brivinex.albakaraalkochi.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
}
