/*
 * Runs playlist load, expand and save jobs as a background service that handles one intent at a
 * time on its worker thread, and reports each outcome through local broadcasts. Every step records
 * a PlaylistStatus both in the status field and in private shared preferences, so the static
 * helpers such as readStatus and isExpanding can answer from other components. The loaded or
 * expanded playlist is held in the static currentPlaylist, which later expand and save intents
 * read, so a load or a setCurrentPlaylist call must come first. A cancel intent is caught on the
 * main thread in onStartCommand, which flags the running loader or expander through volatile
 * fields.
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

public class Audio63183_PlaylistManager extends IntentService {
    /**
     * Shared start of the action names and of the broadcast action names built below.
     */
    private static final String PREFIX = "com.mivorio.dev452380.app468571.Audio63183.PlaylistManager.";
    // extras use a prefix without the audio id
    private static final String EXTRA_PREFIX = "com.mivorio.dev452380.app468571.PlaylistManager.extra.";
    /**
     * Name of the shared preferences file that holds the persisted status under the key "STATUS".
     */
    private static final String PREFS_NAME = "com.mivorio.dev452380.app468571.Audio63183.PlaylistManager";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
            + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
            + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
            + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "SAVE_AFTER_EXPANDING";
    /**
     * Mirrors the last setStatus call; broadcastError and onDestroy read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and every save, so a cancel reaches whichever file job is current.
     * Volatile because the main thread writes it in onStartCommand while the worker thread uses
     * it.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only ever set to true, so once a cancel arrives every later load or expand handled by this
     * instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance and is shared with the static accessors.
     */
    private static Playlist currentPlaylist;

    public Audio63183_PlaylistManager() {
        super("Audio63183_PlaylistManager");
    }

    /**
     * Puts a max age of 0, which makes loadPlaylist skip the staleness check, so a file of any age
     * is accepted.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent();
        intent.setClass(ctx, Audio63183_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. A
     * cancelled load leaves the status unchanged; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader == null)
            return playlist;

        PlaylistStatus status = null;
        try {
            // Taken before the load starts, so the age is measured from the moment loading began.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load matches neither branch. It returns null and leaves the status at
            // whatever the caller set, which is LOADING when called from onHandleIntent.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = now - loader.timestamp;
                // Example: with now 10000, a timestamp of 4000 and maxAge 5000, age is 6000 >
                // 5000, so the result is STALE. A timestamp later than now gives a negative age
                // and is also STALE.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        } catch (FileNotFoundException ex) {
            status = PlaylistStatus.NOT_FOUND;
        } catch (IOException ex) {
            ex.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(status);
        return playlist;
    }

    /**
     * Reads the persisted status rather than a field, so callers outside the service see the state
     * set by the worker thread. With no stored key the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper w) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = w.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored text is not the name of a
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(sp.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Lets receivers build the full broadcast action names, which all start with this prefix.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects the save before any file work. The error broadcast carries ERROR_SAVING because
        // setStatus runs first.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Marks SAVING before the write, so onDestroy will not cancel the loader used for this
        // save.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null)
            return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the stored copy together, so in-process readers and readStatus agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(PREFIX + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the next step of the
                // job runs.
                ed.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(PREFIX + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status field, so every caller sets the failing status before calling
        // this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled, because every broadcast path uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager
                .getInstance(this);
    }

    static boolean isExpanding(ContextWrapper w) {
        return readStatus(w) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper w) {
        PlaylistStatus status = readStatus(w);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper w) {
        PlaylistStatus status = readStatus(w);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onDestroy() {
        // Cancels a pending or running load but leaves an in-progress save alone. Any pending or
        // running expander is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename check, so a bad intent moves from LOADING
                // to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist p = loadPlaylist(filename, maxAgeMillis);
                // Checks the service-wide flag and both workers, so a cancel sent at any time
                // during this job turns into CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (p != null) {
                    if (p != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PREFIX
                                + "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // AudioService is notified before currentPlaylist is replaced and the
                        // loaded broadcast is sent.
                        AudioService.onPlaylistLoaded(p);
                        currentPlaylist = p;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(PREFIX
                            + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // At this point status is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot, so the rest of the expansion works on one playlist even if the
                // static field changes.
                final Playlist unexpanded = currentPlaylist;
                Playlist expanded = null;
                String id = null;
                boolean ok = false;
                if (unexpanded != null) {
                    id = unexpanded.id;
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // Example: a filename of "" gives false whatever the flag says. A missing
                    // filename (null) leaves the decision to the flag, and savePlaylist then
                    // reports ERROR_SAVING.
                    ok = (!"".equals(saveFilename) && intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before expansion started ends the job here, reporting
                    // the playlist id.
                    if (!cancelled) {
                        if (unexpanded != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistBuilder(unexpanded.id, unexpanded.name);
                                if (expander != null) {
                                    final String[] files = res
                                            .getStringArray(filesResId);
                                    final String[] titles = res
                                            .getStringArray(titlesResId);
                                    final String[] descriptions = res
                                            .getStringArray(descriptionsResId);
                                    final String[] trackTypeStrings = res
                                            .getStringArray(trackTypesResId);
                                    // The new builder copies the source's id and name plus these
                                    // four metadata fields. Only the tracks come from the resource
                                    // arrays.
                                    expander.creator = unexpanded.creator;
                                    expander.info = unexpanded.info;
                                    expander.annotation = unexpanded.annotation;
                                    expander.image = unexpanded.image;

                                    // The four arrays are passed in this positional order.
                                    expanded = expander.addTracks(files, titles, descriptions,
                                            trackTypeStrings).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Catches a cancel that arrived while the tracks were being built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Notification happens before currentPlaylist is switched to the expanded
                    // playlist.
                    AudioService.onPlaylistExpanded(unexpanded);
                    if (expanded != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PREFIX
                                + "broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // save the expanded playlist if requested
                    if (ok) {
                        // The filename is read again from the intent; ok has already ruled out the
                        // empty string.
                        final String saveFilename = intent
                                .getStringExtra(EXTRA_FILENAME);
                        savePlaylist(expanded, saveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist, unless savePlaylist rejects
                // its input first.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread while the worker thread may be busy, so it flags the running
            // jobs directly instead of waiting for its turn in the queue.
            if (ACTION_CANCEL.equals(action)) {
                // flag checked by the worker thread
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Asks the service to stop, which leads to onDestroy and its own cancel checks.
                stopSelf();
            }
        }
        // Every intent, including a cancel, still goes to the superclass, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
