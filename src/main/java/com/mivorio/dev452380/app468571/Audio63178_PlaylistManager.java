/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. onStartCommand runs on the main thread
 * before an intent is queued, so a CANCEL intent can flag the loader, the builder and the
 * cancelled field while a queued job is still running. LOAD stores its result in the static
 * currentPlaylist, and EXPAND and SAVE both read it, so expanding or saving needs an earlier
 * successful load. Every status change is written both to a volatile field and to shared
 * preferences, so the static is/readStatus helpers can report progress to other components without
 * a service instance.
 */
package com.mivorio.dev452380.app468571;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev452380.app468571.Playlist.PlaylistBuilder;
import com.mivorio.dev452380.app468571.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio63178_PlaylistManager extends IntentService
{
	// Intent Actions
	public static final String ACTION_PATH = "com.mivorio.dev452380.app468571.Audio63178.PlaylistManager";
	/**
	 * Assigned in onCreate, and every broadcast method goes through it, so broadcasts can only be
	 * sent once onCreate has run.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * LOAD is answered with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or the generic ERROR broadcast
	 * built in broadcastError.
	 */
	public static final String ACTION_LOAD = ACTION_PATH + ".action.LOAD";
	public static final String PLAYLIST_LOADED = ACTION_PATH + ".broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = ACTION_PATH + ".broadcast.PLAYLIST_NOT_LOADED";

	public static final String ACTION_EXPAND = ACTION_PATH + ".action.EXPAND";
	public static final String PLAYLIST_EXPANDED = ACTION_PATH + ".broadcast.PLAYLIST_EXPANDED";

	public static final String ACTION_SAVE = ACTION_PATH + ".action.SAVE";
	public static final String PLAYLIST_SAVED = ACTION_PATH + ".broadcast.PLAYLIST_SAVED";

	/**
	 * CANCEL is acted on in onStartCommand, on the main thread, rather than waiting its turn in
	 * the queue.
	 */
	public static final String ACTION_CANCEL = ACTION_PATH + ".action.CANCEL";

	// Extras that can be added to the intents
	public static final String EXTRA_PATH = "com.mivorio.dev452380.app468571.PlaylistManager";
	public static final String EXTRA_FILENAME = EXTRA_PATH + ".extra.FILENAME";
	/**
	 * A value of 0 or less turns the staleness check in loadPlaylist off. An intent without this
	 * extra gets one day.
	 */
	public static final String EXTRA_MAX_AGE_MS = EXTRA_PATH + ".extra.MAX_AGE_MILLISECS";
	/**
	 * These ids name string arrays that expandTracks reads. Each one defaults to 0 when its extra
	 * is absent.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PATH + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PATH + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PATH + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PATH + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PATH + ".extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PATH + ".extra.SAVE_AFTER_EXPANDING";
	/**
	 * Holds the PlaylistStatus name in ERROR and PLAYLIST_NOT_LOADED broadcasts.
	 */
	public static final String EXTRA_STATUS = EXTRA_PATH + ".extra.STATUS";

	/**
	 * The preference file is private to the app and holds a single key, STATUS, that stores a
	 * PlaylistStatus name.
	 */
	static final String MANAGER_PREFERENCE_FILE = ACTION_PATH;
	static final String MANAGER_STATUS_PREFERENCE = "STATUS";

	/**
	 * These fields are volatile because onStartCommand and onDestroy read them on the main thread
	 * while the worker thread replaces them.
	 */
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistBuilder playlistBuilder;

	/**
	 * Static, so the loaded playlist outlives the service instance between jobs and is shared with
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a CANCEL intent. LOAD and EXPAND check it before reporting success.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio63178_PlaylistManager()
	{
		super("Audio63178_PlaylistManager");
	}

	/**
	 * Every action and broadcast constant starts with this prefix, because each is ACTION_PATH
	 * followed by a dot.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PATH + ".";
	}

	/**
	 * Creates an explicit intent to load a playlist from the specified filename.
	 *
	 * @param context  The context of the application that will run this intent.
	 * @param filename The filename of the playlist file used to initialise the
	 *                 current playlist instance.
	 * @return an explicit intent for starting the {@link Audio63178_PlaylistManager}.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Audio63178_PlaylistManager.ACTION_LOAD, null,
				context, Audio63178_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 means the loaded file is never treated as stale.
		intent.putExtra(EXTRA_MAX_AGE_MS, 0l);
		return intent;
	}

	/**
	 * Replaces playlistFile before loading so a cancel can reach the running loader. Returns a
	 * playlist only when the load neither failed nor was cancelled and the file passed the age
	 * check. Otherwise it returns null, and the status tells why: STALE, NOT_FOUND, ERROR_LOADING,
	 * or LOADING if the loader was cancelled without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds)
	{
		Playlist result = null;
		playlistFile = new PlaylistFile();
		if (playlistFile != null)
		{
			try
			{
				// The current time is taken before the load, so time spent reading the file does
				// not count toward its age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					// For example, with a max age of 86400000 and a timestamp 90000000 ms before
					// now, the age is 90000000, which exceeds the limit, so the status is STALE. A
					// timestamp in the future gives a negative age and is also STALE.
					long age = (now - playlistFile.timestamp);
					if (maxAgeInMilliseconds > 0
							&& (age < 0 || age > maxAgeInMilliseconds))
					{
						// The file is too old
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Only this branch yields a non-null result. A loader that was cancelled
						// without throwing leaves the status at LOADING; a failed one sets
						// ERROR_LOADING below.
						result = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistFile.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * These helpers read the persisted status, so they show the last value written even after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus runningStatus = readStatus(context);
		return runningStatus == PlaylistStatus.LOADING || runningStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus runningStatus = readStatus(context);
		return runningStatus == PlaylistStatus.SAVING || runningStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when the key is absent. valueOf would throw IllegalArgumentException for a
	 * stored string that is not a constant name, but setStatus only ever stores name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				MANAGER_PREFERENCE_FILE, 0);
		if (preferences != null && preferences.contains(MANAGER_STATUS_PREFERENCE))
			result = PlaylistStatus.valueOf(preferences.getString(MANAGER_STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, playlistFile refers to the save operation, so it is not marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null
					&& (playlistFile.isRunning() || playlistFile.isPending()))
			{
				playlistFile.state = PlaylistFile.LoaderState.CANCELLED;
			}
		}
		// The builder is cancelled whatever the status.
		if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
			playlistBuilder.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is persisted first, so isLoadingOrExpanding reports the load while it
				// runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MS, 86400000L);
				// Sanity check
				if (filename == null || "".equals(filename))
				{
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
				}
				else
				{
					// Load the playlist from the specified file
					Playlist result = loadPlaylist(filename, maxAgeInMilliseconds);
					// Cancellation takes precedence over a result, which the audio service is then
					// not told of.
					if (cancelled ||
							(playlistFile != null && playlistFile.isCancelled()) ||
							(playlistBuilder != null && playlistBuilder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (result != null)
					{
						// The playlist loaded successfully
						if (result != null)
						{
							// Notify observers about the new playlist
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// AudioService is notified and currentPlaylist is set before observers
							// receive the broadcast.
							AudioService.onPlaylistLoaded(result);
							currentPlaylist = result;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									result.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Notify observers that the playlist could not be
						// loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whichever one loadPlaylist left behind: STALE,
						// NOT_FOUND, ERROR_LOADING or LOADING.
						broadcastIntent
								.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// EXPANDING is persisted before the null check, so a failed expansion briefly
				// reads as EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding requires you to have already loaded a playlist
				Playlist loadedPlaylist = currentPlaylist;
				if (loadedPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					String playlistId = loadedPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test. If the save extra is true,
					// savePlaylist then gets null, sets ERROR_SAVING and broadcasts an error.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false);

					Playlist playlist;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						playlist = null;
					}
					else
					{
						playlist = expandTracks(loadedPlaylist, filesResId, titlesResId,
								descriptionsResId, trackTypesResId);
					}
					// This check catches a cancel that arrived while expandTracks was running.
					if (playlistBuilder != null && playlistBuilder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(loadedPlaylist);
						if (playlist != null)
						{
							// Notify observers that the playlist has been expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist, so a later SAVE
							// writes the expanded version.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else if (!cancelled)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saving requires you to have already loaded a playlist
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If nothing has been loaded, savePlaylist gets null, reports ERROR_SAVING and
				// broadcasts an error.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Builds a new playlist with the loaded one's id, name and metadata, then adds tracks from the
	 * four resource string arrays. Returns null when there is no playlist to expand or no
	 * resources. A resource id of 0, the default for a missing extra, makes getStringArray throw
	 * Resources.NotFoundException.
	 */
	private Playlist expandTracks(Playlist result, int filesResId,
								  int titlesResId, int descriptionsResId, int trackTypesResId)
	{
		if (result != null)
		{
			Resources r = getResources();
			if (r != null)
			{
				// Stored in the field before the arrays are read, so onStartCommand and onDestroy
				// can cancel this build.
				this.playlistBuilder = new PlaylistBuilder(result.id, result.name);
				if (this.playlistBuilder != null)
				{
					String[] mediaFiles = r.getStringArray(filesResId);
					String[] titles = r.getStringArray(titlesResId);
					String[] descriptions = r
							.getStringArray(descriptionsResId);
					String[] trackTypes = r.getStringArray(trackTypesResId);
					playlistBuilder.creator = result.creator;
					playlistBuilder.info = result.info;
					playlistBuilder.annotation = result.annotation;
					playlistBuilder.image = result.image;
					result = playlistBuilder.addTracks(
							mediaFiles, titles, descriptions, trackTypes).build();
				}
				else
				{
					// Could not build the playlist
					result = null;
				}
			}
			else
			{
				// Could not get the resources specified
				result = null;
			}
		}
		else
		{
			// No playlist was loaded
			result = null;
		}
		return result;
	}

	/**
	 * A null playlist, or a null or empty filename, is rejected with ERROR_SAVING and an error
	 * broadcast before any file is touched.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			// Notify observers that the playlist could not be
			// saved
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing playlistFile here is the reason onDestroy skips cancelling it while the status
		// is SAVING.
		playlistFile = new PlaylistFile(playlist);
		if (playlistFile != null)
			try
			{
				playlistFile.save(this, filename);
				// SAVED is set only after save returns without throwing.
				setStatus(PlaylistStatus.SAVED);
				// Notify observers that the playlist has been saved
				broadcastSaved(filename);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
	}

	private void broadcastSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Gives other components in the package access to the shared playlist without a service
	 * instance.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio63178_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * The broadcast carries the current status field, so callers call setStatus before this
	 * method. The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PATH + ".broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// This runs on the main thread while a job may be running on the worker thread.
				// The volatile fields carry the flag across.
				cancelled = true;
				if (playlistFile != null)
				{
					playlistFile.state = PlaylistFile.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null)
				{
					playlistBuilder.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels an active builder again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus running)
	{
		// The field is what broadcasts read, and the preference is what the static helpers read.
		// commit writes the preference synchronously on the calling thread.
		status = running;
		saveStatusPreference(MANAGER_STATUS_PREFERENCE, running);
	}

	private void saveStatusPreference(String property, PlaylistStatus value)
	{
		SharedPreferences preferences = getSharedPreferences(
				MANAGER_PREFERENCE_FILE, 0);
		if (preferences != null)
		{
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null)
			{
				edit.putString(property, value.name());
				edit.commit();
			}
		}
	}
}
