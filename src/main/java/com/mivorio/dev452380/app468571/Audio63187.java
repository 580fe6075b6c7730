/*
 * Shows a fixed audio playlist in a RecyclerView with transport, seek, shuffle and repeat
 * controls, and drives AudioService with action intents. onStart binds AudioService and
 * AudioCacheService and registers local broadcast receivers; onStop saves the playlist, cancels
 * the cache sync and undoes both. The playlist is built from string-array resources or, when
 * expandable, obtained from Audio63187_PlaylistManager through LOAD, EXPAND and SAVE intents whose
 * results arrive as broadcasts, are fetched with getLastPlaylist and are then reconciled with the
 * service's playlist. CacheSyncTask aligns cache records with files and playback, and the track
 * context menu sets sounds after write-settings and storage checks, shares, shows track info or
 * controls downloads.
 */
package com.mivorio.dev452380.app468571;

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
import android.media.MediaMetadataRetriever;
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
import com.mivorio.dev452380.app468571.Playlist.PlaylistType;
import com.mivorio.dev452380.app468571.Playlist.RepeatMode;
import com.mivorio.dev452380.app468571.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and also the adapter's item-click
 * and track-menu listener; refreshList passes this for all three when it creates the
 * PlaylistAdapter.
 */
public class Audio63187 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{

	/**
	 * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000. onCreate sends it as the
	 * MAX_AGE_MILLISECS extra of the load intent, or 0 instead while a track info dialog is
	 * showing or pending. onRestart sends it when the manager reports SAVED.
	 */
	private static final long PLAYLIST_EXPAND_MIN_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	private int toolbarColor;
	private static boolean firstRun = true;

	/**
	 * Keys in the activity's own getPreferences file, written together by saveListPosition;
	 * restoreListPosition reads back the list index, and the player state and current track are
	 * stored alongside it.
	 */
	private static final String PREFS_PLAYLIST_INDEX = "listIndex";
	private static final String PREFS_PLAYER_STATE = "playerState";
	private static final String PREFS_CURRENT_TRACK = "currentTrack";

	/**
	 * Keys for onSaveInstanceState; onCreate reads each one back, so the track info dialog, its
	 * scroll offset, the status line and the refresh state survive recreation of the activity.
	 */
	private static final String BUNDLE_PENDING_INFO = "GettingTrackInfo";
	private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_LAST_BAD_URL = "LastBad7Html";
	private static final String BUNDLE_TITLE_TEXT = "TrackInfoTitle";
	private static final String BUNDLE_ALBUM_TEXT = "TrackInfoAlbum";
	private static final String BUNDLE_ARTIST_TEXT = "TrackInfoArtist";
	private static final String BUNDLE_YEAR_TEXT = "TrackInfoYear";
	private static final String BUNDLE_SHOUTCAST_TEXT = "TrackInfoShoutcast";
	private static final String BUNDLE_DESC_TEXT = "TrackInfoDescription";
	private static final String BUNDLE_TI_SCROLL_Y = "TrackInfoScrollY";
	private static final String BUNDLE_AUTO_REFRESH = "StartProgressWhenActionReady";
	private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String BUNDLE_STATUS_TEXT = "StatusText";

	/**
	 * REQUEST_SET_RINGTONE serves three roles at once: the context-menu group of the ringtone
	 * entry, the permission request code and the setSoundWithPermissionCheck selector. The
	 * notification and alarm kinds use 2 and 3 literally in the same roles. REQUEST_WRITE_SETTINGS
	 * is the startActivityForResult code for the system write-settings screen, checked in
	 * onActivityResult.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Ids for the managed dialogs of showDialog, onCreateDialog and onPrepareDialog: the first
	 * shows the gathered track info, the second is the indeterminate progress dialog shown while
	 * that info is fetched.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_FETCH_ID3 = 3;

	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable passes
	 * it this activity and a fixed key.
	 */
	private static MivorioActivity.ActivityHelper parentReachability = new MivorioActivity.ActivityHelper();

	private Playlist playlist;
	private View trackInfoView;
	/**
	 * Text for the track info dialog. showTrackInfoDialog fills it, onPrepareDialog copies it into
	 * the view each time the dialog is shown, and onSaveInstanceState stores it. The fields are
	 * package-private, so other classes of the package can write them too.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before showDialog(DIALOG_FETCH_ID3) and read by
	 * onPrepareDialog to start the fetch. It is cleared when the result is shown, when the
	 * progress dialog is cancelled, when opening an asset fails, or on destroy. After recreation a
	 * restored non-null value makes onCreate treat the info dialog as pending.
	 */
	AudioItem pendingItem;
	/**
	 * Running fetch task; the progress dialog's cancel listener and onDestroy cancel it with
	 * interruption allowed.
	 */
	MetadataTask infoTask;
	/**
	 * URI for which a stream metadata fetch is skipped; differsFromLastBad compares against it.
	 * volatile makes a write on any thread visible to later reads on the main thread.
	 */
	volatile String lastBadUrl;
	/**
	 * Decides whether the playlist comes through Audio63187_PlaylistManager, whether onStop saves
	 * it and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once both a playlist and the service exist; refreshList
	 * and onServiceConnected consume the flag and clear it.
	 */
	private boolean autoPlayPending;
	private boolean configRetained;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * refreshItem is null until the options menu exists, or when the refresh entry was removed.
	 * refreshAnimating records a requested animation in that case, so onCreateOptionsMenu can
	 * start it once the item exists. The flag is also saved in the bundle.
	 */
	private MenuItem refreshItem;

	private boolean refreshAnimating;
	/**
	 * -1 in both fields means no sound-setting request is parked.
	 */
	private int pendingPermRequest = -1;
	private int pendingTrackIndex = -1;
	private PendingLoader pendingRequest;
	private AudioCacheService cacheService;
	/**
	 * Whether the options menu keeps the refresh entry; it is set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True from showTrackInfoDialog until the info dialog's OK button or cancel. onPrepareDialog
	 * fills the view only while it is true, and onSaveInstanceState saves the scroll offset only
	 * then. When it is restored as true, onCreate loads the playlist with age 0.
	 */
	boolean showingTrackInfo;
	private CacheSyncTask syncTask;

