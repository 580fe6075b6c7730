/*
 * Runs playlist work on an IntentService worker thread: ACTION_LOAD reads a playlist file,
 * ACTION_EXPAND adds tracks from four string-array resources to the current playlist and may save
 * it, and ACTION_SAVE writes the current playlist to a file. Each status change goes both to a
 * volatile field and to SharedPreferences, so the static readStatus helpers can query progress
 * from any context. Outcomes go out as local broadcasts carrying the status, filename or playlist
 * id, while the playlist object itself lives in the static currentPlaylist. ACTION_CANCEL is
 * handled in onStartCommand on the main thread, setting flags the worker checks.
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

/**
 * Manages the AudioService's playlist.
 */
public class Audio63168_PlaylistManager extends IntentService {

    /**
     * A maximum age of 0 turns off the staleness test in loadPlaylist, so a readable file is used
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio63168_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Builds the playlist from the file and records FRESH, STALE, NOT_FOUND or ERROR_LOADING.
     * Returns null unless a playlist was built; onHandleIntent hands it to AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // The loader goes into the shared field before loading starts, so a cancel arriving
        // mid-load from onStartCommand or onDestroy reaches this object.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile == null) {
            return null;
        }

        try {
            // The time is taken before loading, so the age test compares the file timestamp
            // against when the load began, not when it ended.
            long begin = System.currentTimeMillis();
            playlistFile.load(this, filename);

            // A cancelled load records no status here and returns null; onHandleIntent then sees
            // playlistFile.isCancelled() and records CANCELLED_LOADING.
            if (playlistFile.isCancelled()) {
                // do nothing
            }
            else if (playlistFile.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            else {
                // a file older than maxAgeMillis (or dated in the future) is treated as stale
                long lastModAgeMillis = begin - playlistFile.timestamp;
                // Example: with a limit of 86,400,000 ms, a file changed 90,000,000 ms before
                // begin is over the limit, so it is marked STALE and no playlist is built; a
                // maxAgeMillis of 0 or less skips the test and the file counts as FRESH.
                if (maxAgeMillis > 0 && (lastModAgeMillis < 0 || lastModAgeMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file is kept apart from other I/O failures, so listeners get NOT_FOUND
            // rather than ERROR_LOADING in the not-loaded broadcast.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    public static final String ACTION_LOAD =
            "com.mivorio.dev452380.app468571.Audio63168.PlaylistManager.action.LOAD";


    /**
     * This is the text the ACTION_ and BROADCAST_ constants start with; the EXTRA_ constants use a
     * prefix without the Audio63168 part, so they do not match it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev452380.app468571.Audio63168.PlaylistManager.";
    }

    /**
     * Reads the status persisted by saveStatus, so it works from any component holding a context,
     * not only from this service instance; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Look up the preferences for my class.
        SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev452380.app468571.Audio63168.PlaylistManager",
                Context.MODE_PRIVATE);
        String spKey = "STATUS";

        // If the key exists, return it.
        if (sp != null && sp.contains(spKey)) {
            // saveStatus stores status.name(), so valueOf maps the stored text back to the same
            // constant.
            status = PlaylistStatus.valueOf(sp.getString(spKey, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev452380.app468571.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILENAME =
            "com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME";

    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev452380.app468571.Audio63168.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev452380.app468571.Audio63168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_EXPAND =
            "com.mivorio.dev452380.app468571.Audio63168.PlaylistManager.action.EXPAND";

    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev452380.app468571.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev452380.app468571.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev452380.app468571.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev452380.app468571.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev452380.app468571.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev452380.app468571.Audio63168.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_SAVE =
            "com.mivorio.dev452380.app468571.Audio63168.PlaylistManager.action.SAVE";

    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev452380.app468571.Audio63168.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR =
            "com.mivorio.dev452380.app468571.Audio63168.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_STATUS =
            "com.mivorio.dev452380.app468571.PlaylistManager.extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev452380.app468571.PlaylistManager.extra.PLAYLIST_ID";

    public static final String ACTION_CANCEL =
            "com.mivorio.dev452380.app468571.Audio63168.PlaylistManager.action.CANCEL";

    /**
     * Assigned only in onStartCommand on the main thread and read on the worker thread, hence
     * volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile playlistFile; // only need reference for cancellation
    /**
     * Holds the builder for the expand in progress, so a cancel from another thread can stop it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Mirrors the value last passed to setStatus; the broadcast helpers copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;


    /**
     * Shared by every instance and by the static accessors; the loaded or expanded playlist is
     * kept here because the broadcasts carry only its id.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted status, so they reflect the last state any instance
     * recorded, even when the service is not running.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    public Audio63168_PlaylistManager() {
        super("Audio63168_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it must be set here; IntentService calls
        // onCreate before any intent reaches onHandleIntent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * playlistFile is shared by load and save, so the SAVING test keeps a running write from being
     * marked cancelled, while a pending or running load still is; an expand in progress is
     * cancelled in either case.
     */
    @Override
    public void onDestroy() {
        // If save is in progress, do NOT cancel it.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded first, so isLoadingOrExpanding reports true for the whole
                // load, including the filename check below.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    // setStatus must come before broadcastError, because broadcastError copies the
                    // current status into EXTRA_STATUS; here the listener receives ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel arriving during the load outranks its result: even a built playlist
                    // is then neither handed to AudioService nor broadcast.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        // AudioService is told first; broadcastPlaylistLoaded then stores the
                        // playlist in currentPlaylist before sending, so listeners reacting to the
                        // id can read it through getCurrentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                        broadcastPlaylistLoaded(filename, playlist);
                    }
                    else {
                        // Reached for STALE, NOT_FOUND and ERROR_LOADING, with the status that
                        // loadPlaylist recorded carried in EXTRA_STATUS.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String playlistName;
                Playlist playlist = null;
                Playlist expandedPlaylist = null;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                boolean savePlaylist;
                String filename;
                Resources resources;

                // Expansion works on currentPlaylist, so an earlier load or expand must have set
                // it; otherwise the outer else reports ERROR_EXPANDING with neither filename nor
                // id.
                playlist = getCurrentPlaylist();
                if (playlist != null) {
                    playlistName = playlist.id;
                    // Each of the four ids defaults to 0 when absent, so the caller must supply
                    // all of them for getStringArray to find the arrays.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string counts as no filename; with a null filename and the
                    // save flag set, savePlaylist is still called, rejects the null and reports
                    // ERROR_SAVING.
                    boolean hasFilename = !"".equals(filename);
                    savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && hasFilename;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                    }
                    else if (playlist == null) {
                        expandedPlaylist = null;
                    }
                    else {
                        resources = getResources();
                        if (resources == null) {
                            expandedPlaylist = null;
                        }
                        else {
                            // The builder starts from the current playlist's id and name, so
                            // listeners can match the expanded playlist by the same id.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (playlistExpander == null) {
                                expandedPlaylist = null;
                            }
                            else {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Carries the current playlist's creator, info, annotation and
                                // image into the builder before the new tracks are added.
                                playlistExpander.annotation = playlist.annotation;
                                playlistExpander.info = playlist.info;
                                playlistExpander.image = playlist.image;
                                playlistExpander.creator = playlist.creator;

                                // A cancel that arrives during addTracks or build is caught by the
                                // isCancelled test that follows.
                                expandedPlaylist =
                                        playlistExpander
                                                .addTracks(files, titles, descriptions, trackTypes)
                                                .build();
                            }
                        }
                    }

