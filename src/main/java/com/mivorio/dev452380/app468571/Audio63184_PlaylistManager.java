/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: loading a
 * playlist from its backing file, expanding the current playlist with tracks read from
 * string-array resources, and saving a playlist to a file. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so other components can poll it through the
 * static getStatus helpers. Outcomes go out as local broadcasts carrying the status name, filename
 * or playlist id. The loaded or expanded playlist is kept in a static field, and AudioService is
 * told about it. Cancel requests are handled in onStartCommand on the main thread, which sets
 * flags that the worker checks between steps.
 */
package com.mivorio.dev452380.app468571;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, intents are queued and passed to onHandleIntent one by one on a single
 * background thread, so a load, expand and save never run at the same time within one instance.
 */
public class Audio63184_PlaylistManager extends IntentService
{
    private static final String PREFIX = "com.mivorio.dev452380.app468571.Audio63184.PlaylistManager.";

    /**
     * Name of the private preferences file written by putStatus and read by getStatus, so the last
     * status outlives this service instance.
     */
    private static final String PREFS_NAME = "com.mivorio.dev452380.app468571.Audio63184.PlaylistManager";

    /**
     * Key for the status, stored as the enum constant's name.
     */
    private static final String STATUS_PREF = "STATUS";

    /**
     * Used both as a request extra and in the PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_SAVED
     * and ERROR broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME";
    /**
     * When the extra is absent, onHandleIntent uses 24 hours, while createLoadIntent always sets
     * 0, which turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev452380.app468571.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids of string arrays; each defaults to 0 when the extra is missing.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev452380.app468571.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev452380.app468571.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev452380.app468571.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev452380.app468571.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev452380.app468571.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read only when the filename extra is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev452380.app468571.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev452380.app468571.PlaylistManager.extra.STATUS";

    /**
     * Actions dispatched by onHandleIntent; ACTION_CANCEL is acted on earlier, in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev452380.app468571.Audio63184.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev452380.app468571.Audio63184.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev452380.app468571.Audio63184.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev452380.app468571.Audio63184.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev452380.app468571.Audio63184.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev452380.app468571.Audio63184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev452380.app468571.Audio63184.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev452380.app468571.Audio63184.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev452380.app468571.Audio63184.PlaylistManager.broadcast.ERROR";

    /**
     * Created in onCreate, which runs before any intent reaches onHandleIntent, so every broadcast
     * helper can use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives each service instance; written by the worker thread after a
     * fresh load or a successful expansion.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader during a load and the saver during a save, since savePlaylist replaces it;
     * onDestroy uses the SAVING status to tell the two apart.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the status; setStatus keeps it in step with the preferences value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getPrefix() { return PREFIX; }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    // Allow other modules to query the loading, expanding, and saving status.
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        // Stays UNKNOWN when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_PREF)) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * EXPANDING counts here and in isSavingOrExpanding, because an expand request can end with a
     * save.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    // Make an intent to load a playlist from its backing file.
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service class, with no data URI.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio63184_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 loads the file regardless of its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * IntentService's onDestroy can run while the worker thread is still inside a job, so setting
     * the cancel state here lets that job see it at its next check.
     */
    @Override public void onDestroy() {
        // If we're in the middle of loading the playlist file, stop it, but let a save in progress finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    // The state field is set directly; the load path later reads it back through
                    // isCancelled.
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }

        // If we're in the middle of expanding the playlist, stop it.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * The name is given to the IntentService worker thread.
     */
    public Audio63184_PlaylistManager() { super("Audio63184_PlaylistManager"); }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is absent, for example 30 hours
                // old fails this limit and comes back STALE.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * DateUtils.HOUR_IN_MILLIS);

