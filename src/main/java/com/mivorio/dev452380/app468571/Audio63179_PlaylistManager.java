/*
 * Runs playlist load, expand and save jobs one at a time on a background worker. It reports each
 * outcome through in-process local broadcasts and records progress as a PlaylistStatus value. A
 * load reads a playlist file, can reject it as stale, and publishes it in the static shared slot.
 * An expand rebuilds that shared playlist with track arrays taken from string-array resources,
 * replaces the shared slot with the result and can then save it, while a save writes the shared
 * playlist to a file. Each status change is committed to private preferences so static helpers can
 * query progress from any context, and a cancel intent is acted on from the main thread while a
 * job runs.
 */
package com.mivorio.dev452380.app468571;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio63179_PlaylistManager extends IntentService {
    /**
     * Process-wide playlist slot that a successful load or expand writes and that expand and save
     * read. It outlives any single service instance, and setSharedPlaylist lets other code replace
     * it directly.
     */
    private static Playlist sharedPlaylist = null;

    private static final String PACKAGE_NAME = "com.mivorio.dev452380.app468571";
    /**
     * Every action and broadcast name is built from this prefix, so ACTION_LOAD becomes the
     * package name followed by ".Audio63179.PlaylistManager.action.LOAD". Receivers must filter on
     * exactly these strings.
     */
    public static String getActionPrefix() { return PACKAGE_NAME + ".Audio63179.PlaylistManager."; }

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Extras use a different prefix from the actions, without the "Audio63179" segment, so keys
     * must be read through these constants rather than rebuilt from getActionPrefix.
     */
    private static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RESOURCE_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESOURCE_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";

    /**
     * Volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
     * onDestroy read them on the main thread to cancel work in flight.
     */
    private volatile Playlist.PlaylistFile loader = null;
    private volatile Playlist.PlaylistBuilder builder = null;

    private static final String SHARED_PREFERENCES_FILE = PACKAGE_NAME + ".Audio63179.PlaylistManager";
    private static final String SHARED_KEY_STATUS = "STATUS";

    /**
     * Holds the last value passed to setStatus. broadcastError and the NOT_LOADED broadcast send
     * its name, so setStatus must run before those broadcasts are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, by a cancel intent, and never cleared, so it stays set for the rest
     * of this service instance.
     */
    private volatile boolean cancelled = false;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audio63179_PlaylistManager() {
        super("Audio63179_PlaylistManager");
    }

    /**
     * Starting the service with this intent queues a LOAD job, whose outcome arrives as a LOADED,
     * NOT_LOADED or ERROR broadcast.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio63179_PlaylistManager.class);

        // No max age: the cached copy never goes stale
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    /**
     * Returns the loaded playlist or null, and records the outcome through setStatus. It sets
     * FRESH on success, STALE when the file is too old, NOT_FOUND for a missing file and
     * ERROR_LOADING for a failed or throwing load. A cancelled load returns null without setting a
     * new status, so LOADING stays in place.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The clock is read before load runs, so the time spent loading does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
                    // age exceeds maxAge and the playlist is reported STALE. A timestamp later
                    // than now gives a negative age, which is also STALE, and a maxAge of zero or
                    // less skips the check.
                    long age = now - loader.timestamp;
                    if (maxAge > 0) {
                        // Detect a playlist that is older than the configured max age
                        if (age < 0 || age > maxAge) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status committed by putStatus, or UNKNOWN when no status key has been stored yet.
     * Because it reads the preferences file rather than the instance field, callers in any
     * component get the last value the service stored.
     */
    static PlaylistStatus loadStatus(ContextWrapper c) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences p = c.getSharedPreferences(SHARED_PREFERENCES_FILE, MODE_PRIVATE);
        if (p != null) {
            if (p.contains(SHARED_KEY_STATUS)) {
                s = PlaylistStatus.valueOf(p.getString(SHARED_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return s;
    }

    static void setSharedPlaylist(Playlist p) {
        sharedPlaylist = p;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Saves p to file f and broadcasts SAVED with the filename. A null playlist, a null or empty
     * filename, or an IOException during the write ends in ERROR_SAVING and an ERROR broadcast
     * carrying f.
     */
    private void savePlaylist(final Playlist p, final String f) {
        boolean error = false;
        if (p == null || f == null || "".equals(f)) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(p);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, f);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(f);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    error = true;
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(f, null);
        }
    }

    /**
     * These checks report the last status committed to preferences, not whether a job is actually
     * running on the worker.
     */
    static boolean isExpanding(ContextWrapper c) {
        return loadStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = loadStatus(c);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = loadStatus(c);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Updates the in-memory field and the persisted copy together, so the broadcasts built from
     * status and the static queries through loadStatus agree.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(SHARED_KEY_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences p = getSharedPreferences(SHARED_PREFERENCES_FILE, MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(key, status.name());
                // commit writes synchronously, so a loadStatus call made after setStatus returns
                // sees the new value.
                e.commit();
            }
        }
    }

    /**
     * broadcaster is assigned in onCreate, so this and every other broadcast relies on onCreate
     * having run first.
     */
    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    /**
     * Broadcasts the current status as an error; and, includes any optional
     * filename or playlist ID, if provided.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone when the service is destroyed, so the file write is not cut
        // short. A pending or running load is marked cancelled, and a pending or running build is
        // cancelled.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isPending() ||
                        loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (builder != null &&
                (builder.isPending() ||
                        builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        boolean error = false;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent. buildLoadIntent
                // always puts 0, which turns the age check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    error = true;
                } else {
                    final Playlist p = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist returned just as a
                    // cancel arrives is reported as CANCELLED_LOADING, not LOADED.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // AudioService is told before the shared playlist is published and
                            // LOADED is broadcast.
                            AudioService.onPlaylistLoaded(p);
                            // The slot is filled before the LOADED broadcast goes out, so a
                            // receiver that calls getSharedPlaylist on that broadcast sees the new
                            // playlist.
                            sharedPlaylist = p;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcaster.sendBroadcast(i);
                        }
                        return;
                    } else {
                        // Here the load returned null without a cancel. The STATUS extra carries
                        // the reason loadPlaylist recorded, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell a stale copy from a missing file.
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(i);
                        return;
                    }
                }
                // Reached only for a missing or empty filename, since the other branches return.
                if (error) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever playlist is in the shared slot, normally one
                // published by a LOAD. With nothing there it ends in ERROR_EXPANDING with no
                // playlist ID.
                Playlist p = sharedPlaylist;
                if (p != null) {
                    String playlistId = p.id;
                    // All four extras must name string-array resources. getStringArray throws
                    // Resources.NotFoundException for an ID with no such resource, such as the
                    // default 0.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                    String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the boolean extra set and a filename that is not empty. A null
                    // filename passes this test and is then turned into ERROR_SAVING by
                    // savePlaylist.
                    boolean savePlaylistAfterExpanding = (!"".equals(expandedFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        expandedPlaylist = null;
                        return;
                    } else if (p != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // builder is kept in a field so a cancel intent or onDestroy on the
                            // main thread can cancel the build while it runs.
                            builder = new Playlist.PlaylistBuilder(p.id, p.name);
                            if (builder != null) {
                                String[] files = r.getStringArray(filesId);
                                String[] titles = r.getStringArray(titlesId);
                                String[] descriptions = r.getStringArray(descriptionsId);
                                String[] types = r.getStringArray(trackTypesId);
                                // Carry the source playlist's properties over to the builder
                                builder.creator = p.creator;
                                builder.info = p.info;
                                builder.annotation = p.annotation;
                                builder.image = p.image;
                                expandedPlaylist = builder.addTracks(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }
                    // The builder's own cancelled flag, set by a cancel during the build, takes
                    // precedence over any result build returned.
                    if (builder != null && builder.isCancelled()) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(p);
                        if (expandedPlaylist != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replace the currently shared playlist with the expanded one
                            sharedPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(i);
                        }
                        // The save runs after EXPANDED is broadcast, so the status moves on to
                        // SAVED or ERROR_SAVING and receivers get a second broadcast.
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(expandedPlaylist, expandedFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The save writes whatever is in the shared slot when this job runs. Because jobs
                // run in queue order, a SAVE queued after an EXPAND writes the expanded playlist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }
}
