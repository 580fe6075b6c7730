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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio63163_PlaylistManager extends IntentService {
    // <PlaylistManager action and extra name constants>
	private static final String ACTION_PREFIX = "com.mivorio.dev452380.app468571.Audio63163.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX  + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX  + "broadcast.PLAYLIST_NOT_LOADED";    
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX  + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX  + "broadcast.PLAYLIST_SAVED";   
    private static final String BROADCAST_ERROR = ACTION_PREFIX  + "broadcast.ERROR";
    
    private static final String EXTRA_PREFIX = "com.mivorio.dev452380.app468571.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev452380.app468571.Audio63163.PlaylistManager";    
    private static final String SHARED_PREFS_STATUS = "STATUS";
    
    // local broadcast manager.
    private LocalBroadcastManager localBroadcastManager;

    // flag used to end loading or expanding.
    private volatile boolean cancelled;

    // cached playlist loader and builder.
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    
    // current status.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // loaded playlist.
    private static Playlist loadedPlaylist;

    // service constructor
    public Audio63163_PlaylistManager() {
        super("Audio63163_PlaylistManager");
    }

    // base class methods
    
    @Override
    public void onCreate() {
    	super.onCreate();

        // create local broadcast manager.
  		localBroadcastManager = LocalBroadcastManager.getInstance(
  				this);
  	}
    
    /**
     * Cancel is handled here, on the calling thread, because onHandleIntent runs queued intents
     * one at a time on the worker thread. A queued cancel would only run after the load or expand
     * it is meant to stop.
     */
    @Override 
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			// This flag is never reset, so it stays true for the rest of this service
    			// instance's life.
    			cancelled = true;
    			// is there a current load operation?
    	        if (playlistLoader != null) {
    	        	playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    	        }
    	        // is there a current expand operation?
    	        if (playlistExpander != null) {
    	        	playlistExpander.cancel();
    	        }
  				
    			// call stopSelf() method to stop service.
  				stopSelf();
    		}
    	}
    	// The cancel intent is still queued by the base class and reaches onHandleIntent, where it
    	// does nothing.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * A running save is never interrupted. A load is cancelled only while it is loading or
     * cancellable, and an expand only while it is expanding or finalizing.
     */
    @Override
    public void onDestroy() {
    	// leave a running save operation alone.
    	if (status != PlaylistStatus.SAVING) {
    		// is there a current load operation?
            if ((playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            	playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
    	}
    	// is there a current expand operation?
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
        	playlistExpander.cancel();
        }
    	
    	super.onDestroy();
    }


    /**
     * Handles IntentService commands. 
     * 
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// this is a load operation.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms (one day). A value of 0 or
            	// less turns off the age check in loadPlaylist.
            	final long maxAgeMillisecs = intent.getLongExtra(Audio63163_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));
            	if ((filename != null) && !"".equals(filename)) {
                    // try to load the playlist.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation can come from the flag or from the loader or builder state. Any
                    // of them gives CANCELLED_LOADING instead of a loaded or not-loaded broadcast.
                    if (!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled()) 
                                   && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
                        // broadcast loaded playlist event.
                        if (playlist != null) {
                        	AudioService.onPlaylistLoaded(playlist);
                        	broadcastPlaylistLoaded (filename, playlist);
                        }
                        else 
                        {
                        	// The broadcast carries the status loadPlaylist left: STALE,
                        	// NOT_FOUND or ERROR_LOADING.
                        	broadcastPlaylistNotLoaded (filename);
                        }
                    }
                    else {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
            	}
            }
            else if (ACTION_EXPAND.equals(action)) {
            	// this is an expand operation.
            	setStatus(PlaylistStatus.EXPANDING);
                // is there a current playlist?
                final Playlist oldPlaylist = loadedPlaylist;
                if (oldPlaylist != null) {
                	// Every broadcast below reports this id, so receivers can tell which playlist
                	// the expand was for.
                	final String oldPlaylistId = oldPlaylist.id;
                	// A missing extra yields 0, which getStringArray rejects by throwing
                	// Resources.NotFoundException.
                	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// A null filename passes this check, and savePlaylist then reports
                	// ERROR_SAVING.
                	final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	Playlist playlist = null;
                    // has user canceled this operation?
		    		if (cancelled) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, oldPlaylist.id);
		    		}
		    		else
		    		{
	                    // not canceled - try to build an expanded playlist.
	                	final Resources resources = getResources();
	                    if (resources != null) {
		                    // The builder is kept in a field so onStartCommand and onDestroy can
		                    // cancel it from another thread.
		                    playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
		                    if (playlistExpander != null) {
		                    	final String[] files =  resources.getStringArray(filesResId);
		                    	final String[] titles = resources.getStringArray(titlesResId);
		                    	final String[] descriptions = resources.getStringArray(descriptionsResId);
		                    	final String[] trackTypes = resources.getStringArray(trackTypesResId);
		
		                    	// copy properties from existing playlist.
		                    	playlistExpander.creator = oldPlaylist.creator;
		                    	playlistExpander.info = oldPlaylist.info;
		                    	playlistExpander.annotation = oldPlaylist.annotation;
		                    	playlistExpander.image = oldPlaylist.image;
		                    	
		                    	// expand the playlist.
		                    	playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
		                    }
	                    }
		    		}

                    // has user canceled this operation?
		    		if ((playlistExpander != null) && playlistExpander.isCancelled()) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, oldPlaylistId);
		    		}
	                else if (playlist != null) {    
	                	// broadcast expanded event.
	                	setStatus(PlaylistStatus.EXPANDED);
	                	// AudioService gets the old playlist before broadcastPlaylistExpanded
	                	// replaces loadedPlaylist with the expanded one.
	                	AudioService.onPlaylistExpanded(oldPlaylist);
	                	broadcastPlaylistExpanded(playlist, oldPlaylistId);
	                	
	                	// should expanded playlist be saved?
	                	if (saveAfterExpanding) {
	                		// yes save expanded playlist.
	                		savePlaylist(playlist, filename);
	                	}
	                }
	                else if (!cancelled) {
	                	// broadcast error expanding event.
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, oldPlaylistId);
	                }
                }
                else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
            	// this is a save operation.
            	setStatus(PlaylistStatus.SAVING);
            	// This saves whatever loadedPlaylist holds. A null playlist or filename gives
            	// ERROR_SAVING.
            	savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// this operation is not used (handled in onStartCommand).
            }
        }
    }
    
    // static method used to retrieve last saved status.
    static PlaylistStatus getStatus(ContextWrapper context) {
    	// set default status.
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
        // retrieve shared prefs object.
    	SharedPreferences sharedPrefs = ((ContextWrapper)context).getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            // get last status from preferences object.
        	if (sharedPrefs.contains(SHARED_PREFS_STATUS)) {
        		// The status lives in shared preferences so callers outside the service can read
        		// it. If the service dies mid-operation, the stored value keeps its last state,
        		// such as LOADING.
        		String resultStr = sharedPrefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
        		// valueOf throws IllegalArgumentException if the stored text is not a
        		// PlaylistStatus constant name.
        		result = PlaylistStatus.valueOf(resultStr);
        	}
        }
    	return result;
    } 

    // static method used to retrieve loaded playlist.
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
    
    // static method used to set loaded playlist.
    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    
    // static method used to determine if expand operation is in progress.
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus currentStatus = getStatus(context);
    	return currentStatus == PlaylistStatus.EXPANDING;
    }
    
    // static method used to determine if load or expand operation is in progress.
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus currentStatus = getStatus(context);
    	return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
    }
    
    // static method used to determine if save or expand operation is in progress.
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus currentStatus = getStatus(context);
    	return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Creates an intent that makes this service load the given playlist file
     * regardless of its age.
     * 
     * @param context
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio63163_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 means the file is accepted whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    // static method used to retrieve action prefix.
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

    // loads the specified playlist.    
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Returns null when the file is stale, missing, unreadable, cancelled or aborted. Cancel
		// leaves the status at LOADING; abort sets ERROR_LOADING.
		Playlist result = null;
		// The loader is kept in a field so a cancel from onStartCommand can set its state while
		// load runs.
		playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
			try {
                // try to load the playlist.
        		final long nowMillisecs = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                	// calculate file age.
                    final long ageMillisecs = nowMillisecs - playlistLoader.timestamp;
                	// Example: with a max age of 86,400,000 ms, a file modified 90,000,000 ms ago
                	// is STALE. A negative age, meaning a modification time after now, is also
                	// STALE unless the max age is 0 or less.
                	if ((maxAgeMillisecs <= 0) || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))) {
	                	result = playlistLoader.getPlaylist(this);
	        	        setStatus(PlaylistStatus.FRESH);
                	}
                	else {
                		setStatus(PlaylistStatus.STALE);
                	}
                }
                else if (playlistLoader.hasFailed()) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                }
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String saveFilename) {
    	
    	// has playlist and filename been supplied?
    	if ((playlist == null) || (saveFilename == null) || "".equals(saveFilename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
            return;
    	}
    	
    	// save the playlist.
    	setStatus(PlaylistStatus.SAVING);
        // This replaces any loader left from an earlier load. onDestroy leaves it alone while the
        // status is SAVING.
        playlistLoader = new Playlist.PlaylistFile(playlist);
        if (playlistLoader != null) {
			try {
				playlistLoader.save(this, saveFilename);
				setStatus(PlaylistStatus.SAVED);
	        	broadcastPlaylistSaved(saveFilename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(saveFilename, null);
			}
        }

    }
    
    // records the current status.
    private void setStatus(PlaylistStatus newStatus) {
    	// The field is set first because the broadcast methods read this.status for EXTRA_STATUS.
    	// Each setStatus must therefore come before its broadcast.
    	status = newStatus;
    	putStatus(SHARED_PREFS_STATUS, newStatus);
    }

    /**
     * playlist must not be null, since its id is read. loadedPlaylist is set before sending so
     * receivers calling getLoadedPlaylist see the new playlist.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    	Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
    	// set loaded playlist.
    	loadedPlaylist = playlist;
    	
    	// add playlist information as intent extras.
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
		// sends a local broadcast.
		localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
    	Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
    	// add not loaded playlist information as intent extras.
		intent.putExtra(EXTRA_STATUS, this.status.name());
    	intent.putExtra(EXTRA_FILENAME, filename);
		
		// sends a local broadcast.
		localBroadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistExpanded(Playlist playlist, String oldPlaylistId) {
    	Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
    	// set loaded playlist.
    	loadedPlaylist = playlist;
    	
    	// add playlist information as intent extras.
    	intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
		// sends a local broadcast.
		localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
    	Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
    	// add save information as intent extras.
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// sends a local broadcast.
		localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each extra is added only when its value is non-null, so receivers must allow for a missing
     * filename or id.
     */
    private void broadcastError(String filename, String oldPlaylistId) {
    	Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
	
		// add status information as intent extras.
		intent.putExtra(EXTRA_STATUS, this.status.name());
	
		// add additional extras
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename); 	
		}
		if (oldPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId); 	
		}
	
		// sends a local broadcast.
		localBroadcastManager.sendBroadcast(intent);
    }
    
    // records status in shared preferences.
    private void putStatus(String key, PlaylistStatus status) {
        // retrieve shared prefs object.
        SharedPreferences sharedPrefs = this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously, so a getStatus call made after a broadcast sees the status
        // set before it.
        if (sharedPrefs != null) {
            // retrieve editable shared preferences.
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                // save status preference.
                editor.putString(key, status.name());

                // commit changes.
                editor.commit();
            }
        }
    }

}
