/*
 * Loads a playlist from a file, expands the currently loaded playlist with tracks taken from
 * string-array resources, and saves it back to a file, reporting each outcome through local
 * broadcasts. Requests arrive as intents whose action and extra names are built from the prefixes
 * below. The worker thread runs them one at a time in onHandleIntent, while onStartCommand acts on
 * cancel requests as soon as they are delivered. Each status change is kept both in a field and in
 * private SharedPreferences, so the static helpers can query progress from other components. The
 * last loaded or expanded playlist lives in a static field shared across service instances.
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

public class Audio63172_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev452380.app468571.Audio63172.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev452380.app468571.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Preferences file holding the persisted status under the STATUS key; one file serves every
	 * instance and the static readers.
	 */
	private static final String SAVED_PREFS_NAME = "com.mivorio.dev452380.app468571.Audio63172.PlaylistManager";
	private static final String SAVED_PREF_STATUS = "STATUS";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";

	public Audio63172_PlaylistManager() {
		super("Audio63172_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio63172_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile like the fields below.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The current file loader and track builder; onStartCommand and onDestroy reach into them to
	 * cancel work the worker thread is running.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set once a cancel intent arrives; nothing in this class clears it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so it outlives the service instance; ACTION_EXPAND and ACTION_SAVE act on whatever a
	 * load, an expand or setLoadedPlaylist stored here last.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Returns the playlist only when the file loaded without failure or cancel and is young
	 * enough; otherwise returns null with the reason left in status. A cancelled load leaves
	 * status at LOADING for onHandleIntent to resolve.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistFile();
		if (loader == null)
			return playlist;

		try {
			// The clock is read before loading, so time spent reading the file does not count
			// toward the age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long age = now - loader.timestamp;
				// Example: now 10000 and timestamp 4000 give age 6000; with maxAge 5000 the
				// playlist is rejected as STALE, while maxAge 0 accepts any age. A timestamp later
				// than now gives a negative age, accepted only when maxAge <= 0.
				if (maxAge  <= 0 || ((age >= 0) && (age <= maxAge))) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		} catch (FileNotFoundException e) {
			// Must precede the IOException catch, since FileNotFoundException is a subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Stored in the loader field so onDestroy sees it, and leaves it running because
			// status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null)
				return;
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				
				// Returning here keeps the error status and broadcast below for the failure paths
				// only.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist l) {
		loadedPlaylist = l;
	}

	/**
	 * Falls back to UNKNOWN when nothing was stored; Enum.valueOf throws IllegalArgumentException
	 * if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences saved = context.getSharedPreferences(
				SAVED_PREFS_NAME, MODE_PRIVATE);

		if (saved != null) {
			if (saved.contains(SAVED_PREF_STATUS)) {
				status = PlaylistStatus.valueOf(saved.getString(
						SAVED_PREF_STATUS, status.name()));
			}
		}

		return status;
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences saved = getSharedPreferences(SAVED_PREFS_NAME,
				MODE_PRIVATE);
		if (saved != null) {
			SharedPreferences.Editor editor = saved.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call right after setStatus sees the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * Keeps the in-memory copy used by broadcasts and onDestroy in step with the persisted copy
	 * read by the static checks.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(SAVED_PREF_STATUS, status);
	}

	/**
	 * Sends the current status name, so callers set the failure status first; filename and
	 * playlist id are added only when non-null.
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

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These checks read the persisted status, so they need no service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a pending or running load is marked cancelled, and
		// a live expansion is cancelled below.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This default applies only when the extra is absent; createLoadIntent always sets
				// 0.
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation from the flag, the loader or the builder wins over any result
					// and becomes CANCELLED_LOADING.
					if (!cancelled && 
							((loader == null) || !loader.isCancelled()) &&
							((expander == null) || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent intent2 = new Intent();
								intent2.setAction(BROADCAST_PLAYLIST_LOADED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								// AudioService is told before the static field and the broadcast
								// change.
								AudioService.onPlaylistLoaded(playlist);
								loadedPlaylist = playlist;
								intent2.putExtra(EXTRA_FILENAME, filename);
								intent2.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcastManager.sendBroadcast(intent2);
							}
						} else {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason loadPlaylist left in status, such as STALE or
							// NOT_FOUND, so receivers can tell them apart.
							intent2.putExtra(EXTRA_STATUS, status.name());
							intent2.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(intent2);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source;
				
				// Expansion needs a playlist already loaded; otherwise it fails at once with no id
				// to report.
				if ((source = loadedPlaylist) != null) {
					final String sourcePlaylistId = source.id;
					playlist = null;
					// Each res id names a string array; the four arrays go to addTracks together
					// as files, titles, descriptions and track types.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving afterwards also requires a filename other than the empty string.
					boolean saveAfterExpanding = (!"".equals(filename))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before building, so a cancel arriving mid-build
							// can reach it.
							expander = new Playlist.PlaylistBuilder(source.id, source.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The new playlist keeps the source id and name and copies its
								// creator, info, annotation and image.
								Playlist.PlaylistBuilder builder = expander;
								builder.creator = source.creator;
								builder.info = source.info;
								builder.annotation = source.annotation;
								builder.image = source.image;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancelled builder outranks a built playlist; the error uses the id
					// captured before the build.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, before loadedPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(source);

						if (playlist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intent2);
						}
						
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist currently holds; savePlaylist sets SAVING again
				// itself.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as soon as an intent is delivered, ahead of the queued work, so a
	 * cancel can stop the load or expansion the worker is running now.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// onDestroy then repeats the cancellation for any loader or builder still pending or
			// running.
			stopSelf();
		}

		// The cancel intent is still queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
