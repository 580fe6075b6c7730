/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, seek, previous, next,
 * shuffle and repeat controls, and drives playback through a bound AudioService. onStart binds the
 * player and cache services and registers local-broadcast receivers, and onStop unbinds and
 * unregisters them. The playlist is built directly from resource arrays or, when expandable,
 * loaded or expanded by Audio63168_PlaylistManager, whose broadcasts replace the shared playlist
 * field. CacheSyncTask reconciles cache entries with files on disk. The track context menu starts
 * ringtone, share, download, delete and track-info actions.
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

/**
 * Listens to its own control buttons through onClick, and to row taps and row context menus
 * through the two PlaylistAdapter callbacks, so every user action on the list or the control bar
 * lands in a method of this activity.
 */
public class Audio63168 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
	/**
	 * Runs off the UI thread and walks the playlist, correcting each cache entry's flag and state
	 * against connectivity and the file on disk, and, when the service plays this list, mirroring
	 * its state onto the current track. It returns whether any entry was changed, so onPostExecute
	 * redraws the list only then. The activity field must be set before execute(), as
	 * cacheConnection does.
	 */
	final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {

		/**
		 * Owning activity. Assigned by cacheConnection before execute() and read from the worker
		 * thread.
		 */
		Audio63168 activity;

		@Override
		protected final Boolean doInBackground(final Object[] params) {
			// Copied into locals once, so the whole pass works on the same playlist and service
			// even if the activity swaps its fields meanwhile.
			final Playlist playlist = activity.playlist;
			final AudioService audioService = activity.audioService;
			boolean changed = false;
			if ((playlist != null) && (activity.audioCacheService != null)) {
				// haveInternet decides whether cached or downloaded entries stay marked as cached;
				// haveWifi decides whether queued downloads are restarted.
				final boolean haveInternet = NetworkState.isMediaAvailable();
				final boolean haveWifi = NetworkState.isConnected();
				if (audioService != null) {
					// The service's current item is only meaningful when it plays this same
					// playlist; otherwise the empty item is compared, so no track counts as
					// current.
					final boolean currentIsPlaylist = playlist
							.isSameAs(audioService.getPlaylist());
					final AudioItem current = currentIsPlaylist ? audioService
							.getCurrentItem() : AudioItem.empty();
					final int numItems = playlist.size();
					// Checking isCancelled each step lets onStop's cancel(true) end a long pass
					// early.
					for (int i = 0; (i < numItems) && !isCancelled(); ++i) {
						final AudioItem t = playlist.getItem(i);
						if (t != null) {
							final String s = t.uri;
							final boolean isCurrent = t.isSameTrack(current);
							if (activity.audioCacheService.containsItem(s)) {
								final CacheItem item = activity.audioCacheService.getCacheItem(s);
								// A track flagged cached loses the flag when there is no network
								// or its file is gone. Example: cached is true but the file was
								// deleted, so setItemFlag(s, false) runs and changed becomes true.
								if (item.cached) {
									if (!(haveInternet && activity.cachedFileExists(item.fileName))) {
										activity.audioCacheService.setItemFlag(s, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (haveInternet && activity.cachedFileExists(item.fileName)) {
										activity.audioCacheService.setItemFlag(s, true);
									} else {
										activity.audioCacheService.setItemStatus(s,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState state = item.state;
								// With wifi, a QUEUED entry is handed back to the download queue,
								// but only for downloadable tracks that are not live streams.
								if (haveWifi && (state == CacheItem.CacheState.QUEUED)) {
									if (t.isDownloadable() && !t.trackType.isLiveStream()) {
										activity.audioCacheService.queueDownload(t.uri);
									}
								} else if (((state == CacheItem.CacheState.PLAYING)
										|| (state == CacheItem.CacheState.STREAMING))
										&& (!currentIsPlaylist || !isCurrent)) {
									activity.audioCacheService.setItemStatus(s,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped service leaves it
							// alone. This runs even when the cache holds no entry for the uri.
							if (currentIsPlaylist && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(s,
												CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(s,
												CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(s,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound AudioService only the cached-flag and DOWNLOADED checks run;
					// queued downloads and play states are left as they are.
					final int numItems = playlist.size();
					for (int i = 0; (i < numItems) && !isCancelled(); ++i) {
						final AudioItem t = playlist.getItem(i);
						if (t != null) {
							final String s = t.uri;
							if (activity.audioCacheService.containsItem(s)) {
								final CacheItem item = activity.audioCacheService.getCacheItem(s);
								if (item.cached) {
									if (!(haveInternet && activity.cachedFileExists(item.fileName))) {
										activity.audioCacheService.setItemFlag(s, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (haveInternet && activity.cachedFileExists(item.fileName)) {
										activity.audioCacheService.setItemFlag(s, true);
									} else {
										activity.audioCacheService.setItemStatus(s,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			// Also false when there is no playlist or no bound cache service, so nothing is
			// redrawn.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Boolean changed) {
			// A task cancelled in onStop must not touch the list, and the list view may not exist
			// yet.
			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter
					.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				"com.mivorio.dev452380.app468571.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Updates the control bar from player broadcasts. Every broadcast is ignored unless the
	 * service's playlist isSameAs this activity's, so playback of another list never changes this
	 * screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev452380.app468571.broadcast.STATE_CHANGED"
					.equals(action)) {
				final String stateValue = intent
						.getStringExtra("com.mivorio.dev452380.app468571.extra.STATE");
				intent.getIntExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
				// valueOf needs the STATE extra to hold the exact name of a PlaybackState
				// constant; an unknown name throws IllegalArgumentException and a missing extra
				// throws NullPointerException.
				final AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stateValue);
				switch (state) {
				case Playing:
					// updateMediaControls resets the seek bar range and starts the one-second
					// progress updater; the blink is stopped so the position text stays visible.
					updateMediaControls();
					updatePlayPauseButtons(true);
					resetTitleBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					// While paused the position text blinks to show that time is not advancing.
					if (titleBlinker != null) {
						titleBlinker.start();
					}
					break;
				case Stopped:
					// onStop clears seekBar, so it is looked up again before being reset.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					resetTitleBlink();
					// The title is blanked on stop, except when it already shows the no_track
					// text, which is kept.
					if ((statusText != null)
							&& (!statusText.equals(getString(
									R.string.no_track)))) {
						setTitleText("");
					}
					break;
				case Preparing:
					// Preparing shows the pause button at once and zeroes the position, before the
					// Playing broadcast arrives.
					if (audioService != null) {
						setTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					resetTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				default:
					break;
				}
				// Every state change redraws the rows so per-row play markers match the service;
				// recyclerView is set in onCreate and assumed non-null here.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter
					.notifyDataSetChanged();
				}
			} else {
				// The position extra is in the same units as the seek bar maximum, which
				// updateMediaControls takes from getDuration, so it can be applied directly.
				if ("com.mivorio.dev452380.app468571.broadcast.POSITION_CHANGED"
						.equals(action)) {
					if (seekBar != null) {
						final int position = intent
								.getIntExtra(
										"com.mivorio.dev452380.app468571.extra.SEEK_POSITION", 0);
						seekBar
						.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else {
					if ("com.mivorio.dev452380.app468571.broadcast.NOW_PLAYING_TEXT_CHANGED"
							.equals(action)) {
						String nowPlaying = intent
								.getStringExtra("com.mivorio.dev452380.app468571.extra.NOW_PLAYING_TEXT");
						// An empty or missing text shows no_track; a non-empty one is blanked
						// instead when the service is stopped and the title is not no_track, so a
						// stopped player does not keep showing stale text.
						if ((nowPlaying == null)
								|| (nowPlaying.length() == 0)) {
							nowPlaying = getString(R.string.no_track);
						} else {
							if ((audioService != null)
									&& (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
									&& (statusText != null)
									&& (!statusText.equals(getString(R.string.no_track)))) {
								nowPlaying = "";
							}
						}
						setTitleText(nowPlaying);
					} else {
						// TRACK_CHANGED needs no work here; only ERROR shows its message in the
						// title, and a null message leaves the title as it was.
						if (!"com.mivorio.dev452380.app468571.broadcast.TRACK_CHANGED"
								.equals(action)
								&& "com.mivorio.dev452380.app468571.broadcast.ERROR"
								.equals(action)) {
							final String message = intent
									.getStringExtra("com.mivorio.dev452380.app468571.extra.ERROR_MESSAGE");
							if (message != null) {
								setTitleText(message);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Receives the results of the LOAD, EXPAND and SAVE requests sent to
	 * Audio63168_PlaylistManager. Each successful result replaces the playlist field with the
	 * manager's static current playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev452380.app468571.Audio63168.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the playlist field is replaced: the service is given the loaded
				// list only if it had none or was on this same list, so playback of another
				// playlist is not taken over.
				final boolean refreshAudioService = (audioService != null)
						&& ((audioService.getPlaylist() == null)
								|| audioService.getPlaylist().isSameAs(playlist));
				// The stored user modes are applied to the loaded list, overriding whatever modes
				// the loaded list carried.
				final Playlist.RepeatMode newRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode newShuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio63168_PlaylistManager
						.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;
					// syncServicePlaylist carries the service's current track index over to the
					// new list before the rows are rebuilt from it.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list, now carrying the current modes, is written back through the
					// manager.
					savePlaylist();
					if (refreshAudioService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateMediaControls();
					// After a reload the pause blink is resumed if this list is paused in the
					// service.
					if ((audioService != null) && isPlayingThisPlaylist()
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			} else {
				if ("com.mivorio.dev452380.app468571.Audio63168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
						.equals(action)) {
					// No usable saved list, so the tracks are expanded from the resource arrays;
					// the result comes back as PLAYLIST_EXPANDED.
					expandPlaylist();
				} else {
					if ("com.mivorio.dev452380.app468571.Audio63168.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
							.equals(action)) {
						// Handled like PLAYLIST_LOADED, but without saving here, since
						// expandPlaylist asks the manager to save after expanding. The refresh
						// spinner stops even when no playlist came back.
						final boolean refreshAudioService = (audioService != null)
								&& ((audioService.getPlaylist() == null)
										|| audioService.getPlaylist().isSameAs(playlist));
						final Playlist.RepeatMode newRepeatMode = getRepeatMode();
						final Playlist.ShuffleMode newShuffleMode = getShuffleMode();
						final Playlist loadedPlaylist = Audio63168_PlaylistManager
								.getCurrentPlaylist();
						if (loadedPlaylist != null) {
							playlist = loadedPlaylist;
							playlist.repeatMode = newRepeatMode;
							playlist.shuffleMode = newShuffleMode;
							syncServicePlaylist(playlist);
							refreshPlaylistView();
							updateShuffleIndicator(getShuffleMode());
							updateRepeatIndicator(getRepeatMode());
							if (refreshAudioService) {
								audioService.setPlaylist(playlist);
								audioService.retryCount = 0;
							}
						}
						stopRefreshAnimation();
					} else {
						// Only ERROR is acted on, and only ERROR_EXPANDING changes anything. The
						// STATUS extra must name a PlaylistStatus constant or valueOf throws.
						if (!"com.mivorio.dev452380.app468571.Audio63168.PlaylistManager.broadcast.PLAYLIST_SAVED"
								.equals(action)
								&& "com.mivorio.dev452380.app468571.Audio63168.PlaylistManager.broadcast.ERROR"
								.equals(action)) {
							final String statusValue = intent
									.getStringExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.STATUS");
							if (statusValue != null) {
								final PlaylistStatus status = PlaylistStatus
										.valueOf(statusValue);
								switch (status) {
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
			}
		}
	}

	public class AudioCacheServiceReceiver extends
	BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}


	/**
	 * The trackInfo fields hold what the track-info dialog (id 2) shows. onSaveInstanceState
	 * stores them and onCreate restores them, so the dialog survives a configuration change.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	private String statusText;
	/**
	 * Track whose information is being fetched while progress dialog 3 is up; non-null means a
	 * fetch is pending, and it is saved under "GettingTrackInfo" so onCreate knows a dialog is
	 * being restored.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running fetch; cancelled when progress dialog 3 is cancelled and in onDestroy.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Location of the last live stream whose metadata fetch returned null. isNewUrl refuses that
	 * same location until another one fails. It is saved under "LastBad7Html".
	 */
	volatile String lastBadUrl;
	private static boolean sFirstRun = true;
	private static MivorioActivity.ActivityHelper sThemeHelper = new MivorioActivity.ActivityHelper();
	/**
	 * True when the resource arrays describe tracks that Playlist.isExpandable reports as needing
	 * expansion by the manager; set in onCreate and saved across restarts.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, onServiceConnected and refreshPlaylistView start track 0; both clear it after
	 * use, and onCreate clears it at startup.
	 */
	private boolean refreshPending;
	private boolean retainingConfig;
	/**
	 * -1 means not yet resolved; onCreate resolves it through AppNameResolver.
	 */
	int themeColor = -1;
	/**
	 * Ringtone type code (1 ringtone, 2 notification, 3 alarm) waiting for a permission, with its
	 * row in pendingTrackIndex; -1 means none. The code is also used as the permission request
	 * code.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when a refresh spinner is requested before the menu exists; onCreateOptionsMenu starts
	 * the spinner once the refresh item is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu item is kept; true only for expandable lists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is open; onPrepareDialog fills the dialog only then, and
	 * its OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private PendingLoader cacheLoader;
	/**
	 * onStop unbinds the cache service if either flag is set, so a bind still in progress is also
	 * released.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView positionText;
	private TextView durationText;
	private TextView titleText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	private CacheSyncTask cacheTask;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private int toolbarColor;
	/**
	 * bindRequested stops onStart from binding again between bindService and onServiceConnected;
	 * serviceBound tells playTrackAt whether it must bind.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each flag controls whether the matching entry appears in the track context menu and whether
	 * its selection is acted on.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private AudioCacheService audioCacheService;
	/**
	 * When true the share action is shown in the action bar; otherwise it is removed from the
	 * menu.
	 */
	private boolean shareInActionBar = true;
	/**
	 * Toggles the position text's visibility on each tick while playback is paused.
	 */
	private TitleBlinker titleBlinker;
	private boolean titleBlinkVisible = false;
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
	 * once, by onServiceConnected or refreshPlaylistView.
	 */
	private int autoPlayTrack = -1;

	public Audio63168() {
		// The blinker is built in the constructor because its runnable reads this instance's
		// fields; each tick flips the position text between visible and invisible, and does
		// nothing until that view has been looked up.
		titleBlinker = new TitleBlinker(
				new Runnable() {
					@Override
					public final void run() {
						if (positionText != null) {
							positionText
							.setVisibility(titleBlinkVisible ? View.VISIBLE
									: View.INVISIBLE);
							titleBlinkVisible = !titleBlinkVisible;
						}
					}
				});
	}

	private static String getEventName() {
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
		if (playlist == null) {
			return;
		}
		if (playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			// The track-info entry is offered only for a real item; otherwise the header falls
			// back to the generic menu title.
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(
						6,
						position,
						0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only on devices with telephony, as judged by isPhoneDevice.
			if (ringtoneMenuEnabled && isPhoneDevice()) {
				menu.add(1,
						position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2,
						position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3,
						position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4,
						position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Formats the share text as the title followed by a parenthesised list of the non-empty
	 * artist, album and year fields. Example: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)"; a remote track then gets " " and its uri appended.
	 */
	private String buildNowPlayingText(
			final AudioItem item) {
		String nowPlaying = null;
		if (item != null) {
			if ((item.title != null) && (item.title.length() > 0)) {
				nowPlaying = item.title;
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = (artist != null)
						&& (artist.length() > 0);
				final boolean hasAlbum = (album != null)
						&& (album.length() > 0);
				final boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying = nowPlaying + " (";
					if (hasArtist) {
						nowPlaying = nowPlaying + artist;
						if (hasAlbum) {
							nowPlaying = nowPlaying + ", "
									+ album;
						}
						if (hasYear) {
							nowPlaying = nowPlaying + ", "
									+ year;
						}
					} else {
						if (hasAlbum) {
							nowPlaying = nowPlaying + album;
							if (hasYear) {
								nowPlaying = nowPlaying
										+ ", " + year;
							}
						} else {
							if (hasYear) {
								nowPlaying = nowPlaying
										+ year;
							}
						}
					}
					nowPlaying = nowPlaying + ")";
				}
				if (item.isRemote()) {
					// The title is non-empty in this branch, so the separating space is always
					// added before the uri.
					if (nowPlaying.length() > 0) {
						nowPlaying = nowPlaying + " ";
					}
					nowPlaying = nowPlaying + item.uri;
				}
			} else {
				// Without a title the uri alone is used, for remote and local tracks alike.
				if ((item.uri != null) && (item.uri.length() > 0)) {
					nowPlaying = item.uri;
				}
			}
		}
		if (nowPlaying == null) {
			nowPlaying = "";
		}
		// A non-empty result is wrapped in the listening_to string; with nothing to show it is
		// empty.
		return nowPlaying.length() > 0 ? getString(R.string.listening_to,
				nowPlaying) : "";
	}

	/**
	 * Called by the metadata callbacks when a fetch ends. The pending fields are cleared at once
	 * so a state save no longer restores the progress dialog, and the dialog work is posted to the
	 * main-thread handler.
	 */
	void showTrackInfoDialog(final AudioItem item,
			final TrackMetadata result) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed, not just dismissed, so the next
					// showDialog(3) builds a fresh one and onPrepareDialog starts a new fetch.
					removeDialog(3);
					// A null result, or the TrackMetadata.empty() instance (compared by identity),
					// yields only the title and description. Artist, album and year are always
					// blank here, so those rows stay hidden.
					if ((result != null) && (result != TrackMetadata.empty())) {
						final String lineSep = System.getProperty("line.separator");
						// A stream's current song goes under the item title after a blank line,
						// e.g. "Station", two separators, then "Song".
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title
									+ lineSep
									+ lineSep + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						// Any non-zero streamStatus counts as online.
						final String status = result.streamStatus != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline);
						final String currentListeners = getString(
								R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners);
						final String maxListeners = getString(
								R.string.metadata_max_listeners,
								result.maxListeners);
						final String peakListeners = getString(
								R.string.metadata_peak_listeners,
								result.peakListeners);
						final String bitrate = getString(
								R.string.metadata_bitrate,
								result.bitrate);
						// Five lines in the order status, current listeners, peak listeners,
						// maximum listeners and bitrate.
						trackInfoShoutcast = status
								+ lineSep
								+ currentListeners
								+ lineSep
								+ peakListeners
								+ lineSep
								+ maxListeners
								+ lineSep + bitrate;
						trackInfoDescription = item.description;
					} else {
						trackInfoTitle = item.title;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
					}
					// The new dialog opens scrolled to the top, and showingTrackInfo lets
					// onPrepareDialog fill it.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(item.uri);
				}
			});
		}
	}

	// Steps of the track-info callbacks Audio63168TrackInfoCallback and
	// Audio63168TrackInfoRunnable: end the pending request, then reset the scroll offset so the
	// new dialog opens at the top.
	static void stopTrackInfoLoading(final Audio63168 activity) {
		// Clearing both fields ends the pending request, so onSaveInstanceState stops saving
		// "GettingTrackInfo".
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
	}

	static void resetTrackInfoScroll(final Audio63168 activity) {
		// Makes the next dialog open at the top.
		activity.trackInfoScrollY = 0;
	}

	@Override
	public void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// Request 50 is the system write-settings screen opened by requestWriteSettingsPermission.
		// If the permission is now granted and a ringtone request is pending, it moves on to the
		// storage-permission step; otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingPermissionCode != -1)
						&& (pendingTrackIndex != -1)) {
					setRingtoneAfterPermission(pendingPermissionCode,
							pendingTrackIndex);
				}
			} else {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Second permission step for setting a ringtone: needs WRITE_EXTERNAL_STORAGE. The type code
	 * 1, 2 or 3 maps to a RingtoneManager type and doubles as the permission request code, so
	 * onRequestPermissionsResult knows which type to set. The pending fields stay set while a
	 * request is in flight and are cleared after a direct success.
	 */
	private void setRingtoneAfterPermission(int ringtoneType,
			int trackIndex) {
		pendingPermissionCode = ringtoneType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch (ringtoneType) {
			case 1:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// Cleared only on the granted path; when a request is made, onRequestPermissionsResult
			// or the dialog handlers clear them.
			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		} else {
			// When the system asks for an explanation, a confirm dialog comes first; OK requests
			// the permission with the pending code, and any other answer drops the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio63168.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionCode = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingPermissionCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						ringtoneType);
			}
		}
	}

	@Override
	public final void onItemClick(
			final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION for a row being removed, are
		// ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		final String event = getEventName();
		final String page = getActivityTitleForAnalytics();

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View v) {
		if (v == null) {
			return;
		}
		final int id = v.getId();
		if (id == R.id.play) {
			// Play hands this playlist to the service and starts at the playlist's current index,
			// or at 0 when there is no playlist; player type 0 is always sent.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				final Intent playIntent = new Intent(
						audioService.getPlayAction(), null, Audio63168.this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE",
						0);
				startService(playIntent);
				final String event = getEventName();
				final String page = getActivityTitleForAnalytics();

			}
		} else {
			if (id == R.id.pause) {
				if (audioService != null) {
					final Intent pauseIntent = new Intent(
							audioService.getPauseAction(), null, Audio63168.this,
							audioService.getClass());
					startService(pauseIntent);
				}
			} else {
				if (id == R.id.stop) {
					if (audioService != null) {
						final Intent stopIntent = new Intent(
								audioService.getStopAction(), null,
								Audio63168.this, audioService.getClass());
						startService(stopIntent);
					}
				} else {
					if (id == R.id.prev) {
						// If the service plays this list it moves to the previous track itself;
						// otherwise only the local cursor moves and the rows are redrawn, so
						// nothing starts playing.
						if (isPlayingThisPlaylist()) {
							final Intent prevIntent = new Intent(
									audioService.getPreviousAction(), null, Audio63168.this,
									audioService.getClass());
							startService(prevIntent);
						} else {
							if (playlist != null) {
								playlist.previous();
								final RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter
									.notifyDataSetChanged();
								}
							} else {
								Toast.makeText(this,
										R.string.error_no_playlist,
										Toast.LENGTH_LONG).show();
							}
						}
					} else {
						if (id == R.id.next) {
							// Same split as previous: the service advances when it plays this
							// list, otherwise the local cursor advances with reason MANUAL.
							if (isPlayingThisPlaylist()) {
								final Intent nextIntent = new Intent(
										audioService.getNextAction(), null, Audio63168.this,
										audioService.getClass());
								startService(nextIntent);
							} else {
								if (playlist != null) {
									playlist
									.next(Playlist.AdvanceReason.MANUAL);
									final RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null) {
										adapter
										.notifyDataSetChanged();
									}
								} else {
									Toast.makeText(this,
											R.string.error_no_playlist,
											Toast.LENGTH_LONG).show();
								}
							}
						} else {
							if (id == R.id.indicator_shuffle) {
								final Playlist.ShuffleMode mode = getShuffleMode();
								// The shuffle button toggles between SEQUENTIAL and SHUFFLE and
								// toasts the new state.
								if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
									setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
											getString(R.string.audio_shuffle_is_on));
								} else {
									setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
											getString(R.string.audio_shuffle_is_off));
								}
							} else {
								if (id == R.id.indicator_repeat) {
									final Playlist.RepeatMode mode = getRepeatMode();
									// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back
									// to OFF.
									switch (mode) {
									case OFF:
										setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
												getString(R.string.repeating_current_song));
										break;
									case ONE_TRACK:
										setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
												getString(R.string.repeating_all_songs));
										break;
									case ALL_TRACKS:
										setRepeatMode(Playlist.RepeatMode.OFF,
												getString(R.string.repeat_is_off));
										break;
									default:
										break;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Starts playback of one row. The current index is set on the local list, but the track is
	 * read through the adapter, so the index must be valid for the adapter and recyclerView must
	 * exist. Without a service reference nothing is played.
	 */
	private void playTrackAt(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem track = adapter != null ? (AudioItem) adapter
				.getItem(index) : null;
				if (track != null) {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						final Intent playIntent = new Intent(
								audioService.getPlayAction(), null, Audio63168.this, audioService.getClass());
						playIntent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", index);
						startService(playIntent);
						// Cleared so the next setTitleText looks the title view up again.
						titleText = null;
						// If the binding was dropped, for example by onStop, the play intent is
						// also used to bind again; onServiceConnected then refreshes the controls.
						if (!serviceBound) {
							bindRequested = true;
							bindService(playIntent, playerConnection,
									Context.BIND_AUTO_CREATE);
						} else {
							updateMediaControls();
						}
					}
				}
	}

	/**
	 * The item id is the row position from onCreateTrackContextMenu; -1 goes straight to the
	 * superclass. Groups 1 to 4 and 6 come from this class's menu, and groups 11 to 19 act on the
	 * download cache and playback of the same row.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent = null;
		switch (item.getGroupId()) {
		case 6:
			// track info
			if (playlist != null) {
				final AudioItem track = playlist.getItem(itemId);
				if (track != null) {
					trackInfoItem = track;
					// Showing dialog 3 runs onPrepareDialog, which starts the fetch for
					// trackInfoItem.
					showDialog(3);
				}
			}
			break;

		case 1:
			if (ringtoneMenuEnabled) {
				// Ringtone types first need permission to write system settings (API 23 and up),
				// then storage permission in setRingtoneAfterPermission.
				if (canWriteSettings()) {
					setRingtoneAfterPermission(
							1,
							itemId);
				} else {
					requestWriteSettingsPermission(
							1,
							itemId);
				}
			}
			break;
		case 2:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					setRingtoneAfterPermission(2,
							itemId);
				} else {
					requestWriteSettingsPermission(
							2, itemId);
				}
			}
			break;
		case 3:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					setRingtoneAfterPermission(3,
							itemId);
				} else {
					requestWriteSettingsPermission(
							3, itemId);
				}
			}
			break;
		case 4:
			if (shareMenuEnabled) {
				if (playlist != null) {
					final AudioItem currentItem = playlist
							.getItem(itemId);
					if (currentItem != null) {
						// If the track yields no text, the share text names the app through
						// listening_to instead.
						String nowPlayingText = buildNowPlayingText(currentItem);
						if (nowPlayingText.length() == 0) {
							final String appName = AppNameResolver.getAppName(this,
									themeColor);
							nowPlayingText = getString(R.string.listening_to,
									appName);
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT,
								nowPlayingText);
					} else {
						Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}

			}
			break;
		case 11:
			// download the track and play it once it is cached
			if (playlist != null) {
				final AudioItem track = playlist.getItem(itemId);
				if ((track != null) && track.isDownloadable() && !track.trackType.isLiveStream()) {
					// Builds a PLAY intent for AudioService carrying the row, player type,
					// playlist id, manager prefix, title and a PendingIntent that reloads the
					// saved playlist, then wraps it in a PendingIntent for the cache service to
					// fire once the download finishes. RequestCodes.next gives each PendingIntent
					// its own request code so they are not reused for one another.
					final int startAutoplayRequestCode = RequestCodes
							.next();
					final Playlist currentPlaylist = playlist;
					final String currentTitle = track.title;
					intent = new Intent(
							"com.mivorio.dev452380.app468571.audio.action.PLAY", null, Audio63168.this,
							AudioService.class);
					intent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX",
							itemId);
					intent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE",
							0);
					if (currentPlaylist != null) {
						intent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					intent.putExtra(
							"com.mivorio.dev452380.app468571.extra.PLAYLIST_MANAGER_PREFIX",
							Audio63168_PlaylistManager
							.getActionPrefix());
					if ((currentTitle != null) && !currentTitle.isEmpty()) {
						intent.putExtra("com.mivorio.dev452380.app468571.extra.TITLE",
								currentTitle);
					}
					final Intent loadIntent = Audio63168_PlaylistManager
							.createLoadIntent(Audio63168.this, "Audio63168_playlist.json");
					intent.putExtra(
							"com.mivorio.dev452380.app468571.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(Audio63168.this,
									RequestCodes.next(), loadIntent, 0));
					final PendingIntent startAutoplayIntent = PendingIntent
							.getService(Audio63168.this,
									startAutoplayRequestCode, intent, 0);
					// The download goes through the bound cache service when available, otherwise
					// through a DOWNLOAD intent carrying the same autoplay PendingIntent.
					if (startAutoplayIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.download(
									track.uri,
									false, true, startAutoplayIntent);
						} else {
							intent = new Intent(
									"com.mivorio.dev452380.app468571.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev452380.app468571.extra.FROM_URI", track.uri);
							intent.putExtra(
									"com.mivorio.dev452380.app468571.extra.AUTOPLAY", true);
							intent.putExtra(
									"com.mivorio.dev452380.app468571.extra.AUTOPLAY_INTENT",
									startAutoplayIntent);
							startService(intent);
						}
						final String event = getEventName();
						final String page = getActivityTitleForAnalytics();

					} else {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			// download the track without playing it
			if (playlist != null) {
				AudioItem track = playlist.getItem(itemId);
				if ((track != null) && track.isDownloadable() && !track.trackType.isLiveStream()) {
					// Without a bound cache service the download is started by intent with
					// AUTOPLAY false; otherwise it joins the service's queue.
					if (audioCacheService == null) {
						intent = new Intent(
								"com.mivorio.dev452380.app468571.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"com.mivorio.dev452380.app468571.extra.FROM_URI", track.uri);
						intent.putExtra(
								"com.mivorio.dev452380.app468571.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						audioCacheService.queueDownload(track.uri);
					}
				}
			}
			break;
		case 13:
			// Cancelling needs the bound cache service; without it the selection does nothing.
			if ((playlist != null) && (audioCacheService != null)) {
				final AudioItem track = playlist.getItem(itemId);
				if (track != null) {
					audioCacheService.cancelDownload(track.uri);
				}
			}
			break;
		case 14:
		case 15:
			playTrackAt(itemId);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Pause and stop act only when this row is the current track of the list the service
			// is playing; otherwise nothing is sent.
			if ((audioService != null) && (playlist != null)
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId)) {
				audioService.retryCount = 0;
				audioService.setAutoResume(false);
				intent = new Intent(
						audioService.getPauseAction(), null, Audio63168.this,
						audioService.getClass());
				startService(intent);
			}
			break;
		case 17:
			if ((audioService != null) && (playlist != null)
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId)) {
				audioService.retryCount = 0;
				audioService.setAutoResume(false);
				intent = new Intent(
						audioService.getStopAction(), null, Audio63168.this,
						audioService.getClass());
				startService(intent);
			}
			break;
		case 18:
			if (audioService != null) {
				if (playlist != null) {
					boolean handled = false;
					// On the service's current track the player seeks to 0 and the cached value
					// for the uri is reset to 0; on any other track only that value is reset,
					// which needs the cache service. Rows are redrawn only when something changed.
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemValue(
									playlist.getUri(itemId), 0);
						}
						handled = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setItemValue(
									playlist.getUri(itemId),
									0);
							handled = true;
						}
					}
					if (handled) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter
							.notifyDataSetChanged();
						}
					}
				}
			}
			break;
		case 19:
			// delete the downloaded file
			if (playlist != null) {
				final AudioItem track = playlist.getItem(itemId);
				if (track != null) {
					// Deletion goes by intent when the cache service is unbound, otherwise through
					// the bound service.
					if (audioCacheService == null) {
						intent = new Intent(
								"com.mivorio.dev452380.app468571.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI",
								track.uri);
						startService(intent);
					} else {
						audioCacheService.deleteItem(track.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Every handled group reports the selection as consumed, even when its checks led to no
		// action.
		return true;
	}

	private boolean isNewUrl(final String url) {
		// True for any non-null url other than lastBadUrl; a null url gives false. Example: with
		// lastBadUrl "x", isNewUrl("x") is false, so onPrepareDialog shows empty metadata instead
		// of fetching again.
		if (url != null
				&& !url.equals(lastBadUrl)) {
			return true;
		}
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(final int defaultColor,
			final int primaryColor) {
		// -1 means no swatch colour, so the control bar keeps its background; the text and icon
		// colours are reapplied either way.
		if (defaultColor != -1) {
			toolbarColor = defaultColor;
			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(primaryColor);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio63168_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return sThemeHelper.isParentReachable(this,
				"material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager
				.getInstance(this);
		setToolbarTitle(R.string.Audio63168_activity_title);
		// The control bar is inflated from a ViewStub; an inflated id of -1 (View.NO_ID) lets the
		// inflated layout keep its own root id. If inflation yields nothing the stub is hidden.
		final ViewStub playerControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (playerControlsStub != null) {
			playerControlsStub.setLayoutResource(R.layout.music_controls);
			playerControlsStub.setInflatedId(-1);
			if (playerControlsStub.inflate() == null) {
				playerControlsStub.setVisibility(View.GONE);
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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// The layout must contain the recycler view; it is used without null checks here and in
		// many handlers.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = AppNameResolver.resolve(this);
		}

		// showingDialog is true when the track-info dialog was open or a fetch was pending;
		// loadPlaylist then gets a maximum age of 0 instead of 86400000 ms, which is 24 hours.
		boolean showingDialog = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			showingDialog = showingTrackInfo;
			lastBadUrl = savedInstanceState
					.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showingDialog = true;
			}
			trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState
					.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState
					.getString("StatusText");
			// The restored status text is written straight back into the title.
			if (statusText != null) {
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack is read only on a fresh start, so a rotation does not start the track
			// again.
			if (savedInstanceState == null) {
				autoPlayTrack = intent
						.getIntExtra("AutoPlayTrack", -1);
			}
			intent
			.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;

		// If the manager is idle, the list is either requested from it (expandable) or built here
		// from the resource arrays under the same name and id that expandPlaylist uses.
		if (!Audio63168_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist
					.isExpandable(
							this,
							R.array.Audio63168_track_types,
							R.array.Audio63168_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(showingDialog ? 0
						: 86400000L);
			} else {
				final Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(
						this);
				expander.name = "Audio63168/playlist_1";
				final Playlist.PlaylistBuilder tracks = expander
				.fromResources(this, R.array.Audio63168_track_files,
						R.array.Audio63168_track_titles,
						R.array.Audio63168_track_descriptions,
						R.array.Audio63168_track_types);
				tracks
				.type = Playlist.PlaylistType.AUTOMATIC;
				tracks
				.shuffleMode = getShuffleMode();
				tracks
				.repeatMode = getRepeatMode();
				tracks.id = getClass()
						.getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is busy no new request is made; its result arrives by broadcast
			// once onStart registers the receiver, and the spinner is shown if it is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio63168_track_types,
						R.array.Audio63168_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio63168_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adBanner = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adBanner);

		final WindowManager winMgr = (WindowManager) getSystemService(WINDOW_SERVICE);
		final Display display = winMgr.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the colours from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int dialogNum) {
		Dialog dialog = null;
		switch (dialogNum) {
		case 2:
			final LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory
					.inflate(R.layout.audio_track_info, null);
			final android.support.v7.app.AlertDialog.Builder aBuilder = new android.support.v7.app.AlertDialog.Builder(this);
			dialog = aBuilder
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialog,
								int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(
								DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case 3:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog
			.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				// Cancelling the progress dialog cancels the fetch and removes the dialog, so its
				// callback no longer applies and a later request builds a new dialog; with no task
				// running the cancel only dismisses.
				@Override
				public void onCancel(
						DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask
						.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(dialogNum);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned to the action bar with a share icon, or removed when
		// shareInActionBar is false.
		if (shareInActionBar) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable lists; if a refresh was requested before
		// the menu existed, its spinner starts now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		final LinearLayout adBanner = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adBanner);
	}

	@Override
	public void onDestroy() {
		// The fetch is cancelled and the blinker stopped so neither touches the activity after it
		// is destroyed.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		if (titleBlinker != null) {
			titleBlinker.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.share:
			String nowPlayingText = "";
			// With a loaded track the service's text is shared, even when the service plays
			// another list, with the uri appended for remote tracks; otherwise the local current
			// item is formatted.
			if ((audioService != null) && audioService.isTrackLoaded()) {
				final String title = audioService.getNowPlayingText();
				if ((title != null)
						&& (title.length() > 0)
						&& !title.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to,
							title);
				}
				final AudioItem track = audioService
						.getCurrentItem();
				if ((track != null) && track.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText = nowPlayingText + " ";
					}
					nowPlayingText = nowPlayingText + track.uri;
				}
			} else {
				if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					final AudioItem currentItem = playlist
							.getCurrentItem();
					nowPlayingText = buildNowPlayingText(currentItem);
				}
			}
			// Empty text falls back to listening_to with the app's name.
			if (nowPlayingText.length() == 0) {
				final String appName = AppNameResolver.getAppName(this,
						themeColor);
				nowPlayingText = getString(R.string.listening_to,
						appName);
			}
			final Intent shareIntent = new Intent(
					Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF,
						null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						null);
				handled = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				final Intent stopIntent = new Intent(
						audioService.getStopAction(), null, Audio63168.this,
						audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first because the expansion result rebuilds the list
			// and refreshPlaylistView restores it.
			saveListPosition();
			expandPlaylist();
			final String event = getEventName();
			final String page = getActivityTitleForAnalytics();

			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The first fully visible row is stored so refreshPlaylistView can scroll back to it.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// Each section of the track-info view (artist, album, year, stream, description) is
			// shown with its heading and divider only when its text is non-empty, and hidden
			// entirely otherwise.
			if (showingTrackInfo && (trackInfoView != null)) {
				String trackTitle = trackInfoTitle;
				// A null or empty title is replaced by the track_has_no_title text.
				if ((trackTitle == null) || (trackTitle.length() <= 0)) {
					trackTitle = getString(R.string.track_has_no_title);
				}
				View titleView = trackInfoView
						.findViewById(R.id.title_text);
				if (titleView != null) {
					((TextView) titleView).setText(trackTitle);
				}

				View heading = trackInfoView
						.findViewById(R.id.artist_heading);
				View divider = trackInfoView
						.findViewById(R.id.artist_line);
				View text = trackInfoView
						.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null)
						&& (trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						((TextView) text)
						.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView
						.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				text = trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null)
						&& (trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						((TextView) text)
						.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView
						.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				text = trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null)
						&& (trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						((TextView) text)
						.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView
						.findViewById(R.id.shoutcast_line);
				text = trackInfoView
						.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null)
						&& (trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						((TextView) text)
						.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView
						.findViewById(R.id.description_heading);
				divider = trackInfoView
						.findViewById(R.id.description_line);
				text = trackInfoView
						.findViewById(R.id.description_text);
				if ((trackInfoDescription != null)
						&& (trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						((TextView) text)
						.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// The scroll offset is applied in a post, after the view has been laid
						// out, so a restored dialog returns to where it was.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0,
											trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3:
			// Each time progress dialog 3 is prepared a new fetch starts: live streams use
			// MetadataFetchTask unless isNewUrl refuses the url, assets use AssetInfoTask on a
			// file descriptor, and other tracks use StreamInfoTask. A null trackInfoItem posts the
			// failure runnable instead.
			if (trackInfoItem != null) {
				final AudioItem trackInfoItem = this.trackInfoItem;
				if (trackInfoItem.trackType.isLiveStream()) {
					if (isNewUrl(trackInfoItem.uri)) {
						this.trackInfoItem = trackInfoItem;
						MetadataFetchTask hlTask = new MetadataFetchTask(
								new Audio63168TrackLoadCallback(this, trackInfoItem));
						trackInfoTask = hlTask;
						hlTask.execute(trackInfoItem.uri);
					} else {
						showTrackInfoDialog(trackInfoItem,
								TrackMetadata.empty());
					}
				} else {
					this.trackInfoItem = trackInfoItem;
					TrackInfoCallback callback = new Audio63168TrackInfoCallback(this, trackInfoItem);
					if (trackInfoItem.isAsset()) {
						final AssetInfoTask hlTask = new AssetInfoTask(
								callback);
						trackInfoTask = hlTask;
						try {
							String path = trackInfoItem.uri;
							String listAssetDir = playlist != null ? playlist.folder : null;
							// An asset path is prefixed with the playlist folder when set.
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3".
							if ((listAssetDir != null)
									&& !"".equals(listAssetDir)) {
								path = listAssetDir + "/" + path;
							}
							hlTask.execute(getAssets()
									.openFd(path));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							this.trackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio63168TrackInfoRunnable(this, trackInfoItem));
							}
						}
					} else {
						StreamInfoTask loadTask = new StreamInfoTask(
								callback);
						trackInfoTask = loadTask;
						loadTask
						.execute(trackInfoItem.uri);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Audio63168TrackInfoFailedRunnable(this));
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Checks the submenu entries matching the current shuffle and repeat modes.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			final SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				final Playlist.ShuffleMode mode = getShuffleMode();
				final int modeId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				final MenuItem current = submenu.findItem(modeId);
				if (current != null) {
					current.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			final SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				final Playlist.RepeatMode mode = getRepeatMode();
				int modeId = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					modeId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					modeId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				final MenuItem current = submenu.findItem(modeId);
				if (current != null) {
					current.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the ringtone type codes used by setRingtoneAfterPermission. A
		// denial does nothing, and the pending request is cleared after any result, including
		// codes passed to the superclass.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingTrackIndex,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingTrackIndex,
						RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are refreshed on return: status EXPANDED triggers a new expansion,
		// SAVED reloads the saved list with a 24-hour maximum age, and other statuses leave the
		// list alone.
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio63168_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle outState) {
		super.onRestoreInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		final AudioItem track = trackInfoItem;
		if (track != null) {
			outState.putParcelable("GettingTrackInfo", track);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read live from its scroll view, so only an open dialog
		// updates the saved value.
		if (showingTrackInfo && (trackInfoView != null)) {
			View view = trackInfoView
					.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// These keys must match the ones read back in onCreate.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// The player service is bound once per start, guarded by the two flags; onStop unbinds and
		// resets them.
		if ((!serviceBound) && !bindRequested) {
			bindRequested = true;
			final Intent intent = new Intent("com.mivorio.dev452380.app468571.audio.action.START", null, Audio63168.this, AudioService.class);
			intent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE",
					0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start; its connection runs the cache sync task each
		// time.
		cacheBindRequested = true;
		bindService(new Intent("com.mivorio.dev452380.app468571.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Receivers are registered only when their field is null; onStop unregisters them and
		// clears the fields, so each start registers exactly one of each.
		if (audioServiceReceiver == null) {
			final IntentFilter playerFilter = new IntentFilter(
					"com.mivorio.dev452380.app468571.broadcast.STATE_CHANGED");
			playerFilter.addAction("com.mivorio.dev452380.app468571.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerFilter.addAction("com.mivorio.dev452380.app468571.broadcast.POSITION_CHANGED");
			playerFilter.addAction("com.mivorio.dev452380.app468571.broadcast.TRACK_CHANGED");
			playerFilter.addAction("com.mivorio.dev452380.app468571.broadcast.ERROR");
			playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
						audioServiceReceiver, playerFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter(
					"com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev452380.app468571.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(
						setRingtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.mivorio.dev452380.app468571.Audio63168.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev452380.app468571.Audio63168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev452380.app468571.Audio63168.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev452380.app468571.Audio63168.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev452380.app468571.Audio63168.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver, filter);
			}
		}

		// Runs before any reconnection, so it reflects whatever service reference is still held or
		// disables the controls when there is none.
		updateMediaControls();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The list is saved on stop only for expandable lists, and only when the manager is not
		// already saving or expanding.
		if (playlistExpandable
				&& !Audio63168_PlaylistManager
				.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding also covers a bind that was requested but has not connected yet.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are cleared so they are looked up again after a restart.
		titleText = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void setCurrentTimeText(final String text) {
		// The view is looked up lazily and the call does nothing if the layout lacks it.
		if (positionText == null) {
			positionText = (TextView) findViewById(R.id.time_current);
		}
		if (positionText != null) {
			positionText.setText(text);
		}
	}

	private void setTitleText(final String text) {
		// statusText is stored even when the view is missing, so it is still saved and restored.
		statusText = text;
		if (titleText == null) {
			titleText = (TextView) findViewById(R.id.track_title);
		}
		if (titleText != null) {
			titleText.setText(text);
		}
	}

	private void setTotalTimeText(final String text) {
		if (durationText == null) {
			durationText = (TextView) findViewById(R.id.time_total);
		}
		if (durationText != null) {
			durationText.setText(text);
		}
	}

	private void resetTitleBlink() {
		// Stops the blink and leaves the position text visible; it does nothing if the position
		// text was never looked up.
		if ((titleBlinker != null) && (positionText != null)) {
			titleBlinker.stop();
			positionText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * On connect it takes the service from the binder, refreshes the controls, resumes the pause
	 * blink, and merges playlists: an empty service gets this list, while a service already on
	 * this same list lends its instance to the activity and adapter so both share one cursor and
	 * order. A pending auto-play track, or a refreshPending start of track 0, is then played.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateMediaControls();
			if ((audioService != null) && isPlayingThisPlaylist()
					&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					final Playlist audioServicePlaylist = audioService
							.getPlaylist();
					if ((audioServicePlaylist == null)
							|| (audioServicePlaylist.size() == 0)) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
					} else if (playlist.isSameAs(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
					// autoPlayTrack is consumed here only when both a playlist and a service
					// exist; otherwise refreshPlaylistView may consume it later.
					if (autoPlayTrack >= 0) {
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						refreshPending = false;
					} else if (refreshPending) {
						playTrackAt(0);
						refreshPending = false;
					}
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * On connect it switches the service to the shared "audio_cache.dat" file, then calls
	 * mergeAndDelete with this activity's "Audio63168_cache.dat", and only after that starts a new
	 * CacheSyncTask, so the sync sees the switched cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService
			.switchToCache("audio_cache.dat");
			audioCacheService
			.mergeAndDelete("Audio63168_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio63168.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// Clears the loader reference along with the bound flag.
			cacheLoader = null;
		}
	};

	/**
	 * Refreshes the seek bar and position text, then posts itself again after 1000 ms only while
	 * the service is playing; pausing, stopping or onStop clearing seekBar ends the chain.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getCurrentPosition();
					// A position of -1 means no position is known, so the text shows "0:00".
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	// Checks that the cached file for this name exists on disk.
	private boolean cachedFileExists(final String fileName) {
		// A null or empty name gives false, as does an unbound cache service; otherwise the path
		// comes from the cache service and is checked with File.exists.
		return (audioCacheService != null) && (fileName != null)
				&& (fileName.length() > 0)
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	// Brings the new playlist in line with the one the audio service is playing.
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// If the service's list is not equal to the current one but is the same playlist as the
		// new one, its current track is carried over: by index, or, when that index is -1 or no
		// longer holds the playing item, by finding the item, then its uri, in the new list.
		// Example: the service plays "b.mp3" and the new list holds it at row 2, so row 2 becomes
		// current.
		if ((audioService != null) && (newPlaylist != null)) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						// A service playing an unrelated playlist is left alone.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1)
							|| !AudioItem.areSame(servicePlaylist.getItem(index),
									audioService.getCurrentItem())) {
						final AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is recorded in the new list, which saveListPosition
				// later stores.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private void showToast(final String text) {
		// Null or empty text shows nothing. One Toast is reused, so a new message replaces the one
		// on screen instead of queueing behind it.
		if ((text == null) || (text.length() <= 0)) {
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

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * Applies a shuffle mode to the local and the service playlists, updates the indicator, stores
	 * the mode under "PLAYLIST_MODE" and shows the message when one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode,
			final String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// The local list is reshuffled on every switch to SHUFFLE. The service's list is
			// reshuffled only when its tracks differ from ours, or when there is no local list. A
			// separate copy of this same playlist is then taken over, so both keep one order.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService
					.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!audioServicePlaylist
							.hasSameOrder(playlist)) {
						audioServicePlaylist.shuffle();
						if (playlist.isSameAs(audioServicePlaylist)) {
							playlist = audioServicePlaylist;
							final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
									.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(audioServicePlaylist);
							}
						}
					}
				} else {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Applies the repeat mode to the service and to the local list, updates the indicator, stores
	 * it under "REPEAT_MODE" and shows the message when one is given.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode,
			final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private boolean isPhoneDevice() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// True unless a TelephonyManager exists and reports PHONE_TYPE_NONE, so a device without
		// that service counts as a phone.
		boolean result = true;
		if ((telephonyManager != null)
				&& (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
			result = false;
		}
		return result;
	}

	/**
	 * First permission step for ringtone types: stores the pending request and asks for
	 * confirmation; OK opens the system screen for writing settings for this package with request
	 * code 50, and any other answer or cancel drops the request.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType,
			final int trackIndex) {
		pendingPermissionCode = ringtoneType;
		pendingTrackIndex = trackIndex;
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					final Uri uri = Uri.parse("package:com.mivorio.dev452380.app468571");
					intent.setData(uri);
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionCode = -1;
					pendingTrackIndex = -1;
					break;
				default:
					pendingPermissionCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				listener, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Below API 23 the write-settings permission is granted at install, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String prompt,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		final android.support.v7.app.AlertDialog.Builder aBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		aBuilder.setMessage(prompt)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener).create().show();
	}

	private void applyThemeColors(int themeColor) {
		// -1 means take the text colour of the toolbar theme; if there is no toolbar theme,
		// primaryColor keeps its previous value. secondaryColor is then derived from primaryColor.
		if (themeColor == -1) {
			final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				primaryColor = themeColor;
			}
		} else {
			primaryColor = themeColor;
		}
		secondaryColor = primaryColor;
		final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
		}
		// Play, pause, previous, next, title and time views take the primary colour; the shuffle
		// and repeat indicators take the secondary colour until their update methods tint an
		// active mode.
		final ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		final TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(primaryColor);
		}
		final TextView position = (TextView) findViewById(R.id.time_current);
		if (position != null) {
			position.setTextColor(primaryColor);
		}
		final ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		final ImageView changeShuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (changeShuffleImage != null) {
			changeShuffleImage.setColorFilter(secondaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		final ImageView changeRepeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (changeRepeatImage != null) {
			changeRepeatImage.setColorFilter(secondaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		final TextView duration = (TextView) findViewById(R.id.time_total);
		if (duration != null) {
			duration.setTextColor(primaryColor);
		}
	}

	private SharedPreferences getPrefs() {
		// Holds the shuffle and repeat modes; the list position lives in the separate activity
		// preferences read by getPreferences.
		return getSharedPreferences(
				"com.mivorio.dev452380.app468571.AudioActivity",
				Context.MODE_PRIVATE);
	}

	private void savePlaylist() {
		// The intent carries only the file name; the playlist itself is handed over through the
		// manager's static current playlist, which must be set before the service starts.
		final Intent savePlaylistIntent = new Intent(
				"com.mivorio.dev452380.app468571.Audio63168.PlaylistManager.action.SAVE", null,
				this, Audio63168_PlaylistManager.class);
		savePlaylistIntent.putExtra(
				"com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME",
				"Audio63168_playlist.json");
		Audio63168_PlaylistManager
		.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * Sets the row's track as ringtone, notification or alarm sound through SetRingtoneService. It
	 * needs mounted external storage, a valid row, a track that is not a live stream, and
	 * telephony for the ringtone type; each failed check shows a toast instead.
	 */
	private void setRingtoneFromItem(final int menuItemId,
			final int typeId) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				// An invalid row leaves item null and ends in the could-not-get-item toast.
				if (playlist.isValidIndex(menuItemId)) {
					item = playlist.getItem(menuItemId);
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				return;
			}
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					Toast.makeText(
							this,
							getString(
									R.string.unable_to_set_live_stream,
									getRingtoneTypeName(typeId)),
									Toast.LENGTH_LONG).show();
				} else {
					if (!isPhoneDevice()
							&& (typeId == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						final Intent ringtoneIntent = new Intent(
								this, SetRingtoneService.class);
						ringtoneIntent.putExtra(
								"com.mivorio.dev452380.app468571.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra(
								"com.mivorio.dev452380.app468571.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						ringtoneIntent
						.putExtra(
								"com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_TYPE",
								typeId);
						startService(ringtoneIntent);
					}
				}
			} else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(typeId)),
							Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used by this class are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int typeId) {
		String result = "";
		int stringId = 0;
		switch (typeId) {
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + typeId);
		}
		result = getString(stringId);
		return result;
	}

	/**
	 * The stored preference wins. Because loadSavedShuffleMode falls back to SEQUENTIAL when
	 * nothing is stored, the playlist and service fallbacks are reached only when getPrefs returns
	 * null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		result = loadSavedShuffleMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else {
				result = audioService != null ? audioService.getShuffleMode()
						: Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final String modeValue = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			// A stored value that is not a ShuffleMode constant name makes valueOf throw.
			result = Playlist.ShuffleMode.valueOf(modeValue);
		}
		return result;
	}

	/**
	 * Same order as getShuffleMode, with OFF as the stored default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;
		result = loadSavedRepeatMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else {
				result = audioService != null ? audioService.getRepeatMode()
						: Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final String modeValue = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(modeValue);
		}
		return result;
	}

	private void updatePlayPauseButtons(final boolean isPlaying) {
		// Pause is shown only while playing this playlist; when the service plays another list,
		// play is shown here.
		final boolean showPauseButtonAndHidePlayButton = isPlaying
				&& (isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButtonAndHidePlayButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButtonAndHidePlayButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
			// SEQUENTIAL shows the shuffle icon tinted with the secondary colour; SHUFFLE keeps
			// the current icon and tints it with the primary colour.
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(primaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
		final ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			// OFF shows the repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in
			// the primary colour, ALL_TRACKS the repeat icon in the primary colour.
			switch (mode) {
			case OFF:
				repeatImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatImage.setColorFilter(primaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(ThemeUtils.resolveColor(
						this, R.attr.colorPrimary));
				repeatImage.setColorFilter(primaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True whenever the service holds a playlist that isSameAs this one, whatever its playback
		// state.
		return (audioService != null) && (playlist != null)
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	private void updateMediaControls() {
		// The seek bar is looked up on every call. Controls are enabled only when the service's
		// playlist is this one; otherwise everything is reset to zero and the title to no_track.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			final boolean enable = (audioService != null) && isPlayingThisPlaylist();
			if (enable) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					// The maximum is the track duration, in the same units as the positions from
					// getCurrentPosition and POSITION_CHANGED.
					int audioServiceProgressMax = audioService.getDuration();
					seekBar.setMax(audioServiceProgressMax);
					// The title is taken from the service only when no title view is cached, no
					// status text exists, or it still shows no_track.
					if ((titleText == null) || (statusText == null)
							|| statusText.equals(getString(R.string.no_track))) {
						final String title = audioService.getNowPlayingText();
						setTitleText(title);
					}
					int audioServiceCurrentPosition = audioService.getCurrentPosition();
					String timeText = "";
					if (audioServiceCurrentPosition != -1) {
						seekBar.setProgress(audioServiceCurrentPosition);
						timeText = TimeFormatter.format(audioServiceCurrentPosition);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					int audioServiceDuration = audioService.getDuration();
					if (audioServiceDuration != -1) {
						timeText = TimeFormatter.format(audioServiceDuration);
					} else {
						timeText = "0:00";
					}
					setTotalTimeText(timeText);
					// Starts the one-second progress chain while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only user drags seek, and only on this playlist; the time text follows
						// the drag either way.
						if (fromUser
								&& (audioService != null)) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				resetTitleBlink();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter
					.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved list if it is no older than expirationMillis; the answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(final long expirationMillis) {
		final Intent loadPlaylistIntent = new Intent(
				"com.mivorio.dev452380.app468571.Audio63168.PlaylistManager.action.LOAD",
				null, this, Audio63168_PlaylistManager.class);
		loadPlaylistIntent.putExtra(
				"com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME",
				"Audio63168_playlist.json");
		loadPlaylistIntent
		.putExtra(
				"com.mivorio.dev452380.app468571.PlaylistManager.extra.MAX_AGE_MILLISECS",
				expirationMillis);
		startService(loadPlaylistIntent);
	}

	private void expandPlaylist() {
		final Intent expandIntent = new Intent(
				"com.mivorio.dev452380.app468571.Audio63168.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio63168_PlaylistManager.class);
		// An empty playlist with the same name, id and current modes is placed in the manager's
		// static slot, and the intent carries the resource array ids and file name. The manager is
		// asked to save after expanding and answers with PLAYLIST_EXPANDED or ERROR.
		final Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(
				this);
		expander.name = "Audio63168/playlist_1";
		expander.type = Playlist.PlaylistType.AUTOMATIC;
		expander
		.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		final Playlist playlist = expander.build();
		Audio63168_PlaylistManager
		.setCurrentPlaylist(playlist);
		expandIntent.putExtra(
				"com.mivorio.dev452380.app468571.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio63168_track_files);
		expandIntent.putExtra(
				"com.mivorio.dev452380.app468571.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio63168_track_titles);
		expandIntent
		.putExtra(
				"com.mivorio.dev452380.app468571.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio63168_track_descriptions);
		expandIntent.putExtra(
				"com.mivorio.dev452380.app468571.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio63168_track_types);
		expandIntent.putExtra(
				"com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME",
				"Audio63168_playlist.json");
		expandIntent
		.putExtra(
				"com.mivorio.dev452380.app468571.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	private void startRefreshAnimation() {
		// Without the refresh menu item the request is deferred through startProgressWhenReady
		// until onCreateOptionsMenu runs.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then restores the saved
	 * scroll position. A pending auto-play track, or a refreshPending start of track 0, plays only
	 * when the service is stopped or paused on another list, so current playback is not
	 * interrupted.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio63168));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				final Playlist audioServicePlaylist = audioService
						.getPlaylist();
				final boolean isPlaylist = playlist
						.isSameAs(audioServicePlaylist);
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isPlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				// The auto-play request is consumed even when it was not played.
				autoPlayTrack = -1;
			} else {
				if (!refreshPending) {
					return;
				}
				final Playlist audioServicePlaylist = audioService
						.getPlaylist();
				final boolean isPlaylist = playlist
						.isSameAs(audioServicePlaylist);
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isPlaylist)) {
					playTrackAt(0);
				}
			}
			refreshPending = false;
		}
	}

	private void restoreListPosition() {
		// Scrolls back to the stored first visible row; 0 when nothing was stored.
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int trackIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(trackIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// NO_POSITION, for example with an empty list, is stored as 0. The current playlist's
			// player state name and current index are stored alongside it.
			int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (trackIndex == RecyclerView.NO_POSITION) {
				trackIndex = 0;
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", trackIndex);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
}