	/**
	 * -1 means not yet resolved. onCreate fills it with AppNameResolver.resolve, and both share
	 * paths pass it to AppNameResolver.getAppName for their fallback text.
	 */
	int themeColor = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created with the looper of the constructing thread, which for an activity is the main
	 * thread. Work posted here, such as showTrackInfoDialog's dialog code, therefore runs on the
	 * main thread whichever thread posts it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Example: title "Song" with album "Album" and year "1999" gives "Song (Album, 1999)"; artist
	 * alone gives "Song (Artist)". A remote item gets a space and its URI appended. With no title
	 * only the URI is used; with neither, the result is empty.
	 */
	private String describeTrack(AudioItem item) {
		String AudioItemDescription = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
					title += " (";

					if (hasAlbum) {
						title += album;

						if (hasArtist) {
							title += ", " + artist;
						}

						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasArtist) {
						title += artist;

						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

				AudioItemDescription = title;
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					AudioItemDescription = item.uri;
				}
			}
		}

		// The description is wrapped in the listening_to string only when it is non-empty. An
		// empty result stays empty, so callers can detect it and substitute the app-name text.
		return AudioItemDescription.length() > 0 ? getString(R.string.listening_to, AudioItemDescription) : "";
	}

	/**
	 * requestCode selects the sound kind: 1 is ringtone, 2 is
	 * notification and 3 is alarm. These are the same numbers as the context-menu groups and the
	 * onRequestPermissionsResult cases; trackIndex is a playlist index. Both are parked in
	 * pendingPermRequest and pendingTrackIndex first, because the rationale dialog, the permission
	 * result and the write-settings result all resume from those fields. Every path that finishes
	 * or abandons the request resets them to -1.
	 */
	private void setSoundWithPermissionCheck(int requestCode, int trackIndex) {
		pendingPermRequest = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale flag is true once the user has refused before. The explanation dialog
			// then asks again with pendingPermRequest as the request code, so
			// onRequestPermissionsResult receives the same code. Otherwise the request goes out
			// directly.
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(this,
							android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat
												.requestPermissions(
														Audio63187.this,
														new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
														pendingPermRequest);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermRequest = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermRequest = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
								requestCode);
			}
		}
		else {
			// The permission is already held, so the sound is set at once. A code other than 1, 2
			// or 3 sets nothing, yet the parked values are still cleared.
			switch (requestCode) {
				case REQUEST_SET_RINGTONE:
					setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing minAgeMilliSecs
	 * as the max-age extra. The outcome comes back to PlaylistManagerReceiver as PLAYLIST_LOADED,
	 * which installs the list, or PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
	 */
	private void loadPlaylist(long minAgeMilliSecs) {
		Intent intent = new Intent("com.mivorio.dev452380.app468571.Audio63187.PlaylistManager.action.LOAD",
				null, this, Audio63187_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME",
				"Audio63187_playlist.json");
		intent.putExtra(
				"com.mivorio.dev452380.app468571.PlaylistManager.extra.MAX_AGE_MILLISECS",
				minAgeMilliSecs);
		startService(intent);
	}
	/**
	 * Views looked up lazily. onStop nulls titleView and seekBar, and playTrackAt nulls titleView,
	 * so the next use looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	/**
	 * The blink runnable toggles this on each tick, alternating the current-time view between
	 * visible and invisible.
	 */
	private boolean blinkState = false;
	private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * ARGB colour defaults used until applyToolbarColors replaces them. accentColor goes to the
	 * transport buttons and times, iconColor to the shuffle and repeat indicators in their off
	 * states.
	 */
	private int accentColor = 0xdfffffff;
	private int iconColor = 0xdfffffff;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private AudioServiceReceiver audioServiceReceiver;

	private AudioService audioService;
	/**
	 * serviceBinding is set before bindService is called and stays set until onStop, so onStart
	 * doesn't bind twice while a connection is pending. onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * The binder is cast to ServiceBinder and the service taken from its serviceRef. On connect
	 * the UI is refreshed, a paused track of this playlist starts the time blink, the two
	 * playlists are reconciled and any queued autoplay runs. None of these steps can happen while
	 * audioService is still null.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder i) {
			ServiceBinder b = (ServiceBinder) i;
			audioService = (AudioService) b.serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist()) {
				PlaybackState state = audioService.getPlaybackState();

				if (state == PlaybackState.Paused) {
					if (blinkHelper != null) {
						blinkHelper.start();
					}
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist audioPlayerPlaylist = audioService.getPlaylist();

					// The service has nothing to play, so it takes this playlist. As on every
					// hand-over here, autoresume is turned off and the retry count reset.
					if (audioPlayerPlaylist == null || audioPlayerPlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
					}
					else {
						// The service holds the same playlist, so its object replaces the local
						// one in the field and the adapter. The list then shows the service's
						// order and current index. A different playlist in the service is left
						// playing untouched.
						if (playlist.isSameAs(audioPlayerPlaylist)) {
							playlist = audioPlayerPlaylist;
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (playlistAdapter != null) {
								playlistAdapter.setPlaylist(audioPlayerPlaylist);
							}
						}
					}
					// autoPlayTrack comes from the launching intent and is consumed once. For
					// example, a value of 3 plays index 3 and is reset to -1, so a later reconnect
					// doesn't play it again.
					if (autoPlayTrack >= 0) {
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending) {
						playTrackAt(0);
						autoPlayPending = false;
					}
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only serviceBound is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}

	};

	/**
	 * The cache file audio_cache.dat is selected first, then mergeAndDelete gets this activity's
	 * own cache file name. Only after these calls is CacheSyncTask started, because its
	 * doInBackground reads activity.cacheService and does no work while it is null.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder iServiceBinder) {
			ServiceBinder b = (ServiceBinder) iServiceBinder;
			cacheService = (AudioCacheService) b.serviceRef.get();
			cacheBound = true;

			cacheService
					.switchToCache("audio_cache.dat");

			cacheService
					.mergeAndDelete("Audio63187_cache.dat");
			syncTask = new CacheSyncTask();
			syncTask.activity = Audio63187.this;
			syncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// On disconnect the bound flag and pendingRequest are cleared; cacheService keeps its
			// reference.
			cacheBound = false;
			pendingRequest = null;
		}
	};

	private boolean cacheBound;
	private boolean cacheBinding;

	/**
	 * Does nothing when the layout has no time_total view.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Marks index as current and takes the item from the adapter rather than the playlist. Only
	 * with both an item and a bound service does it hand the playlist to the service and send the
	 * play intent with the track index; without a service only the current index changes. Starting
	 * the service, not only binding it, lets it outlive this activity's binding.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing titleView makes updatePlaybackUi see it as null and replace the title with
			// the service's now-playing text.
			titleView = null;

			// When not yet bound, it binds with the same play intent and onServiceConnected
			// refreshes the UI. When already bound, the UI is refreshed now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(
						intent,
						serviceConnection,
						Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Last text given to setTrackTitle, kept even when the view is absent. It is saved in the
	 * bundle and restored in onCreate. It is also compared against the no_track string to decide
	 * whether a new title may overwrite it.
	 */
	private String statusText;

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Label for a RingtoneManager type, used in the error toasts of setAudioAs. Any type other
	 * than ringtone, notification or alarm throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int which) {
		int messageId = 0;
		switch (which) {
			case RingtoneManager.TYPE_RINGTONE:
				messageId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				messageId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				messageId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + which);
		}
		return getString(messageId);
	}

	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Asks the manager to build the playlist from the four track resource arrays and save it to
	 * the JSON file afterwards. The named playlist built here carries the current shuffle and
	 * repeat modes and the class name as id, and is stored with setLastPlaylist before the intent
	 * is sent. The refresh animation started here is stopped by PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev452380.app468571.Audio63187.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio63187_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio63187/playlist_17";
		builder.type = PlaylistType.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();

		Playlist p = builder.build();
		Audio63187_PlaylistManager.setLastPlaylist(p);
		intent.putExtra(
				"com.mivorio.dev452380.app468571.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio63187_track_files);
		intent.putExtra(
				"com.mivorio.dev452380.app468571.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio63187_track_titles);
		intent.putExtra(
				"com.mivorio.dev452380.app468571.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio63187_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev452380.app468571.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio63187_track_types);
		intent.putExtra(
				"com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME",
				"Audio63187_playlist.json");
		intent.putExtra(
				"com.mivorio.dev452380.app468571.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Installs playlist in the list. The adapter is created on first use with this activity as all
	 * three listeners, and later calls only give it the new playlist. The saved scroll position is
	 * then restored. With no service or no playlist the autoplay request is left in place for
	 * onServiceConnected.
	 */
	private void refreshList() {

		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView
					.setAdapter(new PlaylistAdapter(this, this, this, playlist,
							R.layout.audio_list_row_audio63187));
		}
		else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist audioPlayerPlaylist = audioService.getPlaylist();

				boolean playlistsMatch = playlist
						.isSameAs(audioPlayerPlaylist);

				// && binds tighter than ||, so this reads stopped OR (paused AND another
				// playlist). For example, when the service is paused on this same playlist,
				// nothing plays and the service stays paused, but autoPlayTrack is still reset.
				if (audioService.isStopped() ||
						audioService.isPaused() && !playlistsMatch) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				Playlist audioPlayerPlaylist = audioService.getPlaylist();

				boolean playlistsMatch = playlist
						.isSameAs(audioPlayerPlaylist);

				if (audioService.isStopped() ||
						audioService.isPaused() && !playlistsMatch) {
					playTrackAt(0);
				}
			}
			else {
				// No autoplay was requested, so autoPlayPending needs no reset.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Named preference file holding the shuffle and repeat modes. It is separate from the
	 * activity's getPreferences file, which holds the list position.
	 */
	private SharedPreferences getAppPrefs() {
		return getSharedPreferences("com.mivorio.dev452380.app468571.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The saved mode wins. The playlist, then the service, then OFF are consulted only when
	 * loadSavedRepeatMode returns null, and that happens only when there is no preferences object.
	 * With nothing stored, the default name gives OFF.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = loadSavedRepeatMode();

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = loadSavedShuffleMode();

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Reads REPEAT_MODE, which setRepeatMode writes. A stored name that is not a RepeatMode
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	private RepeatMode loadSavedRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPrefs();

		if (prefs != null) {
			String saved = prefs.getString("REPEAT_MODE",
					RepeatMode.OFF.name());

			repeatMode = RepeatMode.valueOf(saved);
		}

		return repeatMode;
	}

	/**
	 * Works like loadSavedRepeatMode for the PLAYLIST_MODE key, which setShuffleMode writes, and
	 * defaults to SEQUENTIAL.
	 */
	private ShuffleMode loadSavedShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPrefs();

		if (prefs != null) {
			String saved = prefs.getString(
					PLAYLIST_MODE,
					ShuffleMode.SEQUENTIAL.name());

			shuffleMode = ShuffleMode.valueOf(saved);
		}

		return shuffleMode;
	}

	/**
	 * Scrolls to the index saved by saveListPosition, or to the top when nothing has been saved.
	 */
	private void restoreListPosition() {
		SharedPreferences p = getPreferences(MODE_PRIVATE);

		if (p != null) {
			int position = p.getInt(PREFS_PLAYLIST_INDEX, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Saves the first row that is fully visible. NO_POSITION, as with an empty list or when no row
	 * is wholly on screen, is stored as 0. commit writes synchronously, so the value is stored
	 * before onPause returns or before expandPlaylist starts.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager
					.findFirstCompletelyVisibleItemPosition();

			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences p = getPreferences(MODE_PRIVATE);

			if (p != null) {
				SharedPreferences.Editor editor = p.edit();

				if (editor != null) {
					editor.putInt(PREFS_PLAYLIST_INDEX, index);

					if (playlist != null) {
						editor.putString(PREFS_PLAYER_STATE,
								playlist.playerState.name());
						editor
								.putInt(PREFS_CURRENT_TRACK,
										playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * False when audioService or playlist is null. Otherwise it reports whether the service holds
	 * this playlist, per Playlist.isSameAs. AudioServiceReceiver ignores every broadcast while
	 * this is false.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			Playlist audioPlayerPlaylist = audioService.getPlaylist();

			result = playlist.isSameAs(audioPlayerPlaylist);
		}
		return result;
	}

	/**
	 * Settings.System.canWrite exists from API 23. Before that the permission is granted at
	 * install, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * PHONE_TYPE_NONE means the device has no telephony radio. Ringtone setting is then refused
	 * and its menu entry hidden. When there is no TelephonyManager, the device counts as
	 * supported.
	 */
	private boolean isPhoneSupported() {
		boolean isSupported = true;
		TelephonyManager systemService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (systemService != null) {
			int type = systemService.getPhoneType();

			if (type == TelephonyManager.PHONE_TYPE_NONE) {
				isSupported = false;
			}
		}
		return isSupported;
	}

	/**
	 * MEDIA_MOUNTED is the state in which external storage is readable and writable; setAudioAs
	 * refuses to start in any other state.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view while expanding runs. Before the item exists,
	 * refreshAnimating is set instead and onCreateOptionsMenu calls this method again.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshAnimating = false;
		}
		else {
			refreshAnimating = true;
		}
	}

	/**
	 * Clears refreshAnimating in both cases, so a collapsed animation isn't restarted when the
	 * menu is next created.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshAnimating = false;
	}

	/**
	 * The blink may have stopped with the time hidden, so the time is made visible again. Nothing
	 * happens before currentTimeView has been looked up.
	 */
	private void stopBlink() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the seek bar up afresh on each call and does nothing without one. With no service, or
	 * with another playlist playing, the controls are reset to an idle state and the method
	 * returns. Otherwise the bar, times and title follow the loaded track, and the progress ticker
	 * starts while playing. A seek listener is also attached anew, replacing the previous one.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();

				return;
			}

			seekBar.setEnabled(true);

			if (audioService.isTrackLoaded()) {
				seekBar.setMax(audioService.getDuration());

				// Only an absent view, a null status or the no_track text is replaced, so a newer
				// title from a NOW_PLAYING_TEXT_CHANGED broadcast isn't overwritten on every
				// refresh.
				if (titleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentPosition = audioService.getCurrentPosition();

				String currentTime = "0:00";

				// -1 means no position is known; the bar and the text then show zero.
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					currentTime = TimeFormatter.format(currentPosition);
				}
				else {
					seekBar.setProgress(0);
					currentTime = "0:00";
				}

				setCurrentTimeText(currentTime);

				int totalDuration = audioService.getDuration();

				String totalTime = "0:00";

				if (totalDuration != -1) {
					totalTime = TimeFormatter.format(totalDuration);
				}

				setTotalTimeText(totalTime);

				// While the service plays, progressUpdater reposts itself every second.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only drags by the user seek, and only while the service plays this playlist.
					// The time text follows the thumb in both cases.
					if (!fromUser || audioService == null) return;

					if (isPlayingCurrentPlaylist()) {
						audioService.seekTo(progress);
					}

					setCurrentTimeText(TimeFormatter.format(progress));
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The current playlist is handed over through setLastPlaylist, and the SAVE intent names the
	 * JSON file. onStop calls this when the manager isn't busy, and PLAYLIST_LOADED calls it after
	 * installing a list.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev452380.app468571.Audio63187.PlaylistManager.action.SAVE", null, this,
				Audio63187_PlaylistManager.class);

		intent.putExtra(
				"com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME",
				"Audio63187_playlist.json");
		Audio63187_PlaylistManager.setLastPlaylist(playlist);

		startService(intent);
	}

	// Brings a freshly loaded playlist in line with the one the audio service is playing.
	private void mergeLoadedPlaylist(Playlist loaded) {
		if (audioService != null && loaded != null) {
			Playlist audioPlayerPlaylist = audioService.getPlaylist();

			if (audioPlayerPlaylist != null) {

				// When the service's playlist equals the current local one, the loaded list keeps
				// its own index and only the player state is copied. Otherwise the loaded list
				// must be the same playlist as the service's. If it isn't, the method returns and
				// nothing is handed to the service.
				if (!audioPlayerPlaylist.isEqualTo(playlist)) {
					if (!audioPlayerPlaylist.isSameAs(loaded)) {
						return;
					}

					int index = audioPlayerPlaylist.getCurrentIndex();

					// The service's index is kept only if it still points at the item the service
					// is playing. Otherwise the current item is searched for in the loaded list,
					// first as an item and then by URI. For example, if the service plays an item
					// the loaded list holds at 4, the index becomes 4. When it isn't found the
					// result is -1, and the loaded index is left unchanged.
					if (index == -1 || !AudioItem.areSame(audioPlayerPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();

						if (current != null) {
							index = loaded.indexOf(current);

							if (index == -1) {
								index = loaded.indexOfUri(current.uri);
							}
						}
						else {
							index = -1;
						}
					}

					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}

				// The loaded list takes the service's playback state. It then replaces the
				// service's playlist, and the retry count is reset.
				loaded.playerState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(loaded);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Clears the task and the pending item at once, then does the UI work through handler. The
	 * progress dialog is removed, not just dismissed, so it is rebuilt for the next fetch. Artist,
	 * album and year are blanked so nothing from an earlier track remains, and the scroll offset
	 * returns to 0. showingTrackInfo is set before showDialog so onPrepareDialog fills the view.
	 */
	void showTrackInfoDialog(final AudioItem item,
			final TrackMetadata result) {
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_FETCH_ID3);
					String shoutCastInfo = "";
					// The == test is an identity test against TrackMetadata.empty(), which is the
					// value passed when a stream URI equals lastBadUrl. With real metadata, a
					// non-empty song title goes under the item title after a blank line. For
					// example, "Radio" and "Song" give "Radio", an empty line, then "Song", and a
					// five-line stream status block follows.
					if (result == null || result == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
					}
					else {
						String newline = System
								.getProperty("line.separator");
						trackInfoTitle = result.getSongTitle().length() > 0 ?
								item.title + newline + newline + result.getSongTitle() : item.title;

						StringBuilder sb = new StringBuilder();
						// A non-zero streamStatus counts as online.
						sb.append(getString(result.streamStatus != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline));
						sb.append(newline);
						sb.append(getString(R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners));
						sb.append(newline);
						sb.append(getString(R.string.metadata_peak_listeners,
								result.peakListeners));
						sb.append(newline);
						sb.append(getString(R.string.metadata_max_listeners,
								result.maxListeners));
						sb.append(newline);
						sb.append(getString(R.string.metadata_bitrate,
								result.bitrate));

						shoutCastInfo = sb.toString();
					}

					trackInfoShoutcast = shoutCastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the local playlist, reshuffling it on SHUFFLE, and then to the service's
	 * playlist. The service's list is reshuffled only if its order differs from the local one, so
	 * when both are the same object it isn't shuffled twice. After such a reshuffle, if the
	 * service's list is the same playlist, its object replaces the local one in the list.
	 * SEQUENTIAL reorders nothing here.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) playlist.shuffle();
		}

		Playlist audioPlayerPlaylist = null;

		if(audioService != null) audioPlayerPlaylist = audioService.getPlaylist();

		if (audioPlayerPlaylist != null) {
			audioPlayerPlaylist.shuffleMode = mode;

			if (mode == ShuffleMode.SHUFFLE &&
					(playlist == null || !audioPlayerPlaylist.hasSameOrder(playlist))) {
				audioPlayerPlaylist.shuffle();
				if (playlist != null && playlist.isSameAs(audioPlayerPlaylist)) {
					playlist = audioPlayerPlaylist;
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(audioPlayerPlaylist);
					}
				}
			}
		}

		// The mode is saved and a toast shown only for a non-empty message. The options menu
		// passes null and the indicator button passes text.
		updateShuffleIndicator(mode);

		SharedPreferences p = getAppPrefs();

		if (p != null) {
			SharedPreferences.Editor editor = p.edit();

			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SEQUENTIAL resets the shuffle icon and tints it with iconColor; SHUFFLE keeps the icon and
	 * tints it with accentColor.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton imgShuffleMode = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imgShuffleMode != null) {
			int color;

			switch (mode) {
				case SEQUENTIAL:
					imgShuffleMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = iconColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					imgShuffleMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imgShuffleMode.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imgShuffleMode.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF and ALL_TRACKS show the repeat icon and ONE_TRACK the repeat-one icon. The final
	 * setColorFilter tints OFF with iconColor and the other two with accentColor.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView imgRepeatMode = (ImageView) findViewById(R.id.indicator_repeat);
		if (imgRepeatMode != null) {
			int color;

			switch (mode) {
				case OFF:
					imgRepeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = iconColor;
					break;
				case ONE_TRACK:
					imgRepeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					imgRepeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imgRepeatMode.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					imgRepeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imgRepeatMode.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imgRepeatMode.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is told first, then the local playlist, the indicator and the REPEAT_MODE
	 * preference are updated. A toast appears only for a non-empty message.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences p = getAppPrefs();

		if (p != null) {
			SharedPreferences.Editor editor = p.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by which. Dismissing the dialog with
	 * back runs cancelListener instead.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(
				this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Raw AsyncTask that reconciles cache records with files and playback off the main thread. It
	 * reads the activity's playlist and service once at the start, and checks isCancelled before
	 * each item, so onStop's cancel stops it between items. It returns whether any record changed,
	 * and onPostExecute then refreshes the list on the main thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio63187 activity;

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			if (playlist != null && activity.cacheService != null) {

				// Both network checks are read once per run, so a change during the loop is seen
				// only on the next run.
				final boolean wifiCacheEnabled = NetworkState.isMediaAvailable();

				final boolean wifiQueueEnabled = NetworkState.isConnected();

				if (audioService != null) {
					boolean playingCurrent = playlist
							.isSameAs(audioService
									.getPlaylist());

					// currentTrack matters only while the service plays this playlist; every later
					// use of isCurrentTrack is paired with playingCurrent.
					AudioItem currentTrack =
							playingCurrent ? audioService.getCurrentItem() : AudioItem.empty();

					int n = playlist.size();

					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							boolean isCurrentTrack = item.isSameTrack(currentTrack);

							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

								// A record marked cached stays so only while caching is allowed
								// and its file still exists under getItemPath; otherwise it is
								// marked not cached.
								if (cacheItem.cached) {
									boolean cacheEnabled = wifiCacheEnabled;
									if (cacheEnabled) {
										boolean exists = activity.cacheService != null &&
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 &&
												new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();

										cacheEnabled = exists;
									}

									if (!cacheEnabled) {
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else {
									// A DOWNLOADED record not marked cached becomes cached when
									// caching is allowed and its file exists; otherwise it is
									// reset to NONE. In both cases the list needs a refresh.
									if (cacheItem.state == CacheState.DOWNLOADED) {
										boolean cacheEnabled = wifiCacheEnabled;

										if (cacheEnabled) {
											boolean exists = activity.cacheService != null &&
													cacheItem.fileName != null &&
													cacheItem.fileName.length() > 0 &&
													new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();

											cacheEnabled = exists;
										}

										if (cacheEnabled) {
											activity.cacheService.setItemFlag(uri, true);
										}
										else {
											activity.cacheService.setItemStatus(uri, CacheState.NONE);
										}
										changed = true;
									}
								}

								CacheState state = cacheItem.state;

								// A queued record is queued again when connected, but only for
								// downloadable tracks that aren't live streams. Because of the
								// else, the stale-playing check below runs only when this
								// condition is false.
								if (wifiQueueEnabled &&
										state == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										activity.cacheService.queueDownload(item.uri);
									}
								}
								else if (state == CacheState.PLAYING ||
										state == CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on any item other than the
									// current track of this playlist is stale and becomes STOPPED.
									if (!playingCurrent || !isCurrentTrack) {
										activity.cacheService.setItemStatus(uri, CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track gets STREAMING, PLAYING or PAUSED from the service
							// even without an existing cache record. A stopped service leaves its
							// status as it is.
							if (playingCurrent && isCurrentTrack) {
								if (audioService.isPlaying()) {
									if (audioService
											.isStreaming()) {

										activity.cacheService.setItemStatus(
												uri,
												CacheState.STREAMING
										);

										changed = true;
									}
									else {
										activity.cacheService.setItemStatus(
												uri,
												CacheState.PLAYING
										);
										changed = true;
									}
								}
								else if (audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri,
											CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}

				}
				else {
					// Without a service, only the cached and downloaded checks run; playing states
					// are not touched.
					int n = playlist.size();

					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

								if (cacheItem.cached) {
									boolean cacheEnabled = wifiCacheEnabled;
									if (cacheEnabled) {
										boolean exists = activity.cacheService != null &&
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 &&
												new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
										cacheEnabled = exists;
									}

									if (!cacheEnabled) {
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else {
									if (cacheItem.state == CacheState.DOWNLOADED) {
										boolean cacheEnabled = wifiCacheEnabled;
										if (cacheEnabled) {
											boolean exists = activity.cacheService != null &&
													cacheItem.fileName != null &&
													cacheItem.fileName.length() > 0 &&
													new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
											cacheEnabled = exists;
										}

										if (cacheEnabled) {
											activity.cacheService.setItemFlag(uri, true);
										}
										else {
											activity.cacheService.setItemStatus(uri, CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else {
				AudioCacheService ccs = null;
				if (playlist != null) {
					ccs = activity.cacheService;
				}
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// recyclerView is read from the activity at this point, after the background work has
			// finished.
			Boolean changed = (Boolean) result;

			if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * One Toast instance is reused, so repeated toggles change the text of the same toast. Null or
	 * empty messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private Toast toast = null;

	/**
	 * The iconColor parameter shadows the field, which is written as this.iconColor. -1 asks for
	 * the toolbar theme's text colour as the accent; with no toolbar theme the accent stays as it
	 * was. The indicators get a secondary text colour derived from the theme and the accent, or
	 * the accent itself when there is no theme. The play, pause, previous and next buttons, the
	 * title and both times get the accent.
	 */
	private void applyToolbarColors(int iconColor) {
		if (iconColor == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);

			if (themeResId != 0) {
				iconColor = ThemeUtils.getTextColor(ThemeUtils
						.createThemedContext(this, themeResId));

				accentColor = iconColor;
			}
		}
		else {
			accentColor = iconColor;
		}

		this.iconColor = accentColor;

		int themeResId = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);

		if (themeResId != 0) {
			this.iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(
					this, themeResId), accentColor);
		}

		ImageView imgPlay = (ImageView) findViewById(R.id.play);
		if (imgPlay != null) {
			imgPlay.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView imgPause = (ImageView) findViewById(R.id.pause);
		if (imgPause != null) {
			imgPause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}

		ImageView imgPrev = (ImageView) findViewById(R.id.prev);
		if (imgPrev != null) {
			imgPrev.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView imgNext = (ImageView) findViewById(R.id.next);
		if (imgNext != null) {
			imgNext.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView imgShuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imgShuffleIndicator != null) {
			imgShuffleIndicator.setColorFilter(this.iconColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView imgRepeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (imgRepeatIndicator != null) {
			imgRepeatIndicator.setColorFilter(this.iconColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}

	/**
	 * which is a playlist index and type is a RingtoneManager type. Storage, a playlist, a valid
	 * item, a non-live track and, for ringtones, a telephony radio are checked in turn, and each
	 * failure gives a long toast. Only then is SetRingtoneService started with the item, the
	 * playlist folder and the type. Its outcome broadcasts reach SetRingtoneReceiver.
	 */
	private void setAudioAs(final int which, final int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(which)) {
					item = playlist.getItem(which);
				}

				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,	getSoundTypeName(type)),
								Toast.LENGTH_LONG
						).show();
					}
					else {
						if (!isPhoneSupported() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast
									.makeText(this,
											R.string.unable_to_set_ringtone_on_wifi,
											Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
							.show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG)
						.show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}

	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio63187_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The class names come from the activity_000_classes array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Updates the progress once a second while the service plays. It stops by itself when playback
	 * stops, when onStop nulls seekBar, or when onDestroy nulls audioService.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar == null) {
				return;
			}

			int currentPosition = audioService.getCurrentPosition();

			String currentTime = "0:00";

			if (currentPosition != -1) {
				seekBar.setProgress(currentPosition);
				currentTime = TimeFormatter.format(currentPosition);
			}
			else {
				seekBar.setProgress(currentPosition);
				currentTime = "0:00";
			}

			setCurrentTimeText(currentTime);

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	/**
	 * TitleBlinker runs this toggle. It is started when the service pauses this playlist and
	 * stopped by stopBlink and onDestroy.
	 */
	private TitleBlinker blinkHelper = new TitleBlinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * The pause button shows only while the service plays this playlist, and in every other case
	 * the play button shows. When both buttons exist, exactly one of them is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlayingCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlayingCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null URL returns false, so a live stream with no URI is treated like lastBadUrl: the info
	 * dialog shows without a fetch.
	 */
	private boolean differsFromLastBad(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Parks the request the same way setSoundWithPermissionCheck does, then offers the system
	 * write-settings screen for this package. The result returns to onActivityResult under
	 * REQUEST_WRITE_SETTINGS, which resumes the parked request. Refusing or cancelling clears it.
	 */
	private void showWriteSettingsDialog(final int requestCode, int trackIndex) {
		pendingPermRequest = requestCode;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri
										.parse("package:com.mivorio.dev452380.app468571"));
								startActivityForResult(intent,
										REQUEST_WRITE_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermRequest = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The screen's result code isn't used; canWriteSettings is asked again instead. If access is
	 * now granted and a request is parked, it continues into the storage-permission check. If not,
	 * the request is dropped. Other request codes only reach super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingPermRequest != -1 && pendingTrackIndex != -1) {
						setSoundWithPermissionCheck(pendingPermRequest,
								pendingTrackIndex);
					}
				}
				else {
					pendingPermRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Play hands this playlist to the service and plays its current index, or 0 without a
	 * playlist; nothing is sent before the service is bound. Previous and next go to the service
	 * only while it plays this playlist; otherwise they move the local current index and refresh
	 * the list. The shuffle indicator toggles its mode. The repeat indicator cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) return;

		int id = v.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;

				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());

				int which = playlist != null ? playlist.getCurrentIndex() : 0;

				intent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", which);
				intent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);

				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass()));
			}
			else {
				if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(),
						null, this, audioService.getClass()));
			}
			else {
				if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			ShuffleMode mode = getShuffleMode();

			if (mode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) return;

		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry encodes its action in the group id and the playlist index in the item id, and
	 * onContextItemSelected reads both back. The info entry needs a non-null item, and the
	 * ringtone entry needs a telephony radio.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					contextMenu.setHeaderTitle(item.title);
					contextMenu.add(
							6, index, Menu.NONE,
							R.string.audio_context_menu_track_info);
				}
				else {
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneMenuEnabled && isPhoneSupported()) {
					contextMenu.add(
							1, index, Menu.NONE,
							R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled) {
					contextMenu.add(
							2, index, Menu.NONE,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					contextMenu.add(
							3, index, Menu.NONE,
							R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
					contextMenu.add(
							4, index, Menu.NONE,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Each flag gates both adding a context entry and handling it. shareActionEnabled decides
	 * whether the share action stays in the options menu.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * getItemId is the playlist index and getGroupId the action. An id of -1 and any unknown group
	 * go to super; every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		AudioItem audioItem = null;

		int category = item.getGroupId();

		switch (category) {
			// The info entry only parks the item and shows the progress dialog; onPrepareDialog
			// starts the actual fetch.
			case 6:
				if (playlist != null) {
					audioItem = playlist.getItem(id);

					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(DIALOG_FETCH_ID3);
					}
				}
				break;
			// Two stages. Without write-settings access the user is sent to the settings screen
			// first, and onActivityResult resumes from there. With access, the storage permission
			// is checked next. The same path serves groups 2 and 3.
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermissionCheck(REQUEST_SET_RINGTONE, id);
					}
					else {
						showWriteSettingsDialog(REQUEST_SET_RINGTONE, id);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermissionCheck(2, id);
					}
					else {
						showWriteSettingsDialog(2, id);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermissionCheck(3, id);
					}
					else {
						showWriteSettingsDialog(3, id);
					}
				}
				break;
			// Uses the same text as describeTrack, falling back to the listening_to string with
			// the app name when the item yields nothing.
			case 4:
				if (shareMenuEnabled) {
					int resId = 0;
					if (playlist != null) {
						audioItem = playlist.getItem(id);
						if (audioItem != null) {
							String description = describeTrack(audioItem);

							if (description.length() == 0) {
								description = getString(
										R.string.listening_to,
										AppNameResolver.getAppName(this, themeColor));
							}

							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, description);
							startActivity(intent);
						}
						else {
							resId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
						}
					}
					else {
						resId = R.string.error_no_playlist;
						Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
					}
				}
				break;
			// Download, then play. The play intent carries the index, the playlist id, the manager
			// prefix, the title and a PendingIntent for reloading the playlist, and is itself
			// wrapped in a PendingIntent. Fresh codes from RequestCodes.next keep an earlier
			// PendingIntent with an equal intent from being returned with its old extras. The
			// request goes to the bound cache service, or in a DOWNLOAD intent with autoplay
			// extras when it isn't bound.
			case 11:
				if (playlist != null) {
					audioItem = playlist.getItem(id);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
						int autoReq = RequestCodes.next();

						Playlist playlist = this.playlist;
						String title = audioItem.title;

						Intent intent = new Intent(
								"com.mivorio.dev452380.app468571.audio.action.PLAY",
								null,
								this,
								AudioService.class
						);

						intent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", id);
						intent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);

						if (playlist != null) {
							intent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_ID", playlist.id);
						}

						intent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_MANAGER_PREFIX",
								Audio63187_PlaylistManager.getPrefix());

						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.mivorio.dev452380.app468571.extra.TITLE", title);
						}

						Intent loadIntent = Audio63187_PlaylistManager.buildLoadIntent(
								this,
								"Audio63187_playlist.json");
						intent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent pi = PendingIntent.getService(
								this,
								autoReq,
								intent,
								0);

						if (pi != null) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri,
										false, true, pi);
							}
							else {
								Intent service = new Intent(
										"com.mivorio.dev452380.app468571.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);
								service.putExtra(
										"com.mivorio.dev452380.app468571.extra.FROM_URI",
										audioItem.uri
								);
								service.putExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY", true);
								service.putExtra(
										"com.mivorio.dev452380.app468571.extra.AUTOPLAY_INTENT", pi);
								startService(service);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG)
									.show();
						}
					}
				}
				break;
			// Download only, with autoplay off. The track is queued on the bound cache service, or
			// sent as a DOWNLOAD intent when the service isn't bound.
			case 12:
				if (playlist != null) {
					audioItem = playlist.getItem(id);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
						if (cacheService == null) {
							Intent intent = new Intent(
									"com.mivorio.dev452380.app468571.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class
							);
							intent.putExtra(
									"com.mivorio.dev452380.app468571.extra.FROM_URI",
									audioItem.uri
							);
							intent.putExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY", false);
							startService(intent);
						}
						else {
							cacheService.queueDownload(audioItem.uri);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if (playlist != null && cacheService != null) {
					audioItem = playlist.getItem(id);

					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrackAt(id);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause here, and stop in the next group, act only on the track the service is
			// currently playing from this playlist.
			case 16:
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(
							audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			// For the current track, the service seeks to 0. For that track, or for any other
			// track while the cache is bound, the cache item's value is set to 0 and the list is
			// refreshed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean needsNotifyDataSetChanged = false;

					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setItemValue(playlist.getUri(id), 0);
						}
						needsNotifyDataSetChanged = true;
					}
					else if (cacheService != null) {
						cacheService.setItemValue(playlist.getUri(id), 0);
						needsNotifyDataSetChanged = true;
					}

					if (needsNotifyDataSetChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Delete goes to the bound cache service, or as a DELETE intent when the service isn't
			// bound.
			case 19:
				if (playlist != null) {
					audioItem = playlist.getItem(id);

					if (audioItem != null) {
						if (cacheService == null) {
							Intent intent = new Intent(
									"com.mivorio.dev452380.app468571.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class
							);
							intent.putExtra(
									"com.mivorio.dev452380.app468571.extra.FROM_URI",
									audioItem.uri
							);

							startService(intent);
						}
						else {
							cacheService.deleteItem(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Builds the controls and the list, restores the dialog and status state, then starts
	 * obtaining the playlist. recyclerView is used without a null check, so the layout must
	 * contain it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio63187_activity_title);

		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);

		if (controlStub != null) {
			// With NO_ID as the inflated id, the inflated view keeps the id its layout gives it.
			controlStub.setLayoutResource(R.layout.music_controls);
			controlStub.setInflatedId(View.NO_ID);
			View controlView = controlStub.inflate();
			if (controlView == null) controlStub.setVisibility(View.GONE);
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

		ImageButton prev = (ImageButton) findViewById(R.id.prev);

		if (prev != null) {
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton) findViewById(R.id.next);

		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppNameResolver.resolve(this);
		}

		boolean showInfoDialog = false;
		if (savedInstanceState != null) {
			showInfoDialog = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
			showingTrackInfo = showInfoDialog;

			lastBadUrl = savedInstanceState.getString(BUNDLE_LAST_BAD_URL);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_PENDING_INFO);
			if (pendingItem != null) {
				showInfoDialog = true;
			}

			trackInfoTitle = savedInstanceState.getString(BUNDLE_TITLE_TEXT);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_ALBUM_TEXT);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_ARTIST_TEXT);
			trackInfoYear = savedInstanceState.getString(BUNDLE_YEAR_TEXT);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_SHOUTCAST_TEXT);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_DESC_TEXT);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TI_SCROLL_Y, 0);

			// A restored status is put back into the title view at once.
			statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshAnimating = savedInstanceState.getBoolean(BUNDLE_AUTO_REFRESH);
			needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
		}

		final Intent intent = getIntent();
		if (intent != null) {

			// autoPlayTrack is taken from the intent only on a fresh start, so recreating the
			// activity doesn't play the track again.
			if (savedInstanceState == null) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}

			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is already loading, no second request is made. Otherwise an expandable
		// playlist is loaded with a one-day age, or with 0 while a track info dialog is showing or
		// pending, as after a rotation during a fetch. A fixed playlist is built directly from the
		// four resource arrays and shown.
		if (!Audio63187_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist
					.isExpandable(
							this,
							R.array.Audio63187_track_types,
							R.array.Audio63187_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				long ageCriteria = !showingTrackInfo && !showInfoDialog ? PLAYLIST_EXPAND_MIN_AGE_MILLISECS : 0L;

				loadPlaylist(ageCriteria);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

				builder.name = "Audio63187/playlist_17";

				Playlist.PlaylistBuilder resourceBuilder =
						builder.fromResources(
								this,
								R.array.Audio63187_track_files,
								R.array.Audio63187_track_titles,
								R.array.Audio63187_track_descriptions,
								R.array.Audio63187_track_types);

				resourceBuilder.type = PlaylistType.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();

				playlist = resourceBuilder.build();

				refreshList();
			}
		}
		else {
			// A load is already in progress. Expandability is worked out only on a fresh start,
			// since a restored bundle already holds it, and the animation resumes if the manager
			// is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist
						.isExpandable(
								this,
								R.array.Audio63187_track_types,
								R.array.Audio63187_track_files);

				needRefreshAction = playlistExpandable;
			}

			if (Audio63187_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys then control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		int lastRotationSetting = -1;

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			lastRotationSetting = display.getRotation();
		}

		lastRotation = lastRotationSetting;

		// -1 resolves the colours from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Managed dialogs are created once per id and reused until removeDialog. The inflated info
	 * view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
	 * children, and both OK and cancel clear showingTrackInfo. Cancelling the progress dialog
	 * stops the fetch and removes the dialog, but only when a task is running.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(
						R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										showingTrackInfo = false;
									}
								}).setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
			case DIALOG_FETCH_ID3:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_FETCH_ID3);
						}
					}
				});

				return dialog;
			default:
				break;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The share action is pinned to the bar. The refresh entry is kept only when needRefreshAction
	 * is set, and an animation requested earlier starts now. Otherwise the entry is removed and
	 * refreshItem nulled, so start and stop only update the flag.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			final MenuItem menuItem = menu.findItem(R.id.share);

			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	/**
	 * Cancels the fetch, drops the pending item, stops the blink and releases the service
	 * reference; onStop has already unbound.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;

		if (blinkHelper != null) {
			blinkHelper.stop();
		}

		audioService = null;

		super.onDestroy();
	}

	/**
	 * goto_current_track only shows a toast. Refresh saves the list position before expanding, so
	 * restoreListPosition returns there. Share prefers the service's now-playing text, skipping
	 * the no_track text, and appends a remote item's URI; without a loaded track it describes the
	 * local current item. The shuffle items leave handled false, so super is consulted as well.
	 * The repeat items act only when there is a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();

		RepeatMode mode = RepeatMode.OFF;

		switch (itemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				String description = "";

				if (audioService != null && audioService.isTrackLoaded()) {
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.isRemote()) {
						if (description.length() > 0) {
							description += " ";
						}

						description += currentItem.uri;
					}
				}
				else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						description = describeTrack(playlist.getCurrentItem());
					}
				}

				if (description.length() == 0) {
					description = getString(R.string.listening_to, AppNameResolver.getAppName(this, themeColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(intent);

				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					mode = RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					mode = RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					mode = RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position each time the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		configRetained = false;
	}

	/**
	 * Runs before each showing of a managed dialog. For track info, the artist, album, year,
	 * stream and description sections each show their heading, divider and text when the text is
	 * non-empty, and hide all three otherwise. An empty title shows track_has_no_title instead.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (title != null) {
					title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistDivider = trackInfoView
						.findViewById(R.id.artist_line);
				TextView artist = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumDivider = trackInfoView
						.findViewById(R.id.album_line);
				TextView album = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.VISIBLE);
					}
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.GONE);
					}
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
				View yearDivider = trackInfoView
						.findViewById(R.id.year_line);
				TextView year = (TextView) trackInfoView
						.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.GONE);
					}
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}

				View shoutCastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutCastDivider = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutCast = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutCastHeading != null) {
						shoutCastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutCastDivider != null) {
						shoutCastDivider.setVisibility(View.VISIBLE);
					}
					if (shoutCast != null) {
						shoutCast.setText(trackInfoShoutcast);
						shoutCast.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutCastHeading != null) {
						shoutCastHeading.setVisibility(View.GONE);
					}
					if (shoutCastDivider != null) {
						shoutCastDivider.setVisibility(View.GONE);
					}
					if (shoutCast != null) {
						shoutCast.setVisibility(View.GONE);
					}
				}

				View descHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descDivider = trackInfoView
						.findViewById(R.id.description_line);
				TextView desc = (TextView) trackInfoView
						.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descHeading != null) {
						descHeading.setVisibility(View.VISIBLE);
					}
					if (descDivider != null) {
						descDivider.setVisibility(View.VISIBLE);
					}
					if (desc != null) {
						desc.setText(trackInfoDescription);
						desc.setVisibility(View.VISIBLE);

						final ScrollView scroll = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);

						if (scroll != null) {
							// Posted to the scroll view, so the scroll happens after the new text
							// has been laid out.
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descHeading != null) {
						descHeading.setVisibility(View.GONE);
					}
					if (descDivider != null) {
						descDivider.setVisibility(View.GONE);
					}
					if (desc != null) {
						desc.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_FETCH_ID3) {
			if (pendingItem != null) {
				final AudioItem item = pendingItem;

				// For live streams the stream metadata is fetched, unless the URI equals
				// lastBadUrl; in that case the dialog shows at once with an empty result.
				if (item.trackType.isLiveStream()) {
					if (differsFromLastBad(item.uri)) {
						pendingItem = item;
						MetadataFetchTask.LoadCallback callback = new Audio63187TrackLoadCallback(this, item);

						MetadataFetchTask task = new MetadataFetchTask(callback);
						infoTask = task;
						task.execute(new String[]{item.uri});
					}
					else {
						showTrackInfoDialog(item, TrackMetadata.empty());
					}
				}
				else {
					pendingItem = item;

					final TrackInfoCallback callback = new Audio63187TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);

						infoTask = task;
						try {
							String uri = item.uri;
							// Assets live under the playlist folder when one is set: folder
							// "sounds" and URI "a.mp3" open "sounds/a.mp3". A null or empty folder
							// opens the URI as given.
							String folder = playlist != null ? playlist.folder : null;
							String assetFilename = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
						}
						catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Audio63187TrackInfoRunnable(this, item));
							}
						}
					}
					else {
						// A track that is neither a live stream nor an asset is read from its URI
						// by StreamInfoTask.
						StreamInfoTask task = new StreamInfoTask(callback);
						infoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else {
				// Prepared with nothing pending, as after a cancel, so the progress dialog is
				// removed, with a toast, on a later pass of the main loop.
				if (handler != null) {
					handler.post(new Audio63187TrackInfoFailedRunnable(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes, so the menu
	 * reflects changes made with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				ShuffleMode mode = getShuffleMode();

				int id = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(id);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = getRepeatMode();

				int id = R.id.repeat_mode_off;

				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem item = subMenu.findItem(id);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// An empty grantResults, as on an interrupted request, counts as denied. The parked track
		// index is the playlist index chosen in the context menu.
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingTrackIndex,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingTrackIndex,
							RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}

		// The parked values are cleared after every result, including codes handed to super.
		pendingPermRequest = -1;
		pendingTrackIndex = -1;
	}

	private int lastRotation = -1;

	/**
	 * Track index to play once the service and the playlist are ready; -1 means none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Applies only to expandable playlists. An EXPANDED status asks for a fresh expansion, and
	 * SAVED reloads the file with the one-day age; any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio63187_PlaylistManager
					.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_EXPAND_MIN_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live view only while the info dialog shows. Otherwise the
	 * key is absent and onCreate falls back to 0. A null pending item is left out, so onCreate
	 * reads null.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		AudioItem item = pendingItem;
		if (item != null) {
			outState.putParcelable(BUNDLE_PENDING_INFO, item);
		}

		outState.putString(BUNDLE_LAST_BAD_URL, lastBadUrl);
		outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				int y = scrollView.getScrollY();
				trackInfoScrollY = y;

				outState.putInt(BUNDLE_TI_SCROLL_Y, y);
			}
		}
		outState.putString(BUNDLE_TITLE_TEXT, trackInfoTitle);
		outState.putString(BUNDLE_ALBUM_TEXT, trackInfoAlbum);
		outState.putString(BUNDLE_ARTIST_TEXT, trackInfoArtist);
		outState.putString(BUNDLE_YEAR_TEXT, trackInfoYear);
		outState.putString(BUNDLE_SHOUTCAST_TEXT, trackInfoShoutcast);
		outState.putString(BUNDLE_DESC_TEXT, trackInfoDescription);
		outState.putBoolean(BUNDLE_AUTO_REFRESH, refreshAnimating);
		outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(BUNDLE_STATUS_TEXT, statusText);
	}

	/**
	 * AudioService is bound with the START action only when no binding exists or is pending; the
	 * cache service is bound on every start. Each receiver is registered only if it is null, and
	 * onStop nulls them, so each start registers each receiver once. updatePlaybackUi runs again
	 * from onServiceConnected once the binding completes.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev452380.app468571.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		cacheBinding = true;
		bindService(new Intent("com.mivorio.dev452380.app468571.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter audioSvcIntentFilter = new IntentFilter(
					"com.mivorio.dev452380.app468571.broadcast.STATE_CHANGED");
			audioSvcIntentFilter.addAction("com.mivorio.dev452380.app468571.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioSvcIntentFilter.addAction("com.mivorio.dev452380.app468571.broadcast.POSITION_CHANGED");
			audioSvcIntentFilter.addAction("com.mivorio.dev452380.app468571.broadcast.TRACK_CHANGED");
			audioSvcIntentFilter.addAction("com.mivorio.dev452380.app468571.broadcast.ERROR");
			audioSvcIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(
						audioServiceReceiver, audioSvcIntentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev452380.app468571.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter(
					"com.mivorio.dev452380.app468571.Audio63187.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter
					.addAction("com.mivorio.dev452380.app468571.Audio63187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter
					.addAction("com.mivorio.dev452380.app468571.Audio63187.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter
					.addAction("com.mivorio.dev452380.app468571.Audio63187.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.mivorio.dev452380.app468571.Audio63187.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistManagerFilter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * The playlist is saved unless the manager is busy, and the sync task is cancelled so its loop
	 * stops between items. Both bindings are undone when bound or still pending, and the receivers
	 * are unregistered. The cached title and seek bar views are dropped, which also ends
	 * progressUpdater's ticking.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio63187_PlaylistManager.isBusy(this)) {
				savePlaylist();
			}
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(
					audioServiceReceiver);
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

		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A toolbar colour of -1 leaves the controls background unchanged. The icon colour is passed
	 * on to applyToolbarColors, where -1 means resolve it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor1,
			int iconColor1) {
		if (toolbarColor1 != -1) {
			toolbarColor = toolbarColor1;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(iconColor1);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles AudioService broadcasts only while the service plays this playlist; every other
	 * broadcast is dropped at the top.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) return;

			if ("com.mivorio.dev452380.app468571.broadcast.STATE_CHANGED".equals(action)) {
				String serializedState = intent
						.getStringExtra("com.mivorio.dev452380.app468571.extra.STATE");
				int playerType = intent
						.getIntExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);

				// A missing state extra makes valueOf throw NullPointerException, and an unknown
				// name makes it throw IllegalArgumentException.
				PlaybackState state = PlaybackState
						.valueOf(serializedState);

				// Preparing shows the new title with the pause button and zeroed progress. Stopped
				// resets the progress and blanks a real title. Playing does a full refresh. Paused
				// shows the play button and starts the blink. The list is refreshed after any
				// state.
				switch (state) {
					case Preparing:
						if(audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgressDisplay();
						updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHelper != null) {
							blinkHelper.start();
						}
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev452380.app468571.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.mivorio.dev452380.app468571.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev452380.app468571.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.NOW_PLAYING_TEXT");

				// Empty text becomes no_track. While the service is stopped, a real title already
				// showing is blanked instead of replaced, in line with the Stopped handling above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}

				setTrackTitle(text);
			}
			else if ("com.mivorio.dev452380.app468571.broadcast.TRACK_CHANGED".equals(action)) {
			}

			else if ("com.mivorio.dev452380.app468571.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}

		/**
		 * Looks the seek bar up again if onStop dropped it, then zeroes it and the time text.
		 */
		private void resetProgressDisplay() {
			if (seekBar == null) {
				seekBar = (SeekBar) findViewById(R.id.seekbar);
			}

			if (seekBar != null) {
				seekBar.setProgress(0);
			}

			setCurrentTimeText("0:00");
		}

	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev452380.app468571.Audio63187.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// This is evaluated against the old playlist, before it is replaced. The service
				// gets the new list only if it had none or held this same playlist, so a service
				// playing something else keeps its list.
				boolean serviceHasPlaylist = audioService != null && (audioService.getPlaylist() ==
						null || audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				// The loaded list takes the saved shuffle and repeat modes, is merged with the
				// service's list, is shown, and is written back with savePlaylist.
				Playlist p = Audio63187_PlaylistManager.getLastPlaylist();

				if (p != null) {
					playlist = p;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeLoadedPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					if (serviceHasPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist()) {
						PlaybackState state = audioService.getPlaybackState();

						if (state == PlaybackState.Paused) {
							if (blinkHelper != null) {
								blinkHelper.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev452380.app468571.Audio63187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// There is no saved list to load, so the playlist is rebuilt from the resources.
				expandPlaylist();
			}
			else if ("com.mivorio.dev452380.app468571.Audio63187.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Handled like PLAYLIST_LOADED, but without saving, since the expand request
				// already asked for a save, and without refreshing the playback UI. The animation
				// stops even if no list came back.
				boolean serviceHasPlaylist = audioService != null && (audioService.getPlaylist() ==
						null || audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio63187_PlaylistManager.getLastPlaylist();

				if (p != null) {
					playlist = p;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeLoadedPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (serviceHasPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev452380.app468571.Audio63187.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			}
			else if ("com.mivorio.dev452380.app468571.Audio63187.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent
						.getStringExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.STATUS");

				if (status != null) {
					// Only ERROR_EXPANDING has an effect: it stops the refresh animation. A status
					// that isn't a PlaylistStatus name makes valueOf throw.
					PlaylistStatus errorStatus = PlaylistStatus
							.valueOf(status);

					switch (errorStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;

					}
				}
			}
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev452380.app468571.SetRingtoneService.ERROR".equals(action)) {

			}
		}

	}

}
