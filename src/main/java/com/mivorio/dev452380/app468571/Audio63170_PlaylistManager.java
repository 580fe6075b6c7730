package com.mivorio.dev452380.app468571;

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
 * An IntentService handles one intent at a time on its worker thread, but cancel intents act at
 * once in onStartCommand on the main thread. The status is also stored in shared preferences so
 * that other components can read it through the static helpers.
 */
public class Audio63170_PlaylistManager extends IntentService {
    // The status of the last attempt to load, save or expand
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the last loaded or expanded playlist is kept across service instances. Expand and
     * save both work on this value.
     */
    private static Playlist loadedPlaylist = null;

    // Object which loads/saves a playlist file
    private volatile Playlist.PlaylistFile loader;

    // Object which expands the tokens in a playlist
    private volatile Playlist.PlaylistBuilder expander;

    // Set true during cancel processing
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager;

    /**
     * Constructor
     */
    public Audio63170_PlaylistManager() {
        super("Audio63170_PlaylistManager");
    }

    /*
     * Creates an Intent to load a playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(Audio63170_PlaylistManager.ACTION_LOAD, null, context,
                Audio63170_PlaylistManager.class);
        result.putExtra(Audio63170_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 means any age is accepted (see loadPlaylist). Without this extra,
        // onHandleIntent would apply the 24-hour default.
        result.putExtra(Audio63170_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /*
     * Loads structural information about a playlist. Does not include any section tokens
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        // Kept in a field so that onStartCommand and onDestroy can mark it cancelled from another
        // thread.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before loading, so time spent reading is not counted as file age.
                long whenLoadStartedMillisecs = System.currentTimeMillis();
                loader.load(this, filename);

                // If the load was cancelled or failed, result stays null. A cancel leaves the
                // status at whatever the caller set (LOADING); a failure sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: start 1,000,000 and timestamp 900,000 give an age of 100,000 ms.
                    // That is accepted when the max age is <= 0 or >= 100,000. A negative age
                    // (timestamp in the future) is STALE unless the max age is <= 0.
                    long fileAgeMillisecs = whenLoadStartedMillisecs - loader.timestamp;

                    // If the playlist file exists but is too old, return null with "STALE" status
                    if ((maxAgeMillisecs <= 0) || ((fileAgeMillisecs >= 0) && (fileAgeMillisecs <= maxAgeMillisecs))) {
                        result = loader.getPlaylist(this);
                        // FRESH is stored before AudioService is notified.
                        setStatus(PlaylistStatus.FRESH); // Fresh playlist loaded
                    }
                    else
                        setStatus(PlaylistStatus.STALE); // Playlist file too old
                }
                else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException ex) {
                // A missing file gives NOT_FOUND with a null result, and the NOT_LOADED broadcast
                // carries that status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /*
     * Reads the status from shared preferences
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has been stored yet. valueOf throws if the stored
        // string is not a PlaylistStatus name.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // This preference file name must match the one in writeStatus.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.mivorio.dev452380.app468571.Audio63170.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_PREF_NAME)) {
            String storedValue = prefs.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(storedValue);
        }

        return result;
    }

    public static String getPrefix() {
        return "com.mivorio.dev452380.app468571.Audio63170.PlaylistManager." + "";
    }

    /*
     * Sets the loadedPlaylist field
     */
    static void setLoadedPlaylist(Playlist playlist) {
        // Replaces the playlist that later expand and save intents operate on.
        loadedPlaylist = playlist;
    }

    /*
     * Saves the specified playlist to a file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, is reported as ERROR_SAVING.
        // sendErrorBroadcast leaves out a null filename.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        // While the status is SAVING, onDestroy leaves the loader running, so a save is not
        // cancelled when the service is destroyed.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null)
            return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /*
     * Sets the status field and also saves it in shared preferences
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field feeds EXTRA_STATUS in broadcasts. The stored copy is what the static is...
        // helpers read.
        status = newStatus;
        writeStatus(STATUS_PREF_NAME, newStatus);
    }

    /*
     * Transmits an intent when saving is complete
     */
    private void sendSavedBroadcast(String filename) {
        Intent broadcaster = new Intent();
        broadcaster.setAction(PLAYLIST_SAVED_BROADCAST);
        broadcaster.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.putExtra(EXTRA_FILENAME, filename);
        // Local broadcasts reach only receivers in this process.
        broadcastManager.sendBroadcast(broadcaster);
    }

