/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus in two places: a volatile field and a private SharedPreferences file. Static
 * helpers such as isSaving read the file, so other components can check progress without binding
 * to the service. A loaded or expanded playlist becomes the static current playlist, and the
 * expand and save actions read it as their input, so a load or setCurrentPlaylist must come first.
 * Cancel requests bypass the queue in onStartCommand and stop the active file loader or builder
 * through shared fields.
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

/** Loads, expands and saves playlists */
public class Audio63180_PlaylistManager extends IntentService {
    
    /** The current playlist */
    private static Playlist currentPlaylist;

    /**
     * Returns the status last persisted by setStatus, or UNKNOWN when the preferences file has no
     * status key yet, for example before the service has ever handled an intent.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_PREFS_STATUS)) {
            String str = prefs.getString(KEY_PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // constant name; setStatus writes only names taken from status.name().
            status = PlaylistStatus.valueOf(str);
        }

        return status;
    }

    /**
     * EXPANDING counts as saving because an expand can end with savePlaylist when the
     * save-after-expanding flag is set.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING also counts as loading, so while an expand runs both isLoading and isSaving return
     * true.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    /** ID for shared preferences file */
    private static final String PREFS_NAME = "com.mivorio.dev452380.app468571.Audio63180.PlaylistManager";
    
    /** Preference key for the status of the background thread */
    private static final String KEY_PREFS_STATUS 
            = "STATUS";
    
    /** Common prefix of this service's action and broadcast names */
    public static String getPreferencesName() {return PREFS_NAME + '.';}
    
    /**
     * Equals getPreferencesName() followed by broadcast., so every ACTION_* result action below
     * shares this prefix, while the private request actions use action. instead.
     */
    public static final String BROADCAST_PREFIX
            = "com.mivorio.dev452380.app468571.Audio63180.PlaylistManager.broadcast.";

    /** Broadcast by intent service upon successfully loading a playlist file */
    public static final String ACTION_PLAYLIST_LOADED
            = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /** Broadcast by intent service when could not load a playlist file */
    public static final String ACTION_PLAYLIST_NOT_LOADED
            = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /** Broadcast by intent service upon successfully expanding a playlist
     * after it has been loaded */
    public static final String ACTION_PLAYLIST_EXPANDED
            = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /** Broadcast by intent service upon successfully saving a playlist file */
    public static final String ACTION_PLAYLIST_SAVED
            = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /** Broadcast by intent service when an error occurred */
    public static final String ACTION_ERROR
            = BROADCAST_PREFIX + "ERROR";

    //
    // Intents
    //

    /** Action to start intent service to load a playlist file */
    private static final String ACTION_LOAD
            = "com.mivorio.dev452380.app468571.Audio63180.PlaylistManager.action.LOAD";

    /** Action to start intent service to expand the current playlist */
    private static final String ACTION_EXPAND
            = "com.mivorio.dev452380.app468571.Audio63180.PlaylistManager.action.EXPAND";

    /** Action to save the current playlist to file */
    private static final String ACTION_SAVE
            = "com.mivorio.dev452380.app468571.Audio63180.PlaylistManager.action.SAVE";

    /** Action to cancel intent service */
    private static final String ACTION_CANCEL 
            = "com.mivorio.dev452380.app468571.Audio63180.PlaylistManager.action.CANCEL";

    //
    // Intent extras
    //

    /** Extras; FILENAME gives the playlist file to load or save */
    private static final String EXTRA_PREFIX = "com.mivorio.dev452380.app468571.PlaylistManager.extra.";
    /**
     * Carries the playlist file path in request intents and is echoed back in LOADED, NOT_LOADED
     * and SAVED broadcasts, and in ERROR broadcasts from load and save.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
            + "PLAYLIST_ID";
    /**
     * Holds status.name() in NOT_LOADED and ERROR broadcasts, so receivers learn the reason, for
     * example NOT_FOUND, STALE or CANCELLED_LOADING.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /** Extra for action EXPAND giving the resource ID of string array 
     * with filepaths for playlist items */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
            + "FILES_RES_ID";

    /** Extra for action EXPAND giving the resource ID of string array
     * with titles for playlist items */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
            + "TITLES_RES_ID";

    /** Extra for action EXPAND giving the resource ID of string array 
     * with descriptions for playlist items */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "DESCRIPTIONS_RES_ID";
    
    /** Extra for action EXPAND giving the resource ID of string array 
     * denoting type of track (music or narration) */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "TRACK_TYPES_RES_ID";

    /** Extra to flag that the playlist should be saved after expanding */
    private static final String EXTRA_SAVE_AFTER_EXPANDING 
            = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    /** Extra for max age of playlist when loading */
    private static final String EXTRA_MAX_AGE_MILLISECS
            = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    
    /**
     * Written on the worker thread through setStatus and read on the main thread in onDestroy,
     * hence volatile; it mirrors the value persisted in the preferences file.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand when a cancel arrives and checked by onHandleIntent
     * on the worker thread.
     */
    private volatile boolean cancelled;
    
