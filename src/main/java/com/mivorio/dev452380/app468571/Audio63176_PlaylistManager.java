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
 * Loads, expands and saves playlists in the background.
 */
public class Audio63176_PlaylistManager extends IntentService
{
	// Actions
	private static final String ACTION_PREFIX = "com.mivorio.dev452380.app468571.Audio63176.PlaylistManager.";
	
	/**
	 * Every action and broadcast starts with ACTION_PREFIX, so getActionPrefix() can match any of
	 * them by prefix. Extras use EXTRA_PREFIX instead.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Broadcasts
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	// Extras
	public static final String EXTRA_PREFIX = "com.mivorio.dev452380.app468571.PlaylistManager.extra.";
	
	// ACTION_LOAD
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * A max age of 0 or less accepts a file of any age. If the extra is absent, ACTION_LOAD uses
	 * one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// ACTION_EXPAND
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// Preferences
	private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev452380.app468571.Audio63176.PlaylistManager";
	
	// used to store the state of the playlist on disk
	private static final String PREF_STATUS = "STATUS";

	/**
	 * onStartCommand runs on the main thread while onHandleIntent runs on the worker thread. The
	 * fields below are volatile so a cancel is seen across the two.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static, so one value is shared by every instance and by the static getters.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Convenience method for initiating playlist load.
	 * @param context     Context
	 * @param filename    Filename of playlist resource
	 * @return Intent that starts this service to load the playlist.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent(ACTION_LOAD, null, context, Audio63176_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// 0 makes loadPlaylist accept the file however old it is.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// don't care how old it is
		return i;
	}

	/**
	 * Load a file containing a playlist.
	 * @param filename    Filename of playlist resource
	 * @param maxAgeMillis The maximum age of the playlist file.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistFile();
		if (null != loader)
		{
			try 
			{
				// The time is taken before the read, so read time does not add to the age.
				long now = System.currentTimeMillis();

				// Read the playlist file.
				loader.load(this, filename);

				// If the read was cancelled, no status is set here. Status stays LOADING and null is
				// returned. A failed read sets ERROR_LOADING.
				if ( ! loader.isCancelled() && ! loader.hasFailed())
				{
					// Check how old the file is
					long age = (now - loader.timestamp);	// milliseconds

					// Example: with maxAgeMillis 86,400,000 (one day), a file written two hours
					// ago has age 7,200,000 and is used. A negative age, from a timestamp later
					// than now, counts as STALE.
					if (maxAgeMillis <= 0	// don't care how stale it may be 
							|| (age >= 0	// don't use playlist created after system time was set! 
							&& age <= maxAgeMillis)) // don't use playlist older than expiration
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file is reported as NOT_FOUND, apart from other I/O errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Null unless the playlist was read and fresh enough.
		return (playlist);
	}

	/**
	 * Convenience method for getting PlaylistStatus.
	 * @param context Context
	 * @return PlaylistStatus
	 */	
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Read from shared preferences, so this reflects the last setStatus of any instance. It is
		// UNKNOWN if nothing was ever stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (null != sharedPrefs && sharedPrefs.contains(PREF_STATUS))
		{
			String statusName = sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	/**
	 * Convenience method for getting the prefix of the Actions and Broadcasts.
	 * @return String  Beginning part of all Actions and Broadcasts.
	 */
	public static String getActionPrefix()
	{
		return (ACTION_PREFIX);
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Convenience method for getting playlist currently being loaded/saved/etc.
	 */
	static Playlist getCurrentPlaylist()
	{
		return (currentPlaylist);
	}
	
	/**
	 * Convenience method for getting whether current playlist is loading.
	 * @return True if current playlist is loading, false otherwise.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus s = getStatus(context);
		// EXPANDING counts as loading and also as saving, because an expand may end with a save.
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Convenience method for knowing when the playlist file is being expanded.
	 * @param context Context
	 * @return True if it is expanding, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.EXPANDING);
	}

	/**
	 * Convenience method for knowing when a playlist is being saved.
	 * @param context Context
	 * @return True if anything related to saving going on, false otherwise.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING); 
	}
	
	/**
	 * Constructor
	 */
	public Audio63176_PlaylistManager()
	{
		// The name is given to the worker thread.
		super("Audio63176_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// stop any loader that is still going.
		if (PlaylistStatus.SAVING != status && null != loader 
				&& (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED; 
		}
		if (null != builder && (builder.isPending() || builder.isRunning()))
		{
			builder.cancel(); 
		}
		super.onDestroy();
	}

	/**
	 * Handles intent for one of the following actions:
	 * ACTION_LOAD - Load a playlist from a binary file.
	 * ACTION_EXPAND - Expand list of files into a full playlist.
	 * ACTION_SAVE - Save a playlist to a binary file.
	 * ACTION_CANCEL - stop any action that is in progress.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (null != intent)
		{
			// Handle ACTION_LOAD
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24*60*60*1000 = 86,400,000 ms. createLoadIntent always sends 0 instead.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L); // 1 day by default
				Playlist playlist = null;

				// A null or empty filename is an error, and no read is attempted.
				if (null != filename && ! "".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillis);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A cancel from onStartCommand during the load wins over any result, so a loaded
				// playlist is not broadcast.
				if (cancelled || (null != loader && loader.isCancelled()) || (null != builder && builder.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					if (null != playlist)
					{
						AudioService.onPlaylistLoaded(playlist);
						broadcastLoaded(playlist, filename);
					}
					else
					{
						// Status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastNotLoaded(status, filename);
					}
				}
			}
			// Handle ACTION_EXPAND
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// The static field is read once, so a later setCurrentPlaylist cannot change it
				// mid-expansion.
				Playlist working = currentPlaylist;
				Playlist playlist = null;

				if (null != working)
				{
					String playlistId = working.id;

					// All four array ids must be supplied. A missing one defaults to 0, which is
					// not a valid resource id.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving follows only when the flag is set and the filename is not empty.
					boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Expand the array resources into the playlist.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, working.id);

						playlist = null;
						return;
					}
					else if (null != working)
					{
						Resources res = getResources();
						if (null != res)
						{
							builder = new Playlist.PlaylistBuilder(working.id, working.name);
							if (null != builder)
							{
								String[] playlistFilenames = res.getStringArray(filesResId);
								String[] playlistTitles = res.getStringArray(titlesResId);
								String[] playlistDescriptions = res.getStringArray(descriptionsResId);
								String[] playlistTrackTypes = res.getStringArray(trackTypesResId);

								// first copy over the meta-data of the working playlist
								builder.creator = working.creator;
								builder.info = working.info;
								builder.annotation = working.annotation;
								builder.image = working.image;

								playlist = builder.addTracks(playlistFilenames, playlistTitles,
										playlistDescriptions, playlistTrackTypes).build();
							}
						}
					}

					// Catches a builder.cancel() from onStartCommand or onDestroy during
					// addTracks.
					if (null != builder && builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (null != playlist)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(working);

						// broadcastExpanded also makes the expanded playlist current.
						broadcastExpanded(playlist);

						// Launch save operation if expand completed succesfully.
						if (saveAfterExpanding)
						{
							// This runs on the same worker thread. Status goes EXPANDED, then
							// SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			// Handle ACTION_SAVE
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// A null current playlist or filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			// Handle ACTION_CANCEL
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is done in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancelling happens here on the main thread as soon as the intent arrives, rather than
		// after queued work. The intent is still queued below and ignored by onHandleIntent.
		if (null != intent && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (null != loader)
			{
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (null != builder)
			{
				builder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Save this playlist to a binary file.
	 * @param playlist The Playlist to be saved.
	 * @param filename Name of the file to save to.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING.
		if (null != playlist && null != filename && ! "".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistFile(playlist);
			if (null == loader)
			{
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning skips the error broadcast below, which is reached only on bad input or
				// IOException.
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Set the current status of the playlist being loaded or
	 * saved.
	 * @param status PlaylistStatus
	 */
	private void setStatus(PlaylistStatus status)
	{
		// Kept in memory for broadcasts, and stored so the static getters can read it from any
		// context.
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	/**
	 * Broadcast intent that a playlist has been loaded.
	 * @param playlist Playlist that was loaded.
	 * @param filename Name of file from which the playlist was loaded.
	 */
	private void broadcastLoaded(Playlist playlist, String filename)
	{
		if (null != playlist)
		{
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			// Set before sending, so receivers calling getCurrentPlaylist() see this playlist.
			setCurrentPlaylist(playlist);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(broadcast);
		}
	}

	/**
	 * Broadcast intent that a playlist has NOT been loaded.
	 * @param status The current PlaylistStatus.
	 * @param filename Name of file from which we attempted to load the playlist.
	 */
	private void broadcastNotLoaded(PlaylistStatus status, String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// The status is sent by enum name.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Broadcast intent that a playlist has been saved.
	 * @param filename Name of file to which the playlist was saved.
	 */
	private void broadcastSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Broadcast intent that the list of array resources has been expanded 
	 * into a playlist.
	 * @param playlist The expanded Playlist.
	 */
	private void broadcastExpanded(Playlist playlist)
	{
		if (null != playlist)
		{
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			setCurrentPlaylist(playlist);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(broadcast);
		}
	}

	/**
	 * Broadcast intent that there was an error related to playlist loading, expanding or saving.
	 * @param filename Name of the playlist file, or null.
	 * @param playlistId Id of the playlist, or null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Filename and id are added only when non-null, so receivers must treat both as optional.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Store a PlaylistStatus in the shared preferences
	 * by its enumeration name.
	 * @param name  Preference key. 
	 * @param value PlaylistStatus
	 */
	private void putStatus(String name, PlaylistStatus value)
	{
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (null != sharedPrefs)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (null != editor)
			{
				editor.putString(name, value.name());
				// commit() writes synchronously, so the status is stored before the broadcast that
				// follows.
				editor.commit();
			}
		}
	}
}
