package com.mivorio.dev452380.app468571;

/** Something that loads items in the background and reports their cache state (AudioCacheService). */
public interface PendingLoader {
    interface StatusCallback {
        void onStatusChanged(String url, CacheItem.CacheState state);
    }
}
