/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Before and after each step, setStatus records a
 * status both in a volatile field and in shared preferences, so the static readStatus helpers can
 * report progress from any Context without a service instance. A loaded or expanded playlist goes
 * to AudioService and into a static cache, which later SAVE and EXPAND intents read, so one of
 * those must first succeed for them to have a playlist. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the current loader or builder that the worker
 * checks after its step.
 */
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

public class Audio63177_PlaylistManager extends IntentService {
    //===================================================================================
    // Constants:
    //===================================================================================
    private static final String EXTRA_FILENAME = "com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev452380.app468571.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev452380.app468571.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev452380.app468571.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev452380.app468571.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev452380.app468571.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev452380.app468571.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev452380.app468571.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev452380.app468571.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * All broadcast and action names are the shared prefix plus a suffix, so they line up with any
     * receiver that uses getActionPrefix.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /**
     * The prefix with its trailing dot dropped, e.g. "...Audio63177.PlaylistManager." becomes
     * "...Audio63177.PlaylistManager", used as the preferences file name.
     */
    private static final String PREFS_NAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);
    private static final String PREFS_STATUS = "STATUS";

    //===================================================================================
    // Fields:
    //===================================================================================
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The current loader or saver, replaced by each load or save and read from the main thread by
     * onStartCommand and onDestroy to cancel it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * The builder of the latest expansion; it is not cleared afterwards, so cancel checks may see
     * the one left from an earlier request.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set by a cancel intent and not cleared anywhere in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it lives beyond one service instance in the same process; written by loads,
     * expansions and setCachedPlaylist, read by SAVE and EXPAND.
     */
    private static Playlist cachedPlaylist;

    /**
     * Set in onCreate; every broadcast helper depends on it, so none can run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    //===================================================================================
    // Constructors:
    //===================================================================================
    public Audio63177_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio63177_PlaylistManager");
    }

    //===================================================================================
    // Other methods:
    //===================================================================================

    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent naming this class, so it can only reach this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio63177_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // Zero disables the age check:
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public static String getActionPrefix() {
        // Ends with a dot so suffixes append directly, and PREFS_NAME strips that last character.
        return "com.mivorio.dev452380.app468571.Audio63177.PlaylistManager.";
    }

    static void setCachedPlaylist(Playlist value) {
        cachedPlaylist = value;
    }

    /**
     * Reads the stored status instead of the instance field, so callers need only a Context;
     * returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((sharedPrefs != null) && sharedPrefs.contains(PREFS_STATUS)) {
            // storeStatus writes enum names, so valueOf maps the stored string back to the same
            // constant.
            result = PlaylistStatus.valueOf(sharedPrefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while the stored status says a load or expansion is underway.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while the stored status says a save or expansion is underway.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the playlist only when the read succeeds and the file is young enough. Otherwise it
     * returns null with status STALE, NOT_FOUND or ERROR_LOADING. After a cancelled read without
     * an exception, the status stays as the caller left it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        // A new loader for each call, so a cancel from onStartCommand acts on this read and not an
        // older one.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Time is taken before the read, so age is measured from when loading began; e.g.
                // maxAge 86,400,000 and a timestamp 7,200,000 ms before now gives FRESH.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.isCancelled()) {
                    // Leave the result null.
                } else if (playlistFile.hasFailed()) {
                    // Leave the result null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long playlistAgeMillisecs = now - playlistFile.timestamp;
                    // A timestamp later than now gives a negative age, which counts as STALE
                    // unless the age check is off.
                    if ((maxAgeMillisecs <= 0)
                            || ((playlistAgeMillisecs >= 0) && (playlistAgeMillisecs <= maxAgeMillisecs))) {
                        result = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Writes the given playlist to filename, ending with status SAVED and a saved broadcast, or
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if ((playlistToSave == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // While the status is SAVING, onDestroy leaves this loader alone, so a save underway is
        // not marked cancelled.
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistFile(playlistToSave);
        if (playlistFile == null) {
            return;
        }

        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioException) {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * The field feeds the status extra in broadcasts and the check in onDestroy; the preference
     * feeds readStatus, so both must change together and before any broadcast.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus(PREFS_STATUS, newStatus);
    }

    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers in this app process get them.
     */
    private void broadcastPlaylistLoaded(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the status loadPlaylist left (STALE, NOT_FOUND or ERROR_LOADING), so receivers can
     * tell why no playlist came back.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is always present; filename and playlist ID are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a receiver calling readStatus after the following broadcast
     * sees the new value.
     */
    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    //===================================================================================
    // Overriding methods:
    //===================================================================================
    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any intent is handled, so the manager is ready for every broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // When the service is shut down, make sure all the threads are cancelled.
    @Override
    public void onDestroy() {
        // While saving, the file is left running; the builder is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistBuilder != null) {
            if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    // Handle all actions received by the service.
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String filename;
            if (ACTION_LOAD.equals(action)) {
                // Stored before the filename is checked, so isLoadingOrExpanding is true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // 1000 * 60 * 60 * 24 = 86,400,000 ms applies only when the extra is absent;
                // createLoadIntent always sets 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // Default to one day.
                Playlist playlist = null;
                // A missing or empty name ends with ERROR_LOADING and no file is read.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancel overrides even a
                    // playlist that was read.
                    if (cancelled ||
                            ((playlistFile != null) && (playlistFile.isCancelled())) ||
                            ((playlistBuilder != null) && (playlistBuilder.isCancelled()))
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist == null) {
                            // A null result means loadPlaylist already set the reason, which this
                            // broadcast carries.
                            broadcastPlaylistNotLoaded(filename);
                        } else {
                            if (playlist != null) {
                                // AudioService hears of the playlist before it is cached and
                                // announced.
                                AudioService.onPlaylistLoaded(playlist);
                                cachedPlaylist = playlist;
                                broadcastPlaylistLoaded(filename, playlist.id);
                            }
                        }
                    }
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored here and again in savePlaylist; with no cached playlist the
                // save ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(cachedPlaylist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlistToExpand = cachedPlaylist;
                // Expanding needs a playlist cached by a load or an earlier expansion.
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlistToExpand.id;

                    // All four IDs must be supplied; a missing one reads as 0, which is not a
                    // valid resource ID, and getStringArray then throws
                    // Resources.NotFoundException.
                    int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    boolean saveAfterExpanding = false;
                    // A null name passes this test too; if saving is requested, savePlaylist then
                    // rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist expandedPlaylist = null;
                    // A cancel before this point skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else {
                        if (playlistToExpand != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // A new builder keeps the cached playlist's id and name and below
                                // copies its creator, info, annotation and image.
                                playlistBuilder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                                if (playlistBuilder != null) {
                                    String[] fileUris = resources.getStringArray(filesResourceID);
                                    String[] trackTitles = resources.getStringArray(titlesResourceId);
                                    String[] trackDescriptions = resources.getStringArray(descriptionsResourceId);
                                    String[] tracksTypes = resources.getStringArray(trackTypesResourceId);
                                    playlistBuilder.creator = playlistToExpand.creator;
                                    playlistBuilder.info = playlistToExpand.info;
                                    playlistBuilder.annotation = playlistToExpand.annotation;
                                    playlistBuilder.image = playlistToExpand.image;
                                    expandedPlaylist = playlistBuilder.addTracks(fileUris, trackTitles, trackDescriptions, tracksTypes).build();
                                }
                            }
                        }
                    }

                    // A builder cancelled during build wins over any playlist it returned.
                    if ((playlistBuilder != null) && (playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before the cache is replaced and the broadcast
                            // is sent.
                            AudioService.onPlaylistExpanded(playlistToExpand);
                            if (expandedPlaylist != null) {
                                cachedPlaylist = expandedPlaylist;
                                broadcastPlaylistExpanded(expandedPlaylist.id);
                            }
                            // Saving runs in the same request, so the stored status moves
                            // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            }
        }
    }

    // Cancel requests are acted on here, before they reach the work queue.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (   (intent != null)
            && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread while the worker may be busy, which is why these fields
            // are volatile.
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            // stopSelf leads to onDestroy, which cancels again any work still pending or running.
            stopSelf();
        }

        // The cancel intent still goes to super and is queued; the CANCEL branch in onHandleIntent
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
