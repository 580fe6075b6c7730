/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step sets a PlaylistStatus that is kept
 * in memory and also committed to private shared preferences, so the static helpers can query
 * progress from any component without binding to the service. The current playlist sits in a
 * static field shared by every instance, and expand and save read it, so a load or a
 * setLoadedPlaylist call must come first. Cancel requests are handled on the main thread in
 * onStartCommand, which flags the loader and expander that the worker thread later checks.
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

/**
 * This class is used to load, expand or save a playlist on a background thread.
 */
public class Audio63186_PlaylistManager extends IntentService
{
	// actions
	public static final String ACTION_PREFIX = "com.mivorio.dev452380.app468571.Audio63186.PlaylistManager.action.";
	/**
	 * Actions handled by onHandleIntent; CANCEL takes effect earlier, in onStartCommand.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	public static final String BROADCAST_PREFIX = "com.mivorio.dev452380.app468571.Audio63186.PlaylistManager.broadcast.";
	/**
	 * Result actions, sent through LocalBroadcastManager so only receivers in this app's process
	 * get them.
	 */
	public static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = "com.mivorio.dev452380.app468571.PlaylistManager.extra.";
	// extras
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * A value of 0 or less accepts a saved playlist of any age; if the extra is absent,
	 * onHandleIntent uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	// name of the shared preferences holding the status
	private static final String PREFS_NAME = "com.mivorio.dev452380.app468571.Audio63186.PlaylistManager";

	/**
	 * Static so it outlives a single service instance and stays readable through getLoadedPlaylist
	 * after the service stops.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Preference key under which the status enum's name is stored.
	 */
	private static final String PAUSED_STATUS_KEY = "STATUS";
	// a copy of the status kept in memory
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	// whether loading or expanding was cancelled
	private volatile boolean cancelled;

	public Audio63186_PlaylistManager() {
		super("Audio63186_PlaylistManager");
	}

	/**
	 * A max age of 0 means the file is accepted however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audio63186_PlaylistManager.class);
		intent.putExtra(Audio63186_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio63186_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file is fresh
	 * enough, otherwise null with the status recording why. Example: maxAgeMS 86,400,000 and a
	 * timestamp two days old gives ageMS 172,800,000, so the status becomes STALE and null is
	 * returned. A timestamp in the future gives a negative age, which is also STALE unless
	 * maxAgeMS is 0 or less.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMS) {
		Playlist playlist = null;
		PlaylistStatus statusError;
		loader = new Playlist.PlaylistFile();

		if (loader != null) {
			try {
				// Captured before loading, so time spent reading the file is not counted as age.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);

				// The status is left as LOADING here; onHandleIntent sees the cancellation and
				// sets CANCELLED_LOADING.
				if (loader.isCancelled()) {
					// cancelled, so do nothing
				} else if (loader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					final long ageMS = now - loader.timestamp;

					if (maxAgeMS <= 0 || (ageMS >= 0 && ageMS <= maxAgeMS)) {
						playlist = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				}

				return playlist;
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// for NOT_FOUND to be distinguishable from a read error.
				statusError = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				statusError = PlaylistStatus.ERROR_LOADING;
			}

			// Reached only after an exception, since the normal path already returned.
			updateStatus(statusError);
		}

		return playlist;
	}

	/**
	 * Yields UNKNOWN when no status has been written yet; valueOf throws IllegalArgumentException
	 * if the stored string names no constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null && prefs.contains(PAUSED_STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(PAUSED_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * This prefix lacks the "action." segment that ACTION_PREFIX has.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev452380.app468571.Audio63186.PlaylistManager.";
	}

	/**
	 * Lets callers supply the playlist that later EXPAND and SAVE requests act on.
	 */
	static void setLoadedPlaylist(final Playlist loadedPlaylist) {
		Audio63186_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Null or empty inputs end in ERROR_SAVING without touching storage; a successful write ends
	 * in SAVED plus a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || filename.equals("")) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The in-memory copy feeds the status extras of broadcasts, while the stored copy serves the
	 * static readers in other components.
	 */
	private void updateStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus(PAUSED_STATUS_KEY, newStatus);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void writeStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = null;

		if (prefs != null) {
			editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the worker moves
				// to its next step.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra reads the current field, so every caller sets the failure status with
	 * updateStatus before calling this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These checks read the stored status, so they reflect the last recorded step even when no
	 * service instance is running.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);

		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);

		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created here because every broadcast sent from onHandleIntent depends on it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An active load is cancelled on destruction, but a save in progress is left to finish; a
		// pending or running expansion is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 1000*60*60*24 = 86,400,000 ms, one day, which fits in an int
				// before widening to long.
				final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);

				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMS);

					// Checked before the result so a playlist produced around a cancel request is
					// not published.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent playlistIntent = new Intent();
							playlistIntent.setAction(PLAYLIST_LOADED);
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// AudioService receives the playlist before the static field is
							// replaced and the broadcast goes out.
							AudioService.onPlaylistLoaded(playlist);
							loadedPlaylist = playlist;
							playlistIntent.putExtra(EXTRA_FILENAME, filename);
							playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(playlistIntent);
						}
					} else {
						// Failure without an exception is reported as PLAYLIST_NOT_LOADED rather
						// than ERROR; receivers read EXTRA_STATUS for the reason.
						Intent playlistIntent = new Intent();
						playlistIntent.setAction(PLAYLIST_NOT_LOADED);
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is STALE, NOT_FOUND or ERROR_LOADING.
						playlistIntent.putExtra(EXTRA_STATUS, status.name());
						playlistIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(playlistIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Copied into a local so the whole expansion works on one playlist even if the
				// static field changes meanwhile.
				final Playlist currentPlaylist = loadedPlaylist;
				Playlist playlist = null;

				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;
					// Each id is passed to getStringArray to supply the track files, titles,
					// descriptions and types given to addTracks.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename other than ""; a null filename passes
					// this check, but savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(savedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (currentPlaylist != null) {
						final Resources resources = getResources();

						if (resources != null) {
							// The new playlist takes the current one's id, name, creator, info,
							// annotation and image, and gets its tracks from the resource arrays.
							expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);

							if (expander != null) {
								final String filesArray[] = resources.getStringArray(filesResId);
								final String titlesArray[] = resources.getStringArray(titlesResId);
								final String descriptionsArray[] = resources.getStringArray(descriptionsResId);
								final String trackTypesArray[] = resources.getStringArray(trackTypesResId);
								expander.creator = currentPlaylist.creator;
								expander.info = currentPlaylist.info;
								expander.annotation = currentPlaylist.annotation;
								expander.image = currentPlaylist.image;
								playlist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}

					// Cancellation through expander.cancel() takes precedence over any result
					// build returned.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylist);

						if (playlist != null) {
							Intent playlistIntent = new Intent();
							playlistIntent.setAction(PLAYLIST_EXPANDED);
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the static playlist means a later SAVE request writes the
							// expanded version.
							loadedPlaylist = playlist;
							playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(playlistIntent);
						}

						// Runs after the expansion broadcast, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, savedFilename);
						}
					} else if (!cancelled) {
						// When the cancelled flag is set but the expander did not report
						// cancellation, this branch is skipped and nothing is broadcast.
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist was last loaded, expanded or set, not one carried in the
				// intent.
				updateStatus(PlaylistStatus.SAVING);
				final Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel acts at once instead of queueing
	 * behind the running request. The CANCEL intent is still passed to super and queued, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
