/*
 * Records a finished download on the worker thread. It takes the index named by
 * AUDIO_CACHE_FILENAME from AudioCacheService, else reads it from disk, else starts an empty one.
 * It then marks KEY as downloaded at PATH, writes the index back and broadcasts the result. The
 * reply copies all request extras, so the receiver gets KEY and PATH back with it.
 */
package com.mivorio.dev452380.app468571;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache index AUDIO_CACHE_FILENAME (the
 * registered one, else the file), saves that index and answers SAVED or ERROR with the request's
 * extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.findCache(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing index file is not an error: the first download starts a new index
                    // with the default capacity. Any other read failure still ends in ERROR.
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // The path comes first, then the flag, then the status, so a statusCallback on a
            // registered map already finds the path and flag set when it is told DOWNLOADED.
            cache.setPath(key, path);
            cache.setHasFile(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheMap.write(this, fileName, cache);
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.mivorio.dev452380.app468571.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
