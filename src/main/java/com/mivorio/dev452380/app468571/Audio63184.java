/*
 * Shows one playlist of audio tracks with a playback control bar, and drives playback through a
 * bound AudioService and download state through a bound AudioCacheService. The playlist is either
 * built straight from resource arrays or loaded or expanded in the background by
 * Audio63184_PlaylistManager. That manager's results come back as local broadcasts and are then
 * synced into the audio service. onStart binds both services and registers three local receivers,
 * and onStop undoes each of these steps, so the two calls must stay paired. Track rows also offer
 * context actions (track info dialogs fetched by async tasks, setting a track as a system sound
 * after permission checks, sharing, cache downloads), while CacheSyncTask brings each row's cache
 * state in line with the files on disk.
 */
package com.mivorio.dev452380.app468571;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev452380.app468571.AudioService.PlaybackState;
import com.mivorio.dev452380.app468571.CacheItem.CacheState;
import com.mivorio.dev452380.app468571.Playlist.AdvanceReason;
import com.mivorio.dev452380.app468571.Playlist.PlaylistBuilder;
import com.mivorio.dev452380.app468571.Playlist.PlaylistType;
import com.mivorio.dev452380.app468571.Playlist.RepeatMode;
import com.mivorio.dev452380.app468571.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Takes three listener roles: View clicks for the control bar, plus row clicks and row context
 * menus from PlaylistAdapter. refreshList passes this activity to the adapter for all three roles.
 */
public class Audio63184 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener  {

	/**
	 * A class-level default that the shown code does not change.
	 */
	private static boolean defaultEnabled = true;
	/**
	 * One helper shared by every instance; isParentReachable asks it with the fixed key
	 * "material".
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	/**
	 * Set in onCreate. Every receiver registered in onStart is registered and unregistered through
	 * this local manager, so only broadcasts sent inside the app's own process reach them.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Ids of the two managed dialogs. onCreateDialog builds them and onPrepareDialog fills them.
	 * The progress dialog starts the metadata fetch, and showTrackInfo later swaps it for the info
	 * dialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_TRACKINFO_PROGRESS = 3;

	/**
	 * Request code for the system write-settings screen. onActivityResult resumes the stored
	 * set-sound request when a result comes back under this code.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	// Permission request codes for setting a track as a sound
	private static final int REQUEST_SET_RINGTONE = 1;
	/**
	 * Each of these values is passed both as the type argument of checkPermissionThenSetSound and
	 * as the permission request code. onRequestPermissionsResult switches on it to pick the
	 * RingtoneManager type.
	 */
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;

