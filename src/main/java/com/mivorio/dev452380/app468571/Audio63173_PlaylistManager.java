/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time, and
 * reports each outcome as a local broadcast. Progress is kept in a volatile status field and also
 * saved to private SharedPreferences, so the static helpers can query it from other components
 * without a service instance. A static currentPlaylist links the steps: LOAD replaces it with a
 * playlist read from a file, EXPAND builds a new playlist from it plus four string-array
 * resources, and SAVE writes it to a file. A CANCEL intent is caught in onStartCommand on the main
 * thread, which flags the running loader or builder; onHandleIntent then checks those flags after
 * each step.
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

public class Audio63173_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts share ACTION_PREFIX, while extras use the separate EXTRA_PREFIX;
     * getActionPrefix exposes only the action prefix, for receivers that filter on it.
     */
    private static String ACTION_PREFIX = "com.mivorio.dev452380.app468571.Audio63173.PlaylistManager.";

    private static String EXTRA_PREFIX = "com.mivorio.dev452380.app468571.PlaylistManager.";

	private static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	/**
	 * Name of the private preferences file in which the status is stored under STATUS_KEY as the
	 * enum constant's name.
	 */
	private static final String STATUS_PREFS = "com.mivorio.dev452380.app468571.Audio63173.PlaylistManager";
	
	private static final String STATUS_KEY = "STATUS";

    /**
     * These are volatile because the worker thread writes them in onHandleIntent while the main
     * thread reads them in onStartCommand and onDestroy to cancel the work.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set only in onStartCommand; once it is true, any later LOAD or EXPAND handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast send
     * its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and is shared with the static accessors and
     * with callers in the package.
     */
    private static Playlist currentPlaylist;
    
    public Audio63173_PlaylistManager() {
        super("Audio63173_PlaylistManager");
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Reads the persisted status rather than the field, so it still returns the last written value
     * after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING
    			|| status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);    	
    	return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);    	
    	return status == PlaylistStatus.SAVING
    			|| status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or reports an error. On
     * cancel the status stays as the caller set it (LOADING); a reported error sets ERROR_LOADING.
     * A maxAgeMillisecs below 1 turns off the age check.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();
   	
        if (playlistFile != null) {
        	try {
        		// The time is taken before load runs, so a slow load does not add to the file's
        		// computed age.
        		long currentTime = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				// A cancelled load that has not failed sets no status here, so the status stays as
				// the caller set it.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = currentTime - playlistFile.timestamp;
					// With maxAgeMillisecs 86400000 and a timestamp 1000 ms before now, age is
					// 1000, so the result is FRESH. A timestamp in the future gives a negative
					// age, so the result is STALE.
					if (maxAgeMillisecs < 1 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        
        return playlist;
    }
    
    /**
     * Returns UNKNOWN when the key has never been written. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences statusSettings = 
    		context.getSharedPreferences(
    				STATUS_PREFS, 
    				Context.MODE_PRIVATE);
    	if (statusSettings != null) {
    		if (statusSettings.contains(STATUS_KEY)) {
    			String statusName = statusSettings.getString(
    				STATUS_KEY, 
    				PlaylistStatus.UNKNOWN.name());
    			status = PlaylistStatus.valueOf(statusName);
    		}
    	}
    	
    	return status;
    }
    
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
		saveStatus(STATUS_KEY, newStatus);
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = 
			this.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously, so a readStatus that runs straight after setStatus
				// sees the new value.
				edit.commit();
			}
		}	    
    }
    
    /**
     * Null or empty input gives ERROR_SAVING and an error broadcast; a null filename is then left
     * out of that broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null
    			|| filename == null
    			|| "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }
    
    /**
     * EXTRA_STATUS is taken from the current status, so callers must call setStatus before this to
     * report the right cause.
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
    
    @Override
    public void onCreate() {
    	super.onCreate();
		// Every broadcast path uses broadcastManager, so it must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);    	
    }
    
    @Override
    public void onDestroy() {
    	// No cancel is issued while a save is in progress, so the save can finish; the loader is
    	// cancelled by setting its state directly.
    	if (status != PlaylistStatus.SAVING
    			&& playlistFile != null) {
        	if (playlistFile.isPending()
        			|| playlistFile.isRunning()) {
        		playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        	}
    	}
    	if (playlistBuilder != null) {
    		if (playlistBuilder.isPending()
    				|| playlistBuilder.isRunning()) {
    			playlistBuilder.cancel();
    		}
    	}
    	super.onDestroy();
    }

    /**
     * A max age of 0 turns off the age check, because loadPlaylist treats any value below 1 as no
     * limit; without the extra, onHandleIntent uses 86400000 ms instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, 
                context, Audio63173_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
		        // LOADING is persisted before the filename is checked, so readStatus reports
		        // LOADING even for a request that fails straight away.
		        setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(
                		EXTRA_MAX_AGE_MILLISECS,
                		86400000L);
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            	// Cancellation can come from three places: the service flag, the loader's state,
            	// or the builder left from an earlier EXPAND in this instance.
            	if (cancelled 
            			|| (playlistFile != null && playlistFile.isCancelled())
            			|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	if (playlist != null) {
            		if (playlist != null) {
	            		Intent intent1 = new Intent();
	            		intent1.setAction(BROADCAST_PLAYLIST_LOADED);
	            		intent1.addCategory(Intent.CATEGORY_DEFAULT);
	                    // AudioService is told about the playlist before currentPlaylist is
	                    // replaced and before the broadcast is sent.
	                    AudioService.onPlaylistLoaded(playlist);
	                    currentPlaylist = playlist;
	            		intent1.putExtra(EXTRA_FILENAME, filename); 			
	            		intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id); 			
	            		broadcastManager.sendBroadcast(intent1);
            		}
            	}
            	else {
            		// EXTRA_STATUS explains the failure, for example STALE, NOT_FOUND or
            		// ERROR_LOADING as set by loadPlaylist.
            		Intent intent1 = new Intent();
            		intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            		intent1.addCategory(Intent.CATEGORY_DEFAULT);
            		intent1.putExtra(EXTRA_STATUS, status.name()); 			
            		intent1.putExtra(EXTRA_FILENAME, filename); 			
            		broadcastManager.sendBroadcast(intent1);    		
            	}
            }
            else if (ACTION_EXPAND.equals(action)) {
		        setStatus(PlaylistStatus.EXPANDING);
            	// This local variable hides the static field of the same name; the static field is
            	// assigned explicitly on success.
            	final Playlist currentPlaylist = Audio63173_PlaylistManager.getCurrentPlaylist();
            	if (currentPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	final String currentPlaylistId = currentPlaylist.id; 
            	// An absent resource-id extra gives 0, and Resources.getStringArray throws
            	// NotFoundException for id 0, so all four ids are needed.
            	final int fileNamesResId = intent.getIntExtra(
            			EXTRA_FILES_RES_ID, 
            			0);
            	final int titlesResId = intent.getIntExtra(
            			EXTRA_TITLES_RES_ID, 
            			0);
            	final int descriptionsResId = intent.getIntExtra(
            			EXTRA_DESCRIPTIONS_RES_ID, 
            			0);
            	final int trackTypesResId = intent.getIntExtra(
            			EXTRA_TRACK_TYPES_RES_ID, 
            			0);
            	final String saveFilename = 
            		intent.getStringExtra(EXTRA_FILENAME);
            	// An empty filename forces saveAfterExpanding to false. A null filename does not,
            	// and savePlaylist then rejects it with ERROR_SAVING. For example, "list.xspf"
            	// with the flag set to true gives true.
            	final boolean saveAfterExpanding = 
            		!"".equals(saveFilename) ?
            			intent.getBooleanExtra(
            					EXTRA_SAVE_AFTER_EXPANDING,
            					false)
            			: false;
            	Playlist playlist = null;
            	// This checks for cancellation before any resources are read or any tracks are
            	// built.
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, currentPlaylist.id);
            		return;
            	}
            	else if (currentPlaylist != null) {
            		Resources resources = this.getResources();
            		if (resources != null) {
            			playlistBuilder = 
            				new Playlist.PlaylistBuilder(
            						currentPlaylist.id, 
                					currentPlaylist.name);
            		
	            		if (playlistBuilder != null) {
	            			String[] fileNames = 
	            				resources.getStringArray(fileNamesResId);
	            			String[] titles = 
	            				resources.getStringArray(titlesResId);
	            			String[] descriptions = 
	            				resources.getStringArray(descriptionsResId);
	            			String[] trackTypes = 
	            				resources.getStringArray(trackTypesResId);
	            			// Copies the creator, info, annotation and image from the current
	            			// playlist so the expanded playlist keeps them; the id and name were
	            			// passed to the constructor.
	            			Playlist.PlaylistBuilder builder = playlistBuilder;
	            			builder.creator = currentPlaylist.creator;
	            			builder.info = currentPlaylist.info;
	            			builder.annotation = currentPlaylist.annotation;
	            			builder.image = currentPlaylist.image;
	            			playlist = builder.addTracks(fileNames, 
	            					titles, 
	            					descriptions, 
	            					trackTypes).build();
	            		}
            		}
            	}
            	// This catches a cancel from onStartCommand or onDestroy that arrived while
            	// addTracks or build was running.
            	if (playlistBuilder != null && playlistBuilder.isCancelled()) {
            		// user cancelled
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, currentPlaylistId);
            		return;
            	}
            	if (playlist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the playlist as it was before expansion, because
                    // currentPlaylist is replaced only afterwards.
                    AudioService.onPlaylistExpanded(currentPlaylist);
            		if (playlist != null) {
	            		Intent intent1 = new Intent();
	            		intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
	            		intent1.addCategory(Intent.CATEGORY_DEFAULT);
	                    Audio63173_PlaylistManager.currentPlaylist = playlist;
	            		intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id); 			
	            		broadcastManager.sendBroadcast(intent1);
            		}
            		// The save runs after the EXPANDED broadcast, so the status then moves on to
            		// SAVING and then SAVED or ERROR_SAVING.
            		if (saveAfterExpanding) {
            			savePlaylist(playlist, saveFilename);
            		}
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, currentPlaylistId);
            	}
            }
            else if (ACTION_SAVE.equals(action)) {
		        // SAVING is set here and again inside savePlaylist; a null current playlist
		        // becomes ERROR_SAVING there.
		        setStatus(PlaylistStatus.SAVING);
            	Playlist currentPlaylist = Audio63173_PlaylistManager.getCurrentPlaylist();
            	String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(currentPlaylist, saveFilename);
            }
            else if (ACTION_CANCEL.equals(action)) {
    			// handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel can reach work
        // already running on the worker thread. The CANCEL intent is still passed to super and
        // queued, and onHandleIntent ignores it.
        if (intent != null) {
        	final String action = intent.getAction();
        	if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	// in case it's loading or expanding...
            	if (playlistFile != null) {
                	playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            	}
            	if (playlistBuilder != null) {
            		playlistBuilder.cancel();
            	}
            	// Stopping leads to onDestroy, which cancels any loader or builder still pending
            	// or running.
            	stopSelf();
        	}
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
