/*
 * Drives an audio player screen. A RecyclerView lists the tracks of one Playlist, and the play,
 * pause, seek, shuffle and repeat controls act on a bound AudioService by starting it with action
 * intents, while the service's local broadcasts update the title, times and buttons. The playlist
 * is either built from resource arrays or loaded and expanded by Audio63176_PlaylistManager, whose
 * broadcasts hand back a new Playlist that is then synced into the service. A second binding, to
 * AudioCacheService, starts CacheSyncTask, which reconciles cached download state with files and
 * playback. onStart binds both services and registers three receivers, and onStop unbinds and
 * unregisters them.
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

import java.io.File;
import java.io.IOException;

public class Audio63176
	extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
	/**
	 * Text shown by the track-info dialog (id 2). showTrackInfo fills these fields,
	 * onPrepareDialog copies them into the views, and they are saved and restored across
	 * recreation so a reopened dialog shows the same content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the description ScrollView. It is captured in onSaveInstanceState
	 * only while the dialog is showing, and is applied by a posted scrollTo when the dialog is
	 * prepared.
	 */
	int trackInfoScrollY;

	/**
	 * Inflated once in onCreateDialog(2). onPrepareDialog and onSaveInstanceState look up the
	 * title, section and scroll views inside it, so it stays null until dialog 2 has been created.
	 */
	private View trackInfoView;
	/**
	 * Item whose info is being fetched. A non-null value means a request is in flight. It is saved
	 * as "GettingTrackInfo" only when non-null, and a restored non-null value makes onCreate load
	 * the playlist with a max age of 0.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch task. Cancelling the progress dialog or destroying the activity cancels it
	 * and clears it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Records that the refresh action view should be expanded once refreshMenuItem exists.
	 * showRefreshAction sets it when the menu is not yet built, and onCreateOptionsMenu replays
	 * it.
	 */
	private boolean progressActive;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item. It is set true only for playlists
	 * that Playlist.isExpandable accepts.
	 */
	private boolean needRefreshAction;
	/**
	 * When true, refreshList or the service connection plays track 0 once, provided no
	 * autoPlayTrack is pending, and then clears the flag.
	 */
	private boolean needsRefresh;
	/**
	 * True when the resource arrays describe a playlist that the manager must expand. It decides
	 * whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. Several places
	 * compare it with the no_track string to decide whether a title may be replaced or cleared.
	 */
	private String statusText;

	private Playlist playlist;

	private boolean retainingInstance;

	/**
	 * Uri compared by isNewBadUrl; a live stream whose uri equals it is not fetched again.
	 * Declared volatile, so a write is seen by other threads.
	 */
	volatile String lastBadUrl;
	/**
	 * True while the track-info dialog should be open. The dialog's OK and cancel listeners clear
	 * it, and onCreate reads it back to load the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;

	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private CacheSyncTask cacheTask;
	private LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	private AudioCacheService cacheService;

	private int toolbarSwatchColor;

	/**
	 * -1 means not resolved yet; onCreate resolves it through AppNameResolver. It is later passed
	 * to AppNameResolver.getAppName for the fallback share text.
	 */
	int themeColor = -1;
	/**
	 * pendingRequestCode holds the sound code of setAsSystemSound (1 ringtone, 2 notification, 3
	 * alarm) and pendingItemPosition holds the track index, both kept across permission prompts.
	 * -1 means nothing is pending, and every finished or declined attempt resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemPosition = -1;
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * One Toast is created lazily and reused, so each showToast call changes its text and shows it
	 * again.
	 */
	private Toast toast = null;

	/**
	 * These views are looked up lazily by the setters that use them. titleView and seekBar are
	 * nulled in onStop, and titleView also in playTrack, which forces a fresh lookup.
	 */
	private TextView titleView, currentTimeView, totalTimeView;
	private SeekBar seekBar;

	/**
	 * Tints for the controls. primaryColor marks active items and secondaryColor inactive ones;
	 * applyColorTheme replaces both at creation and again when the toolbar swatch arrives.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives. onStart binds only when both are false, and onStop unbinds if either is true and
	 * then resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Binding flags for AudioCacheService, kept the same way as those of the player service.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding = false;

	/**
	 * Gate the context-menu entries and their handlers; each starts true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	private boolean shareMenuVisible = true;

	/**
	 * Next visibility to apply to the current-time view; the blink runnable flips it on every run.
	 */
	private boolean textVisible = false;

	/**
	 * Created with the activity, so posted runnables run on the thread that built the activity,
	 * where the dialogs are shown.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
	 * -1 means none. It is consumed once, either by the service connection or by refreshList.
	 */
	private int autoPlayTrack = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private PendingLoader cacheLoader;

	private static boolean sFirstLaunch = true;

	/**
	 * Shared helper used only by isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();

	/**
	 * On connect, the service's playlist is reconciled with the activity's, then any pending
	 * autoplay runs and the indicators are redrawn.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
    {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// serviceRef.get() may yield null, which the checks below allow for; serviceBound is
			// set either way.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = ((AudioService)binder.serviceRef.get());
			serviceBound = true;

            // The UI is refreshed before the playlist handoff, so a service already playing this
            // playlist shows its position at once.
            updatePlayerUi();
            
            if (audioService != null)
            {
                // A service that is paused on this playlist makes the current time blink, matching
                // the Paused branch of AudioServiceReceiver.
                if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkScheduler != null)
                    {
                        blinkScheduler.start();
                    }
                }
            }

			// An empty service gets the activity's playlist. If the service already holds the same
			// playlist, the activity adopts the service's object instead. A service holding
			// another playlist is left untouched, so that playback continues.
			if (playlist != null && audioService != null)
			{
				Playlist activePlaylist = audioService.getPlaylist();
				if (activePlaylist == null || activePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSameAs(activePlaylist))
				{
					// Update to the active playlist with the played history
					playlist = activePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoResume(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(activePlaylist);
					}
				}

				// autoPlayTrack wins over needsRefresh. Both are cleared here, so refreshList does
				// not start a second playback.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsRefresh = false;
				}
				else if (needsRefresh)
				{
					playTrack(0);
					needsRefresh = false;
				}
			}

			// Both icons follow getShuffleMode and getRepeatMode, which read the saved preferences
			// first.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache is switched to "audio_cache.dat" and "Audio63176_cache.dat" is merged
	 * into it, both before the sync task starts. The task is stored so onStop can cancel it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = ((AudioCacheService)((ServiceBinder)service).serviceRef.get());
			cacheServiceBound = true;

			cacheService.switchToCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio63176_cache.dat");
			// owner must be set before execute, because doInBackground and onPostExecute read
			// every activity field through it.
			cacheTask = new CacheSyncTask();
			cacheTask.owner = Audio63176.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// cacheLoader is dropped together with the cache service connection.
			cacheLoader = null;
		}
	};
	/**
	 * Each run flips the current-time view between visible and invisible. It is started when
	 * playback pauses on this playlist and stopped by hideLoadingIndicator and onDestroy.
	 */
	private TitleBlinker blinkScheduler = new TitleBlinker(new Runnable()
	{
		@Override
		public void run()
		{
			// Does nothing until setCurrentTime has looked up the view.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(textVisible ? View.VISIBLE : View.INVISIBLE);
				textVisible = !textVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays. It returns early when the service or seek
	 * bar is gone, such as after onStop nulls seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService == null || seekBar == null)
			{
				return;
			}

			// A position of -1 is passed to the seek bar as it is, and the time label shows
			// "0:00".
			int seekPosition = audioService.getCurrentPosition();
			if (seekPosition != -1)
			{
				seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormatter.format(seekPosition));
			}
			else
			{
				seekBar.setProgress(seekPosition);
				setCurrentTime("0:00");
			}

			// Reposts itself only while the service is playing, so polling ends by itself after a
			// pause or stop.
			if (audioService.isPlaying())
				seekBar.postDelayed(this, 1000L);
		}
	};

	/**
	 * Returns "audio_event"; the callers discard the result.
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text. For example, title "T", artist "R", year "Y" and no album give "T (R,
	 * Y)", and a remote item then gets a space and its uri. With no title only the uri is used;
	 * with neither, or a null item, the result is empty.
	 */
	private String describeItem(AudioItem item)
	{
		String ret = "";
		if (item == null)
		{
			return ret;
		}

		if (item.title != null && item.title.length() > 0)
		{
			String album = item.album;
			boolean hasAlbum = album != null && album.length() > 0;
			String artist = item.artist;
			boolean hasArtist = artist != null && artist.length() > 0;
			String year = item.year;
			boolean hasYear = year != null && year.length() > 0;

			ret = item.title;
			if (hasAlbum || hasArtist || hasYear)
			{
				ret += " (";

				if (hasAlbum)
				{
					ret += album;
					if (hasArtist)
					{
						ret += ", " + artist;
					}
					if (hasYear)
					{
						ret += ", " + year;
					}
				}
				else if (hasArtist)
				{
					ret += artist;
					if (hasYear)
					{
						ret += ", " + year;
					}
				}
				else if (hasYear)
				{
					ret += year;
				}

				ret += ")";
			}

			if (item.isRemote())
			{
				if (ret.length() > 0)
				{
					ret += " ";
				}
				ret += item.uri;
			}
		}
		else
		{
			if (item.uri != null && item.uri.length() > 0)
			{
				ret = item.uri;
			}
			else
			{
				ret = "";
			}
		}

		// A non-empty result is wrapped in the listening_to format. An empty one stays empty, so
		// both share paths substitute the app name.
		return ret.length() > 0 ? getString(R.string.listening_to, ret) : "";
	}

	/**
	 * Sets a track as a system sound once storage permission is present. Without it, the code
	 * either shows a rationale dialog or requests the permission at once, with the sound code as
	 * the request code; onRequestPermissionsResult then finishes the job with pendingItemPosition.
	 * With permission, the sound is set at once and the pending state is cleared.
	 */
	private void setAsSystemSound(int type, int which)
	{
		pendingRequestCode = type;
		pendingItemPosition = which;

		// Storage permission is checked here, after onContextItemSelected has handled the
		// WRITE_SETTINGS check through canWriteSettings.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the stored sound code (1, 2 or 3), which
								// selects the matching case in onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Audio63176.this,
									new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemPosition = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		}
		else
		{
			// Maps the sound codes to RingtoneManager types. Any other code does nothing, but the
			// pending state is still cleared below.
			switch (type)
			{
				case 1:
					setAsRingtone(which, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(which, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(which, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingItemPosition = -1;
		}
	}

	/**
	 * Each check that fails shows a long toast and returns, in this order: external storage
	 * mounted, a playlist present, a valid index with a non-null item, not a live stream, and a
	 * phone for ringtones. Only then is SetRingtoneService started.
	 */
	private void setAsRingtone(int which, int type)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;
		if (playlist.isValidIndex(which))
		{
			audioItem = playlist.getItem(which);
		}

		if (audioItem == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioItem.trackType.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// The literal 1 equals RingtoneManager.TYPE_RINGTONE, so only ringtones need phone
		// service; notification and alarm sounds pass this check.
		if (!hasPhoneService() && type == 1)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// The item, the playlist's folder and the RingtoneManager type travel as extras;
		// SetRingtoneReceiver listens for the RINGTONE_SET and ERROR actions.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Asks the playlist manager to load "Audio63176_playlist.json", passing maxAge in
	 * milliseconds. PlaylistManagerReceiver handles the broadcasts that follow.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev452380.app468571.Audio63176.PlaylistManager.action.LOAD",
			null,
			this,
			Audio63176_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME", "Audio63176_playlist.json");
		intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Callback target for the info tasks. It clears the request state at once, then posts all view
	 * work to the handler: it builds the title and shoutcast text, clears artist, album and year,
	 * sets the description, and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata result)
	{
		trackInfoTask = null;
		pendingItem = null;

		if (handler == null)
		{
			return;
		}

		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// removeDialog drops the progress dialog, so the next showDialog(3) recreates it,
				// and onPrepareDialog then starts a new fetch.
				removeDialog(3);

				String shoutcast;
				// empty() is compared by identity. It and null both mean no metadata, leaving only
				// the item title.
				if (result == null || result == TrackMetadata.empty())
				{
					trackInfoTitle = item.title;
					shoutcast = "";
				}
				else
				{
					String lineSeparator = System.getProperty("line.separator");
					// Example: item title "Radio" and song title "Tune" give "Radio", two line
					// separators, then "Tune". An empty song title leaves just "Radio".
					trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
					// A non-zero streamStatus reads as online. The status line is followed by one
					// line each for current and unique listeners, peak, max and bitrate.
					shoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
					shoutcast += lineSeparator
							+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
							+ lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners)
							+ lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners)
							+ lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
				}
				trackInfoShoutcast = shoutcast;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				// All trackInfo fields must be set before this call, because onPrepareDialog(2)
				// reads them to fill the views.
				showDialog(2);
				isNewBadUrl(item.uri);
			}
		});
	}

	/** Ends the pending track-info request; called by the callback classes. */
	void clearTrackInfoRequest()
	{
		trackInfoTask = null;
		pendingItem = null;
	}

	/** The track-info dialog opens scrolled to the top. */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Returns quietly when the shuffle button is not in the layout.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		int color;
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton == null)
		{
			return;
		}

		// SHUFFLE keeps the button's current drawable and only tints it primaryColor. SEQUENTIAL
		// resets the drawable and tints it secondaryColor. The default case does the same as
		// SEQUENTIAL but returns before the shared tint line.
		switch (mode)
		{
			case SHUFFLE:
				color = primaryColor;
				break;
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
		}

		imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The activity's playlist is shuffled first. The service's playlist is shuffled only when its
	 * order differs, so the same object, or one already in this order, is not shuffled twice. When
	 * it is a separate copy of the same playlist, the activity then takes it over.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
				{
					servicePlaylist.shuffle();
					if (playlist != null && playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
			}
		}

		updateShuffleIcon(mode);

		// The mode is stored under PLAYLIST_MODE with a synchronous commit. getShuffleMode reads
		// this value first, so the preference decides the mode from then on.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// A null message, as passed from the options menu, changes the mode silently.
		if (toastMsg != null && toastMsg.length() > 0)
		{
			showToast(toastMsg);
		}
	}

	/**
	 * Returns quietly when the repeat indicator is not in the layout.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView == null)
		{
			return;
		}

		switch (mode)
		{
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				// This second setColorFilter replaces the first, so ALL_TRACKS shows primaryColor
				// like ONE_TRACK; only the drawable tells the two apart.
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
		}
	}

	/**
	 * Sets the repeat mode on the service, on the activity's playlist and on the icon, then saves
	 * it under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
	{
		if (audioService != null)
		{
			// Unlike shuffle, the service is told the mode whatever playlist it holds.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0)
		{
			showToast(toastMsg);
		}
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by its which argument;
	 * cancelListener covers back and outside taps.
	 */
	private void showConfirmDialog(String msg,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Exactly one of play and pause is made visible whenever its view exists. Pause shows only
	 * when playing is true and the service plays this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Example: the service plays another playlist, so playing is true but pauseShown is false
		// and the play button stays visible.
		boolean pauseShown = playing ? isPlayingCurrentPlaylist() : false;
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (pauseShown)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (pauseShown)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The intent carries only the file name; the playlist itself is handed over through the
	 * manager's static setter before the service starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev452380.app468571.Audio63176.PlaylistManager.action.SAVE",
			null,
			this,
			Audio63176_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME", "Audio63176_playlist.json");
		Audio63176_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands newPlaylist to the service, keeping its playback position. If the service's playlist
	 * isEqualTo the activity's, only the playback state is copied. If it is neither equal nor
	 * isSameAs newPlaylist, the method returns and the service keeps its playlist. Otherwise the
	 * current index is recomputed. A service without a playlist simply receives newPlaylist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null)
		{
			return;
		}

		Playlist activePlaylist = audioService.getPlaylist();
		if (activePlaylist != null)
		{
			if (!activePlaylist.isEqualTo(playlist))
			{
				if (!activePlaylist.isSameAs(newPlaylist))
				{
					return;
				}

				// Keep the current playing position, but adjust it if the index or item is not correct.
				int index = activePlaylist.getCurrentIndex();
				// The service's index is kept only if the item at it is still the service's
				// current item. Otherwise the item is searched in newPlaylist by identity, then by
				// uri. Example: the service's index is 3, but its current item now sits at 5 in
				// newPlaylist, so the index becomes 5.
				if (index == -1 || !AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem item = audioService.getCurrentItem();
					if (item != null)
					{
						index = newPlaylist.indexOf(item);
						if (index == -1)
						{
							index = newPlaylist.indexOfUri(item.uri);
						}
					}
					else
					{
						index = -1;
					}
				}
				// An index of -1, or one out of range, leaves newPlaylist's own current index
				// unchanged.
				if (newPlaylist.isValidIndex(index))
				{
					newPlaylist.setCurrentIndex(index);
				}
			}

			// Copies the service's playback state onto the new playlist, so saveListPosition
			// stores what the service is doing.
			newPlaylist.playerState = audioService.getPlaybackState();
		}

		// Reached also when the service had no playlist; retryCount is reset either way.
		audioService.setPlaylist(newPlaylist);
		audioService.retryCount = 0;
	}

	/**
	 * Background pass that reconciles cache entries for every playlist item with file existence
	 * and with what the service is playing. It returns TRUE when any entry changed, and
	 * onPostExecute then redraws the list. Each loop stops early once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio63176 owner;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			Audio63176 this_ = this.owner;
			Playlist currentPlaylist = owner.playlist;
			AudioService audioService = owner.audioService;
			Boolean ret = Boolean.FALSE;

			if (currentPlaylist == null || owner.cacheService == null)
			{
				return ret;
			}

			AudioItem currentItem;
			boolean updatePlaybackState;
			// Files are checked only when isNetworkAllowed is true; when it is false every
			// existence test is false, so cached flags are cleared. isCachingAllowed gates
			// re-queueing QUEUED downloads.
			boolean isNetworkAllowed = NetworkState.isMediaAvailable();
			boolean isCachingAllowed = NetworkState.isConnected();
			// Playback states are written only when the service's playlist isSameAs this one.
			// Otherwise currentItem is the placeholder from AudioItem.empty().
			if (audioService != null)
			{
				// Make sure the currently playing item of the active playlist is updated to its correct state.
				updatePlaybackState = currentPlaylist.isSameAs(audioService.getPlaylist());
				currentItem = updatePlaybackState ? audioService.getCurrentItem() : AudioItem.empty();
				int size = currentPlaylist.size();
				for (int i = 0; i < size && !isCancelled(); i++)
				{
					AudioItem item = currentPlaylist.getItem(i);
					if (item == null)
					{
						continue;
					}

					String fromUri = item.uri;
					boolean isCurrentItem = item.isSameTrack(currentItem);
					// An item without a cache entry gets one only if it is the current item and
					// the service is streaming, playing or paused; all others are skipped.
					if (!owner.cacheService.containsItem(fromUri))
					{
						if (updatePlaybackState && isCurrentItem)
						{
							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
								{
									owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
									ret = Boolean.TRUE;
								}
								else
								{
									owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
									ret = Boolean.TRUE;
								}
							}
							else if (audioService.isPaused())
							{
								owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
								ret = Boolean.TRUE;
							}
						}
						continue;
					}

					CacheItem info = owner.cacheService.getCacheItem(fromUri);
					// A cached entry whose file is gone loses its cached flag. An entry marked
					// DOWNLOADED but not flagged is flagged when its file exists and reset to NONE
					// when it does not.
					if (info.cached)
					{
						boolean fileExists = isNetworkAllowed &&
								(owner.cacheService != null && info.fileName != null && info.fileName.length() > 0) &&
								new File(owner.cacheService.getItemPath(info.fileName)).exists();
						if (!fileExists)
						{
							owner.cacheService.setItemFlag(fromUri, false);
							ret = Boolean.TRUE;
						}
					}
					else if (info.state == CacheItem.CacheState.DOWNLOADED)
					{
						boolean fileExists = isNetworkAllowed &&
								(owner.cacheService != null && info.fileName != null && info.fileName.length() > 0) &&
								new File(owner.cacheService.getItemPath(info.fileName)).exists();
						if (fileExists)
						{
							owner.cacheService.setItemFlag(fromUri, true);
						}
						else
						{
							owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
						}
						ret = Boolean.TRUE;
					}

					CacheItem.CacheState cacheState = info.state;
					// QUEUED entries are queued again only while connected, and only for
					// downloadable items that are not live streams.
					if (isCachingAllowed && cacheState == CacheItem.CacheState.QUEUED)
					{
						if (item.isDownloadable() && !item.trackType.isLiveStream())
						{
							owner.cacheService.queueDownload(item.uri);
						}
					}
					else if (cacheState == CacheItem.CacheState.PLAYING ||
							cacheState == CacheItem.CacheState.STREAMING)
					{
						// Items that are no longer playing are marked as stopped
						if (!updatePlaybackState || !isCurrentItem)
						{
							// An entry still marked PLAYING or STREAMING becomes STOPPED unless it
							// is the current item of the service's playlist.
							owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
							ret = Boolean.TRUE;
						}
					}

					// The current item's state is written last, so it overrides the STOPPED or
					// NONE just set. A service that is neither playing nor paused leaves the
					// earlier result.
					if (updatePlaybackState && isCurrentItem)
					{
						if (audioService.isPlaying())
						{
							if (audioService.isStreaming())
							{
								owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
							}
							else
							{
								owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
							}
							ret = Boolean.TRUE;
						}
						else if (audioService.isPaused())
						{
							owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
							ret = Boolean.TRUE;
						}
					}
				}
			}
			else
			{
				// Without a bound player only the file checks run; no playback states are touched.
				int size = currentPlaylist.size();
				for (int i = 0; i < size && !isCancelled(); i++)
				{
					AudioItem item = currentPlaylist.getItem(i);
					if (item == null)
					{
						continue;
					}

					String fromUri = item.uri;
					if (!owner.cacheService.containsItem(fromUri))
					{
						continue;
					}

					CacheItem info = owner.cacheService.getCacheItem(fromUri);
					if (info.cached)
					{
						boolean fileExists = isNetworkAllowed &&
								(owner.cacheService != null && info.fileName != null && info.fileName.length() > 0) &&
								new File(owner.cacheService.getItemPath(info.fileName)).exists();
						if (!fileExists)
						{
							owner.cacheService.setItemFlag(fromUri, false);
							ret = Boolean.TRUE;
						}
					}
					else if (info.state == CacheItem.CacheState.DOWNLOADED)
					{
						boolean fileExists = isNetworkAllowed &&
								(owner.cacheService != null && info.fileName != null && info.fileName.length() > 0) &&
								new File(owner.cacheService.getItemPath(info.fileName)).exists();
						if (fileExists)
						{
							owner.cacheService.setItemFlag(fromUri, true);
						}
						else
						{
							owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
						}
						ret = Boolean.TRUE;
					}
				}
			}

			return ret;
		}

		/**
		 * A cancelled task, or one with nothing changed, leaves the list as it is.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			if (!isCancelled() && ((Boolean)result).booleanValue())
			{
				RecyclerView.Adapter adapter;
				if (owner.recyclerView != null && (adapter = owner.recyclerView.getAdapter()) != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Applies playlists published by the manager through its static getter. LOADED and EXPANDED
	 * replace the activity's playlist and sync it into the service. NOT_LOADED starts an
	 * expansion, and ERROR ends the refresh spinner only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			boolean updatePlaybackState;
			if ("com.mivorio.dev452380.app468571.Audio63176.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced: true when the service has no playlist
				// or holds the same one as the old activity playlist.
				updatePlaybackState = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio63176_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// The saved preferences override whatever modes the loaded playlist carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist runs before the explicit setPlaylist below, so a service
					// on another playlist is still considered there.
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist, now carrying the preference modes, is written back to
					// the file.
					savePlaylist();

					// A service that had no playlist, or the same one, gets the new object even
					// when syncServicePlaylist returned early.
					if (updatePlaybackState && audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					// Refreshes the seek bar, times and title, then restarts the blink if the
					// service is paused on this playlist.
					updatePlayerUi();

					if (audioService != null)
					{
						if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (blinkScheduler != null)
							{
								blinkScheduler.start();
							}
						}
					}
				}
            }
			else if ("com.mivorio.dev452380.app468571.Audio63176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// There was no expanded playlist so set up the activity to expand it.
				expandPlaylist();
			}
			else if ("com.mivorio.dev452380.app468571.Audio63176.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handoff as the LOADED branch, but without savePlaylist or the player
				// refresh; expandPlaylist already asked the manager to save after expanding.
				updatePlaybackState = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio63176_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (updatePlaybackState && audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// Runs even when the manager published no playlist, so the spinner always stops
				// after an expansion.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev452380.app468571.Audio63176.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Not interested, do nothing
			}
			else if ("com.mivorio.dev452380.app468571.Audio63176.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusMessage = intent.getStringExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.STATUS");
				// A missing STATUS extra gives null and nothing happens; a name that is not a
				// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
				PlaylistStatus status = statusMessage != null ? PlaylistStatus.valueOf(statusMessage) : null;
				if (status != null)
				{
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}

	/**
	 * Updates the player controls from AudioService broadcasts. Every broadcast is ignored unless
	 * the service plays this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Without this check, broadcasts about another playlist would overwrite this screen's
			// title and times.
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev452380.app468571.broadcast.STATE_CHANGED".equals(action))
			{
				// The service is telling us that its state has changed -- check to see what the
				// current state is and respond accordingly.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev452380.app468571.extra.STATE"));
				intent.getIntExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
				// The STATE extra must be present and name a PlaybackState constant; Enum.valueOf
				// throws otherwise.
				switch (state)
				{
					// Preparing resets the seek bar and time to zero, shows the pause button and
					// stops any blinking.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						hideLoadingIndicator();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						hideLoadingIndicator();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkScheduler != null)
						{
							blinkScheduler.start();
						}
						break;
					// seekBar may have been nulled by onStop, so it is looked up again before
					// being reset.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						hideLoadingIndicator();
						// The title is cleared unless it already reads no_track, which is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

				// Refresh list
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				// The list is redrawn after every state change, so rows can show which track is
				// playing.
				if (listAdapter != null)
				{
					listAdapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev452380.app468571.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position is used as is; a missing extra gives 0.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev452380.app468571.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev452380.app468571.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String msg = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A non-empty text is blanked when the service is
				// stopped and the title does not read no_track, just as Stopped clears it.
				if (msg == null || msg.length() == 0)
				{
					msg = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					msg = "";
				}

				setTrackTitle(msg);
			}
			else if ("com.mivorio.dev452380.app468571.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do for a track change.
			}
			else if ("com.mivorio.dev452380.app468571.broadcast.ERROR".equals(action))
			{
				// A missing message leaves the title unchanged.
				String statusMessage = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.ERROR_MESSAGE");
				if (statusMessage != null)
				{
					setTrackTitle(statusMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev452380.app468571.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Takes a RingtoneManager type, not a sound code: TYPE_RINGTONE is 1, TYPE_NOTIFICATION is 2
	 * and TYPE_ALARM is 4, matching the cases. Any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		switch (type)
		{
			case 1:
				return getString(R.string.ringtone);
			case 4:
				return getString(R.string.alarm_sound);
			case 2:
				return getString(R.string.notification_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
	}

	/**
	 * Below Android M no WRITE_SETTINGS grant is needed, so the check passes.
	 */
	private boolean canWriteSettings()
	{
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
	}

	/**
	 * Stores the pending sound and track, then asks for confirmation. OK opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult resumes
	 * setAsSystemSound from the stored values. Cancel or dismissal clears them.
	 */
	private void askWriteSettingsPermission(int type, int which)
	{
		pendingRequestCode = type;
		pendingItemPosition = which;

		String appPackageName = "com.mivorio.dev452380.app468571";
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse(
								"package:" + appPackageName));
						// Request code 50 is the only case onActivityResult handles itself.
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestCode = -1;
						pendingItemPosition = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemPosition = -1;
			}
		});
	}

	/**
	 * Each entry's item id is the track index, and its group id names the action that
	 * onContextItemSelected dispatches on: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
	 * An invalid index adds nothing, not even a header.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int which)
	{
		if (playlist == null)
		{
			return;
		}

		// A null item still gets the sound and share entries, under a generic header.
		if (playlist.isValidIndex(which))
		{
			AudioItem item = playlist.getItem(which);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);

				// Add a menu item to view metadata for the selected track
				menu.add(6, which, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is offered only when the device reports phone service, the same condition
			// setAsRingtone enforces.
			if (ringtoneEnabled && hasPhoneService())
			{
				menu.add(1, which, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, which, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, which, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, which, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track index; -1 is passed on to the superclass.
		int which = item.getItemId();
		if (which == -1)
		{
			// Calling default implementation will forward the event on to the parent class
			return super.onContextItemSelected(item);
		}

		String msg = null;
		Intent intent;
		AudioItem audioItem;

		// Dispatches on group id. Most actions read the item through playlist.getItem(which) and
		// do nothing when it is null; unknown groups go to the superclass, and every handled group
		// returns true.
		switch (item.getGroupId())
		{
			// Sets pendingItem before showDialog(3), because onPrepareDialog(3) reads it to start
			// the fetch.
			case 6:
				if (playlist != null)
				{
					audioItem = playlist.getItem(which);
					if (audioItem != null)
					{
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// The three sound groups share one flow: write-settings permission first, then storage
			// permission inside setAsSystemSound.
			case 1:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						setAsSystemSound(1, which);
					}
					else
					{
						askWriteSettingsPermission(1, which);
					}
				}
				break;
			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setAsSystemSound(2, which);
					}
					else
					{
						askWriteSettingsPermission(2, which);
					}
				}
				break;
			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setAsSystemSound(3, which);
					}
					else
					{
						askWriteSettingsPermission(3, which);
					}
				}
				break;
			case 4:
			{
				// Shares describeItem's text as text/plain, falling back to listening_to with the
				// app name; a missing playlist or item shows a toast instead.
				intent = null;
				if (shareEnabled)
				{
					if (playlist != null)
					{
						// Share the selected item (which)
						audioItem = playlist.getItem(which);
						if (audioItem != null)
						{
							msg = describeItem(audioItem);

							if (msg == null || msg.length() == 0)
							{
								msg = getString(R.string.listening_to, AppNameResolver.getAppName(this, themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msg);
						}
						else
						{
							msg = getString(R.string.error_could_not_get_selected_item);
							Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						msg = getString(R.string.error_no_playlist);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}
			// Plays the chosen track through playTrack; the two analytics helpers are called for
			// their side effects only, and their results are discarded.
			case 14:
			case 15:
				playTrack(which);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Downloads the track and plays it afterwards. A PLAY intent for the service is
			// wrapped in a PendingIntent and given to the cache download, and the intent carries a
			// second PendingIntent that reloads the playlist file. Live streams and
			// non-downloadable items are ignored.
			case 11:
				if (playlist != null)
				{
					audioItem = playlist.getItem(which);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
					{
						// This request code is for the PLAY PendingIntent; the load PendingIntent
						// below draws its own from RequestCodes.
						int requestCode = RequestCodes.next();

						// Set up the playlist to activate when the download is complete
						Playlist checkTrackPlaylist = playlist;
						String playlistTitle = audioItem.title;

						// The PLAY intent names the track index, player type 0, playlist id,
						// manager prefix and, if present, the item title, so it can work without
						// this activity.
						Intent playToken = new Intent("com.mivorio.dev452380.app468571.audio.action.PLAY", null, this, AudioService.class);
						playToken.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", which);
						playToken.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);

						if (checkTrackPlaylist != null)
						{
							playToken.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_ID", checkTrackPlaylist.id);
						}
						playToken.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_MANAGER_PREFIX", Audio63176_PlaylistManager.getActionPrefix());
						if (playlistTitle != null && !playlistTitle.isEmpty())
						{
							playToken.putExtra("com.mivorio.dev452380.app468571.extra.TITLE", playlistTitle);
						}
						// Construct an intent that will load the expected playlist when the
						// audio service is started after the download is complete
						intent = Audio63176_PlaylistManager.createLoadIntent(this, "Audio63176_playlist.json");
						// Each PendingIntent gets its own request code from RequestCodes. With
						// flags 0, getService returns an existing PendingIntent whose request code
						// and intent match; extras are ignored in that match. A shared code would
						// let an older download's TRACK_INDEX or TITLE win.
						PendingIntent onCompleteIntent = PendingIntent.getService(this, RequestCodes.next(), intent, 0);
						playToken.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_LOAD_INTENT", onCompleteIntent);

						PendingIntent playIntent = PendingIntent.getService(this, requestCode, playToken, 0);

						if (playIntent != null)
						{
							// A bound cache service downloads directly. Otherwise a DOWNLOAD
							// intent with AUTOPLAY true and the same PendingIntent goes to
							// AudioCacheService.
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, true, playIntent);
							}
							else
							{
								intent = new Intent("com.mivorio.dev452380.app468571.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY_INTENT", playIntent);
								startService(intent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Download only: a bound cache service queues it; otherwise a DOWNLOAD intent is sent
			// with AUTOPLAY false.
			case 12:
				if (playlist != null)
				{
					audioItem = playlist.getItem(which);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
					{
						if (cacheService == null)
						{
							// Cache the track without streaming it
							intent = new Intent("com.mivorio.dev452380.app468571.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI", audioItem.uri);
							// Make sure the service doesn't try to play the item after finishing
							intent.putExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
						{
							cacheService.queueDownload(audioItem.uri);
						}
					}
				}
				break;
			// Deletes the cached copy, through the bound service or a DELETE intent.
			case 19:
				if (playlist != null)
				{
					audioItem = playlist.getItem(which);
					if (audioItem != null)
					{
						if (cacheService == null)
						{
							intent = new Intent("com.mivorio.dev452380.app468571.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						else
						{
							cacheService.deleteItem(audioItem.uri);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it the selection is consumed and
			// nothing happens.
			case 13:
				if (playlist != null && cacheService != null)
				{
					audioItem = playlist.getItem(which);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Pause and stop (16 and 17) act only when the service plays this playlist and the
			// chosen track is its current one; both reset retryCount and auto-resume first.
			case 16:
				if (audioService == null)
				{
					break;
				}
				if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(which))
				{
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (audioService == null)
				{
					break;
				}
				if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(which))
				{
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// Resets the track's position: a track playing from this playlist is also sought to 0,
			// and with the cache service bound its stored value is set to 0. The list is redrawn
			// only if something changed.
			case 18:
				if (audioService == null || playlist == null)
				{
					break;
				}

				boolean removed = false;
				if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(which))
				{
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (cacheService != null)
					{
						cacheService.setItemValue(playlist.getUri(which), 0);
					}
					removed = true;
				}
				else if (cacheService != null)
				{
					cacheService.setItemValue(playlist.getUri(which), 0);
					removed = true;
				}

				if (removed)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				break;
			default:
				// Not one of our group
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio63176_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * A named preference file, separate from getPreferences used by the list-position methods,
	 * holds REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev452380.app468571.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode loadRepeatPreference()
	{
		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			Playlist.RepeatMode savedRepeatMode;
			// A missing key gives OFF; a stored name that is not a RepeatMode constant makes
			// valueOf throw IllegalArgumentException.
			savedRepeatMode = Playlist.RepeatMode.valueOf(settings.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
			return savedRepeatMode;
		}
		else
		{
			return null;
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = loadRepeatPreference();
		// Reached only when getPrefs returns null; otherwise the preference, defaulting to OFF,
		// always wins over the playlist and the service.
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode loadShufflePreference()
	{
		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			Playlist.ShuffleMode savedShuffleMode;
			savedShuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(
					"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
			return savedShuffleMode;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Same order as getRepeatMode: the PLAYLIST_MODE preference defaulting to SEQUENTIAL, then the
	 * playlist, then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = loadShufflePreference();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void showToast(String msg)
	{
		if (msg == null || msg.length() <= 0)
		{
			return;
		}

		// Created lazily with empty text; setText then puts in each message.
		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null)
		{
			toast.setText(msg);
			toast.show();
		}
	}

	/**
	 * Scrolls to the saved listIndex, 0 when none was saved; nothing happens before the layout
	 * manager exists.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition()
	{
		if (layoutManager == null)
		{
			return;
		}

		// Example: while the list is still settling, no row is fully visible, so -1 is stored as
		// 0.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		index = index != -1 ? index : 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null)
			{
				prefsEdit.putInt("listIndex", index);
				// The playlist's state and current index are stored beside the list position under
				// playerState and currentTrack.
				if (playlist != null)
				{
					prefsEdit.putString("playerState", playlist.playerState.name());
					prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
				}
				prefsEdit.commit();
			}
		}
	}

	/**
	 * True only when both exist and the service's playlist isSameAs this one; most controls act on
	 * the service only then.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null && playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Collapses the refresh spinner and clears any deferred request, so a later menu rebuild does
	 * not expand it again.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActive = false;
	}

	/**
	 * If the menu is not built yet, progressActive defers the expansion until onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressActive = false;
		}
		else
		{
			progressActive = true;
		}
	}

	private boolean hasPhoneService()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE gives
		// false.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void applyColorTheme(int color)
	{
		// -1 means derive the color from the toolbar theme's text color. Without a toolbar theme,
		// primaryColor keeps its earlier value.
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				primaryColor = color;
			}
		}
		else
		{
			primaryColor = color;
		}

		// secondaryColor starts equal to primaryColor and is replaced by the toolbar theme's
		// secondary text color, computed from primaryColor, when that theme exists.
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(primaryColor);
		}
		TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
		{
			timeCurrentView.setTextColor(primaryColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null)
		{
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null)
		{
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
		{
			timeTotalView.setTextColor(primaryColor);
		}
	}

	/**
	 * Syncs the seek bar, times, title and buttons with the service. With no seek bar in the
	 * layout nothing happens. If the service is absent or plays another playlist, everything
	 * resets to an idle state.
	 */
	private void updatePlayerUi()
	{
		int seekProgress;
		String msgText;
		int totalTime;
		// seekBar is always looked up again here, replacing the copy onStop cleared.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !isPlayingCurrentPlaylist())
			{
				// Can't do anything because the audio service is not running or this song isn't
				// playing
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				hideLoadingIndicator();
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null)
				{
					listAdapter.notifyDataSetChanged();
				}
				return;
			}

			seekBar.setEnabled(true);
			// Before a track is loaded, only the progress is reset; max, title and times keep
			// their values.
			if (audioService.isTrackLoaded())
			{
				seekBar.setMax(audioService.getDuration());

				// The title comes from the service only when none is shown yet or it reads
				// no_track, so an error message set by the receiver is not overwritten.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				seekProgress = audioService.getCurrentPosition();
				if (seekProgress != -1)
				{
					seekBar.setProgress(seekProgress);
					msgText = TimeFormatter.format(seekProgress);
				}
				else
				{
					seekBar.setProgress(0);
					msgText = "0:00";
				}
				setCurrentTime(msgText);
				totalTime = audioService.getDuration();
				// A duration of -1 shows "0:00". While playing, progressUpdater takes over the
				// per-second updates.
				setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
			else
			{
				seekBar.setProgress(0);
			}

			// The listener is installed again on every call, replacing the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags seek, and only on this playlist; the time label follows the
					// thumb either way.
					if (!fromUser || audioService == null)
					{
						return;
					}

					if (isPlayingCurrentPlaylist())
						audioService.seekTo(progress);

					setCurrentTime(TimeFormatter.format(progress));
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Handles the player controls. Play, pause and stop need the bound service. Prev and next
	 * delegate to the service when it plays this playlist, and otherwise only move the playlist's
	 * current index. Shuffle and repeat cycle their modes.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		Intent intent = null;
		int id = view.getId();
		if (id == R.id.play)
		{
			// Play hands the activity's playlist to the service each time and starts at the
			// playlist's current index, or at 0 without a playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingCurrentPlaylist())
			{
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				// Without service playback, only the highlighted row moves; nothing plays.
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Any mode other than SEQUENTIAL switches to SEQUENTIAL.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// Click will change mode immediately
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// The cycle runs OFF to ONE_TRACK, to ALL_TRACKS, and back to OFF.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Click cycles through the three repeat modes
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Negative positions are ignored; any other position goes to playTrack, which checks it
	 * against the adapter.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Asks the manager to expand the playlist from the four resource arrays and to save it
	 * afterwards. An empty playlist with the same name, id and modes is published through the
	 * static setter first. The refresh spinner shows until PLAYLIST_EXPANDED or ERROR_EXPANDING
	 * arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
				"com.mivorio.dev452380.app468571.Audio63176.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio63176_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63176_track_files);
		intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63176_track_titles);
		intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63176_track_descriptions);
		intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63176_track_types);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio63176/playlist_7";
		builder.type = Playlist.PlaylistType.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();

		Playlist currentPlaylist = builder.build();
		// Must precede startService, since the intent itself carries no playlist.
		Audio63176_PlaylistManager.setCurrentPlaylist(currentPlaylist);

		intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME", "Audio63176_playlist.json");
		intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Starts playback of track which on the service.
	 */
	private void playTrack(int which)
	{
		if (playlist != null)
		{
			// The index is set before the item lookup, so an out-of-range index still changes the
			// playlist's current index, in whatever way Playlist handles it.
			playlist.setCurrentIndex(which);
		}
		PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item is read through the adapter, so the adapter must already hold this playlist; a
		// missing adapter or item ends the call.
		AudioItem item = listAdapter != null ? (AudioItem)listAdapter.getItem(which) : null;
		if (item == null)
		{
			return;
		}

		// The service gets this playlist and a PLAY intent with TRACK_INDEX; without a service
		// only the index changed above.
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", which);
			startService(intent);

			// Forces setTrackTitle to look the view up again on the next title.
			titleView = null;

			// If the service is not yet bound, it is bound with the PLAY intent; the connection
			// callback then refreshes the UI.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlayerUi();
			}
		}
	}

	private void setCurrentTime(String s)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(s);
		}
	}

	private void setTotalTime(String s)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(s);
		}
	}

	private void setTrackTitle(String s)
	{
		// Stored before the view check, so the text survives in onSaveInstanceState even without a
		// title view.
		statusText = s;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(s);
		}
	}

	/**
	 * Creates the adapter on the first call, with the activity as all three listeners, and later
	 * only swaps its playlist. Then it restores the scroll position and runs any pending autoplay.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter listAdapter = new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio63176);
			recyclerView.setAdapter(listAdapter);
		}
		else
		{
			PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (listAdapter != null)
			{
				listAdapter.setPlaylist(playlist);
			}
		}

		// Restoring after the adapter change keeps the saved scroll position when the playlist
		// arrives.
		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				// Play the requested track if nothing else is playing
				boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
				// Example: the service is paused on another playlist, so the requested track
				// starts; paused on this playlist, nothing starts. Either way autoPlayTrack is
				// consumed.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				// Start playing the first song in the playlist if requested
				if (!needsRefresh)
				{
					return;
				}

				// The same rule as for autoPlayTrack, for track 0 when needsRefresh is set.
				boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
				{
					playTrack(0);
				}
			}

			// Cleared only when both playlist and service exist; otherwise the request waits for
			// the service connection.
			needsRefresh = false;
		}
	}

	private void hideLoadingIndicator()
	{
		// Stop blinking the current time and leave it visible.
		if (blinkScheduler != null && currentTimeView != null)
		{
			// Leaves the time visible after stopping, whatever phase the blink was in.
			blinkScheduler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Request code 50 is the write-settings screen. If the grant is now present the stored sound
	 * is retried, otherwise the pending values are dropped; all codes then reach the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
			{
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingItemPosition != -1)
					{
						setAsSystemSound(pendingRequestCode, pendingItemPosition);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingItemPosition = -1;
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Inflates the controls, wires the listeners and the list, restores saved state, then picks
	 * the playlist source. An expandable playlist loads in the background unless the manager is
	 * already loading; a fixed one is built from the resource arrays and shown at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must be set first; onStart registers every receiver through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio63176_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID (-1), the inflated controls keep the id they have in their own layout.
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		// The layout must contain the recycler, since it is used without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean isTrackInfoActive = false;
		if (themeColor == -1)
		{
			themeColor = AppNameResolver.resolve(this);
		}

		// A restored track-info state, running or showing, forces the playlist load below to use a
		// max age of 0.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			// The state will be set to null if the task isn't running
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			isTrackInfoActive = pendingItem != null;

			// Details
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent activity = getIntent();
		if (activity != null)
		{
			if (savedInstanceState == null)
			{
				// Read only on a fresh start, so a rotation does not start the track again.
				autoPlayTrack = activity.getIntExtra("AutoPlayTrack", -1);
			}
			activity.getBooleanExtra("fromNotification", false);
		}

		needsRefresh = false;
		// When the manager is not loading, the source is chosen here. When it is, only the flags
		// are recomputed on a fresh start, and the spinner shows if it is expanding.
		if (!Audio63176_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio63176_track_types,
				R.array.Audio63176_track_files);
			if (playlistExpandable)
			{
				// Load the playlist in background
				needRefreshAction = true;
				// A max age of 0 while track info is active, otherwise 86400000 ms, that is 24
				// hours.
				loadPlaylist(isTrackInfoActive || showingTrackInfo ? 0 : 86400000L);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio63176/playlist_7";
				builder = builder.fromResources(this,
					R.array.Audio63176_track_files,
					R.array.Audio63176_track_titles,
					R.array.Audio63176_track_descriptions,
					R.array.Audio63176_track_types);
				builder.type = Playlist.PlaylistType.AUTOMATIC;
				// Modes come from the preferences, so a fixed playlist starts with the saved
				// shuffle and repeat.
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio63176_track_types,
					R.array.Audio63176_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio63176_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Make the volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Record the current display rotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 derives the tints from the toolbar theme until onToolbarSwatchReady supplies a color.
		applyColorTheme(-1);
	}

	/**
	 * Builds the options menu: share as an always-shown icon, and refresh kept only for expandable
	 * playlists, with any deferred spinner request replayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is set only here, so showRefreshAction can expand it only after the menu
		// exists.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Dialog 3 is the indeterminate progress shown while info is fetched; cancelling it cancels
	 * the task. Dialog 2 is the info view; its OK and cancel clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			case 2:
				// trackInfoView is replaced each time dialog 2 is created, and onPrepareDialog
				// uses the latest one.
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * onPrepareDialog runs before every show. For dialog 2 it fills the views from the trackInfo
	 * fields; for dialog 3 it starts the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			// Views are filled only while showingTrackInfo is set, so a dialog restored after OK
			// or cancel shows stale views.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					// An empty or null title shows track_has_no_title.
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
									  trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, shoutcast and description follow one rule: a non-empty
				// value shows its heading, divider and text; an empty one hides all three.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeader != null)
					{
						artistHeader.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeader != null)
					{
						artistHeader.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null)
					{
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeader = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeader != null)
					{
						albumHeader.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeader != null)
					{
						albumHeader.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null)
					{
						albumView.setVisibility(View.GONE);
					}
				}

				View yearHeader = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeader != null)
					{
						yearHeader.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeader != null)
					{
						yearHeader.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null)
					{
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeader != null)
					{
						shoutcastHeader.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null)
					{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeader != null)
					{
						shoutcastHeader.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null)
					{
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeader != null)
					{
						descriptionHeader.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null)
					{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						// Restore the saved scroll position once the view is laid out.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the description has been laid out;
						// scrolling earlier would clamp to zero height.
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeader != null)
					{
						descriptionHeader.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null)
					{
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			// Copied to a local first, because the failure paths clear the field while the posted
			// runnables still need the item.
			final AudioItem pendingItem = this.pendingItem;
			// Get the metadata for the specified item and display it.
			if (pendingItem != null)
			{
				// Live streams go through MetadataFetchTask, assets through AssetInfoTask, and any
				// other item through StreamInfoTask. Each task is stored in trackInfoTask so
				// cancel and onDestroy can stop it.
				if (pendingItem.trackType.isLiveStream())
				{ // This is a live stream.
					// A live stream is fetched only when its uri is not lastBadUrl; otherwise the
					// dialog shows the title alone.
					if (isNewBadUrl(pendingItem.uri))
					{
						this.pendingItem = pendingItem;
						MetadataFetchTask task = new MetadataFetchTask(
								new Audio63176TrackLoadCallback(this, pendingItem));
						trackInfoTask = task;
						task.execute(new String[] { pendingItem.uri });
					}
					else
					{
						// Unable to get the track info again
						showTrackInfo(pendingItem, TrackMetadata.empty());
					}
				}
				else
				{
					this.pendingItem = pendingItem;
					Audio63176TrackInfoCallback callback = new Audio63176TrackInfoCallback(this, pendingItem);
					if (pendingItem.isAsset())
					{
						AssetInfoTask assetTask =
								new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try
						{
							String uri = pendingItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
							// or empty folder leaves "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							AssetFileDescriptor afd;
							afd = this.getAssets().openFd(path);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException ex)
						{
							// On failure the task and pendingItem are cleared, and the info dialog
							// shows the item's own title and description on the main thread.
							ex.printStackTrace();
							// If the asset cannot be opened, the request state is cleared and the
							// info is shown from the item alone.
							trackInfoTask = null;
							this.pendingItem = null;

							if (handler != null)
							{
								handler.post(new Audio63176TrackInfoRunnable(this, pendingItem));
							}
						}
					}
					else
					{
						StreamInfoTask streamTask =
								new StreamInfoTask(callback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { pendingItem.uri });
					}
				}
			}
			else if (handler != null)
			{
				// Without an item there is nothing to fetch, so the failure runnable is posted
				// instead.
				handler.post(new Audio63176TrackInfoFailedRunnable(this));
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saved on every pause, so restoreListPosition finds the last scroll position.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info state, title text and refresh flags that onCreate restores.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Stored only when non-null, so a restored null means no request was running.
		if (pendingItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadUrl);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// no TrackInfoScrollY is written and the restore gets 0.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player if it is neither bound nor binding, always binds the cache service, and
	 * registers each receiver that is not already registered. The UI is then refreshed.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Read from the preferences on every start.
		streamMode = PodcastPreferences.getPlayerType(this);

		// The activity is starting, so connect to the service
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev452380.app468571.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start; onStop unbinds it each time, so bindings do
		// not pile up.
		cacheServiceBinding = true;
		bindService(new Intent("com.mivorio.dev452380.app468571.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Receivers are created only when null; onStop nulls them after unregistering, so each
		// start registers them once.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app468571.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev452380.app468571.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev452380.app468571.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev452380.app468571.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev452380.app468571.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev452380.app468571.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new Audio63176.SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app468571.Audio63176.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev452380.app468571.Audio63176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev452380.app468571.Audio63176.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev452380.app468571.Audio63176.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev452380.app468571.Audio63176.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

        // Runs before the connection arrives, so it usually shows the idle state until
        // playerConnection refreshes again.
        updatePlayerUi();
	}

	/**
	 * Saves an expandable playlist unless a save is under way, cancels the cache sync, unbinds
	 * both services, unregisters the receivers and drops the cached views, so onStart can start
	 * over.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Audio63176_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}

		// Cancelled before the unbind, so onPostExecute skips the list refresh.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds when bound or binding, and resets both flags so onStart binds afresh.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound || cacheServiceBinding)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Nulled so they are looked up again after the next start; progressUpdater and the
		// receivers stop touching the old seek bar.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * For expandable playlists, the ad refreshes, and the manager's status decides between
	 * expanding again (EXPANDED) and loading the saved file with a 24-hour max age (SAVED).
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio63176_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Cancels any info fetch, stops the blink and drops the service reference before the
	 * superclass tears down.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		if (blinkScheduler != null)
		{
			blinkScheduler.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * A swatch of -1 leaves the controls' background unchanged. The header swatch goes to
	 * applyColorTheme, where -1 again means derive it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int headerSwatchColor)
	{
		if (toolbarSwatchColor != -1)
		{
			this.toolbarSwatchColor = toolbarSwatchColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(this.toolbarSwatchColor);
			}
		}
		applyColorTheme(headerSwatchColor);
	}

	/**
	 * Returns true for the handled items. The shuffle cases leave isHandled false, so the
	 * superclass still sees them, and the repeat cases change the mode only when a playlist
	 * exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		String msg = null;
		boolean isHandled = false;

		switch (item.getItemId())
		{
			// Always reports no_track.
			case R.id.goto_current_track:
			{
				msg = getString(R.string.no_current_track);
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

				isHandled = true;
				break;
			}
			// The list position is saved first, so the refreshed list reopens where the user was.
			case R.id.refresh:
			{
				saveListPosition();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				isHandled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				isHandled = true;
				break;
			case R.id.share:
				msg = null;
				// Share the current playlist or currently playing track if any
				String stringExtra = "";
				// With a track loaded, shares the now-playing text wrapped in listening_to, plus
				// the uri for remote tracks. Otherwise the playlist's current item is shared
				// through describeItem, and the app name is the last fallback.
				if (audioService != null && audioService.isTrackLoaded())
				{
					msg = audioService.getNowPlayingText();
					// Example: the now-playing text reads no_track and the track is remote, so the
					// shared text is the uri alone.
					if (msg == null || msg.length() <= 0 || msg.equals(getString(R.string.no_track)))
					{
						msg = "";
					}
					else
					{
						msg = getString(R.string.listening_to, msg);
					}

					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.isRemote())
					{
						if (msg.length() > 0)
						{
							msg += " ";
						}
						msg += currentTrack.uri;
					}
					if (msg != null && msg.length() > 0)
					{
						stringExtra = msg;
					}
				}
				else if (playlist != null)
				{
					if (playlist.getCurrentIndex() != -1)
					{
						stringExtra = describeItem(playlist.getCurrentItem());
					}
				}

				if (stringExtra == null || stringExtra.length() == 0)
				{
					stringExtra = getString(R.string.listening_to,
										   AppNameResolver.getAppName(this, themeColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, stringExtra);
				startActivity(intent);
				isHandled = true;
				break;
			case R.id.shuffle_mode_on:
			case R.id.shuffle_mode_off:
				shuffleMode = item.getItemId() == R.id.shuffle_mode_on ?
						Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.repeat_mode_off:
				repeatMode = Playlist.RepeatMode.OFF;
				if (playlist != null)
				{
					setRepeatMode(repeatMode, null);
					isHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				if (playlist != null)
				{
					setRepeatMode(repeatMode, null);
					isHandled = true;
				}
				break;
			case R.id.repeat_mode_all:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				if (playlist != null)
				{
					setRepeatMode(repeatMode, null);
					isHandled = true;
				}
				break;
		}

		if (isHandled)
		{
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * True for any non-null url other than lastBadUrl.
	 */
	private boolean isNewBadUrl(String url)
	{
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Checks the submenu items that match the saved shuffle and repeat modes; any repeat mode
	 * other than ONE_TRACK and ALL_TRACKS checks repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu shuffleMenu = item.getSubMenu();
			if (shuffleMenu != null)
			{
				int shuffleId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = shuffleMenu.findItem(shuffleId);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		Playlist.RepeatMode repeatMode = this.getRepeatMode();
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu repeatMenu = item.getSubMenu();
			if (repeatMenu != null)
			{
				int repeatId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
				}
				MenuItem modeItem = repeatMenu.findItem(repeatId);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the sound codes that setAsSystemSound used as request codes. A grant calls
	 * setAsRingtone with the stored track index and the matching RingtoneManager type; a denial
	 * does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions,
	                                       int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission was granted.
					setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission was granted
					setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission was granted.
					setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// Pending values are cleared after every result, handled or passed on, so a stale index
		// cannot be reused.
		pendingRequestCode = -1;
		pendingItemPosition = -1;
	}

}
