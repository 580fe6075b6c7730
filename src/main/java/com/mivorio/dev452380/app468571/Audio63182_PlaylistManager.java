/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Load reads a playlist file, rejects it when it is
 * older than the allowed age, and on success hands it to AudioService and keeps it as the static
 * current playlist. Expand rebuilds that current playlist with tracks from four resource string
 * arrays and can then save it. Each setStatus call stores the status in a volatile field and in a
 * private preferences file, which the static is-methods read from any context. A cancel intent is
 * caught in onStartCommand on the main thread, where it sets a flag and cancels the active file
 * loader or builder.
 */
package com.mivorio.dev452380.app468571;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev452380.app468571.Playlist.PlaylistBuilder;
import com.mivorio.dev452380.app468571.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
* <p>
* Loads, expands and saves an audio playlist in the background and reports the results through local broadcasts.
* </p>
*/
public class Audio63182_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are built from this prefix, while the extra keys below use their
	 * own fixed strings.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev452380.app468571.Audio63182.PlaylistManager.";
	}
	
	//---- Actions and Intent keys ----//
	static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD"
	, ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND"
	, ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE"
	
	, ACTION_CANCEL = getActionPrefix() + "action.CANCEL"
	, EXTRA_KEY_FILENAME = "com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME"
	, EXTRA_KEY_FILES_RES_ID = "com.mivorio.dev452380.app468571.PlaylistManager.extra.FILES_RES_ID"
	, EXTRA_KEY_TITLES_RES_ID = "com.mivorio.dev452380.app468571.PlaylistManager.extra.TITLES_RES_ID"
	, EXTRA_KEY_DESCRIPTIONS_RES_ID = "com.mivorio.dev452380.app468571.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
	, EXTRA_KEY_TRACK_TYPES_RES_ID = "com.mivorio.dev452380.app468571.PlaylistManager.extra.TRACK_TYPES_RES_ID"
	, EXTRA_KEY_PLAYLIST_ID = "com.mivorio.dev452380.app468571.PlaylistManager.extra.PLAYLIST_ID"
	, EXTRA_KEY_MAX_AGE_MILLISECS = "com.mivorio.dev452380.app468571.PlaylistManager.extra.MAX_AGE_MILLISECS"
	, EXTRA_KEY_SAVE_AFTER_EXPANDING = "com.mivorio.dev452380.app468571.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
	, EXTRA_KEY_STATUS = "com.mivorio.dev452380.app468571.PlaylistManager.extra.STATUS"
	
	, BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED"
	, BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"
	, BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"
	, BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED"
	, BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR"
	
	;
	
	/**
	 * The status is kept here so readStatus can report it to other components without a reference
	 * to the running service.
	 */
	static final String PREFERENCES_FILE = "com.mivorio.dev452380.app468571.Audio63182.PlaylistManager";
	static final String PREFERENCE_KEY_STATUS = "STATUS";
	
	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, because that test needs
	 * maxAgeMillisecs > 0; an intent without this extra gets the 24-hour default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio63182_PlaylistManager.class);
		intent.putExtra(EXTRA_KEY_FILENAME, filename);
		intent.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	//----[ THREAD-SAFE ACCESS ]----//
	private volatile Playlist.PlaylistFile playlistFileIo;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set by a cancel intent and checked after a load returns and before an expand starts.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Assigned in onCreate, so every broadcast relies on onCreate having run first.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	//---- No-arg CTOR ----//
	public Audio63182_PlaylistManager() {
		super("Audio63182_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A pending or running file operation is marked cancelled unless the status is SAVING, so a
	 * save in progress is left to finish; a pending or running builder is always cancelled.
	 */
	@Override
    public void onDestroy() {
		final PlaylistFile playlistFileIo = this.playlistFileIo;
		if (status != PlaylistStatus.SAVING) {
			if (playlistFileIo != null) {
				if (playlistFileIo.isPending() || playlistFileIo.isRunning()) {
					playlistFileIo.state = PlaylistFile.LoaderState.CANCELLED;	
				}
			}
		}
		final PlaylistBuilder playlistExpander = this.playlistExpander;
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}
	
	@Override
		protected void onHandleIntent(Intent intent) {
			if (intent != null) {
				final String action = intent.getAction();

				//---- Load ----//
				if (ACTION_LOAD_PLAYLIST.equals(action)) {
					setStatus(PlaylistStatus.LOADING);
					
					final String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
					// Falls back to 24 hours only when the extra is absent; createLoadIntent
					// always passes 0.
					final long maxAgeMillisecs = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 86400000L /*24 hours in millisecs*/);
					if (filename == null || "".equals(filename)) {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null/*playlistId*/);
					} else {						
						final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

						final PlaylistFile playlistFileIo = this.playlistFileIo;
						// The loader's own state can have been set to CANCELLED by onStartCommand
						// or onDestroy while load() was running.
						if (cancelled || (playlistFileIo != null && playlistFileIo.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null/*playlistId*/);
						} else if (playlistExpander != null && playlistExpander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null/*playlistId*/);
						} else if (playlist == null) {
							// Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_KEY_STATUS, status.name());
							broadcast.putExtra(EXTRA_KEY_FILENAME, filename);

							broadcastManager.sendBroadcast(broadcast);
						} else {
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The status stays FRESH as loadPlaylist set it, and receivers get
								// only the id, so they read the playlist through
								// getCurrentPlaylist.
								AudioService.onPlaylistLoaded(playlist);
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_KEY_FILENAME, filename);
								broadcast.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
					}
				} 
				
				//---- Expand ----//
				else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					
					// Expanding needs a playlist already loaded or set through setCurrentPlaylist;
					// without one the else branch reports ERROR_EXPANDING with no playlist id.
					final Playlist currentPlaylist = Audio63182_PlaylistManager.currentPlaylist;
					final String playlistId;

					if (currentPlaylist != null) {
						playlistId = currentPlaylist.id;
						// All four ids default to 0, so callers must supply each one for the
						// getStringArray calls below to find a resource.
						final int filesResId = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
						final int titlesResId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
						final int descriptionsResId = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
						final int trackTypesResId = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
	
						final String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
						// A null filename passes the empty-string test, and savePlaylist then
						// rejects it with ERROR_SAVING.
						final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false);
	
						Playlist playlist;
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							playlist = null;
							broadcastError(null/*playlistFilename*/, playlistId);
						} else {
							if (currentPlaylist == null) {
								playlist = null;
							} else {
								final Resources res = getResources();
								if (res == null) {
									playlist = null;
								} else {
									// The builder is stored in the field before use so a cancel
									// handled on the main thread can reach it while addTracks and
									// build are running.
									playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
									if (playlistExpander == null) {
										playlist = null;
									} else {
										final String[] filenames = res.getStringArray(filesResId);
										final String[] titles = res.getStringArray(titlesResId);
										final String[] descriptions = res.getStringArray(descriptionsResId);
										final String[] trackTypes = res.getStringArray(trackTypesResId);

										// carry the current playlist's settings over to the expanded one
										playlistExpander.creator = currentPlaylist.creator;
										playlistExpander.info = currentPlaylist.info;
										playlistExpander.annotation = currentPlaylist.annotation;
										playlistExpander.image = currentPlaylist.image;
										playlist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
									}
								}
							}
						}
	
						// Cancellation is checked first, so a cancelled builder reports
						// CANCELLED_EXPANDING even when build returned a playlist.
						if (playlistExpander != null && playlistExpander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null/*filename*/, playlistId);
						} else if (playlist == null && !cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null/*filename*/, playlistId);
						} else if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService is notified with the local snapshot before the static
							// current playlist is replaced by the expanded one.
							AudioService.onPlaylistExpanded(currentPlaylist);
	
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								Audio63182_PlaylistManager.currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							// Saving moves the status from EXPANDED to SAVING, then to SAVED or
							// ERROR_SAVING, and sends a SAVED broadcast after the EXPANDED one.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						}
					} else {
						playlistId = null;
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null/*filename*/, playlistId);
					}
				} 
				
				//---- Save ----//
				else if (ACTION_SAVE_PLAYLIST.equals(action)) {
					setStatus(PlaylistStatus.SAVING);

					// With no current playlist, savePlaylist reports ERROR_SAVING.
					final Playlist playlist = currentPlaylist;							
					final String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
					
					savePlaylist(playlist, filename);
				}
				
				//---- Cancel ----//
				else if (ACTION_CANCEL.equals(action)) {
					// handled in onStartCommand()
				}
			}
		}
	
	/**
	 * This runs before the intent is queued, so a cancel takes effect while an earlier request is
	 * still busy; super still queues it, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFileIo != null) {
				playlistFileIo.state = PlaylistFile.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Sets SAVING again because it is also reached from the expand branch, where the status is
	 * EXPANDED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null/*playlistId*/);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replacing the field lets a cancel intent mark this saver as cancelled, while onDestroy
		// skips it as long as the status is SAVING.
		playlistFileIo = new Playlist.PlaylistFile(playlist);
		if (playlistFileIo == null) {
			return;
		}
		
		try {
			playlistFileIo.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException x) {
			x.printStackTrace();
			
			// The error broadcast carries the filename but no playlist id.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null/*playlistId*/);
			return;
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_KEY_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Static, so it is shared by every service instance and by the accessors, and it lasts as long
	 * as the process.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Returns null on cancellation, failure, staleness or a missing file and sets the matching
	 * status, except on cancellation, where the status stays LOADING and the caller detects it.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		playlistFileIo = new PlaylistFile();
		final PlaylistFile playlistFileIo = this.playlistFileIo;

		if (playlistFileIo == null) {
			return null;
		}

		try {
			// The time is read before load(), so age is measured from when the request started.
			final long nowMillisecs = System.currentTimeMillis();
			
			playlistFileIo.load(this, playlistFilename);
			
			if (playlistFileIo.isCancelled() || playlistFileIo.hasFailed()) {
				if (playlistFileIo.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// With a max age of 86,400,000 and a timestamp 90,000,000 ms before now, the age
			// exceeds the limit and the result is STALE; a timestamp in the future gives a
			// negative age, which is also stale.
			final long ageMillisecs = nowMillisecs - playlistFileIo.timestamp;
			if ((maxAgeMillisecs > 0) && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			// FRESH is set only after getPlaylist returns; an IOException from it ends as
			// ERROR_LOADING.
			final Playlist playlist = playlistFileIo.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			return playlist;
		} catch (FileNotFoundException x) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException x) {
			x.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return null;
	}
	
	/**
	 * The field gives the in-process value that broadcasts use, and the preference gives the value
	 * that readStatus sees.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREFERENCE_KEY_STATUS, status);
	}

	/**
	 * The status name lets receivers tell a cancellation from an error, and filename and id are
	 * added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_KEY_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_KEY_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcast);
	}

	//----[ PREFERENCE HELPERS ]----//
	
	private void writeStatus(String key, PlaylistStatus value) {
		final SharedPreferences.Editor editor;
		final SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (sharedPreferences != null && (editor = sharedPreferences.edit()) != null) {
			editor.putString(key, value.name());
			// commit writes synchronously on the worker thread, so a status is stored before the
			// broadcast that follows it.
			editor.commit();
		}
	}
	
	/**
	 * Returns UNKNOWN when no status was ever written; valueOf throws IllegalArgumentException on
	 * a stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		final PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);

		return (sharedPreferences == null ? status
		: (sharedPreferences.contains(PREFERENCE_KEY_STATUS)
				? PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCE_KEY_STATUS, status.name()))
				: status));		
	}

	//----[ ACCESSORS ]----//

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * These read the last stored status, so a LOADING or EXPANDING written before the process died
	 * still reads as busy; isLoading and isSaving both count EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = Audio63182_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = Audio63182_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = Audio63182_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
