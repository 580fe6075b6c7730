/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread,
 * reports each outcome to in-process receivers through LocalBroadcastManager, and records progress
 * as a PlaylistStatus both in a field and in private SharedPreferences so the static helpers can
 * query it without a service instance. A load reads a file through Playlist.PlaylistFile, checks
 * its age, then stores the result in the static currentPlaylist and notifies AudioService. An
 * expand rebuilds currentPlaylist with tracks taken from four string-array resources through
 * Playlist.PlaylistBuilder and can chain into a save, while a save writes currentPlaylist to a
 * named file. Expand and save depend on currentPlaylist having been set first, by a load or by
 * setCurrentPlaylist. Cancel requests are acted on in onStartCommand, ahead of the queue, by
 * setting a flag and cancelling the active loader and builder so that the running job reports a
 * CANCELLED status.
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

public class Audio63189_PlaylistManager extends IntentService
{
    /**
     * Shared prefix of every action and broadcast name; without its trailing dot it also names the
     * preferences file.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev452380.app468571.Audio63189.PlaylistManager.";

    /**
     * Prefix of every extra key, both the request extras read in onHandleIntent and those this
     * service puts on its broadcasts.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev452380.app468571.PlaylistManager.extra.";

    /**
     * Request to load EXTRA_FILENAME, with an optional EXTRA_MAX_AGE_MILLISECS.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX +
            "action.LOAD";

    /**
     * Request to rebuild currentPlaylist from the four track resource-ID extras, optionally saving
     * it afterwards.
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX +
            "action.EXPAND";

    public static final String ACTION_SAVE = ACTION_PREFIX +
            "action.SAVE";

    /**
     * Acted on in onStartCommand; its onHandleIntent branch does nothing.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX +
            "action.CANCEL";

    /**
     * Sent after a successful load, with the filename and the playlist ID.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX +
            "broadcast.PLAYLIST_LOADED";

    /**
     * Sent when a load finished without a playlist; EXTRA_STATUS gives the reason, such as STALE
     * or NOT_FOUND.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX +
            "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX +
            "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX +
            "broadcast.PLAYLIST_SAVED";

    /**
     * Carries the current status name plus whichever of the filename and playlist ID the failing
     * step knew.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX +
            "broadcast.ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX +
            "FILENAME";

    /**
     * Each resource-ID extra defaults to 0 when the request omits it.
     */
    public static final String EXTRA_TRACK_TITLES_FILE_RES_ID = EXTRA_PREFIX +
            "TITLES_RES_ID";

    public static final String EXTRA_TRACK_DESCRIPTIONS_FILE_RES_ID = EXTRA_PREFIX +
            "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_FILE_RES_ID = EXTRA_PREFIX +
            "TRACK_TYPES_RES_ID";

    public static final String EXTRA_TRACK_FILES_FILE_RES_ID = EXTRA_PREFIX +
            "FILES_RES_ID";

    private static final String EXTRA_STATUS = EXTRA_PREFIX +
            "STATUS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX +
            "PLAYLIST_ID";

    /**
     * Zero or negative disables the age check; when the extra is absent a load uses
     * DEFAULT_MAX_AGE_MILLISECS.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
            "MAX_AGE_MILLISECS";

    /**
     * Honoured only when the request's filename is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
            "SAVE_AFTER_EXPANDING";

    // One day.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Drops the final character of ACTION_PREFIX, its trailing dot.
     */
    public static final String PREFS_NAME = ACTION_PREFIX.substring(0,
            ACTION_PREFIX.length() - 1);

    /**
     * The single preferences key; its value is a PlaylistStatus constant name written by
     * saveStatus.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Reads the persisted status, so any context can check progress whether or not the service is
     * running. Returns UNKNOWN when the preferences are null or lack the key. valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
            contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains(STATUS_KEY)))
        {
            String statusStr =
                prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    /**
     * True while a save or an expand is in progress, as last persisted by setStatus.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a load or an expand is in progress, as last persisted by setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Written by onStartCommand on the main thread and read on the worker thread; volatile makes
     * the write visible across them. Only ever set to true, so it stays set for every later job
     * this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last setStatus value; broadcastError and onDestroy read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader for the current load or save; onStartCommand and onDestroy cancel it by writing
     * its state field.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    /**
     * The builder for the current expand, kept so that a cancel can reach it while it runs.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set in onCreate, before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio63189_PlaylistManager()
    {
        super("Audio63189_PlaylistManager");
    }

    /**
     * Tags the error with the status field, so every caller calls setStatus first to record the
     * reason. Null arguments are left out of the intent rather than put in as null extras.
     */
    private void broadcastError(String playlistFilename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (null != playlistFilename)
        {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }

        if (null != playlistId)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(Audio63189_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Playlist most recently loaded or expanded.
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set here because every broadcast helper dereferences it on the worker thread.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel any load operation unless saving, and any expansion operation.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
                && (playlistLoader.isRunning() || playlistLoader.isPending()))
        {
            // A loader is cancelled by writing its state directly; PlaylistFile has no cancel
            // method.
            playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }

        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Builds a load request for startService that accepts the file whatever its age.
     */
    static Intent createLoadIntent(Context context, String fileNameWithExtension)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio63189_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileNameWithExtension);

