/*
 * Loads a playlist from a local file, expands it with tracks taken from resource string arrays,
 * and saves it, reporting each outcome through local broadcasts. Work runs one intent at a time in
 * onHandleIntent, while cancel intents are caught early in onStartCommand, which sets a flag and
 * cancels the loader or builder held in fields. Each status change is stored in a volatile field
 * and in private SharedPreferences, so other components can query it through the static getStatus,
 * isLoading and isBusy. The static lastPlaylist links the actions: LOAD and EXPAND replace it,
 * EXPAND uses it as its source, and SAVE writes it.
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

public class Audio63187_PlaylistManager extends IntentService {

	private LocalBroadcastManager mBroadcaster;

	/**
	 * Written on the worker thread and read on the main thread in onDestroy and onStartCommand,
	 * hence volatile; broadcasts copy its name as the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader or saver in progress, kept in a field so onStartCommand and onDestroy can mark it
	 * cancelled from another thread.
	 */
	private volatile Playlist.PlaylistFile mPlaylistFile;
	private volatile Playlist.PlaylistBuilder mPlaylistBuilder;
	/**
	 * Only ever set to true here; nothing clears it, so once set, every later LOAD or EXPAND
	 * handled by this instance reports cancellation.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * Static, so it outlives any one service instance and is shared with callers through
	 * getLastPlaylist and setLastPlaylist.
	 */
	private static Playlist lastPlaylist;
	
	static final String EXTRA_FILENAME = "com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev452380.app468571.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev452380.app468571.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev452380.app468571.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev452380.app468571.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev452380.app468571.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev452380.app468571.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev452380.app468571.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev452380.app468571.PlaylistManager.extra.STATUS";
	
	static final String ACTION_LOAD = "com.mivorio.dev452380.app468571.Audio63187.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev452380.app468571.Audio63187.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev452380.app468571.Audio63187.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev452380.app468571.Audio63187.PlaylistManager.action.CANCEL";
	
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev452380.app468571.Audio63187.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev452380.app468571.Audio63187.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev452380.app468571.Audio63187.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev452380.app468571.Audio63187.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev452380.app468571.Audio63187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	
	public Audio63187_PlaylistManager() {
		super("Audio63187_PlaylistManager");
	}
	
	/* Callers listen for the broadcasts sent by this service to find out
	 * whether a playlist was loaded (or failed for some reason).
	 */
	
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, com.mivorio.dev452380.app468571.Audio63187_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check in loadPlaylistFile; when the extra is
		// absent, onHandleIntent uses one day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        mBroadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String filename, String playlistId) {
	    Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status already set by the caller, so listeners learn which step failed, for
        // example ERROR_SAVING or CANCELLED_LOADING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcaster.sendBroadcast(broadcastIntent);
	}
	
	static final private String PM_PREFS_NAME = "com.mivorio.dev452380.app468571.Audio63187.PlaylistManager";
	static final private String PM_PREFS_STATUS = "STATUS";
	
	public static String getPrefix() {
		return PM_PREFS_NAME + ".";
	}
	
	private void putStatus(String key, PlaylistStatus val) {
		SharedPreferences prefs = getSharedPreferences(PM_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, val.name());
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PM_PREFS_STATUS, status);
	}
	
	/**
	 * Returns UNKNOWN when the key was never written; a stored string that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PM_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PM_PREFS_STATUS)) {
				String statusVal = prefs.getString(PM_PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusVal);
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts both as loading here and as busy in isBusy.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isBusy(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mBroadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// The file operation is marked cancelled only when no save is under way, so a save can
		// still finish; the builder is cancelled either way.
		boolean notSaving = (status != PlaylistStatus.SAVING);
		if (notSaving && mPlaylistFile != null) {
			if (mPlaylistFile.isRunning() || mPlaylistFile.isPending()) {
				mPlaylistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		
		if (mPlaylistBuilder != null) {
			if (mPlaylistBuilder.isRunning() || mPlaylistBuilder.isPending()) {
				mPlaylistBuilder.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread as soon as the intent arrives, whereas
			// onHandleIntent would queue it behind the current work. The intent still goes to
			// super and later reaches the empty branch in onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
			    cancelRequested = true;
			    if (mPlaylistFile != null) {
	                 mPlaylistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
	            }
	            if (mPlaylistBuilder != null) {
	                mPlaylistBuilder.cancel();
	            }
                stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {	
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86,400,000 ms is 24 hours.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
				    Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);
    				// Cancellation is checked before the result, so a playlist that loaded just as
    				// a cancel arrived is discarded.
    				if (cancelRequested || (mPlaylistFile != null && mPlaylistFile.isCancelled()) ||
    				        (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled())) {
    				    setStatus(PlaylistStatus.CANCELLED_LOADING);
    				    broadcastError(filename, null);
    				} else if (playlist != null) {
    				    if (playlist != null) {
        					Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // AudioService is told before lastPlaylist changes and before
                            // listeners get the broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            mBroadcaster.sendBroadcast(broadcastIntent);
        				}
				    } else {
    				    // EXTRA_STATUS carries the reason (STALE, NOT_FOUND or ERROR_LOADING).
    				    Intent broadcastIntent = new Intent();
                        // Reached when loadPlaylistFile returned null without a cancellation.
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        mBroadcaster.sendBroadcast(broadcastIntent);
				    }
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static field once into a local, so a later reassignment does not
				// change the source partway through.
				final Playlist sourcePlaylist = lastPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String ownerName = sourcePlaylist.id;
				// Each ID defaults to 0, which names no resource, so getStringArray throws
				// Resources.NotFoundException when an extra is missing.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean save = false;
				// Saving needs the flag and a non-empty name; a null filename passes this test,
				// but savePlaylist then rejects it and broadcasts ERROR_SAVING.
				if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
					save = true;
				}
				
				Playlist playlist = null;
				// Checked once before building; after building starts, only cancellation of the
				// builder itself is detected.
				if (cancelRequested) {
	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, sourcePlaylist.id);
	                return;
	            } else if (sourcePlaylist != null) {
				    Resources resources = getResources();
					if (resources != null) {
						mPlaylistBuilder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
						if (mPlaylistBuilder != null) {
							String[] filePaths = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The metadata comes from the source playlist; only the tracks come
							// from the resource arrays.
							mPlaylistBuilder.creator = sourcePlaylist.creator;
							mPlaylistBuilder.info = sourcePlaylist.info;
							mPlaylistBuilder.annotation = sourcePlaylist.annotation;
							mPlaylistBuilder.image = sourcePlaylist.image;
							playlist = mPlaylistBuilder
								.addTracks(filePaths, titles, descriptions, trackTypes)
								.build();
				        }
					}
				}
				
				// Cancellation takes priority over a built playlist, as in LOAD.
				if ((mPlaylistBuilder != null && mPlaylistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, ownerName);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// Let the AudioService know that the playlist has been expanded.
					AudioService.onPlaylistExpanded(sourcePlaylist);
					
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            // The expanded playlist replaces the source, so a later SAVE writes the
			            // expanded version, whereas AudioService above was given the source.
			            lastPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						mBroadcaster.sendBroadcast(broadcastIntent);
					}
					
					if (save) {
						// savePlaylist replaces EXPANDED with SAVING and then SAVED or
						// ERROR_SAVING, and sends its own broadcast after the expanded one.
						savePlaylist(playlist, filename);
					}
				} else {
				    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, ownerName);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If nothing has been loaded or expanded, lastPlaylist is null and savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(lastPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Saves only when the playlist is non-null and the filename is non-empty. A null playlist, an
	 * empty name or an IOException all reach the ERROR_SAVING path at the end; success returns
	 * early after broadcasting SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null 
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			mPlaylistFile = new Playlist.PlaylistFile(playlist);
			if (mPlaylistFile == null) {
				return;
			}
			try {
				mPlaylistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				// Falls through to the shared error path below.
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
	
	/**
	 * Returns a playlist only when the file loads without cancellation or failure and is fresh
	 * enough; otherwise returns null with the reason left in status. With a one-day limit, a
	 * timestamp two hours old gives 7,200,000 ms, which passes (FRESH), and one 25 hours old gives
	 * 90,000,000 ms (STALE). A timestamp in the future gives a negative elapsed time and also
	 * counts as STALE unless the limit is 0 or less.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
	    Playlist playlist = null;

        /* Load the playlist from the local file. */
        mPlaylistFile = new Playlist.PlaylistFile();
        if (mPlaylistFile == null) {
            return playlist;
        }
        
        try {
            long timeElapsed;
            // Taken before the load, so the time spent reading the file does not count against the
            // age.
            long now = System.currentTimeMillis();
            mPlaylistFile.load(this, filename);
            
            boolean cancelled = mPlaylistFile.isCancelled();
            boolean failed = mPlaylistFile.hasFailed();
            
            if (!cancelled && !failed) {
                long timestamp = mPlaylistFile.timestamp;
                timeElapsed = now - timestamp; // in milliseconds
                if (maxAgeMillis <= 0 || timeElapsed >= 0 && timeElapsed <= maxAgeMillis) {
                    playlist = mPlaylistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (failed) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return playlist;
	}

}
