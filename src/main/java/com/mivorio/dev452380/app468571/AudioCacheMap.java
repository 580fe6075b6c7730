/*
 * Keeps an insertion-ordered index from track URL to CacheItem, bounded by capacity and locked on
 * the map itself. Every setter goes through obtain, which adds a missing entry through put; put
 * evicts the oldest entry once the size passes capacity and deletes that entry's cached file. read
 * and write store the whole index as a count followed by each entry's fields in one fixed order.
 * merge and write copy the entries under the lock before working on them.
 */
package com.mivorio.dev452380.app468571;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's index: one CacheItem per track URL, at most capacity entries. The oldest
 * entry is evicted beyond that, and its file deleted. Setters create a missing entry; a status
 * change is reported to statusCallback.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleted(String url, String path, boolean success);
    }

    /**
     * With capacity 0, any setter on EMPTY adds an entry that put evicts at once, so EMPTY stays
     * empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The folder downloads go to, set by AudioCacheService. */
    static String folder = "";

    public PendingLoader.StatusCallback statusCallback;
    public DeleteCallback deleteCallback;
    private final int capacity;
    /**
     * Insertion order: putting an existing key again keeps its place, so eviction goes by first
     * insertion, not by last use.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /** Never null: CacheItem.empty() for an unknown URL. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    public synchronized boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    /** A known URL gives its stored path, an absolute path stays, a bare file name is in the folder. */
    public synchronized String getPath(String key) {
        // A known key without a path falls through to the same rules. Example: with folder "/c",
        // key "a.mp3" gives "/c/a.mp3", "/x/a.mp3" is returned as is, and null gives null.
        CacheItem item = items.get(key);
        if (item != null && item.path != null) {
            return item.path;
        }
        if (key == null || key.startsWith("/")) {
            return key;
        }
        return new File(getFolder(), key).getPath();
    }

    public synchronized void setPath(String uri, String path) {
        CacheItem item = obtain(uri);
        item.path = path;
        item.fileName = new File(path).getName();
    }

    public synchronized String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    public String getFolder() {
        return folder;
    }

    /** A file in the folder named after the URL, made unique by the URL's hash. */
    public String createPath(String uri) {
        // toHexString reads a negative hash as unsigned, so the prefix is always hex digits. Two
        // URLs whose guessed names match still differ by prefix unless their hashes collide.
        String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        return new File(getFolder(), name).getPath();
    }

    public void setStatus(String uri, CacheItem.CacheState state) {
        // The callback is chosen under the lock and called outside it, so a listener may call back
        // into the map. It fires only on a real change; a new entry starts at NONE, so setting
        // NONE on an unknown URL reports nothing.
        PendingLoader.StatusCallback callback = null;
        synchronized (this) {
            CacheItem item = obtain(uri);
            if (item.state != state) {
                item.state = state;
                callback = statusCallback;
            }
        }
        if (callback != null) {
            callback.onStatusChanged(uri, state);
        }
    }

    public synchronized void setValue(String uri, int value) {
        obtain(uri).value = value;
    }

    /**
     * These are two separately locked steps, so another thread can see the new value with the old
     * state in between.
     */
    public void setValueAndStatus(String uri, int value, CacheItem.CacheState state) {
        setValue(uri, value);
        setStatus(uri, state);
    }

    public synchronized void setHasFile(String uri, boolean hasFile) {
        obtain(uri).cached = hasFile;
    }

    /** Copies the other map's entries into this one. */
    public void merge(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        // The other map is copied under its own lock and this one is filled under its own lock, so
        // the two monitors are never held together. The same CacheItem objects end up in both
        // maps. Each put may evict, so merging in many entries can drop the oldest ones and delete
        // their cached files.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.state = CacheItem.CacheState.NONE;
            put(uri, item);
        }
        return item;
    }

    /**
     * At most one entry goes per put, which keeps the size at capacity. Replacing an existing key
     * leaves the size and the order unchanged.
     */
    private void put(String uri, CacheItem item) {
        items.put(uri, item);
        if (items.size() > capacity) {
            String eldest = items.keySet().iterator().next();
            CacheItem evicted = items.remove(eldest);
            if (evicted.cached && evicted.path != null) {
                boolean success = new File(evicted.path).delete();
                if (deleteCallback != null) {
                    deleteCallback.onDeleted(eldest, evicted.path, success);
                }
            }
        }
    }

    /** Reads an index written by write() from the app's private files. */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // Entries go straight into items and bypass put. A file with more entries than capacity
        // therefore loads them all, and eviction starts only at the next setter. An empty path
        // string comes back as null, and an unknown state name makes valueOf throw.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(context.openFileInput(fileName))) {
            for (int count = in.readInt(); count > 0; count--) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                String path = in.readUTF();
                item.path = path.length() > 0 ? path : null;
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.value = in.readInt();
                map.items.put(uri, item);
            }
        }
        return map;
    }

    /** Writes the index to the app's private files under fileName. */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        synchronized (map) {
            entries = new ArrayList<>(map.items.entrySet());
        }
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path != null ? item.path : "");
                out.writeUTF(item.fileName != null ? item.fileName : "");
                out.writeBoolean(item.cached);
                out.writeUTF(item.state.name());
                out.writeInt(item.value);
            }
        }
    }
}
