package com.brivinex.albakaraalkochi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: marks KEY as
 * downloaded at PATH in the cache AUDIO_CACHE_FILENAME and writes that file back. A map
 * registered under the name is updated and written, so the registry and the file agree;
 * otherwise the file is read. Replies SAVED, or ERROR if the file cannot be read or written, with
 * every extra it was given. It is started with startForegroundService, so it runs in the
 * foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.brivinex.albakaraalkochi.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_download_notification, AudioCacheSaver.notification(this));
        final String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final String url = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null)
                map = AudioCacheMap.load(this, fileName);
            map.setPath(url, intent.getStringExtra(EXTRA + "PATH"));
            map.setFlag(url, true);
            map.setStatus(url, CacheItem.Status.DOWNLOADED);
            map.save(this, fileName);
        } catch (IOException | IllegalArgumentException ex) {
            result = "ERROR";
        }
        final Intent reply = new Intent("com.brivinex.albakaraalkochi.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        stopForeground(true);
    }
}