                    // The builder's cancel state is tested first, so a cancelled expand reports
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistName);
                    }
                    else if (expandedPlaylist != null) {
                        // broadcastPlaylistExpanded replaces currentPlaylist with the expanded
                        // playlist before the optional save, and the save writes that same object.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistName);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // A save always writes currentPlaylist; savePlaylist sets SAVING again and reports
                // ERROR_SAVING when there is no playlist or filename.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // isError starts true, so a null playlist, a null or empty filename and an IOException all
        // fall through to the ERROR_SAVING report below.
        boolean isError = true;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the shared playlistFile with a save object is why onDestroy leaves it
            // alone while the status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            else {
                try {
                    playlistFile.save(this, filename);
                    // SAVED is persisted before the broadcast, so a listener calling readStatus on
                    // receipt already sees SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    isError = false;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (isError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Both copies change together, so the status in a broadcast matches what readStatus returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Uses the same preference file name and key that readStatus reads; a change to either must be
     * made in both places.
     */
    private void saveStatus(String spKey, PlaylistStatus status) {
        // Look up the preferences for my class.
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev452380.app468571.Audio63168.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spEditor = sp.edit();
            if (spEditor != null) {
                spEditor.putString(spKey, status.name());
                spEditor.commit();   // commit() returns only after the write completes
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // the playlist itself is kept in a static field; only its id is broadcast
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // the playlist itself is kept in a static field; only its id is broadcast
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status sent here is the one loadPlaylist recorded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Filename and playlist id are attached only when non-null, so receivers must treat both
     * extras as optional; the status is always attached.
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

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // onStartCommand runs on the main thread before IntentService queues the intent, so a
            // cancel takes effect at once instead of waiting behind the work in progress.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf asks the system to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }
        // super still queues the intent, so onHandleIntent receives ACTION_CANCEL as well and does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