        // 0 max age means "Do not check age".
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    /**
     * Requires a non-null playlist and a non-empty filename; otherwise it skips the save and falls
     * through to ERROR_SAVING and an error broadcast. On success it sets SAVED, sends the saved
     * broadcast and returns early. An IOException is printed and then ends in ERROR_SAVING as
     * well.
     */
    private void savePlaylist(Playlist playlist,
            String fileNameWithExtension)
    {
        Exception ex = null;

        if ((playlist != null) && (fileNameWithExtension != null) && !("".equals(fileNameWithExtension)))
        {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field, not a local, so a cancel arriving mid-save can mark it
            // CANCELLED.
            playlistLoader = new Playlist.PlaylistFile(playlist);

            if (playlistLoader == null)
            {
                return;
            }

            try
            {
                playlistLoader.save(this,
                        fileNameWithExtension);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileNameWithExtension);
                return;
            }
            catch (IOException e)
            {
                ex = e;
            }
        }

        if (ex != null)
        {
            ex.printStackTrace();
        }

        // Reached on invalid arguments or a failed save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileNameWithExtension, null);
    }

    /**
     * Returns the playlist only when the load completed and the file is young enough. For example,
     * with maxAgeMillis 86400000 and now 100000000, a timestamp of 20000000 gives age 80000000 and
     * FRESH, but 10000000 gives 90000000 and STALE. A timestamp after now makes the age negative,
     * which is STALE unless maxAgeMillis is zero or less.
     */
    private Playlist loadPlaylist(String fileNameWithExtension,
            long maxAgeMillis)
    {
        // Stays null on a stale, missing, failed or cancelled load; a cancelled load leaves the
        // status at LOADING, a failed one sets ERROR_LOADING.
        Playlist playlist = null;

        // Published to the field before load starts so onStartCommand can cancel this loader while
        // it runs.
        playlistLoader = new Playlist.PlaylistFile();

        if (playlistLoader != null)
        {
            try
            {
                // Taken before the load, so time spent loading does not add to the file's age.
                long now = System.currentTimeMillis();

                playlistLoader.load(this,
                        fileNameWithExtension);

                // Skip if the load was cancelled or did not succeed.
                if (!(playlistLoader.isCancelled()) && !(playlistLoader.hasFailed()))
                {
                    long age = now - playlistLoader.timestamp;

                    if ((maxAgeMillis <= 0) ||
                            ((age >= 0) && (age <= maxAgeMillis)))
                    {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is caught ahead of IOException, which it extends, so a
                // missing file gets NOT_FOUND and not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Sets the field for this instance's own reads and persists the value for the static readers.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }

    /**
     * Stores the enum by name, the form readStatus parses back with valueOf.
     */
    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs =
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so readStatus sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Runs on the IntentService worker thread, one queued intent at a time, choosing the job by
     * action; other actions and null intents are ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // Set first so isLoadingOrExpanding reports true for the whole load, including the
                // empty-filename error path.
                setStatus(PlaylistStatus.LOADING);

                String fileNameWithExtension =
                        intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DEFAULT_MAX_AGE_MILLISECS);
                Playlist loadedPlaylist;

                if ((fileNameWithExtension == null) || ("".equals(fileNameWithExtension)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileNameWithExtension, null);
                }
                else
                {
                    loadedPlaylist =
                            loadPlaylist(fileNameWithExtension,
                                    maxAgeMillis);

                    // Any of three cancellation signals, the flag or either worker's own state,
                    // turns the result into CANCELLED_LOADING even when a playlist was loaded.
                    if (!cancelled &&
                            ((playlistLoader == null) || !playlistLoader.isCancelled()) &&
                            ((playlistExpander == null) || !playlistExpander.isCancelled()))
                    {
                        if (loadedPlaylist != null)
                        {
                            if (loadedPlaylist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // AudioService is told of the new playlist before currentPlaylist
                                // is replaced and the loaded broadcast is sent.
                                AudioService.onPlaylistLoaded(loadedPlaylist);
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME,
                                        fileNameWithExtension);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        loadedPlaylist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            // The status field already holds the reason loadPlaylist set, such as
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS,
                                    status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME,
                                    fileNameWithExtension);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Cancelled while loading.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileNameWithExtension, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Set before any checks, so isExpanding is true even for a request that fails at
                // once.
                setStatus(PlaylistStatus.EXPANDING);

                // Copied once, so the whole expand works on the playlist current at the start of
                // the job.
                Playlist playlist = currentPlaylist;

                if (playlist != null)
                {
                    String playlistId = playlist.id;

                    // Resource IDs of the string arrays used to populate the playlist's tracks.
                    int tracksFileResId =
                            intent.getIntExtra(EXTRA_TRACK_FILES_FILE_RES_ID,
                                    0);
                    int trackTitlesFileResId =
                            intent.getIntExtra(EXTRA_TRACK_TITLES_FILE_RES_ID,
                                    0);
                    int trackDescriptionsFileResId =
                            intent.getIntExtra(EXTRA_TRACK_DESCRIPTIONS_FILE_RES_ID,
                                    0);
                    int trackTypesFileResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_FILE_RES_ID,
                                    0);
                    String fileNameWithExtension =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so a null name with the flag
                    // set still triggers savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            (!"".equals(fileNameWithExtension)) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                            false);
                    Playlist expandedPlaylist = null;

                    // A cancel received before the build began skips building entirely.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            // The builder starts from the old playlist's ID and name; the lines
                            // below copy the remaining metadata.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

                            if (playlistExpander != null)
                            {
                                String[] tracks = resources.getStringArray(tracksFileResId);
                                String[] trackTitles = resources.getStringArray(trackTitlesFileResId);
                                String[] trackDescriptions = resources.getStringArray(trackDescriptionsFileResId);
                                String[] trackTypeStrs = resources.getStringArray(trackTypesFileResId);

                                Playlist.PlaylistBuilder builder = playlistExpander;
                                builder.creator = playlist.creator;
                                builder.info = playlist.info;
                                builder.annotation = playlist.annotation;
                                builder.image = playlist.image;

                                // The four arrays are passed in the order files, titles,
                                // descriptions, types.
                                expandedPlaylist =
                                    builder.addTracks(tracks,
                                                trackTitles,
                                                trackDescriptions,
                                                trackTypeStrs)
                                            .build();
                            }
                        }
                    }

                    // Checked before the result, so a cancel that reaches the builder mid-build is
                    // reported as CANCELLED_EXPANDING even if build returned a playlist.
                    if ((playlistExpander != null) && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Do after setStatus ...
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced so that a later save or expand uses the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Chains a save: the status then moves from EXPANDED to SAVING and ends at
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist,
                                    fileNameWithExtension);
                        }
                    }
                    else if (!cancelled)
                    {
                        // Reached when no playlist was built and the flag is clear; with the flag
                        // set, no status is set and nothing is broadcast here.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // No playlist was loaded or set, so there is no ID to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                String fileNameWithExtension =
                        intent.getStringExtra(EXTRA_FILENAME);

                // A null currentPlaylist or filename makes savePlaylist report ERROR_SAVING.
                savePlaylist(currentPlaylist, fileNameWithExtension);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, even while the worker thread is busy with an
     * earlier job. This lets a cancel reach the active loader and builder at once instead of
     * waiting in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancellation is handled via onStartCommand rather than onHandleIntent
        // otherwise it gets queued up behind the actual load operation.
        if ((intent != null) &&
                ACTION_CANCEL.equals(intent.getAction()))
        {
            // Checked by the running job after its loader returns, and before or after building in
            // an expand.
            cancelled = true;

            // This will cause the playlistLoader load/save operation to be cancelled
            // (if one is in progress).
            if (playlistLoader != null)
            {
                playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }

            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }

            // Asks the service to stop; onDestroy then repeats its own cancellation checks on the
            // loader and builder.
            stopSelf();
        }

        // Every intent is still passed to the superclass, so a cancel is also queued and later
        // reaches the empty ACTION_CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }
}