                // Null and empty filenames both end here; broadcastError then leaves out the
                // filename extra because it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Cancellation is checked only after loading returns, so a cancelled load is
                    // never published or passed to AudioService.
                    final Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // If the service, the loader or the expander was cancelled, broadcast a
                    // cancellation message.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // loadPlaylist returns a playlist only on a fresh load, so the status at this
                    // point is FRESH.
                    if (newPlaylist != null) {
                        // If we loaded a new playlist, keep it and broadcast playlist loaded.
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // AudioService is told before currentPlaylist changes and before the
                            // broadcast goes out, so receivers see both already updated.
                            AudioService.onPlaylistLoaded(newPlaylist);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status sent is whatever loadPlaylist left. It is ERROR_LOADING if
                        // opening failed without throwing an exception.
                        Intent broadcastIntent = new Intent();
                        // With the default limit, a file 30 hours old comes back STALE and reaches
                        // this branch with STALE as its status.
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;

                // The static field is read once, and later steps use this local copy.
                Playlist oldPlaylist = currentPlaylist;
                // Without a playlist there is nothing to expand.
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String oldPlaylistId = null;
                if (oldPlaylist != null) oldPlaylistId = oldPlaylist.id;
                // Resources.getStringArray throws Resources.NotFoundException for an id that does
                // not exist, including a missing extra's default of 0.
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String newFilename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // getStringExtra returns null when the extra is absent, and "".equals(null) is
                // false, so the flag is still read; savePlaylist then rejects the null name with
                // ERROR_SAVING.
                if (!"".equals(newFilename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // If the service was cancelled, don't go ahead and expand the playlist.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder takes the old playlist's id and name, so the expanded
                        // playlist keeps the same id that the broadcasts carry.
                        expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                        if (expander != null) {
                            // Read the value for the string arrays from the resources.
                            final String[] translatedTitles = resources.getStringArray(titlesResId);
                            final String[] translatedFiles = resources.getStringArray(filesResId);
                            final String[] translatedDescriptions = resources.getStringArray(descriptionsId);
                            final String[] trackTypes = resources.getStringArray(trackTypesId);

                            // Carry over the old playlist's settings.
                            expander.creator = oldPlaylist.creator;
                            expander.info = oldPlaylist.info;
                            expander.annotation = oldPlaylist.annotation;
                            expander.image = oldPlaylist.image;

                            // Arrays are passed as files, titles, descriptions, then track types,
                            // not in the order the extras were read.
                            newPlaylist = expander.addTracks(translatedFiles, translatedTitles, translatedDescriptions, trackTypes).build();
                        }
                    }
                }

                // If the expander was cancelled, broadcast cancellation message.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }

                // If we expanded the playlist, keep it and broadcast playlist expanded.
                if (newPlaylist != null) {
                    // AudioService receives the old playlist, not the new one, and is called
                    // before currentPlaylist is replaced.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(oldPlaylist);
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Finally, if saving after expanding was requested, do so.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, newFilename);
                    }
                } else {
                    // Reached when resources were null or build returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or filename makes savePlaylist report ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    // Read the playlist backing file.
    private Playlist loadPlaylist(String filename, long maxFileAgeMilliSecs) {
        Playlist playlist = null;

        // Replacing the field first makes onStartCommand and onDestroy cancel this loader rather
        // than an earlier one.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Save the time right before we start loading so that even if it takes awhile to load, it
                // will still represent when we started loading.
                long timeLoadingStarted = System.currentTimeMillis();
                loader.load(this, filename);

                // Continue only if opening the backing file was neither cancelled nor failed.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Skip a backing file that is older than the allowed age.
                    final long ageMilliSecs = timeLoadingStarted - loader.timestamp;
                    // A limit of 0 or less skips the check. Otherwise the age must lie between 0
                    // and the limit: with a 24-hour limit of 86,400,000 ms, a file stamped 2 hours
                    // ago gives 7,200,000 and loads, while a timestamp later than the start time
                    // gives a negative age and is treated as stale.
                    if (maxFileAgeMilliSecs <= 0 ||
                            (ageMilliSecs >= 0 && ageMilliSecs <= maxFileAgeMilliSecs)) {
                        // Finish loading the playlist from the file.
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // Only fresh loads reach AudioService, through the caller. A stale file
                        // leaves playlist null, so the caller broadcasts PLAYLIST_NOT_LOADED.
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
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

    private void savePlaylist(Playlist playlist, String filename) {
        // Any invalid argument skips straight to the ERROR_SAVING path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The saver takes the loader field, so with SAVING as the status onDestroy leaves it
            // running.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from falling through to the error path.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // Reached both for invalid arguments and after an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set before the preferences so broadcasts built right after see the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(STATUS_PREF, newStatus);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so once setStatus returns, a getStatus call from
                // another component reads the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * EXTRA_STATUS comes from the status field, so every caller sets the status first; null
     * filename or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel acts at
     * once instead of waiting behind work in progress.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Set the cancelled flag so that if we're loading or expanding the playlist, that
                // process will know to abort.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stop the service.
                stopSelf();
            }
        }

        // The superclass queues every intent, including the cancel, which onHandleIntent then
        // passes over.
        return super.onStartCommand(intent, flags, startId);
    }
}
