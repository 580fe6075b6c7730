/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. Loading goes through loadPlaylist and a Playlist.PlaylistFile, expanding builds a new
 * playlist from string-array resources with a Playlist.PlaylistBuilder, and saving writes through
 * another PlaylistFile. Each step records its PlaylistStatus both in a field and in private
 * SharedPreferences, so the static isLoading, isSaving and isExpanding checks can read it without
 * a running instance. A cancel intent is handled in onStartCommand on the main thread, which flags
 * the loader and builder the worker is using.
 */
package com.mivorio.dev452380.app468571;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio63188_PlaylistManager extends IntentService {
    /**
     * Last status set by setStatus. broadcastError and the not-loaded broadcast read it, so it
     * must be set before broadcasting. It is volatile because onDestroy reads it on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * PlaylistFile in use for the current load or save. It is replaced on each loadPlaylist or
     * savePlaylist call, and a cancel intent or onDestroy on the main thread can mark it
     * CANCELLED.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Builder of the expansion in progress, kept in a field so the main thread can cancel it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel intent and never reset, so later load and expand requests on this
     * instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the most recent loaded or expanded playlist outlives the service instance. It is
     * replaced just before the loaded or expanded broadcast goes out, and it is what ACTION_SAVE
     * saves.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcaster;

    /**
     * Also names the SharedPreferences file that holds the status (without the trailing dot), and
     * getActionPrefix returns it so receivers can match the broadcast actions that start with it.
     */
    private static final String PACKAGE_PREFIX = "com.mivorio.dev452380.app468571.Audio63188.PlaylistManager.";
    private static final String STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev452380.app468571.Audio63188.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev452380.app468571.Audio63188.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev452380.app468571.Audio63188.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev452380.app468571.Audio63188.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev452380.app468571.Audio63188.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev452380.app468571.Audio63188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev452380.app468571.Audio63188.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev452380.app468571.Audio63188.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev452380.app468571.Audio63188.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev452380.app468571.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev452380.app468571.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev452380.app468571.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev452380.app468571.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev452380.app468571.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev452380.app468571.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev452380.app468571.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev452380.app468571.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Used when a load intent carries no max-age extra: 86400000 ms is 24 hours.
     */
    private static final long DEFAULT_MAX_AGE = 86400000L;

    /**
     * A max age of 0 disables the freshness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio63188_PlaylistManager.class)
            .putExtra(EXTRA_FILENAME, filename)
            .putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * True for SAVING and also for EXPANDING; isLoading likewise treats EXPANDING as loading.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the preferences hold no status yet. Otherwise the name written by
     * storeStatus is turned back into the enum with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same file name storeStatus uses: PACKAGE_PREFIX minus its final dot.
        SharedPreferences prefs = context.getSharedPreferences(PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length()-1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return PACKAGE_PREFIX;
    }
    
    public Audio63188_PlaylistManager() {
        super("Audio63188_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker thread is still busy with an earlier request, not after it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // super.onStartCommand below still queues the cancel intent, and onHandleIntent
                // has nothing to do for it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader in SAVING status is left to finish. Only a running or pending load is marked
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))  {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than DEFAULT_MAX_AGE are rejected as stale.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked first, so a playlist that did load is discarded with
                    // CANCELLED_LOADING if a cancel arrived meanwhile.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // On success the status stays FRESH as set by loadPlaylist. AudioService
                        // is told before broadcastPlaylistLoaded stores the playlist in
                        // loadedPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // Stale, missing or unreadable files land here. The extra carries the
                        // status loadPlaylist left, such as STALE or NOT_FOUND.
                        Intent bcIntent = new Intent()
                                .setAction(BROADCAST_PLAYLIST_NOT_LOADED)
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra(EXTRA_STATUS, status.name())
                                .putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(bcIntent);
                    }
                } else {
                    // A null or empty filename is rejected before any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist stored by an earlier load or expansion. With
                // none, the request fails with ERROR_EXPANDING and no filename or id.
                Playlist originalPlaylist = getLoadedPlaylist();
                if (originalPlaylist != null) {
                    String id = originalPlaylist.id;
                    // All four array IDs must be supplied; a missing extra gives 0, which
                    // getStringArray cannot resolve.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    } else if (originalPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new playlist keeps the original id and name; only the tracks
                            // come from the resource arrays.
                            expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descsResID);
                                String[] types = res.getStringArray(typesResID);
                                // Carry the original playlist's properties over to the expanded one
                                Playlist.PlaylistBuilder builder = expander;
                                builder.creator = originalPlaylist.creator;
                                builder.info = originalPlaylist.info;
                                builder.annotation = originalPlaylist.annotation;
                                builder.image = originalPlaylist.image;
                                playlist = builder.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Outcome order is a cancelled builder first, then a built playlist, then an
                    // error. The !cancelled guard stops a second error broadcast after the early
                    // cancel branch above.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the original playlist, while the broadcast below
                        // replaces loadedPlaylist with the expanded one.
                        AudioService.onPlaylistExpanded(originalPlaylist);
                        broadcastPlaylistExpanded(playlist);
                        // Saving runs on this same thread, so the status moves on from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds; a null playlist or a missing filename ends
                // in ERROR_SAVING.
                savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Should arrive here via onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        // Stored in the field before loading, so a cancel intent or onDestroy on the main thread
        // can mark it cancelled mid-load.
        loader = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before load, so age is measured from the start of this request. Example:
                // with maxAge 86400000 and a file timestamp 90000000 ms earlier, the result is
                // STALE. A timestamp later than now gives a negative age, which is also STALE
                // unless maxAge is 0 or less.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in loader so the cancellation paths can reach it. The SAVING status set just
            // before makes onDestroy leave it running.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent bcIntent = new Intent()
                .setAction(BROADCAST_PLAYLIST_LOADED)
                .addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending, so receivers that call getLoadedPlaylist see this playlist.
            setLoadedPlaylist(playlist);
            bcIntent.putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(bcIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent bcIntent = new Intent()
                .setAction(BROADCAST_PLAYLIST_EXPANDED)
                .addCategory(Intent.CATEGORY_DEFAULT);
            setLoadedPlaylist(playlist);
            bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(bcIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent bcIntent = new Intent()
            .setAction(BROADCAST_PLAYLIST_SAVED)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(bcIntent);
    }

    private void broadcastError(String filename, String playlist_id) {
        Intent bcIntent = new Intent()
            .setAction(BROADCAST_ERROR)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcaster.sendBroadcast(bcIntent);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Also written to preferences so the static read helpers can see it from other components.
        storeStatus(STATUS_KEY, status);
    }

    @SuppressLint("CommitPrefEdits")
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length()-1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed  = prefs.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                ed.commit();
            }
        }
    }

}