	/**
	 * These are used as menu group ids, not item ids. onCreateTrackContextMenu adds TRACK_INFO,
	 * RINGTONE, NOTIFICATION, ALARM and SHARE, and onContextItemSelected also has branches for the
	 * playback and cache groups.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_CACHE_PLAY_BACKGROUND = 11;
	private static final int CONTEXT_MENU_CACHE_DOWNLOAD_BACKGROUND = 12;
	private static final int CONTEXT_MENU_CACHE_STOP_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY_OPTION_1 = 14;
	private static final int CONTEXT_MENU_PLAY_OPTION_2 = 15;
	private static final int CONTEXT_MENU_PAUSE_PLAYER = 16;
	private static final int CONTEXT_MENU_STOP_PLAYER = 17;
	private static final int CONTEXT_MENU_RESTART_PLAYER = 18;
	private static final int CONTEXT_MENU_CACHE_DELETE = 19;

	protected boolean isDetailActivity() { return false; }

	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	protected boolean isToolbarEnabled() { return true; }
	protected boolean getHandleCustomWindowColor() { return false; }

	/**
	 * Delegates to the shared helper with the key "material".
	 */
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio63184_activity_title);
	}

	/**
	 * Lower-cases the type and appends "_event", giving "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * -1 means not resolved yet. onCreate fills it from AppNameResolver.resolve, and both share
	 * paths pass it to getAppName for their fallback text.
	 */
	int resourceId = -1;

	/**
	 * These two fields carry one set-sound request across the permission dialog, the runtime
	 * permission callback and the write-settings screen. -1 in both means nothing is pending, and
	 * each path that ends the request puts both back to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * These fields hold what the info dialog shows. setTrackInfo fills them and onPrepareDialog
	 * copies them into trackInfoView. onSaveInstanceState and onCreate carry them across
	 * recreation, so a restored dialog is refilled without a new fetch.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched, non-null while a request is pending. It is saved as a
	 * Parcelable, so after recreation onCreate treats a fetch as in progress and the restored
	 * progress dialog starts it again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata task. It is kept so the progress dialog's cancel listener and onDestroy
	 * can cancel it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Read by isNewBadUrl: a live stream whose URL equals it is shown with empty metadata and no
	 * fetch. Declared volatile, so a write is visible to reads on other threads.
	 */
	volatile String lastBadUrl;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * One Toast reused by showToast. setText on the same object shows the newest message instead
	 * of stacking several toasts.
	 */
	private Toast toast = null;

	/**
	 * The text last put in the title view. updateControls compares it with the no_track string to
	 * decide whether the service's now-playing text may replace it, and it is saved across
	 * recreation.
	 */
	private String statusText;
	private int accentColor = 0xDFFFFFFF;
	private int dimColor = 0xDFFFFFFF;
	private int toolbarColor;
	/**
	 * cacheBindRequested is set as soon as bindService is called, so onStop unbinds even if
	 * onServiceConnected never ran.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * On connect, the service is switched to its own cache file, the activity's saved cache file
	 * is merged in, and then a CacheSyncTask starts. doInBackground returns at once without
	 * audioCacheService, so the assignment must come before the task.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Both calls run before the sync task reads any cache item, so the task sees the
			// merged data.
			audioCacheService.switchToCache("audio_cache.dat");
			audioCacheService.mergeAndDelete(SAVED_CACHE_FILE);
			// Stored so onStop can cancel the task before unbinding.
			cacheTask = new CacheSyncTask(Audio63184.this);
			cacheTask.execute();
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Set from Playlist.isExpandable in onCreate. It decides whether the playlist comes from the
	 * manager service or is built directly, and later whether onStop saves it and onRestart
	 * reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Checked by the service connection and refreshList to start track 0 when no autoPlayTrack is
	 * given. Each of them clears it once it has been acted on.
	 */
	private boolean refreshPending;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheTask;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retaining;

	/**
	 * SAVED_PLAYLIST_FILE is the file name sent to the manager for load, save and expand.
	 * SAVED_CACHE_FILE is merged into the cache service on connect.
	 */
	private static final String SAVED_PLAYLIST_FILE = "Audio63184_playlist.json";
	private static final String SAVED_CACHE_FILE = "Audio63184_cache.dat";
	private LinearLayoutManager layoutManager;
	private PendingLoader cacheLoader;
	protected RecyclerView recyclerView;

	/**
	 * Remembers a request to show refresh progress that was made before the options menu existed.
	 * onCreateOptionsMenu replays it once refreshItem is found.
	 */
	private boolean progressWhenReady;

	/**
	 * Whether the options menu keeps its refresh item. It is saved so a recreated activity builds
	 * the same menu.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the info dialog is open; its OK button or a cancel clears it. onPrepareDialog
	 * fills the dialog only when it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Null before the menu is created or when the refresh item was removed. showRefreshAction then
	 * only records the request in progressWhenReady.
	 */
	private MenuItem refreshItem;
	private Playlist playlist;
	/**
	 * Inflated in onCreateDialog for each new info dialog. onPrepareDialog fills this view and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Cached view lookups, each found on first use by its setter. onStop clears titleView and
	 * seekBar, so both are looked up again after a restart.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Switches read when the context menu and options menu are built and read again when an item
	 * is chosen, so a disabled action does nothing even if selected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;

	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	// Toggles the visibility of the current time view
	private TitleBlinker visibilityBlinker = new TitleBlinker(new Runnable() {
		@Override
		public void run() {
			// Each tick applies blinkVisible and then flips it, so successive ticks alternate
			// VISIBLE and INVISIBLE. startBlinking starts the blinker; the Paused state, a paused
			// service on connect and onDestroy stop it.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Starts false, so the first tick hides the time label.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created while the field initializers run on the activity's main thread, so runnables posted
	 * to it run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * An edgeColor of -1 means there is no palette colour. The accent then comes from the toolbar
	 * theme's text colour, and keeps its previous value if that theme attribute cannot be
	 * resolved. Play, pause, prev, next, the title and both times get the accent. The shuffle and
	 * repeat indicators get dimColor, which updateShuffleIcon and updateRepeatIcon later override
	 * for each mode.
	 */
	private void applyColors(int edgeColor) {
		if (edgeColor == -1) {
			int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
    			accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, attrId));
            }
		} else {
			accentColor = edgeColor;
		}

		// Falls back to the accent itself when the theme attribute is missing. Otherwise the
		// theme's secondary text colour is derived from the accent.
		dimColor = accentColor;
		int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (attrId != 0) {
			dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, attrId), accentColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * bindRequested is set when bindService is called, and serviceBound when the connection
	 * arrives. onStart binds only when both are false, and onStop unbinds when either is true.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * On connect, the service gets this activity's playlist if it has none. If both describe the
	 * same list, the activity adopts the service's object, so the adapter and service share one
	 * instance. Then a pending auto-play or refresh start runs, and the mode icons are redrawn.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
			updateControls();

			// A service paused on this playlist keeps the time label steady instead of blinking.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
				if (visibilityBlinker != null) {
					visibilityBlinker.stop();
				}
			}

            // Check to see what's playing
            if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
	            if (servicePlaylist == null || servicePlaylist.size() == 0) {
	            	// Give the service our playlist 
    	            audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
	            	audioService.setAutoResume(false);
	            } else if (playlist.isSameAs(servicePlaylist)) {
					// The activity's own instance is dropped here, so selection and state changes
					// made by the service show up in the list. The adapter is pointed at the same
					// object below.
					playlist = servicePlaylist;
					audioService.retryCount = 0;
	            	audioService.setAutoResume(false);

	            	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter(); 
					if (adapter != null) {
		            	// Cause the adapter to refer to the service's playlist  
		            	adapter.setPlaylist(servicePlaylist);
	            	}
	            }

	            // If loading the list provided a track to play, then play it
	            if (autoPlayTrack >= 0) {
	            	playTrack(autoPlayTrack);
	            	// Reset to -1 so a later reconnection does not replay the same selection.
	            	// refreshPending is cleared too, because a track has now been started.
	            	autoPlayTrack = -1;
					refreshPending = false;
	            } else if (refreshPending) {
	            	playTrack(0);
	            	refreshPending = false;
	            }
            }
			// Redrawn after the sync, because getShuffleMode and getRepeatMode fall back to the
			// playlist or service only when no saved preference exists.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
        	serviceBound = false;
        }
    };

	/**
	 * statusText is recorded even when the view cannot be found, so the text survives until the
	 * next lookup or save.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private AudioService audioService;
	
	/**
	 * The track index from the launching intent's AutoPlayTrack extra, -1 for none. It is read
	 * only when there is no saved state. Whichever of the service connection or refreshList first
	 * sees both a playlist and a service consumes it.
	 */
	int autoPlayTrack = -1;

	/**
	 * Inflates the control bar, wires every control button to onClick and restores dialog and menu
	 * state from the bundle. It then gets a playlist in one of three ways: no request when the
	 * manager is already busy, a load request when the tracks are expandable, or a direct build
	 * from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio63184_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps whatever id its own layout gives it, instead of
			// taking the stub's id.
			stub.setInflatedId(View.NO_ID);
			final View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// Resolved once; a value that is already set is kept.
		if (resourceId == -1) {
			resourceId = AppNameResolver.resolve(this);
		}

		// True when the saved state shows the info dialog open or a fetch pending. Either case
		// sets the load's maximum age to 0 below.
		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			// The key "LastBad7Html" must match the one written in onSaveInstanceState.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means the progress dialog will be restored and start its fetch
			// again, so this counts as getting track info.
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}
		
	    Intent intent = getIntent();
		if (intent != null) {
			// Only a fresh start reads the auto-play extra. After recreation that selection has
			// already been handled.
			if (savedInstanceState == null) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			intent.getBooleanExtra("fromNotification", false);
		}
        refreshPending = false;

        // When the manager is already loading or expanding, its result broadcast reaches
        // PlaylistManagerReceiver, so no new request is sent here.
        if (!Audio63184_PlaylistManager.isLoadingOrExpanding(this)) {
        	// If the playlist has either FILE or URL tracks, then make the list expandable
	        playlistExpandable = Playlist.isExpandable(this, R.array.Audio63184_track_types, R.array.Audio63184_track_files);

	        if (playlistExpandable) {
        		// Show the button to let user refresh list, even if playlist exists
        		needRefreshAction = true;

				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. This is sent to the manager as the
				// maximum age of the saved playlist file.
				long maxAge = 24 * 60 * 60 * 1000;
				// maxAge becomes 0 while track info is shown or pending.
				if (showingTrackInfo || gettingTrackInfo) {
					maxAge = 0;
				}

	        	loadPlaylist(maxAge);
	        } else {
				// Build a simple playlist from the track resources
				PlaylistBuilder builder = new PlaylistBuilder(this);
				// expandPlaylist sets the same name, type and id on its builder.
				builder.name = "Audio63184/playlist_14";
				builder = builder.fromResources(
							this,
							R.array.Audio63184_track_files,
							R.array.Audio63184_track_titles,
							R.array.Audio63184_track_descriptions,
							R.array.Audio63184_track_types);
				builder.type = PlaylistType.AUTOMATIC;
				// The modes come from the saved preferences first; see getShuffleMode and
				// getRepeatMode.
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();

	        	// The built list is shown at once; the manager service is not involved on this
	        	// path.
	        	refreshList();
	        }
	    } else {
			// Playlist is loading or expanding...
    		if (savedInstanceState == null) {
				// A fresh start still needs the expandable flag. After recreation it was already
				// restored from the bundle.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio63184_track_types, R.array.Audio63184_track_files);
            	needRefreshAction = playlistExpandable;
    		}

        	if (Audio63184_PlaylistManager.isExpanding(this)) {
				// Service is expanding playlist in background, show refresh so progress shows
                showRefreshAction();
            }
        }

		// Set up the volume keys to control audio, not phone
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		// Records the display rotation when the activity is created.
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyColors use theme colours until onToolbarSwatchReady supplies a palette
		// colour.
		applyColors(-1);
	}

	private int rotation = -1;

	/**
	 * Runs each time a managed dialog is shown, including after recreation. For the info dialog it
	 * copies the trackInfo fields into the view and hides each heading, divider and text whose
	 * value is null or empty. For the progress dialog it starts the fetch for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case DIALOG_TRACK_INFO:
			// Without the flag or an inflated view there is nothing to fill.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				String title = trackInfoTitle;
				// An empty title falls back to the track_has_no_title string; unlike the other
				// fields, the title row is never hidden.
				if (title == null || title.length() == 0) {
					title = getString(R.string.track_has_no_title);
				}
				textView.setText(title);
			}
			View headerView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// The same hide-or-show pattern repeats for album, year, the stream status text and
			// the description.
			if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
				if (headerView != null) {
					headerView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (headerView != null) {
					headerView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}

			headerView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
				if (headerView != null) {
					headerView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (headerView != null) {
					headerView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}

			headerView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear == null || trackInfoYear.length() == 0) {
				if (headerView != null) {
					headerView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (headerView != null) {
					headerView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			
			headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
				if (headerView != null) {
					headerView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (headerView != null) {
					headerView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}

			headerView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
				if (headerView != null) {
					headerView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (headerView != null) {
					headerView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after the new text has been laid out, which
					// restores the saved trackInfoScrollY.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			break;
		// A progress dialog restored without a pending item has nothing to fetch. Its removal and
		// a toast are posted because showDialog is still running when this method is called.
		case DIALOG_TRACKINFO_PROGRESS: {
			final AudioItem itemToGet = pendingTrackItem;
			if (itemToGet == null) {
				if (handler != null) {
					handler.post(new Audio63184TrackInfoFailedRunnable(this));
				}
				break;
			}

			// A stream is fetched only when its URL differs from lastBadUrl. Otherwise empty
			// metadata is shown right away. A null URL also skips the fetch.
			if (itemToGet.trackType.isLiveStream()) {
				boolean fetchMetadata = isNewBadUrl(itemToGet.uri);
				if (fetchMetadata) {
					// Stored again here, so onSaveInstanceState keeps it if the activity is
					// recreated during the fetch.
					pendingTrackItem = itemToGet;
					MetadataFetchTask.LoadCallback listener = new Audio63184TrackLoadCallback(this, itemToGet);

					MetadataFetchTask statusTask = new MetadataFetchTask(listener);
					// Held so the progress dialog's cancel listener can stop the fetch.
					trackInfoTask = statusTask;
					statusTask.execute(new String[] { itemToGet.uri });
				} else {
					showTrackInfo(itemToGet, TrackMetadata.empty());
				}
			} else {
				pendingTrackItem = itemToGet;
				TrackInfoCallback listener = new Audio63184TrackInfoCallback(this, itemToGet);

				// Bundled assets are opened as a file descriptor, with the playlist's folder as a
				// prefix when it is non-empty. For example, folder "music" and uri "a.mp3" give
				// "music/a.mp3", while a null or empty folder leaves "a.mp3".
				if (itemToGet.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
                    try {
                    	String assetPath = itemToGet.uri;
                    	String assetFolder = playlist != null ? playlist.folder : null;
                    	if (assetFolder != null && !"".equals(assetFolder)) {
                    		assetPath = assetFolder + "/" + assetPath;
                    	}
						AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
						assetTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
					} catch (IOException ioe) {
						ioe.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Audio63184TrackInfoRunnable(this, itemToGet));
						}
					}
				} else {
					// Any other track that is not a live stream is read from its URI by
					// StreamInfoTask.
					StreamInfoTask streamTask = new StreamInfoTask(listener);
					trackInfoTask = streamTask;
					streamTask.execute(new String[] { itemToGet.uri });
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * A real metadata object sets the title to the track title, two line separators and the song
	 * title, and builds a multi-line status from online state, current and unique listeners, peak,
	 * maximum and bitrate. With null or empty metadata only the title and description are set.
	 * Artist, album and year are always cleared here, so onPrepareDialog hides those rows.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcast;
		// The empty check is by reference, so only the object that TrackMetadata.empty() returns
		// counts as empty.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			// Track "Radio" with song "Tune" gives "Radio", two separators, then "Tune". An empty
			// song title leaves just "Radio".
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// A streamStatus of 0 reads as offline; any other value reads as online.
			shoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ separator
					+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
					+ separator
					+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
					+ separator
					+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
					+ separator
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the pending request at once, then posts the swap from progress dialog to info dialog.
	 * Posting also covers the call made from onPrepareDialog while showDialog is still running.
	 * The scroll resets to the top and showingTrackInfo is set before the dialog opens, so
	 * onPrepareDialog fills it.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACKINFO_PROGRESS);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Ends the pending track info request, as showTrackInfo does, for the callback classes.
	 */
	void clearTrackInfoRequest() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * A new track info dialog opens at the top.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Builds the share text. Title "Song", album "A" and year "1999" give "Song (A, 1999)". A
	 * shareable item then gets a space and its path. Without a title only the path is used.
	 * A non-empty text is wrapped in the listening_to string; an empty text gives an empty result.
	 */
	private String describeTrack(AudioItem item) {
		String desc = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean useAlbum = album != null && album.length() > 0;
				boolean useArtist = artist != null && artist.length() > 0;
				boolean useYear = year != null && year.length() > 0;
				desc = title;
				// The brackets appear only when at least one of album, artist or year is set.
				// Artist "B" and year "1999" with no album give "Song (B, 1999)".
				if (useAlbum || useArtist || useYear) {
					desc += " (";
					if (useAlbum) {
						desc += album;
						if (useArtist) {
							desc += ", " + artist;
						}
						if (useYear) {
							desc += ", " + year;
						}
					} else if (useArtist) {
						desc += artist;
						if (useYear) {
							desc += ", " + year;
						}
					} else if (useYear) {
						desc += year;
					}
					desc += ")";
				}

				// Remote items get their URI added after a space.
				if (item.isRemote()) {
					if (desc.length() > 0) {
						desc += " ";
					}
					desc += item.uri;
				}
			} else {
				String path = item.uri;
				if (path != null && path.length() > 0) {
					desc = item.uri;
				}
			}
		}
		return desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
	}

	/**
	 * Stores the request first, so the dialog callbacks and onRequestPermissionsResult know which
	 * track and sound to set. If the permission is granted, the sound is set now and the request
	 * is cleared. Otherwise a rationale dialog is shown when the system asks for one; if not,
	 * permission is requested with the type as the request code.
	 */
	private void checkPermissionThenSetSound(int type, int index) {
		pendingPermissionType = type;
		pendingTrackIndex = index;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
        	if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // The user has previously denied the request, so explain why it is needed
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
             	   	public void onClick(DialogInterface dialog, int which) {
             	   		switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio63184.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionType);
							break;
						default:
							// The negative button, and any choice other than positive, drops the
							// request.
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
             	   	}
                }, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Reset pending settings
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
        	} else {
        		ActivityCompat.requestPermissions(this, new String[] {permission}, type);
        	}
        } else {
        	// The write external permissions are granted
        	switch (type) {
        	case REQUEST_SET_RINGTONE:
            	setSoundFromTrack(index, RingtoneManager.TYPE_RINGTONE);
        		break;
        	case REQUEST_SET_NOTIFICATION:
            	setSoundFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
        		break;
        	case REQUEST_SET_ALARM:
            	setSoundFromTrack(index, RingtoneManager.TYPE_ALARM);
        		break;
        	}
        	// An unknown type sets nothing but still clears the request.
        	pendingPermissionType = -1;
    		pendingTrackIndex = -1;
        }
	}

	
	/**
	 * Handles the three set-sound codes using the stored pendingTrackIndex, because the callback
	 * carries no track. The request is cleared afterwards whether or not permission was granted,
	 * and also for codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
	    case REQUEST_SET_RINGTONE: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
	    }
	    case REQUEST_SET_NOTIFICATION: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
	    }
	    case REQUEST_SET_ALARM: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
	    }
	    default:
	    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    	break;
	    }
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * A fixed preferences file holds the shuffle and repeat modes. The list position uses the
	 * activity's own preferences instead.
	 */
	private SharedPreferences getAppPrefs() {
		return getSharedPreferences("com.mivorio.dev452380.app468571.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A missing key gives SEQUENTIAL, so this returns null only when getAppPrefs does. A stored
	 * name that is not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
	 */
	private ShuffleMode loadShuffleMode() {
		ShuffleMode mode = null;
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			// Try to read the shuffle mode the user last saved
			String name = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(name);
		}
		return mode;
	}

	/**
	 * Same rules as loadShuffleMode, with OFF as the default for a missing key.
	 */
	private RepeatMode loadRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			// Try to read the repeat mode the user last saved
			String name = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(name);
		}
		return mode;
	}

	/**
	 * The saved preference comes first. Only when loadRepeatMode returns null does it fall back to
	 * the playlist's mode, then the service's, then OFF.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same order as getRepeatMode: preference, then playlist, then service, then SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * MEDIA_MOUNTED means mounted with read and write access; the read-only state is a different
	 * value.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Scrolls to the saved first-visible row, or row 0 when nothing was saved. Reads the
	 * activity's own preferences, which saveListPosition writes.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int topIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(topIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, plus the playlist's player state and current index.
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and 0 is
	 * saved instead. commit writes synchronously, so the values are stored before the caller
	 * continues.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topIndex == -1) {
				topIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", topIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		// Cleared on each pause; set again only if the activity is retained across a configuration
		// change.
		retaining = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Only an expandable playlist is refreshed on return. An EXPANDED status starts
	 * expandPlaylist. A SAVED status reloads the saved file with a one-day age limit of 86,400,000
	 * ms.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio63184_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The keys written here must match those read in onCreate. The scroll offset is read from the
	 * live dialog only while it is showing. Otherwise TrackInfoScrollY is not written, and
	 * onCreate defaults it to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Only a pending fetch writes GettingTrackInfo, so a missing key after restore means there
		// is no fetch to resume.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Returning from the write-settings screen resumes the stored set-sound request, which goes on
	 * to the storage permission check. If write access is still missing, the request is dropped.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					checkPermissionThenSetSound(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before API 23 (M) there is no runtime write-settings access to ask for, so true is
		// returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int edgeColor) {
		// A toolbarColor of -1 leaves the control bar background unchanged. The edge colour, -1 or
		// not, always goes to applyColors.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyColors(edgeColor);
	}

	/**
	 * Binds both services and registers the three receivers. The audio service is bound only when
	 * neither bound nor requested, while the cache service is bound on every start; onStop unbinds
	 * each. updateControls runs last so the bar shows a state even before a connection arrives.
	 */
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
        	bindRequested = true;

    		Intent intent = new Intent("com.mivorio.dev452380.app468571.audio.action.START", null, this, AudioService.class);
    		intent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    	}
        // Marked before binding, so onStop unbinds even if the connection never arrives.
        cacheBindRequested = true;
        bindService(new Intent("com.mivorio.dev452380.app468571.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created only when null. onStop unregisters it and sets it back to null,
        // so each start registers exactly one of each.
        if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev452380.app468571.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev452380.app468571.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev452380.app468571.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev452380.app468571.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev452380.app468571.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

        if (ringtoneReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_SET");
        	intentFilter.addAction("com.mivorio.dev452380.app468571.SetRingtoneService.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	ringtoneReceiver = new SetRingtoneReceiver();
        	if (ringtoneReceiver != null) {
        		broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        	}
    	}

        if (playlistReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.mivorio.dev452380.app468571.Audio63184.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	intentFilter.addAction("com.mivorio.dev452380.app468571.Audio63184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	intentFilter.addAction("com.mivorio.dev452380.app468571.Audio63184.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	intentFilter.addAction("com.mivorio.dev452380.app468571.Audio63184.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	intentFilter.addAction("com.mivorio.dev452380.app468571.Audio63184.PlaylistManager.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	playlistReceiver = new PlaylistManagerReceiver();
        	if (playlistReceiver != null) {
        		broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        	}
    	}

        updateControls();
	}

	/**
	 * Creates the adapter on the first call; later calls point it at the current playlist. The
	 * scroll position is then restored. With both a playlist and a service, it starts
	 * autoPlayTrack, or track 0 when refreshPending, but only if the service is stopped or paused
	 * on another list, so a running track is not cut off.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio63184);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Reads as isStopped() || (isPaused() && !samePlaylist), since && binds tighter. A
				// stopped service always gets the new selection. A paused one gets it only when it
				// holds a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					// Playlist loaded after service bound, and a selection was made...
	            	playTrack(autoPlayTrack);
				}
				// Cleared even when the track was not started, so a later refresh does not start
				// it.
				autoPlayTrack = -1;
			} else {
				if (!refreshPending) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					// Playlist loaded after service bound, and no selection was made...
	            	playTrack(0);
	            }
			}
        	refreshPending = false;
 		}
	}

	/**
	 * SEQUENTIAL, and any mode without its own case, resets the drawable and uses the dim colour.
	 * SHUFFLE keeps the drawable and uses the accent.
	 */
	private void updateShuffleIcon(ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
			case SEQUENTIAL:
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)); 
				button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS both use the plain repeat
	 * drawable; OFF is tinted with the dim colour and ALL_TRACKS with the accent.
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it. It then
	 * cancels the cache sync, unbinds both services and unregisters every receiver. A bind that
	 * was only requested still counts, because bindService was called either way.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		if (playlistExpandable) {
			if (!Audio63184_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Cancelled before the cache service is unbound, while the task may still be reading it.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

        // Both views are looked up again by the setters and updateControls after the next start.
        titleView = null;
        seekBar = null;
		// Collapses the progress action and clears progressWhenReady, so a restart does not show
		// stale progress.
		hideRefreshAction();
	}

	private void savePlaylist() {
		// Ask the Playlist Manager service to save the playlist (because it may take some time)
        Intent intent = new Intent("com.mivorio.dev452380.app468571.Audio63184.PlaylistManager.action.SAVE", null, this, Audio63184_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILE);
		// The playlist reaches the manager through its static setCurrentPlaylist rather than the
		// intent, so it must be set before startService.
		Audio63184_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The result comes back to PlaylistManagerReceiver as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		// Ask the Playlist Manager service to load the playlist (because it may take some time)
		Intent intent = new Intent("com.mivorio.dev452380.app468571.Audio63184.PlaylistManager.action.LOAD", null, this, Audio63184_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILE);
		intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * While the service is on this playlist, the seek bar is enabled and set from the service's
	 * duration and position, and the progress tick starts if playing. In any other case the bar is
	 * disabled, both times show 0:00, the title becomes no_track, the time label blinks and the
	 * list is redrawn.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when the view is not
                    // cached, no title is set, or the title still says no_track.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
					// A position of -1 means the service has none yet. It then shows as 0:00 with
					// progress 0, and the same rule applies to a duration of -1.
					int position = audioService.getCurrentPosition();
					int progress = 0;
					String currentTime;
					if (position != -1) {
						progress = position;
						currentTime = TimeFormatter.format(position);
					} else {
						currentTime = "0:00";
					}
					seekBar.setProgress(progress);
					setCurrentTime(currentTime);

					String totalTime;
					int duration = audioService.getDuration();
					if (duration != -1) {
						totalTime = TimeFormatter.format(duration);
					} else {
						totalTime = "0:00";
					}
					setTotalTime(totalTime);
		            
					// progressUpdater reposts itself every 1000 ms while the service keeps
					// playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on each call. Only user drags seek, and only when this
				// playlist is the one playing; the time label follows the thumb in both cases.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
				            if (isPlayingThisPlaylist()) {
				            	audioService.seekTo(progress);
				            }
			                setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayPauseVisibility(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseVisibility(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                startBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
	            	adapter.notifyDataSetChanged();
				}
			}
		}
	}

    /**
     * True when the service holds a playlist that isSameAs ours, whatever its playback state.
     * Receivers use it to ignore broadcasts about other playlists, and updateControls uses it to
     * disable the bar.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
			playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
    }
	
    /**
     * Checks the submenu entry that matches the current modes each time the menu opens. Any
     * shuffle mode other than SEQUENTIAL checks shuffle_mode_on, and repeat starts from
     * repeat_mode_off.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
        		int itemId;
        		ShuffleMode mode = getShuffleMode();
        		switch (mode) {
        		case SEQUENTIAL:
        			itemId = R.id.shuffle_mode_off;
        			break;
        		default:
        			itemId = R.id.shuffle_mode_on;
        			break;
        		}
    			
    			MenuItem item = submenu.findItem(itemId);
    			if (item != null) {
    				item.setChecked(true);
    			}
			}
		}
		
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
        		int itemId = R.id.repeat_mode_off;
        		RepeatMode mode = getRepeatMode();
        		switch (mode) {
        		case ONE_TRACK:
        			itemId = R.id.repeat_mode_single;
        			break;
        		case ALL_TRACKS:
        			itemId = R.id.repeat_mode_all;
        			break;
        		default:
        			break;
        		}
    			
    			MenuItem item = submenu.findItem(itemId);
    			if (item != null) {
    				item.setChecked(true);
    			}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * The shuffle entries leave processed false, so the superclass also sees them. The repeat
     * entries count as processed only when a playlist exists.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean processed = false;
    	ShuffleMode shuffleMode;
        
        int id = item.getItemId();
        switch (id) {
        case R.id.goto_current_track:
        	processed = true;
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    		break;
        case R.id.share:
        {
        	processed = true;

    		String subject = "";
            // While a track is loaded, the share text is the now-playing text plus the URI for
            // remote items. Otherwise the playlist's current item is described, and with neither
            // the app name is used.
            if (audioService != null && audioService.isTrackLoaded()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                	subject = getString(R.string.listening_to, title);
                }
                
                AudioItem currentItem = audioService.getCurrentItem();
        		if (currentItem != null) {
        			if (currentItem.isRemote()) {
        				if (subject.length() > 0) {
        					subject += " ";
        				}
        				subject += currentItem.uri;
        			}
        		}
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                subject = describeTrack(currentItem);
            }
    		
    		if (subject.length() == 0) {
    			subject = getString(R.string.listening_to, AppNameResolver.getAppName(this, resourceId));
    		}
    		
    		Intent intent = new Intent(Intent.ACTION_SEND);
    		intent.setType("text/plain");
    		intent.putExtra(Intent.EXTRA_TEXT, subject);
    		startActivity(intent);
        	break;
        }
        case R.id.stop:
        	processed = true;
        	if (audioService != null) {
				// The stop intent uses the service's own class and stop action.
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
	    	}
        	break;
        case R.id.shuffle_mode_off:
    		shuffleMode = ShuffleMode.SEQUENTIAL;
        	setShuffleMode(shuffleMode, null);
        	break;
        case R.id.shuffle_mode_on:
    		shuffleMode = ShuffleMode.SHUFFLE;
        	setShuffleMode(shuffleMode, null);
        	break;
        case R.id.repeat_mode_off:
        	if (playlist != null) {
        		processed = true;
        		RepeatMode mode = RepeatMode.OFF;
        		setRepeatMode(mode, null);
        	}
        	break;
        case R.id.repeat_mode_single:
        	if (playlist != null) {
        		processed = true;
        		RepeatMode mode = RepeatMode.ONE_TRACK;
        		setRepeatMode(mode, null);
        	}
        	break;
        case R.id.repeat_mode_all:
        	if (playlist != null) {
        		processed = true;
        		RepeatMode mode = RepeatMode.ALL_TRACKS;
        		setRepeatMode(mode, null);
        	}
        	break;
        case R.id.refresh:
        {
        	processed = true;

			// The position is saved before expanding, so the reloaded list returns to the same
			// row.
			saveListPosition();

        	// Expand the playlist (shows the progress action)
        	expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
         	break;
        }
        }
    	
    	return processed || super.onOptionsItemSelected(item);
    }

	/**
	 * Applies the mode to the service and the playlist, redraws the icon and saves it under
	 * REPEAT_MODE, the key getRepeatMode reads first. The toast appears only for a non-empty
	 * message, so menu selections that pass null stay silent.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void showToast(String text) {
		if (text == null || text.length() == 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * Our playlist is reshuffled whenever SHUFFLE is chosen. The service's playlist is reshuffled
	 * only when hasSameOrder reports a difference from ours, or when we have no playlist at all.
	 * A separate copy of the same playlist is then taken over by the activity, so both keep one
	 * order.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastMessage) {
		// Only our own playlist is reshuffled here; the service's copy is handled below.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					boolean isSame = servicePlaylist.hasSameOrder(playlist);
					if (!isSame) {
						servicePlaylist.shuffle();
						// The service's list is adopted only when it isSameAs ours; otherwise the
						// activity keeps its own order.
						if (playlist.isSameAs(servicePlaylist)) {
							playlist = servicePlaylist;
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIcon(mode);
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Saved under PLAYLIST_MODE, the key loadShuffleMode reads.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * With shareActionEnabled the share item is pinned to the bar with an icon; otherwise it is
	 * removed. The refresh item stays only when needRefreshAction is set, and a progress request
	 * made before this point is replayed now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
	            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
		            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		            item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if(needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	/**
	 * Expanding the refresh item's action view shows the progress. Without a menu yet, the request
	 * is kept in progressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Checks in order: mounted storage, a playlist, a valid index, not a live stream, and for
	 * ringtones a phone radio. Each failure shows its own toast. A track that passes is handed to
	 * SetRingtoneService with the item, the playlist folder and the RingtoneManager type;
	 * SetRingtoneReceiver listens for its RINGTONE_SET and ERROR actions.
	 */
	private void setSoundFromTrack(int trackIndex, int type) {
		if (isStorageMounted()) {
			if (playlist!= null) {
	    		AudioItem audioItem = null;
	        	if (playlist.isValidIndex(trackIndex)) {
	        		audioItem = playlist.getItem(trackIndex);
				}
	    		if (audioItem != null) {
	    			if (audioItem.trackType.isLiveStream()) {
	    				// It is a stream
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	    			} else {
						final boolean onPhone = hasPhone();
						if (!onPhone && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(Audio63184.this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_TYPE", type);
							Audio63184.this.startService(intent);
						}
	    			}
	    		} else {
					Toast.makeText(Audio63184.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	    		}
        	} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
    	} else {
        	Toast.makeText(Audio63184.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    	}
	}

	/**
	 * Sets the playlist's current index, then plays only if the adapter has an item at that index
	 * and the service reference exists. The service gets this playlist, a zero retry count and no
	 * auto-resume before the play intent. If the service is not bound yet, the same intent is used
	 * to bind, and the connection callback then refreshes the controls.
	 */
	private void playTrack(int index) {
        if (playlist != null) {
        	playlist.setCurrentIndex(index);
        }
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(index);
		}
		
		if (audioItem != null) {
			if (audioService != null) {
		    	audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
		    	audioService.setAutoResume(false);
		    	
        		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        		intent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", index);
        		startService(intent);

				// With titleView null, updateControls accepts the service's new now-playing text
				// as the title.
				titleView = null;
        		if (!serviceBound) {
        			bindRequested = true;
        			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        		} else {
					updateControls();
	        	}
	        }
		}
	}

    /**
     * Stops when the service or the seek bar is gone, or once playback is no longer running. A
     * position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
			int progress = audioService.getCurrentPosition();
			if (progress != -1) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.format(progress));
			} else {
				seekBar.setProgress(progress);
				setCurrentTime("0:00");
			}

            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

	/**
	 * A missing TelephonyManager counts as having a phone. PHONE_TYPE_NONE, as on devices without
	 * a cellular radio, counts as no phone.
	 */
	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Each entry uses its action as the group id and the track position as the item id. The
	 * ringtone entry also needs a phone radio. An invalid position adds nothing.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhone()) {
				menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Every recognised group marks the item processed, even when the action is disabled or finds
	 * nothing to do. Unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean processed = false;
		
		// The item id carries the track position and the group id carries the action.
		// onCreateTrackContextMenu adds every entry as menu.add(action, position, ...).
		int index = item.getItemId();
		if (index != -1) {
			
			int group = item.getGroupId();
			
			Intent intent = null;
			switch (group) {
			case CONTEXT_MENU_ALARM:
				processed = true;

				if (alarmEnabled) {
					// Write-settings access is checked first. Without it the system screen is
					// requested, and onActivityResult continues from there with the same type and
					// index.
					if (canWriteSettings()) {
						checkPermissionThenSetSound(REQUEST_SET_ALARM, index);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_ALARM, index);
					}
				}
				break;
			case CONTEXT_MENU_NOTIFICATION:
				processed = true;

				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkPermissionThenSetSound(REQUEST_SET_NOTIFICATION, index);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, index);
					}
				}
				break;
			case CONTEXT_MENU_RINGTONE:
				processed = true;

				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						checkPermissionThenSetSound(REQUEST_SET_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
					}
				}
				break;
				
			// Both play options end up on the same path.
			case CONTEXT_MENU_PLAY_OPTION_1:
				processed = true;
			case CONTEXT_MENU_PLAY_OPTION_2:
				processed = true;

				playTrack(index);

        		getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
				
			case CONTEXT_MENU_PAUSE_PLAYER:
				processed = true;
				
		        // Pause applies only when the chosen row is the current track of the playlist the
		        // service holds.
		        if (audioService != null && playlist != null) {
		        	// Make sure we got the same playlist and can select the track
		            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
	            		audioService.retryCount = 0;
	                	audioService.setAutoResume(false);

	            		intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	            		startService(intent);
		            }
	        	}
				break;
				
			case CONTEXT_MENU_STOP_PLAYER:
				processed = true;

		        if (audioService != null && playlist != null) {
		        	// Make sure we got the same playlist and can select the track
		            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.retryCount = 0;
	                	audioService.setAutoResume(false);

	            		intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	            		startService(intent);
		            }
	        	}
				break;
				
			case CONTEXT_MENU_RESTART_PLAYER:
				processed = true;
				
		        // The current track restarts from 0 and its cache value is reset. For any other
		        // track only the cache value is reset, which needs the cache service. The list is
		        // redrawn only if something changed.
		        if (audioService != null && playlist != null) {
		        	boolean changed = false;
		            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
	            		audioService.retryCount = 0;
	                	audioService.setAutoResume(false);

	                	audioService.seekTo(0);
	                	if (audioCacheService != null) {
	                		audioCacheService.setItemValue(playlist.getUri(index), 0);
	                	}
	                	changed = true;
		            } else if (audioCacheService != null) {
	                	audioCacheService.setItemValue(playlist.getUri(index), 0);
	                	changed = true;
	                }
		            if (changed) {
		            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            	if (adapter != null) {
		            		adapter.notifyDataSetChanged();
		            	}
		            }
	        	}
				break;
				
			// Two request codes come from RequestCodes: one for the load PendingIntent and one for
			// the auto-play PendingIntent. PendingIntents that differ only in extras count as
			// equal, so a shared request code would let one overwrite the other.
			case CONTEXT_MENU_CACHE_PLAY_BACKGROUND:
				// Only a downloadable track that is not a live stream can be cached and then
				// auto-played.
				processed = true;
				
				if (playlist != null) {
	    			AudioItem audioItem = playlist.getItem(index);
	    			if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
						final int intentId = RequestCodes.next();
						Playlist downloadPlaylist = playlist;
						String title = audioItem.title;
    					Intent playIntent = new Intent("com.mivorio.dev452380.app468571.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", index);
					    playIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
					    if (downloadPlaylist != null) {
					    	playIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_ID", downloadPlaylist.id);
					    }
					    playIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_MANAGER_PREFIX", Audio63184_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev452380.app468571.extra.TITLE", title);
						}

						Intent loadIntent = Audio63184_PlaylistManager.createLoadIntent(this, SAVED_PLAYLIST_FILE);
						playIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						// Start playing once the download is done
						PendingIntent autoPlayIntent = PendingIntent.getService(this, intentId, playIntent, 0);
						if (autoPlayIntent != null) {
							// With the cache service bound, the download is started directly.
							// Otherwise a DOWNLOAD intent starts the service, carrying the same
							// auto-play PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
							} else {
								// Cache Service hasn't been started yet
								Intent cacheIntent = new Intent("com.mivorio.dev452380.app468571.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(cacheIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
				
			case CONTEXT_MENU_CACHE_DOWNLOAD_BACKGROUND:
				processed = true;

				// Queues a background download with no auto-play, directly or through a DOWNLOAD
				// intent when the cache service is not bound.
				if (playlist != null) {
	    			AudioItem audioItem = playlist.getItem(index);
	    			if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
						if (audioCacheService == null) {
							Intent cacheIntent = new Intent("com.mivorio.dev452380.app468571.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY", false);
							startService(cacheIntent);
						} else {
							audioCacheService.queueDownload(audioItem.uri);
						}
					}
				}
				break;
				
			case CONTEXT_MENU_CACHE_STOP_DOWNLOAD:
				processed = true;

				if (playlist != null && audioCacheService != null) {
	    			AudioItem audioItem = playlist.getItem(index);
	    			if (audioItem != null) {
	    				audioCacheService.cancelDownload(audioItem.uri);
	    			}
				}
				break;
				
			case CONTEXT_MENU_CACHE_DELETE:
				processed = true;

				if (playlist != null) {
	    			AudioItem audioItem = playlist.getItem(index);
	    			if (audioItem != null) {
    					if (audioCacheService == null) {
							intent = new Intent("com.mivorio.dev452380.app468571.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI", audioItem.uri);
							startService(intent);
    					} else {
    						audioCacheService.deleteItem(audioItem.uri);
    					}
	    			}
        		}
				break;
				
			case CONTEXT_MENU_SHARE:
				processed = true;

				if (shareMenuEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String subject = describeTrack(audioItem);
							
				    		if (subject.length() == 0) {
				    			subject = getString(R.string.listening_to, AppNameResolver.getAppName(this, resourceId));
				    		}
				    		
				    		intent = new Intent(Intent.ACTION_SEND);
				    		intent.setType("text/plain");
				    		intent.putExtra(Intent.EXTRA_TEXT, subject);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
			        if (intent != null) {
						startActivity(intent);
					}
				}
				break;
				
			case CONTEXT_MENU_TRACK_INFO:
				processed = true;

				// pendingTrackItem must be set before showDialog: onPrepareDialog reads it to
				// start the fetch and reports failure when it is null.
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						pendingTrackItem = audioItem;
						showDialog(DIALOG_TRACKINFO_PROGRESS);
					}
				}
				break;
			}
		}
		
		return processed || super.onContextItemSelected(item);
	}
	
	/**
	 * Negative indexes are ignored; a row tap plays that track.
	 */
	@Override
	public void onItemClick(final int index) {
		if (index < 0) {
			return;
		}
		
		playTrack(index);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * The managed-dialog system calls this once per id; onPrepareDialog fills in the contents.
	 * Closing the info dialog clears showingTrackInfo. Cancelling the progress dialog cancels a
	 * running fetch and removes the dialog, so the next request builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		ProgressDialog progress;
		switch(id) {
		case DIALOG_TRACK_INFO: {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dlg = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The flag stops onPrepareDialog refilling the dialog and stops
						// onSaveInstanceState reading its scroll.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		}
		case DIALOG_TRACKINFO_PROGRESS: {
			progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Only a running fetch is cancelled. Without one, the dialog is dismissed but
					// not removed.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_TRACKINFO_PROGRESS);
					}
				}
			});
			dlg = progress;
			break;
		}
		default:
			dlg = super.onCreateDialog(id);
		}
		return dlg;
	}

	/**
     * Asks the playlist manager service to expand the playlist in the background
     * and shows the refresh progress action.
     */
    private void expandPlaylist() {
        // The intent uses the application context, so it does not hold a reference to the
        // activity.
        Intent intent = new Intent("com.mivorio.dev452380.app468571.Audio63184.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio63184_PlaylistManager.class);

        // Create a playlist builder with the implicit resources
        PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
        playlistBuilder.name = "Audio63184/playlist_14";
        playlistBuilder.type = PlaylistType.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();

		// The builder's playlist, holding name, type, modes and id, is handed to the manager
		// through the static setCurrentPlaylist. The track resource arrays sent in the extras
		// below describe the tracks.
		Audio63184_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		// Supply resource-based configuration information for playlist manager (It will create the actual playlist)
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63184_track_files);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63184_track_titles);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63184_track_descriptions);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63184_track_types);

		// Also supply the filename so the playlist manager can save it when done
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILE);
        // Asks the manager to write the expanded list to SAVED_PLAYLIST_FILE, which onRestart and
        // onCreate later load.
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
		startService(intent);

		showRefreshAction();
    }

	/**
	 * Needs both the blinker and the time label. The label is made visible right after start.
	 */
	private void startBlinking() {
		if (visibilityBlinker == null || currentTimeView == null) {
			return;
		}
		visibilityBlinker.start();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	// Brings the service's playlist in line with a newly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// A service holding an unrelated list is left untouched. For the same list with different
		// contents, the current track is carried over: the service's index if its item matches
		// what is playing, else the playing item's position in the new list, found by item and
		// then by URI. Example: service index 3 whose item differs and a playing URI at new index
		// 5 gives 5.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Callers assign playlist to the new list first, so this compares the service's
				// list with the new one.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * False without the cache service or with a null or empty name. Otherwise it checks that the
	 * path the cache service gives for the name exists on disk. CacheSyncTask calls this from its
	 * background thread.
	 */
	private boolean isCachedFilePresent(String filePath) {
		return audioCacheService != null && filePath != null && filePath.length() > 0
				&& new File(audioCacheService.getItemPath(filePath)).exists();
	}

	/**
	 * Broadcasts about any playlist other than ours are dropped first. STATE_CHANGED drives the
	 * play and pause buttons, the blinking and the seek bar, then redraws the list.
	 * POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its
	 * message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
            	return;
            }

			if ("com.mivorio.dev452380.app468571.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.STATE");
            	intent.getIntExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
				// A null STATE extra makes valueOf throw NullPointerException; a name that is not
				// a PlaybackState constant makes it throw IllegalArgumentException.
				PlaybackState state = PlaybackState.valueOf(extra);
				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseVisibility(true);
					startBlinking();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseVisibility(false);
                    startBlinking();
					// A stop clears a real title but leaves the no_track text in place.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updateControls();
					updatePlayPauseVisibility(true);
					startBlinking();
					break;
				case Paused:
					updatePlayPauseVisibility(false);
					if (visibilityBlinker != null) {
						visibilityBlinker.stop();
					}
					break;
				default:
					break;
				}

            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
            	if (adapter != null) {
	            	adapter.notifyDataSetChanged();
            	}
            } else if ("com.mivorio.dev452380.app468571.broadcast.POSITION_CHANGED".equals(action)) {
        		// seekBar can be null after onStop until updateControls finds it again, and then
        		// the position is skipped.
        		if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev452380.app468571.extra.SEEK_POSITION", 0);
        			seekBar.setProgress(position);
        			setCurrentTime(TimeFormatter.format(position));
        		}
            } else if ("com.mivorio.dev452380.app468571.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. With the service stopped and a title other than
				// no_track, the title is cleared instead of replaced.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
						// Playback stopped
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}

                setTrackTitle(text);
            } else if ("com.mivorio.dev452380.app468571.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes
            } else if ("com.mivorio.dev452380.app468571.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                	setTrackTitle(errorMsg);
                }
            }
        }
    }

	public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev452380.app468571.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist, reapply the saved modes, sync
	 * it into the service and redraw the list and icons. LOADED also saves the list and refreshes
	 * the controls, while EXPANDED hides the progress. NOT_LOADED falls back to expanding, and
	 * ERROR hides the progress only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            
            if("com.mivorio.dev452380.app468571.Audio63184.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// Computed before the playlist is replaced. It is true when the service has no
            	// playlist or holds one isSameAs the old list, and in that case the service is
            	// handed the new list again below.
            	boolean svcSynced = audioService != null;
            	if (svcSynced) {
	            	Playlist servicePlaylist = audioService.getPlaylist();
	            	if (servicePlaylist != null) {
	        			svcSynced = servicePlaylist.isSameAs(playlist);
	            	}
            	}

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
            	Playlist loadedPlaylist = Audio63184_PlaylistManager.getCurrentPlaylist();
            	if (loadedPlaylist != null) {
            		playlist = loadedPlaylist;
					// The saved preferences override any modes stored with the loaded playlist.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Preserve the playback state and current selection
					syncServicePlaylist(playlist);

            		refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
            		savePlaylist();

	            	if (svcSynced) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
	            	}

	            	updateControls();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
						if (visibilityBlinker != null) {
							visibilityBlinker.stop();
						}
					}
				}
            } else if ("com.mivorio.dev452380.app468571.Audio63184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// The saved playlist could not be loaded, so expand it again
				expandPlaylist();
			} else if("com.mivorio.dev452380.app468571.Audio63184.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	boolean svcSynced = audioService != null;
            	if (svcSynced) {
	            	Playlist servicePlaylist = audioService.getPlaylist();
	            	if (servicePlaylist != null) {
						svcSynced = servicePlaylist.isSameAs(playlist);
	            	}
            	}
            	
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio63184_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Preserve the playback state and current selection
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

	            	if (svcSynced) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
	            	}
				}
				hideRefreshAction();
            } else if ("com.mivorio.dev452380.app468571.Audio63184.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing if the playlist was saved
			} else if("com.mivorio.dev452380.app468571.Audio63184.PlaylistManager.broadcast.ERROR".equals(action)) {
            	String extra = intent.getStringExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.STATUS");
				if (extra != null) {
            		// valueOf throws for a name that is not a PlaylistStatus constant; a null
            		// extra is skipped just above.
            		PlaylistStatus status = PlaylistStatus.valueOf(extra);
            		switch (status) {
            		case ERROR_EXPANDING:
                		hideRefreshAction();
                		break;
            		default:
            			break;
            		}
            	}
            }
        }
    }

	/**
	 * Exactly one of play and pause is visible: pause only when active is true and the service
	 * holds this playlist.
	 */
	private void updatePlayPauseVisibility(boolean active) {
		boolean playing = active && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Play hands the playlist over and sends its current index, or 0 with no playlist. Prev and
	 * next go to the service only when it holds this playlist; otherwise they just move the local
	 * selection and redraw. Shuffle toggles SEQUENTIAL and SHUFFLE, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			switch(id) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	        		intent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
					startService(intent);

	        		getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
	            if (isPlayingThisPlaylist()) {
	            	Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
	            	startService(intent);
	            } else {
	            	if (playlist != null) {
	            		playlist.previous();

	    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            		if (adapter != null) {
	            			adapter.notifyDataSetChanged();
	            		}
	            	} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            	}
	            }
				break;
			case R.id.next:
	            if (isPlayingThisPlaylist()) {
	            	Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	            	startService(intent);
	            } else {
	            	if (playlist != null) {
	            		playlist.next(AdvanceReason.MANUAL);

	    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            		if (adapter != null) {
	            			adapter.notifyDataSetChanged();
	            		}
	            	} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            	}
	            }
				break;
			case R.id.indicator_shuffle: {
				ShuffleMode mode = getShuffleMode();
				switch (mode) {
				case SEQUENTIAL:
		        	mode = ShuffleMode.SHUFFLE;
	                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
		        	break;
				default:
		        	mode = ShuffleMode.SEQUENTIAL;
	                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
		        	break;
				}
				break;
			}
			case R.id.indicator_repeat: {
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
		        	mode = RepeatMode.ONE_TRACK;
	                setRepeatMode(mode, getString(R.string.repeating_current_song));
		        	break;
				case ONE_TRACK:
		        	mode = RepeatMode.ALL_TRACKS;
	                setRepeatMode(mode, getString(R.string.repeating_all_songs));
		        	break;
				case ALL_TRACKS:
		        	mode = RepeatMode.OFF;
	                setRepeatMode(mode, getString(R.string.repeat_is_off));
		        	break;
				default:
					break;
				}
				break;
			}
			}
		}
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

	/**
	 * A null URL is never new.
	 */
	private boolean isNewBadUrl(String url) {
		// Any non-null URL differs from a null lastBadUrl, so until one is recorded every stream
		// is fetched.
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument. Back or a
	 * touch outside goes to the cancel listener.
	 */
	private void showPermissionDialog(final String rationale, final DialogInterface.OnClickListener buttonListener, final DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setMessage(rationale)
		.setPositiveButton(android.R.string.ok, buttonListener)
		.setNegativeButton(android.R.string.cancel, buttonListener)
		.setOnCancelListener(cancelListener);

		builder.create().show();
	}

	/**
	 * Stores the pending request, then on OK opens the system page for this package's
	 * write-settings access. onActivityResult with REQUEST_CODE_WRITE_SETTINGS picks the request
	 * up again. Cancel or back drops it.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
		pendingPermissionType = type;
		pendingTrackIndex = index;
		String rationale;
		rationale = getString(R.string.write_settings_permission_request);
		showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent0 = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent0.setData(Uri.parse("package:com.mivorio.dev452380.app468571"));
					startActivityForResult(intent0, REQUEST_CODE_WRITE_SETTINGS);
					break;
				default:
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Reset pending settings
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}
    
    /**
     * Brings the cache flags and states of every track in line with the files on disk and with
     * what the service is playing. It reads the activity's playlist and audio service once, into locals,
     * on a background thread, and it returns a Boolean that onPostExecute unboxes to decide
     * whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
		/**
		 * Holds the activity for the task's lifetime; onStop cancels the task.
		 */
		Audio63184 activity;

		public CacheSyncTask(final Audio63184 activity) {
			this.activity = activity;
		}

		/**
		 * Each loop checks isCancelled on every track, so a cancel from onStop ends the work
		 * before the next item.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			boolean changed = false;
			Playlist localPlaylist = activity.playlist;
			AudioService localAudioService = activity.audioService;
			
			// Returns false, meaning no redraw, when there is no playlist or cache service.
			if (localPlaylist == null || activity.audioCacheService == null) {
				return changed;
			}
			
			// With media unavailable every file counts as missing, so cached flags are cleared and
			// DOWNLOADED entries go back to NONE.
			boolean mobileCaching = NetworkState.isMediaAvailable();
			boolean connected = NetworkState.isConnected();
			if (localAudioService != null) {
				boolean sameCurrentPlaylist = localPlaylist.isSameAs(localAudioService.getPlaylist());
				// When the service plays another list, sameCurrentPlaylist is false and the
				// current-track branches below are skipped.
				AudioItem currentItem = sameCurrentPlaylist ? localAudioService.getCurrentItem() : AudioItem.empty();
				int trackCount = localPlaylist.size();
				
				// Update the cache state for each track
				for (int i = 0; i < trackCount; i ++) {
					if (isCancelled()) {
						break;
					}

					AudioItem audioItem = localPlaylist.getItem(i);
					if (audioItem != null) {
                        String path = audioItem.uri;
						boolean isCurrentTrack = audioItem.isSameTrack(currentItem);
	
						if (activity.audioCacheService.containsItem(path)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                            // A set cached flag whose file is gone is cleared. An entry that is
                            // DOWNLOADED but not flagged gets the flag if its file exists, or
                            // otherwise goes back to NONE; both cases count as a change.
                            if (cacheItem.cached) {
								boolean fileExists = mobileCaching && activity.isCachedFilePresent(cacheItem.fileName);
								if (!fileExists) {
									activity.audioCacheService.setItemFlag(path, false);
									changed = true;
								}
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
								boolean fileExists = mobileCaching && activity.isCachedFilePresent(cacheItem.fileName);
								if (fileExists) {
									activity.audioCacheService.setItemFlag(path, true);
								} else {
									activity.audioCacheService.setItemStatus(path, CacheState.NONE);
								}
								changed = true;
                            }

							CacheState cacheState = cacheItem.state;
							// A queued entry is queued again when connected and the track is
							// downloadable and not a live stream. In every other case, a PLAYING
							// or STREAMING mark on a track that is not the current one becomes
							// STOPPED.
							if (connected && cacheState == CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
									activity.audioCacheService.queueDownload(audioItem.uri);
								}
							} else {
								// If playing or streaming, but it's not this current track, then mark it STOPPED
								if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
									if (!sameCurrentPlaylist || !isCurrentTrack) {
										activity.audioCacheService.setItemStatus(path, CacheState.STOPPED);

										changed = true;
									}
								}
							}
						}

						// The current track's state then follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused. A stopped service leaves it as it
						// is.
						if (sameCurrentPlaylist && isCurrentTrack) {
							if (localAudioService.isPlaying()) {
								if (localAudioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(path, CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(path, CacheState.PLAYING);
								}
	
								changed = true;
							} else if (localAudioService.isPaused()) {
								activity.audioCacheService.setItemStatus(path, CacheState.PAUSED);
	
								changed = true;
							}
						}
					}
				}
			} else {
				// Without a service only the cached flags and DOWNLOADED entries are reconciled;
				// play states are left alone.
				int trackCount = localPlaylist.size();
				for (int i = 0; i < trackCount; i ++) {
					if (isCancelled()) {
						break;
					}

					AudioItem audioItem = localPlaylist.getItem(i);
					if (audioItem != null) {
                        String path = audioItem.uri;
                        
                        if (activity.audioCacheService.containsItem(path)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                            if (cacheItem.cached) {
								boolean fileExists = mobileCaching && activity.isCachedFilePresent(cacheItem.fileName);
								if (!fileExists) {
									activity.audioCacheService.setItemFlag(path, false);
									changed = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
								boolean fileExists = mobileCaching && activity.isCachedFilePresent(cacheItem.fileName);
								if (fileExists) {
									activity.audioCacheService.setItemFlag(path, true);
								} else {
									activity.audioCacheService.setItemStatus(path, CacheState.NONE);
                        		}
                                changed = true;
                            }
                        }
					}
				}
			}
			return changed;
		}

		@Override
		public void onCancelled () {
		}

		/**
		 * A cancelled task skips the redraw.
		 */
		@Override
		public void onPostExecute(Object result) {
			if (isCancelled()) {
				return;
			}

			// doInBackground returns a boolean on every path, so the unboxing cast holds.
			boolean changed = (Boolean) result;
			if (changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Cancels a running metadata fetch, drops the pending item, stops the blinker and releases the
	 * service reference before the superclass finishes.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		if (visibilityBlinker != null) {
			visibilityBlinker.stop();
		}

		audioService = null;
		super.onDestroy();
	}
}