    /*
     * Writes a preference value
     */
    private void writeStatus(String prefName, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev452380.app468571.Audio63170.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, value.name());
                // commit() writes synchronously, so the stored status is current before the next
                // step runs.
                editor.commit();
            }
        }
    }

    /*
     * Sends an error broadcast
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcaster = new Intent();
        broadcaster.setAction(PLAYLIST_ERROR_BROADCAST);
        broadcaster.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field, so callers set the status before sending.
        broadcaster.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcaster.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcaster.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcaster);
    }

    /*
     * Gets the loaded playlist
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /*
     * Indicates whether a playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING; // nb someone else can change this behind our back
    }

    /*
     * Indicates whether a playlist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper); // nb someone else can change this behind our back
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /*
     * Indicates whether a playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper); // nb someone else can change this behind our back
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /*
     * Service started
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent sends any broadcast; onCreate runs before the first
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /*
     * Service terminated
     */
    @Override
    public void onDestroy() {
        // Load and expansion are cancelled on destroy, but a save in progress is left to finish.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED; // Cancel loading or saving in progress
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel(); // Cancel expansion in progress

        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with the intent that started
     * the service. When this method returns, IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Nothing can be done without an intent.
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
            // true for the whole request.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means a one-day limit (86,400,000 ms); 0 or less means no limit.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_ACCEPTABLE_AGE_MILLISECS);

            // A null or empty filename is reported as ERROR_LOADING.
            if ((filename != null) && ("".equals(filename) == false)) {
                Playlist result = loadPlaylist(filename, maxAgeMillisecs);

                // Report the result unless loading was cancelled
                if (!cancelled && (loader == null || (loader.isCancelled() == false))
                        && (expander == null || (expander.isCancelled() == false))) {
                    // A null result covers STALE, NOT_FOUND and ERROR_LOADING. Each is sent as
                    // NOT_LOADED with the current status.
                    if (result != null) {
                        if (result != null) { // If a playlist was loaded successfully
                            AudioService.onPlaylistLoaded(result);
                            // Send loaded broadcast
                            Intent broadcaster = new Intent();
                            broadcaster.setAction(PLAYLIST_LOADED_BROADCAST);
                            broadcaster.addCategory(Intent.CATEGORY_DEFAULT);
                            // loadedPlaylist is replaced only by a successful, uncancelled load.
                            loadedPlaylist = result;
                            broadcaster.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(broadcaster);
                        }
                    }
                    else {
                        Intent broadcaster = new Intent();
                        broadcaster.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcaster.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcaster.putExtra(EXTRA_STATUS, status.name());
                        broadcaster.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcaster);
                    }
                }
                else {
                    // A cancelled load overwrites any status loadPlaylist stored and is reported
                    // through the error broadcast.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            // EXPANDING is stored first so that isExpanding and isLoadingOrExpanding report true
            // during the work.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist result = null; // That's the pessimistic assumption

            // Expansion needs a playlist from an earlier load or from setLoadedPlaylist. Without
            // one, the error broadcast carries no ID.
            if (loadedPlaylist != null) {
                final String playlistId = loadedPlaylist.id;
                // All four extras must name string-array resources. A missing extra leaves 0,
                // which is passed to getStringArray as is.
                final int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename still reaches savePlaylist,
                // which reports ERROR_SAVING.
                boolean saveWhenDone = (("".equals(filename) == false) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false));

                // If we have input data, expand the playlist
                if (cancelled == true) { // defend against immediate cancel
                    // A cancel that arrives before expansion starts skips the builder entirely.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, loadedPlaylist.id);
                    return;
                }
                else if (loadedPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in a field so that a cancel intent or onDestroy can stop it
                        // mid-build.
                        expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
                        if (expander != null) {
                            String[] filenames = resources.getStringArray(filenamesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Header fields are copied from the loaded playlist; only the tracks
                            // come from the resource arrays.
                            expander.annotation = loadedPlaylist.annotation;
                            expander.image = loadedPlaylist.image;
                            expander.creator = loadedPlaylist.creator;
                            expander.info = loadedPlaylist.info;
                            result = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // See if expanding was cancelled
                if ((expander != null) && (expander.isCancelled())) {
                    // Cancellation is checked before success, so a cancelled expansion is never
                    // reported as EXPANDED and never saved.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }

                // See if it was successful
                else if (result != null) {
                    // AudioService is notified before loadedPlaylist is replaced, so it receives
                    // the loaded playlist object, not result.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Tell the audio service that the playlist was expanded
                    AudioService.onPlaylistExpanded(loadedPlaylist);

                    if (result != null) { // if expanded
                        // Send expanded broadcast
                        Intent broadcaster = new Intent();
                        broadcaster.setAction(PLAYLIST_EXPANDED_BROADCAST);
                        broadcaster.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = result;
                        broadcaster.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(broadcaster);
                    }

                    // Saving runs after the expanded broadcast, so the status moves on from
                    // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    if (saveWhenDone)
                        savePlaylist(result, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // Saves whatever loadedPlaylist holds. If it is null, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(loadedPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // do nothing
        }
    }

    /*
     * A cancel intent is handled here as soon as it arrives rather than being queued for
     * onHandleIntent(): it sets the cancelled flag, cancels any load or expansion in progress
     * and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If it's a cancel intent, cancel any requests in progress
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is never reset in this instance, so any load or expand still queued here is
            // reported as cancelled.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED; // Cancel loading or saving in progress
            }
            if (expander != null)
                expander.cancel(); // Cancel expansion in progress
            stopSelf();
        }

        // The cancel intent is still queued for onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * FIELDS
     */

    /**
     * Intent action to load the playlist
     */
    public static final String ACTION_LOAD = "com.mivorio.dev452380.app468571.Audio63170.PlaylistManager.action.LOAD";

    /**
     * Intent action to save the playlist using a name indicated by EXTRA_FILENAME
     */
    public static final String ACTION_SAVE = "com.mivorio.dev452380.app468571.Audio63170.PlaylistManager.action.SAVE";

    /**
     * Intent action to expand the playlist
     */
    public static final String ACTION_EXPAND = "com.mivorio.dev452380.app468571.Audio63170.PlaylistManager.action.EXPAND";

    /*
     * Cancels all load, save and expand requests
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev452380.app468571.Audio63170.PlaylistManager.action.CANCEL";

    /*
     * Name of broadcast indicating a playlist was successfully loaded
     */
    public static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev452380.app468571.Audio63170.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /*
     * Name of broadcast indicating a playlist was expanded
     */
    public static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev452380.app468571.Audio63170.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /*
     * Name of broadcast indicating a playlist was successfully saved
     */
    public static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev452380.app468571.Audio63170.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Name of broadcast indicating a playlist was not loaded
     */
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev452380.app468571.Audio63170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Name of broadcast indicating an error happened while loading, expanding or saving a playlist
     */
    public static final String PLAYLIST_ERROR_BROADCAST = "com.mivorio.dev452380.app468571.Audio63170.PlaylistManager.broadcast.ERROR";

    /*
     * Name of intent extra with the name of the file to load or save
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME";

    /*
     * Name of intent extra with a playlist's ID
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev452380.app468571.PlaylistManager.extra.PLAYLIST_ID";

    /*
     * Name of intent extra with the resID of an array of filenames
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev452380.app468571.PlaylistManager.extra.FILES_RES_ID";

    /*
     * Name of intent extra with the resID of an array of titles
     */
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev452380.app468571.PlaylistManager.extra.TITLES_RES_ID";

    /*
     * Name of intent extra with the resID of an array of descriptions
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev452380.app468571.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /*
     * Name of intent extra with the resID of an string array with track types
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev452380.app468571.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /*
     * Name of intent extra with a boolean indicating whether or not to save the playlist after expanding it
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev452380.app468571.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /*
     * Name of intent extra with the name of a PlaylistStatus value indicating the status of the last
     * request performed
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev452380.app468571.PlaylistManager.extra.STATUS";

    /*
     * Name of intent extra with a playlist's max acceptable age in milliseconds
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev452380.app468571.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /*
     * Maximum playlist age to use by default
     */
    public static final long MAX_ACCEPTABLE_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /*
     * Preference name under which to store playlist download status
     */
    public static final String STATUS_PREF_NAME = "STATUS";
}