    /**
     * The file object of the latest load or save, kept in a field so that onStartCommand and
     * onDestroy, on the main thread, can mark it CANCELLED while the worker thread is using it.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * The builder of the latest expand, kept in a field for the same reason, so cancel() can reach
     * it mid-build.
     */
    private volatile Playlist.PlaylistBuilder decoder;
    
    /**
     * Assigned in onCreate, which Android calls before any intent reaches onHandleIntent, so every
     * broadcast helper can use it.
     */
    private LocalBroadcastManager broadcaster;
    
    /** One day in milliseconds */
    private static final long DEFAULT_MAX_AGE_OF_PLAYLIST
            = 86400000L;

    
    /** Intent used to call service to load a playlist file */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit component makes the intent reach this service.
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Audio63180_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check in loadPlaylist, so files loaded through this
        // intent are never reported as STALE; the one-day default applies only to intents that
        // omit this extra.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    public Audio63180_PlaylistManager() {
        // The name given to IntentService labels its worker thread.
        super("Audio63180_PlaylistManager");
    }
    
    /**
     * Reads filename into a new file object and returns its playlist only when the load neither
     * failed nor was cancelled and the file is fresh enough; otherwise it returns null, leaving
     * the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                
                // Taken before load, so the age is measured from when loading began rather than
                // after a slow read.
                long startTime = System.currentTimeMillis();
                loader.load(Audio63180_PlaylistManager.this, filename);

                // A cancelled or failed open returns null. A cancel leaves the status unchanged; a
                // failure sets ERROR_LOADING.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                
                    // With maxAge 86400000 and a timestamp 3600000 ms before startTime, age is
                    // 3600000 and the playlist is FRESH. A timestamp more than a day old gives
                    // STALE. So does a timestamp later than startTime, which makes age negative.
                    long age = startTime - loader.timestamp;
                    // && binds tighter than ||, so a non-positive maxAge accepts any age.
                    if (maxAge <= 0 || age >= 0 && age <= maxAge) {

                        playlist = loader.getPlaylist(Audio63180_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);

                    } else {

                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            
            } catch (FileNotFoundException e) {
                
                // Caught before IOException, its superclass, so a missing file is reported as
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                
            } catch (IOException e) {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Lets other components install the playlist that ACTION_EXPAND and ACTION_SAVE will work on;
     * the field is static, so it outlives a single service instance within the process.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Writes playlist through a new file object. Success sets SAVED and broadcasts
     * ACTION_PLAYLIST_SAVED. A null playlist, a null or empty filename, or an IOException ends in
     * ERROR_SAVING with an ACTION_ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        
        boolean success = false;
        
        if (playlist != null && filename != null && !"".equals(filename)) {
            
            setStatus(PlaylistStatus.SAVING);

            // Stored in loader so that onDestroy, seeing SAVING, leaves it running.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    
                    loader.save(this, filename);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    
                } catch (IOException e) {
                    
                    e.printStackTrace();
                } 
            }
        }
        
        if (!success) {
            
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order; each branch first sets an
     * in-progress status, so isLoading and isSaving report it before any work starts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents not built by createLoadIntent may omit the max age, and then playlists
                // older than one day are treated as stale.
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                            DEFAULT_MAX_AGE_OF_PLAYLIST);

                // An empty or missing filename fails at once with ERROR_LOADING and no file
                // access.
                if (filename == null || "".equals(filename)) {
                
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    
                } else {

                    Playlist playlist = loadPlaylist(filename, maxAge);
                    
                    // Cancellation is checked before the result. A cancelled load therefore
                    // reports CANCELLED_LOADING through ACTION_ERROR, even though loadPlaylist
                    // left the status unchanged.
                    if (cancelled || 
                            loader != null && loader.isCancelled() || 
                                decoder != null && decoder.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist == null) {

                        // Here status holds the reason the playlist is null, such as NOT_FOUND,
                        // STALE or ERROR_LOADING, and receivers read it from EXTRA_STATUS.
                        Intent bi = new Intent();
                        bi.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        bi.putExtra(EXTRA_STATUS, status.name());
                        bi.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(bi);
                        
                    } else if (playlist != null) {
                        
                        // AudioService is told before the broadcast. broadcastPlaylistLoaded also
                        // replaces currentPlaylist before sending, so receivers of
                        // ACTION_PLAYLIST_LOADED find the new playlist through getCurrentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                        broadcastPlaylistLoaded(filename, playlist);

                    }
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
                
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expansion starts from the static current playlist, so a load or
                // setCurrentPlaylist must precede it.
                Playlist playlist = currentPlaylist;
                Playlist resultPlaylist = null;
                 String oldPlaylistId = null;

                if (playlist == null) {
                    
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    
                } else {
                    
                    oldPlaylistId = playlist.id;

                    // All four array IDs default to 0, which is not a valid resource ID, and
                    // getStringArray throws Resources.NotFoundException for such an ID, so callers
                    // must supply every one.
                    int filenamesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // An empty filename disables the follow-up save. A null filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before building starts skips the resource reads
                    // entirely.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);

                    } else if (playlist != null) {

                        Resources res = getResources();
                        if (res != null) {

                            // The builder keeps the original id and name, and below also the
                            // creator, info, annotation and image, so only the track list comes
                            // from the resource arrays.
                            decoder = new Playlist.PlaylistBuilder(
                                            playlist.id,
                                            playlist.name);
                            if (decoder != null) {

                                String[] files = res
                                        .getStringArray(filenamesResId);
                                String[] titles = res
                                        .getStringArray(titlesResId);
                                String[] descriptions = res
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = res 
                                        .getStringArray(trackTypesResId);
                                decoder.creator = playlist.creator;
                                decoder.info
                                        = playlist.info;
                                decoder.annotation
                                        = playlist.annotation;
                                decoder.image
                                        = playlist.image;

                                resultPlaylist = decoder.addTracks(
                                        files,
                                            titles,
                                                descriptions,
                                                    trackTypes)
                                                        .build();
                            }
                        }
                    }
                    
                    // A builder cancelled mid-build by onStartCommand or onDestroy is reported as
                    // CANCELLED_EXPANDING, and this is checked before the result.
                    if (decoder != null && decoder.isCancelled()) {
                        
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        
                    } else if (resultPlaylist != null) {
                        
                        // broadcastPlaylistExpanded makes resultPlaylist the current playlist,
                        // which a later ACTION_SAVE then writes.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(resultPlaylist);
                        
                        if (saveAfterExpanding) {
                            
                            // Runs on the same worker thread, so the status moves from EXPANDED to
                            // SAVING, then to SAVED or ERROR_SAVING.
                            savePlaylist(resultPlaylist, filename);
                        }
                        
                    } else if (!cancelled) {
                        
                        // Reached when resources were unavailable or no playlist was built; the
                        // !cancelled guard avoids a second error broadcast after the cancelled
                        // branch above has already sent one.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
            
            } else if (ACTION_SAVE.equals(action)) {
                
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this intent is handled, not when it was
                // sent.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(playlist, filename);
                
            } else if (ACTION_CANCEL.equals(action)) {
                
                // Cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Besides broadcasting, replaces currentPlaylist with the loaded one; a null playlist sends
     * nothing.
     */
    private void broadcastPlaylistLoaded(
            String filename, Playlist playlist) {
        
        if (playlist != null) {
            
            Intent bi = new Intent();
            bi.setAction(ACTION_PLAYLIST_LOADED);
            bi.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            bi.putExtra(EXTRA_FILENAME, filename);
            bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(bi);
        }
    }
    
    private void broadcastPlaylistSaved(String filename) {
        
        Intent bi = new Intent();
        bi.setAction(ACTION_PLAYLIST_SAVED);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(bi);
    }

    /**
     * Like broadcastPlaylistLoaded, installs the playlist as current before sending, but carries
     * only the playlist id.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        
        if (playlist != null) {
            
            Intent bi = new Intent();
            bi.setAction(ACTION_PLAYLIST_EXPANDED);
            bi.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(bi);
        }
    }

    /**
     * Sent on every failure and cancel path. status must already be set, because its name is
     * copied into EXTRA_STATUS. The filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        
        Intent bi = new Intent();
        bi.setAction(ACTION_ERROR);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            
            bi.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            
            bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(bi);
    }

    /**
     * Android calls this on the main thread before the intent is queued for onHandleIntent, so a
     * cancel takes effect while an earlier intent is still being processed instead of waiting
     * behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            
            if (ACTION_CANCEL.equals(intent.getAction())) {
                
                cancelled = true;

                if (loader != null) {
                    
                    // Setting the state directly is how a load in progress learns it was
                    // cancelled; loadPlaylist then sees isCancelled and returns null.
                    loader.state 
                            = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                
                if (decoder != null) {
                    
                    decoder.cancel();
                }
                
                // stopSelf asks Android to destroy the service, which leads to onDestroy
                // cancelling any loader or builder still pending or running.
                stopSelf();
            }
        }

        // The superclass still queues the cancel intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every status change goes through here, so the field and the preferences copy stay equal.
     */
    private void setStatus(PlaylistStatus aStatus) {
        
        status = aStatus;
        saveStatus(KEY_PREFS_STATUS, status);
    }
    
    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancel a running load, but let a save finish
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {

            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }

        // The builder is cancelled whatever the status, since a save does not use it.
        if (decoder != null
                    && (decoder.isPending() || decoder.isRunning())) {

            decoder.cancel();
        }
    
        super.onDestroy();
    }
}
