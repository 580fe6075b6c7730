/*
 * Loads, expands and saves a playlist on the IntentService worker thread, keeping the current
 * playlist in a static field that other code reads and replaces through getPlaylist and
 * setPlaylist. Each request moves through statuses that setStatus mirrors into private
 * SharedPreferences, so the static readStatus, isLoading, isSaving and isExpanding helpers can
 * query progress from any context. Each outcome is reported with a local broadcast carrying the
 * filename, playlist id or status. Cancel intents are handled in onStartCommand on the main
 * thread, which flags the running loader or builder so the worker-thread handler detects
 * cancellation once the file or build step returns. Expanding builds a new playlist from the
 * current one plus string-array resources and can chain straight into a save.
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

public class Audio63174_PlaylistManager extends IntentService {
	private static final String BASE_PACKAGE = "com.mivorio.dev452380.app468571";
	private static final String CLASS_NAME = "PlaylistManager";

	public static final String ACTION_LOAD = BASE_PACKAGE + ".Audio63174." + CLASS_NAME + ".action.LOAD";
	public static final String ACTION_EXPAND = BASE_PACKAGE + ".Audio63174." + CLASS_NAME + ".action.EXPAND";
	public static final String ACTION_SAVE = BASE_PACKAGE + ".Audio63174." + CLASS_NAME + ".action.SAVE";
	public static final String ACTION_CANCEL = BASE_PACKAGE + ".Audio63174." + CLASS_NAME + ".action.CANCEL";

	public static final String ACTION_PLAYLIST_LOADED = BASE_PACKAGE + ".Audio63174." + CLASS_NAME + ".broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = BASE_PACKAGE + ".Audio63174." + CLASS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = BASE_PACKAGE + ".Audio63174." + CLASS_NAME + ".broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = BASE_PACKAGE + ".Audio63174." + CLASS_NAME + ".broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR_OCCURRED = BASE_PACKAGE + ".Audio63174." + CLASS_NAME + ".broadcast.ERROR";

	public static final String EXTRA_FILENAME = BASE_PACKAGE + "." + CLASS_NAME + ".extra.FILENAME";
	public static final String EXTRA_MAX_AGE = BASE_PACKAGE + "." + CLASS_NAME + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = BASE_PACKAGE + "." + CLASS_NAME + ".extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = BASE_PACKAGE + "." + CLASS_NAME + ".extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = BASE_PACKAGE + "." + CLASS_NAME + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = BASE_PACKAGE + "." + CLASS_NAME + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = BASE_PACKAGE + "." + CLASS_NAME + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = BASE_PACKAGE + "." + CLASS_NAME + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = BASE_PACKAGE + "." + CLASS_NAME + ".extra.SAVE_AFTER_EXPANDING";

	private static final String PREFERENCES_KEY = BASE_PACKAGE + ".Audio63174." + CLASS_NAME;
	public static final String KEY_STATUS = "STATUS";

	/**
	 * One day in milliseconds, 86,400,000, which still fits in an int before the value is widened
	 * to long; used when a load intent carries no maximum age.
	 */
	public static final long DEFAULT_MAX_AGE_MS = 24 * 60 * 60 * 1000;

	/**
	 * Static so the loaded or expanded playlist outlives this service instance, which the
	 * IntentService stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are written on the worker thread and read or changed from the main thread in
	 * onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistBuilder builder;
	private volatile Playlist.PlaylistFile loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Matches the prefix of every action and broadcast constant, but not the extra keys, which
	 * leave out the Audio63174 segment.
	 */
	public static String getActionPrefix() {
		return BASE_PACKAGE + "." + "Audio63174" + "." + CLASS_NAME + ".";
	}

	/** @param filename file to load an existing PlayList from */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio63174_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 makes loadPlaylist accept the file whatever its age.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Compares the current time with the timestamp stored in the file. With the one-day default, a
	 * file saved 2 hours earlier gives diff 7,200,000 and is returned as FRESH. A file 25 hours
	 * old, or one stamped in the future (negative diff), is STALE and yields null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMs) {
		Playlist ret = null;

		// Kept in a field so a cancel request or onDestroy can mark this loader cancelled while
		// load runs.
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				// Returns null. A cancel leaves the status alone, so the caller's LOADING status is
				// what gets reported; a failure sets ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return ret;
				}
				long diff = timestamp - loader.timestamp;
				// A non-positive maximum age accepts files of any age
				if ((maxAgeInMs <= 0L) || ((diff >= 0L) && (diff <= maxAgeInMs))) {
					ret = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException exc) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	/** @return the last known status of the PlaylistManager */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when no status has ever been stored.
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(KEY_STATUS)) {
			ret = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	public Audio63174_PlaylistManager() {
		super("Audio63174_PlaylistManager");
	}

	static void setPlaylist(Playlist playlist) {
		// Replaces the playlist that later expand and save requests work on.
		currentPlaylist = playlist;
	}

	/** Saves the PlayList to a file */
	private void savePlaylist(Playlist playlist, String fileToSaveTo) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING, and the
		// error broadcast then carries whatever filename was given.
		if ((playlist != null) && (fileToSaveTo != null) && !"".equals(fileToSaveTo)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field, but onDestroy leaves the loader running while the status
			// is SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileToSaveTo);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(fileToSaveTo);
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileToSaveTo, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so once setStatus returns, readStatus called from other
		// components sees the new value.
		storeStatus(KEY_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent intentToFire = new Intent();
		intentToFire.setAction(ACTION_PLAYLIST_SAVED);
		intentToFire.addCategory(Intent.CATEGORY_DEFAULT);

		intentToFire.putExtra(EXTRA_FILENAME, filename);
		// broadcastManager is set in onCreate, which runs before any intent is handled.
		broadcastManager.sendBroadcast(intentToFire);
	}

	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/** Broadcast an error to the rest of the application */
	private void broadcastError(String filename, String id) {
		Intent intentToFire = new Intent();
		intentToFire.setAction(ACTION_ERROR_OCCURRED);
		intentToFire.addCategory(Intent.CATEGORY_DEFAULT);

		// Callers set the status before calling, so receivers can tell from it which stage failed
		// or was cancelled.
		intentToFire.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intentToFire.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intentToFire.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intentToFire);
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/** @return true if expanding the current Playlist, false otherwise */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, not this instance's field, so it works without a running
		// service.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/** @return true if the PlaylistManager is currently loading a file or expanding a Playlist, false otherwise.
	 * This does not mean it won't finish later!
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/** @return true if the PlaylistManager is currently saving a file or expanding a Playlist, false otherwise.
	 * This does not mean it won't finish later!
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a running or pending builder is cancelled in
		// every case.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if ((builder != null) && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Stays set for the rest of this instance's life, so the load and expand handlers
				// report cancellation instead of a result.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass, and onHandleIntent has no branch
		// for it, so it is ignored there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename check, so an empty name still passes through LOADING
				// before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MS);
				if((filename != null) && !"".equals(filename)) {
					Playlist ret = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so it is reported as
					// CANCELLED_LOADING even when a playlist was returned.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((builder != null) && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (ret == null) {
						Intent intentToFire = new Intent();
						intentToFire.setAction(ACTION_PLAYLIST_NOT_LOADED);
						intentToFire.addCategory(Intent.CATEGORY_DEFAULT);

						intentToFire.putExtra(EXTRA_STATUS, status.name());
						intentToFire.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intentToFire);
					} else {
						if (ret != null) {
							Intent intentToFire = new Intent();
							intentToFire.setAction(ACTION_PLAYLIST_LOADED);
							intentToFire.addCategory(Intent.CATEGORY_DEFAULT);

							// The audio service is told about the new playlist before the static
							// field is replaced and receivers are notified.
							AudioService.onPlaylistLoaded(ret);
							currentPlaylist = ret;
							intentToFire.putExtra(EXTRA_FILENAME, filename);
							intentToFire.putExtra(EXTRA_PLAYLIST_ID, ret.id);
							broadcastManager.sendBroadcast(intentToFire);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so a setPlaylist call during expansion does not
				// change the source.
				Playlist source = currentPlaylist;
				if (source != null) {
					Playlist ret = null;
					final String id = source.id;
					// Each resource id defaults to 0 when the extra is absent.
					int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileToSaveTo = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test, but savePlaylist then rejects it
					// with ERROR_SAVING.
					boolean save = ((!"".equals(fileToSaveTo)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							// Kept in the shared field so a cancel can reach it; the new playlist
							// keeps the source's id and name.
							builder = new Playlist.PlaylistBuilder(source.id, source.name);
							if (builder != null) {
								String[] files = res.getStringArray(fileResId);
								String[] titles = res.getStringArray(titleResId);
								String[] descriptions = res.getStringArray(descriptionResId);
								String[] types = res.getStringArray(typeResId);
								Playlist.PlaylistBuilder expander = builder;
								expander.creator = source.creator;
								expander.info = source.info;
								expander.annotation = source.annotation;
								expander.image = source.image;
								ret = expander.addTracks(files, titles, descriptions, types).build();
							} // else fall-through and report an error
						}
					}
					// A cancel can arrive while addTracks or build runs, so it is checked again
					// after building and wins over any result.
					if ((builder != null) && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					if (ret != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service receives the source playlist, not the expanded one.
						AudioService.onPlaylistExpanded(source);
						if (ret != null) {
							Intent intentToFire = new Intent();
							intentToFire.setAction(ACTION_PLAYLIST_EXPANDED);
							intentToFire.addCategory(Intent.CATEGORY_DEFAULT);

							// Later expand and save requests now work on the expanded playlist.
							currentPlaylist = ret;
							intentToFire.putExtra(EXTRA_PLAYLIST_ID, ret.id);
							broadcastManager.sendBroadcast(intentToFire);
						}
						if (save) {
							// The status moves from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING.
							savePlaylist(ret, fileToSaveTo);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// No current playlist, so the error broadcast carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current at the time the intent is handled, which may
				// be the result of an earlier expand.
				final Playlist playlist = currentPlaylist;
				final String fileToSaveTo = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileToSaveTo);
			} // Ignore unknown/unused actions
		}
	}
}
