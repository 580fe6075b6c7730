package com.mivorio.dev452380.app468571;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index file into a new AudioCacheMap, registers it with AudioCacheService under
 * the file's name and answers LOADED, FILE_NOT_FOUND or ERROR. Every answer carries FILENAME and
 * echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(fileName, AudioCacheMap.read(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.mivorio.dev452380.app468571.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev452380.app468571.extra.FILENAME", fileName);
        reply.putExtra("com.mivorio.dev452380.app468571.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev452380.app468571.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
