package com.mivorio.dev452380.app468571;

/** One entry of the download cache, keyed by the track's URL. */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, ERROR, CANCELLED
    }

    public CacheState state = CacheState.NONE;
    /** The cached file's name (or path) as given to AudioCacheService.getItemPath. */
    public String fileName;
    /** The cached file's full path. */
    public String path;
    /** True while the cache holds the file for offline use. */
    public boolean cached;
    /** The saved playback position in ms. */
    public int value;

    /** A placeholder for an unknown URL: state NONE, no file. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
