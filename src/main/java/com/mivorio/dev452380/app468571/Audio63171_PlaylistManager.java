/*
 * Runs playlist jobs on the IntentService worker thread: it loads a saved playlist file, expands
 * the current playlist with track arrays from the app's resources, and saves it. Each step records
 * a PlaylistStatus in a volatile field and in private shared preferences, so the static helpers
 * such as isLoading can read progress through any ContextWrapper without a service instance.
 * Results go out as local broadcasts that carry a filename, a playlist id or a status name. A
 * successful load or expand also replaces the static currentPlaylist, which later expand and save
 * requests work on. Cancel intents are handled in onStartCommand, on the main thread, and flag
 * whichever loader or builder is running.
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

public class Audio63171_PlaylistManager extends IntentService {
	/**
	 * Holds the PlaylistFile for a load and also for a save. It is volatile because onStartCommand
	 * and onDestroy read it on the main thread while the worker thread replaces it.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	/**
	 * Set only while an expand runs, so that a cancel or onDestroy can reach the builder in the
	 * middle of addTracks or build.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set by a cancel intent and never cleared for this service instance. The service calls
	 * stopSelf right after setting it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * In-memory copy of the last status written by setStatus. The broadcasts read it to fill
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Shared by all service instances. Successful load and expand broadcasts and
	 * setCurrentPlaylist replace it, and ACTION_EXPAND and ACTION_SAVE read it.
	 */
	private static Playlist currentPlaylist;
	private static final String actionPrefix = "com.mivorio.dev452380.app468571.Audio63171.PlaylistManager.";
	public static final String ACTION_LOAD = actionPrefix + "action.LOAD";
	public static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
	public static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
	public static final String ACTION_SAVE = actionPrefix + "action.SAVE";
	public static final String EXTRA_FILENAME = "com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev452380.app468571.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev452380.app468571.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev452380.app468571.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev452380.app468571.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev452380.app468571.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A value of 0 or less turns off the age check in loadPlaylist. When the extra is absent,
	 * onHandleIntent uses 86400000 ms, which is one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev452380.app468571.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev452380.app468571.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev452380.app468571.PlaylistManager.extra.STATUS";
	public static final String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";
	
	private static final String PM_PREFERENCES = "com.mivorio.dev452380.app468571.Audio63171.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	public Audio63171_PlaylistManager() {
		super("Audio63171_PlaylistManager");
	}

	/**
	 * EXPANDING also counts as loading here, so callers see an expand as still loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status has been stored. The stored enum name is parsed with valueOf,
	 * which throws IllegalArgumentException for a name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Look up the status from shared preferences
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PM_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			String longformName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(longformName);
		}
		return status;
	}

	/**
	 * Creates an intent that, when started, will load a playlist
	 * regardless of its age.
	 * @param filename The name of the playlist file to load.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio63171_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero makes loadPlaylist skip the freshness test, so any successfully read file is
		// returned.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// Don't interrupt a save in progress.
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, unlike the loader above, which is left
		// alone during a save.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is passed straight to super, and onHandleIntent then returns at once for
		// null.
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		final String action = intent.getAction();
		// This runs on the main thread as the intent arrives, so the cancel reaches the job that
		// onHandleIntent is running now instead of waiting in the queue behind it. The intent
		// still goes to super afterwards, where onHandleIntent does nothing for it.
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Load a saved Playlist file
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default applies only when the caller did not set the extra. createLoadIntent
			// always sets it to 0.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			// A missing or empty filename never reaches loadPlaylist. The error broadcast leaves
			// out EXTRA_FILENAME when the filename is null.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
			// A cancel may arrive during the load and set any of these flags. Any one of them
			// turns the result into CANCELLED_LOADING, even if a playlist was read.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				if (loadedPlaylist != null) {
					// On success the status stays FRESH, as set in loadPlaylist.
					// broadcastPlaylistLoaded also makes this playlist the currentPlaylist.
					AudioService.onPlaylistLoaded(loadedPlaylist);
					broadcastPlaylistLoaded(filename, loadedPlaylist);
				} else {
					// EXTRA_STATUS in this broadcast carries the reason: NOT_FOUND, STALE or
					// ERROR_LOADING.
					broadcastPlaylistNotLoaded(filename);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Expand the current Playlist with the track data from the app's resources.
			setStatus(PlaylistStatus.EXPANDING);
			// Takes a copy of the static reference, so a setCurrentPlaylist call during the expand
			// does not change which playlist is expanded.
			final Playlist playlistToExpand = currentPlaylist;
			Playlist loadedPlaylist = null;
			if (playlistToExpand != null) {
				final String currentPlaylistId = playlistToExpand.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The save runs only when the extra is true and the filename is not empty. A null
				// filename passes this test, but savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else if (playlistToExpand != null) {
					final Resources r = this.getResources();
					if (r != null) {
						// The new builder keeps the id and name of the current playlist. Its info,
						// creator, annotation and image are copied next, so only the tracks come
						// from the resource arrays.
						playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
						if (playlistExpander != null) {
							String[] filenames = r.getStringArray(filesResId); 
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);
							playlistExpander.info = playlistToExpand.info;
							playlistExpander.creator = playlistToExpand.creator;
							playlistExpander.annotation = playlistToExpand.annotation;
							playlistExpander.image = playlistToExpand.image;
							loadedPlaylist = playlistExpander.addTracks(
										filenames,
										titles,
										descriptions,
										trackTypes
									)
									.build();
						}
					}
				}
				// A cancel during addTracks or build wins over any result and reports the id taken
				// before expanding.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}
				if (loadedPlaylist != null) {
					// EXPANDED is set before the optional save. The save then moves the status on
					// to SAVING, and then to SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlistToExpand);
					broadcastPlaylistExpanded(loadedPlaylist);
					if (saveAfterExpanding) {
						savePlaylist(loadedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			} else {
				// There is no current playlist to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Save a loaded (compacted) Playlist.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever currentPlaylist holds right now. A null playlist or filename ends in
			// ERROR_SAVING plus an error broadcast.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand().
		}
	}
	
	/**
	 * Returns the playlist only when the load was neither cancelled nor failed and the file is
	 * fresh enough. maxSecs is compared with an age in milliseconds. For example, with a timestamp
	 * 1000 ms before now and maxSecs 86400000, the age of 1000 is in range, so the status is
	 * FRESH. A timestamp in the future gives a negative age, which is STALE unless maxSecs is 0 or
	 * less.
	 */
	private Playlist loadPlaylist(String filename, long maxSecs) {
		Playlist loadedPlaylist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// The time is taken before reading, so the time spent loading is not added to the
				// file's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed load returns null. A cancel leaves the status at LOADING, a
				// failure sets ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					if (maxSecs <= 0 || (age >= 0 && age <= maxSecs)) {
						loadedPlaylist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Fail gracefully
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * commit writes the preferences synchronously, so readStatus in another component sees the new
	 * status once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(KEY_STATUS, status);
	}
	
	/**
	 * The status passes through SAVING and ends as SAVED or ERROR_SAVING, each with its broadcast.
	 * The one exception is the early return when no PlaylistFile is created, which leaves the
	 * status at SAVING with no broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		boolean saved = false;
		// The save object goes into playlistLoader. This is why onDestroy checks for SAVING before
		// it cancels the loader.
		playlistLoader = new Playlist.PlaylistFile(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			saved = true;
		} catch (IOException e) {
			// Fail gracefully
			e.printStackTrace();
		}
		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * currentPlaylist is replaced before the broadcast is sent, so a receiver calling
	 * getCurrentPlaylist gets the new playlist.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist == null) {
			return;
		}
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist loadedPlaylist) {
		if (loadedPlaylist == null) {
			return;
		}
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = loadedPlaylist;
		intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String lastTriedFilename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why nothing was loaded.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, lastTriedFilename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String lastTriedFilename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, lastTriedFilename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Filename and playlist id are added only when they are non-null, so receivers must handle
	 * either extra being absent.
	 */
	private void broadcastError(String filename, String currentPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (currentPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences(PM_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		// The enum name is stored as the value, and readStatus parses it back with valueOf.
		// Renaming a constant would make older stored values fail to parse.
		editor.putString(key, value.name());
		editor.commit();
	}

	/**
	@return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	@param currentPlaylist the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio63171_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	public static String getActionPrefix() {
		return actionPrefix;
	}

}
