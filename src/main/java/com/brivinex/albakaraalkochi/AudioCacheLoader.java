package com.brivinex.albakaraalkochi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME, registers the map under that name with
 * AudioCacheService.putCache and then replies LOADED; a missing file gives FILE_NOT_FOUND and an
 * unreadable one ERROR. Every reply carries FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.brivinex.albakaraalkochi.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        try {
            AudioCacheService.putCache(fileName, AudioCacheMap.load(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException ex) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException ex) {
            result = "ERROR";
        }
        final Intent reply = new Intent("com.brivinex.albakaraalkochi.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", fileName);
        reply.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
