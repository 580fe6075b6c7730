/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a playlist file, can reject it by
 * age, and stores the result in the static currentPlaylist. An expand builds a new playlist from
 * that one plus string-array resources and can then save it. A save writes currentPlaylist to a
 * file. Each step writes a PlaylistStatus to shared preferences so the static query methods can
 * read progress from elsewhere. A cancel request is caught in onStartCommand, which is why the
 * flags and helper objects are volatile.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio63185_PlaylistManager extends IntentService
{ 
	// actions 
	private static final String ACTION_CANCEL = "com.mivorio.dev452380.app468571.Audio63185.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = "com.mivorio.dev452380.app468571.Audio63185.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev452380.app468571.Audio63185.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev452380.app468571.Audio63185.PlaylistManager.action.SAVE";
	
	// broadcast actions  
	private static final String BROADCAST_ERROR = "com.mivorio.dev452380.app468571.Audio63185.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev452380.app468571.Audio63185.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev452380.app468571.Audio63185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev452380.app468571.Audio63185.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev452380.app468571.Audio63185.PlaylistManager.broadcast.PLAYLIST_SAVED"; 
	
	// extras 
	private static final String EXTRA_STATUS = "com.mivorio.dev452380.app468571.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev452380.app468571.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev452380.app468571.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev452380.app468571.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev452380.app468571.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev452380.app468571.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev452380.app468571.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev452380.app468571.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Used both as the shared preferences file name and, with a trailing dot, as the prefix of
	 * every ACTION_ and BROADCAST_ name. The EXTRA_ names lack the Audio63185 segment, so they do
	 * not share this prefix.
	 */
	private static final String SETTINGS_NAME = "com.mivorio.dev452380.app468571.Audio63185.PlaylistManager";
	private static final String SETTING_STATUS = "STATUS";
	
	/**
	 * Shared by all actions: LOAD sets it, EXPAND reads it and then replaces it, and SAVE writes
	 * it out. EXPAND and SAVE therefore fail until a LOAD or setCurrentPlaylist has supplied a
	 * playlist.
	 */
	private static Playlist currentPlaylist;
	
	// set to true when service should stop
	private volatile boolean cancelled; 
	
	// local broadcast manager for sending intents to registered receivers within the app
	private LocalBroadcastManager broadcastManager;
	
	// current status, also persisted in the shared preferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// objects for extracting data
	private volatile Playlist.PlaylistFile loader; // for loading & saving
	private volatile Playlist.PlaylistBuilder expander; // for expanding the playlist
	
    public Audio63185_PlaylistManager()
    {
        // Names the worker thread that IntentService runs onHandleIntent on.
        super("Audio63185_PlaylistManager");
    }
    
    /**
     * Receivers can match every action and broadcast name in this class by this prefix.
     */
    public static String getActionPrefix()
    {
    	return SETTINGS_NAME + ".";
    }
    
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent intent = new Intent(ACTION_LOAD, null, context,
    			Audio63185_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 turns off the stale check in loadPlaylist. Without this extra,
    	// onHandleIntent would default to one day.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too, because an expand
     * can end in a save.
     */
    static boolean isLoading(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING) ||
    		   (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING) ||
 		   	   (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns UNKNOWN when nothing is stored yet. A stored string that is not a PlaylistStatus
     * name makes Enum.valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME,
    			Context.MODE_PRIVATE);
    	if (settings != null)
    	{
    		if (settings.contains(SETTING_STATUS))
    			status = PlaylistStatus.valueOf(settings.getString(
    					SETTING_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return status;
    }
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// All broadcast code below uses this, so it must be set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels a pending or running load or build when the service is destroyed. The file helper is
	 * left alone while status is SAVING, so a save in progress is not marked cancelled.
	 */
	@Override
	public void onDestroy()
	{
		// access the loader var once only, in case it has been set to null by another thread
		if (status != PlaylistStatus.SAVING)
		{
			Playlist.PlaylistFile _loader = loader;
			if ((_loader != null) && (_loader.isPending() || _loader.isRunning()))
				_loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		
		// access the expander var once only, in case it has been set to null by another thread
		Playlist.PlaylistBuilder _expander = expander;
		if ((_expander != null) && (_expander.isPending() || _expander.isRunning()))
			_expander.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * Keeps the in-memory field and the persisted value in step. The field is what broadcasts
	 * report in EXTRA_STATUS.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus(SETTING_STATUS, newStatus);
	}
	
	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
	 
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status already set by the caller, for example ERROR_SAVING or
		// CANCELLED_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);	
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);	
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale, or the file is missing or
	 * unreadable. Status is set for stale, fresh, not-found, read errors and failure, and left
	 * unchanged on cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{ 
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistFile();
		if (loader != null)
		{ 
			long startTime;
			try
			{
				// Taken before the read, so the age is measured from when this request started.
				startTime = System.currentTimeMillis();
				 
				loader.load(this, filename); 
				
				// A failed load sets ERROR_LOADING. A cancelled load leaves status at LOADING, and
				// onHandleIntent then sets CANCELLED_LOADING.
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				// exit if loading was cancelled or failed
				if (loader.isCancelled() || loader.hasFailed())
					return playlist;
				
				// For example, startTime 90,000,000 and timestamp 5,000,000 give an age of
				// 85,000,000 ms. That is within the default 86,400,000, so the playlist is fresh.
				long playlistAgeMillisecs = startTime - loader.timestamp;
				
				// if a max age is specified, check if playlist is too old
				if (maxAgeMillisecs > 0)
				{
					// A negative age means the file's timestamp is later than the start time; it
					// is treated as stale too.
					if ((playlistAgeMillisecs < 0) ||
						(playlistAgeMillisecs > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}
				
				// ok, so get the playlist from the loader
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH); 
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before IOException, since FileNotFoundException is a
				// subclass and would otherwise be caught there as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty filename, or no playlist, fails at once with ERROR_SAVING and an error
		// broadcast; no file is touched.
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		// Replaces any load helper in the field with one that wraps the playlist to write.
		// onDestroy does not cancel it while status is SAVING.
		loader = new Playlist.PlaylistFile(playlist);
		if (loader == null)
			return;

		// ok, so save the playlist using the filename provided
		try
		{
			loader.save(this, filename);
			// if that didn't throw an IOException, the file should have been saved
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null); 
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{ 
		if (intent == null)
			return;
		
		// Only the four ACTION_ names are handled. Any other action, or a null intent, does
		// nothing.
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			final long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if ((filename == null) || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Returns null on a cancelled, failed, stale or missing file, with status already set
			// for every case except cancel.
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

			// The cancel flag, the load helper, or a build helper left from an earlier expand can
			// each mark this load cancelled. That takes priority over any playlist just read.
			if (cancelled || ((loader != null) && loader.isCancelled()) ||
							 ((expander != null) && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// EXTRA_STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
			if (playlist == null)
			{
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notLoadedIntent);
				
				return;
			}
			
			Intent loadedIntent = new Intent();
			loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// let the AudioService know about the loaded playlist
			AudioService.onPlaylistLoaded(playlist);
			// AudioService is told about the new playlist before currentPlaylist points to it.
			currentPlaylist = playlist;
			loadedIntent.putExtra(EXTRA_FILENAME, filename);
			
			if (playlist != null)
				loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(loadedIntent);
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING); 
			
			// A local copy, so the checks and the build all use the same playlist even if the
			// static is replaced meanwhile.
			Playlist origPlaylist = currentPlaylist;
			if (origPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String origPlaylistId = origPlaylist.id;
			// Each resource id defaults to 0. Every one must name a real string array, or
			// getStringArray throws Resources.NotFoundException.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME); 
			// Saving runs only if the flag is set and the filename is not empty. A missing
			// filename (null) passes this test, and savePlaylist then reports ERROR_SAVING.
			final boolean shouldSaveAfterExpanding = (!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)); 
			 
			Playlist newPlaylist = null;
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, origPlaylistId);
				return;
			}
			
			if (origPlaylist != null)
			{
				Resources res = getResources();
				if (res != null)
				{  
					// Kept in a field so onStartCommand and onDestroy can cancel the build while
					// it runs. The new playlist keeps the original's id and name.
					expander = new Playlist.PlaylistBuilder(origPlaylistId, origPlaylist.name);
					if (expander != null)
					{
						final String[] urls = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);
						
						// copy properties from original playlist into new playlist
						expander.creator = origPlaylist.creator;
						expander.info = origPlaylist.info;
						expander.annotation = origPlaylist.annotation;
						expander.image = origPlaylist.image;
						
						Playlist.PlaylistBuilder itemBuilder =
								expander.addTracks(urls, titles, descriptions, trackTypes);
						// build() is called on whatever addTracks returns, which carries the
						// copied properties and the added tracks.
						newPlaylist = itemBuilder.build();
					}
				}
			}
			
			// Checked after the build, because a cancel arriving during addTracks still yields a
			// playlist that must be discarded.
			if ((expander != null) && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, origPlaylistId);
				return;
			} 
			
			if (newPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				 
				// let the AudioService know about the playlist that was expanded
				AudioService.onPlaylistExpanded(origPlaylist);
				
				if (newPlaylist != null)
				{
					Intent playlistIntent = new Intent();
					playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// From here on, SAVE and later EXPAND requests act on the expanded playlist.
					currentPlaylist = newPlaylist;
					playlistIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(playlistIntent);
				}
				
				// The expanded broadcast goes out before the save, so status then moves on from
				// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
				if (shouldSaveAfterExpanding)
					savePlaylist(newPlaylist, filename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, origPlaylistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// With no current playlist or no filename, savePlaylist turns this into ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			
			Playlist playlist = currentPlaylist;
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// cancelling is handled in onStartCommand()
		}
	}

	/**
	 * Runs on the main thread as each intent arrives. A cancel therefore takes effect while the
	 * worker is still busy with an earlier intent, instead of waiting in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{ 
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if (loader != null)
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			
			// stopSelf leads to onDestroy, which cancels again any helper still pending or
			// running.
			stopSelf();
		}
		
		// The cancel intent is still queued, so it later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
