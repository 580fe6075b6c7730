/*
 * Saves one registered cache index on the IntentService worker thread. It looks the map up by
 * FILENAME in AudioCacheService, writes it with AudioCacheMap.write and replies with a local
 * broadcast whose action ends in SAVED or ERROR. onCreate puts the service in the foreground under
 * the audio_cache channel, and onDestroy removes that notification.
 */
package com.mivorio.dev452380.app468571;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered with AudioCacheService under FILENAME to that private file and
 * answers SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.findCache(fileName);
        String result = "SAVED";
        try {
            // A missing cache is turned into an IOException so that it takes the same ERROR reply
            // as a failed write.
            if (cache == null) {
                throw new IOException("No cache " + fileName);
            }
            AudioCacheMap.write(this, fileName, cache);
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.mivorio.dev452380.app468571.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev452380.app468571.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
