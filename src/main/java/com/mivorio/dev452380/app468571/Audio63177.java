/*
 * Shows a track list in a RecyclerView with transport, seek, shuffle and repeat controls, and
 * drives playback by sending command intents to a bound AudioService, with AudioCacheService bound
 * for downloads. The playlist is either built straight from resource arrays or, when those arrays
 * need expanding, requested from Audio63177_PlaylistManager, which returns it through its
 * cached-playlist slot and a local broadcast. onStart binds both services and registers three
 * local receivers, and onStop undoes all of it. Shuffle and repeat modes persist in preferences. A
 * per-track context menu sets tones, shares, shows track info and manages downloads, with
 * permission steps along the way.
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

public class Audio63177 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
	/**
	 * Static, so one helper serves every instance of the activity; its only use here is
	 * isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private PendingLoader cacheSession;
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
	 * hold the last instance after onStop unbinds; callers null-check it or go through
	 * isPlayingCurrentPlaylist.
	 */
	private AudioService audioService;
	/**
	 * Set when the cache service connects; while it is null, each cache action falls back to
	 * starting AudioCacheService with an intent instead of calling it.
	 */
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The list this screen shows and edits. onServiceConnected and setShuffleMode can swap in the
	 * service's instance, and PlaylistManagerReceiver can swap in the manager's cached playlist,
	 * so other code should not keep an older reference.
	 */
	private Playlist playlist;
	/**
	 * bindRequested is set when bindService is called and serviceBound when the connection
	 * arrives. onStop unbinds if either is set, and onStart binds again only when both are false,
	 * which keeps one audio binding per start.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * The cache pair plays the same role for AudioCacheService, except that onStart binds the
	 * cache service without checking them.
	 */
	private boolean cacheBound = false;
	private boolean cacheBindRequested = false;
	/**
	 * These two flags, together with ringtoneEnabled and shareEnabled below, decide both which
	 * entries onCreateTrackContextMenu adds and whether onContextItemSelected acts on a chosen
	 * entry.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	/**
	 * When true, refreshList starts track 0 if the service is stopped or is paused on another
	 * playlist, while onServiceConnected starts it without that test; both clear the flag
	 * afterwards.
	 */
	private boolean playlistReloadPending = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private int toolbarColor;
	/**
	 * Tint colours for the control bar. applyThemeColors replaces them with the toolbar theme's
	 * text colours or a passed-in swatch text colour, and the shuffle and repeat icon updaters
	 * reuse them to mark a mode as on or off.
	 */
	private int primaryColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	private SeekBar seekBar;

	/**
	 * -1 means not yet resolved. onCreate resolves it once through AppNameResolver, and both share
	 * actions pass it to getAppName for their fallback text.
	 */
	int toolbarThemeId = -1;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio63177_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}



	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
	 * -1 means none. Whichever of refreshList and onServiceConnected first has both a playlist and
	 * the service consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	@SuppressWarnings("FieldCanBeLocal")
	private MenuItem refreshItem;
	/**
	 * Set when progress was requested before the menu existed; onCreateOptionsMenu applies it once
	 * refreshItem is found, and it is also kept in the saved instance state.
	 */
	private boolean progressPending;

	/**
	 * True when the resource arrays need expanding by the playlist manager. It selects the load,
	 * save and expand paths in onCreate, onRestart and onStop, while needRefresh decides whether
	 * the refresh menu entry appears.
	 */
	private boolean playlistExpandable;
	private boolean needRefresh;

	private static boolean firstLaunch = true;
	private boolean configChanging;

	/**
	 * Each receiver is created and registered in onStart only while its field is null. onStop
	 * unregisters it and nulls the field, so every start and stop cycle registers each receiver
	 * once.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver stateReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Views found lazily by the setters below. onStop and playTrackAt clear titleView, so the next
	 * setTrackTitle looks it up again.
	 */
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing. It is saved in the
	 * instance state and compared with the no_track string to tell whether a real title is
	 * showing.
	 */
	private String statusText;

	/**
	 * One Toast is kept and its text replaced, so quick mode changes update the same toast instead
	 * of queueing several.
	 */
	private Toast toast = null;

	private boolean blinkOn = false;
	/**
	 * Each run of the blinker's Runnable flips the elapsed-time label between visible and
	 * invisible, with blinkOn holding the state to apply next; startTitleBlink is used while
	 * playback is paused.
	 */
	private TitleBlinker blinker = new TitleBlinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);

				blinkOn = !blinkOn;
			}
		}
	});

	private void startTitleBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Forces the label visible after stopping, since the blinker may have left it hidden. It only
	 * acts once currentTimeView has been looked up.
	 */
	private void stopTitleBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Built on the thread that creates the activity, the main thread, so runnables posted by
	 * metadata callbacks do their dialog work there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Pulls the position from the service and updates the bar and elapsed label. A position of -1
	 * shows "0:00", and ProgressBar clamps the -1 progress to 0. The ticker returns at once when
	 * seekBar has been cleared by onStop.
	 */
	private Runnable progressTicker = new Runnable() {
		@Override
		public void run() {
			if (audioService == null || seekBar == null) {
				return;
			}
			int pos = audioService.getCurrentPosition();
			if (pos != -1) {
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.format(pos));
			} else {
				seekBar.setProgress(pos);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying()) {
				// Reschedules only while the service reports playing, so pausing or stopping ends
				// the one-second loop; refreshPlaybackUi starts the first run.
				seekBar.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio63177_activity_title);

		// The stub swaps in the music_controls layout. setInflatedId(View.NO_ID) keeps whatever id
		// the layout's root declares instead of overriding it, and when the layout has no such
		// stub, findViewById returns null and the step is skipped.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			final View view = stub.inflate();

			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only while its field is still null. Every control found gets
		// this activity as its click listener, and onClick tells them apart by id.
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

		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain the recycler, since it is used without a null check.
		// setHasFixedSize tells RecyclerView that adapter changes do not alter its own size.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (toolbarThemeId == -1) {
			toolbarThemeId = AppNameResolver.resolve(this);
		}

		boolean wasShowingTrackInfo = false;

		// Restores the track-info dialog state and progress flags that onSaveInstanceState wrote
		// under the same keys. A saved pendingItem means a track-info fetch was under way, and
		// wasShowingTrackInfo records that for the load below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			wasShowingTrackInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			// Reapplies the title text after recreation, before any service state arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();

		if (intent != null) {
			// The auto-play extra is read only on a fresh start, so recreating the activity after
			// rotation does not start the track again.
			if (savedInstanceState == null) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			intent.getBooleanExtra("fromNotification", false);
		}

		playlistReloadPending = false;

		// While the manager is already loading or expanding, no new request is made. The result
		// will reach PlaylistManagerReceiver, and if the manager is expanding, only the refresh
		// progress is shown.
		if (!Audio63177_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio63177_track_types, R.array.Audio63177_track_files);

			if (playlistExpandable) {
				needRefresh = true;
				// The maximum age is 0 while track info is showing or being fetched. Otherwise it
				// is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, and the value travels with the
				// manager's load request.
				loadPlaylist(showingTrackInfo || wasShowingTrackInfo ? 0 : 1000L * 60 * 60 * 24);
			} else {
				// Without expansion, the playlist is built synchronously from the four resource
				// arrays, with shuffle and repeat taken from saved preferences, and refreshList
				// puts it in the adapter straight away.
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio63177/playlist_8";
				// Uses the same name and id as expandPlaylist. Keep the two in step.
				final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio63177_track_files, R.array.Audio63177_track_titles, R.array.Audio63177_track_descriptions, R.array.Audio63177_track_types);
				resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleModeOrDefault();
				resourceBuilder.repeatMode = getRepeatModeOrDefault();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// Only a fresh start recomputes these; after recreation the bundle already supplied
			// them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio63177_track_types, R.array.Audio63177_track_files);
				needRefresh = playlistExpandable;
			}

			if (Audio63177_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Lets the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the colours from the toolbar theme.
		applyThemeColors(-1);

	}

	@SuppressWarnings("ConstantConditions")
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				nowPlayingText = title;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean artistIsValid = artist != null && artist.length() > 0;
				boolean albumIsValid = album != null && album.length() > 0;
				boolean yearIsValid = year != null && year.length() > 0;

				if (artistIsValid || albumIsValid || yearIsValid) {
					nowPlayingText += " (";

					if (artistIsValid) {
						nowPlayingText += artist;

						if (albumIsValid) {
							nowPlayingText += ", " + album;
						}

						if (yearIsValid) {
							nowPlayingText += ", " + year;
						}
					} else if (albumIsValid) {
						nowPlayingText += album;

						if (yearIsValid) {
							nowPlayingText += ", " + year;
						}
					} else if (yearIsValid) {
						nowPlayingText += year;
					}

					nowPlayingText += ")";
				}

				if (item.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}

					nowPlayingText += item.uri;
				}
			} else {
				final String uri = item.uri;

				if (uri != null && uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			final MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);

			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();

			if (submenu != null) {
				MenuItem modeItem = submenu.findItem(getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);

		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();

			if (submenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				int modeItemId = R.id.repeat_mode_off;

				switch (repeatMode) {
					case ONE_TRACK:
						modeItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						modeItemId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem modeItem = submenu.findItem(modeItemId);

				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}


	private static String analyticsEventName() {
		return ("Audio").toLowerCase() + "_event";
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean saveState = false;
		int itemId = item.getItemId();

		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		switch (itemId) {
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.repeat_mode_single:

				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					saveState = true;
				}

				break;

			case R.id.repeat_mode_all:

				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					saveState = true;
				}

				break;

			case R.id.repeat_mode_off:

				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					saveState = true;
				}

				break;

			// Refresh stores the scroll position, then asks the manager to rebuild the list from
			// the resource arrays. The progress shown by expandPlaylist ends on PLAYLIST_EXPANDED
			// or on an ERROR_EXPANDING broadcast.
			case R.id.refresh:

				saveListState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				saveState = true;
				break;

			case R.id.share:

				// Share text prefers the service's now-playing text when a track is loaded,
				// skipping the no_track placeholder and adding the uri of remote items; otherwise
				// it describes the local playlist's current item. Empty text falls back to the app
				// name.
				String text = "";

				if (audioService != null && audioService.isTrackLoaded()) {
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}

					AudioItem item2 = audioService.getCurrentItem();

					if (item2 != null && item2.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}

						text += item2.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item2 = playlist.getCurrentItem();

					text = buildNowPlayingText(item2);
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppNameResolver.getAppName(this, toolbarThemeId));
				}

				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				saveState = true;
				break;

			case R.id.goto_current_track:

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				saveState = true;
				break;

			case R.id.stop:

				if (audioService != null) {
					// Stop is sent as a command intent to the service's own class, like the other
					// transport actions.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				saveState = true;
				break;
		}

		return saveState || super.onOptionsItemSelected(item);

	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {

				// Play first hands this playlist to the service, so the index in the play command
				// refers to it; without a playlist the index is 0, and the player type is fixed at
				// 0.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {

				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {

				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {

				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {

				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {

				if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {

				final Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();

				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus loadStatus = Audio63177_PlaylistManager.readStatus(this);

			if (loadStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (loadStatus == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			final Intent startIntent = new Intent("com.mivorio.dev452380.app468571.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		cacheBindRequested = true;
		bindService(new Intent("com.mivorio.dev452380.app468571.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		if (stateReceiver == null) {
			// The service reports state, now-playing text, position, track and error changes;
			// AudioServiceReceiver acts on them only while the service holds this playlist.
			IntentFilter stateFilter = new IntentFilter("com.mivorio.dev452380.app468571.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.mivorio.dev452380.app468571.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.mivorio.dev452380.app468571.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.mivorio.dev452380.app468571.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.mivorio.dev452380.app468571.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

			stateReceiver = new AudioServiceReceiver();

			if (stateReceiver != null) {
				broadcastManager.registerReceiver(stateReceiver, stateFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev452380.app468571.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev452380.app468571.Audio63177.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev452380.app468571.Audio63177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev452380.app468571.Audio63177.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev452380.app468571.Audio63177.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev452380.app468571.Audio63177.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		refreshPlaybackUi();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio63177_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bound or still pending connection is unbound. Both flags are reset so the next
		// onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}

		if (stateReceiver != null) {
			broadcastManager.unregisterReceiver(stateReceiver);
			stateReceiver = null;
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
		hideRefreshProgress();
	}

	@Override
	public void onPause() {
		super.onPause();

		saveListState();
		configChanging = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingItem = null;

		if (blinker != null) {
			blinker.stop();
		}

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int contextItemId = item.getItemId();

		// An item id of -1 carries no track position and goes to the base class.
		if (contextItemId == -1) {
			return super.onContextItemSelected(item);
		}

		// The group id selects the action, and the item id carries the track position (see
		// onCreateTrackContextMenu). Groups 1, 2 and 3 double as request codes in
		// setSoundWithPermission and onRequestPermissionsResult.
		final int groupId = item.getGroupId();
		boolean trackEvent = false;

		switch (groupId) {
			// The tone entries need the WRITE_SETTINGS grant from Android M onward, plus storage
			// permission. When settings are writable, setSoundWithPermission handles storage.
			// Otherwise requestWriteSettingsPermission sends the user to system settings first,
			// and onActivityResult resumes the request.
			case 1:

				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, contextItemId);
					} else {
						requestWriteSettingsPermission(1, contextItemId);
					}
				}

				break;

			case 2:

				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, contextItemId);
					} else {
						requestWriteSettingsPermission(2, contextItemId);
					}
				}

				break;

			case 3:

				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, contextItemId);
					} else {
						requestWriteSettingsPermission(3, contextItemId);
					}
				}

				break;

			// Share builds its text from the chosen track rather than the playing one, with the
			// same app-name fallback as the menu's share action.
			case 4:

				if (shareEnabled) {
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(contextItemId);

						if (selectedItem != null) {
							String text = buildNowPlayingText(selectedItem);

							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppNameResolver.getAppName(this, toolbarThemeId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}

				break;

			case 6:

				// Show track info
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(contextItemId);

					if (selectedItem != null) {
						// pendingItem must be set before showDialog(3), because onPrepareDialog
						// for the progress dialog reads it to start the fetch and posts
						// DismissAndToastRunnable when it is null.
						pendingItem = selectedItem;
						showDialog(3);
					}
				}

				break;

			case 11:

				// Download to cache, with callback to play after
				if (playlist != null) {
					final AudioItem item2 = playlist.getItem(contextItemId);

					if (item2 != null && item2.isDownloadable() && !item2.trackType.isLiveStream()) {
						// Two fresh request codes are drawn, one for the play callback and one for
						// the nested load intent. The callback starts AudioService's PLAY action
						// with this track's index, the playlist id, the manager's action prefix
						// and the title. It also carries a PendingIntent built from the manager's
						// load intent for Audio63177_playlist.json.
						final int requestCode = RequestCodes.next();

						Playlist workingList = playlist;
						String itemTitle = item2.title;

						Intent callbackIntent = new Intent("com.mivorio.dev452380.app468571.audio.action.PLAY", null, this, AudioService.class);

						callbackIntent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", contextItemId);
						callbackIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);

						if (workingList != null) {
							callbackIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_ID", workingList.id);
						}

						callbackIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_MANAGER_PREFIX", Audio63177_PlaylistManager.getActionPrefix());

						if (itemTitle != null && !itemTitle.isEmpty()) {
							callbackIntent.putExtra("com.mivorio.dev452380.app468571.extra.TITLE", itemTitle);
						}

						Intent loadIntent = Audio63177_PlaylistManager.createLoadIntent(this, "Audio63177_playlist.json");
						// Each PendingIntent gets a fresh request code from RequestCodes.
						// PendingIntents that differ only in extras are otherwise treated as the
						// same one, so a later download could overwrite this one's track index and
						// title.
						callbackIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent callback = PendingIntent.getService(this, requestCode, callbackIntent, 0);

						// When the cache service is bound, the download starts through it
						// directly. Otherwise a DOWNLOAD intent with AUTOPLAY true and the
						// callback goes through startService, which also creates the service if
						// needed.
						if (callback != null) {
							if (audioCacheService != null) {
								audioCacheService.download(item2.uri, false, true, callback);
							} else {
								// Make sure this item gets queued for download
								Intent downloadIntent = new Intent("com.mivorio.dev452380.app468571.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								downloadIntent.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI", item2.uri);
								downloadIntent.putExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY_INTENT", callback);
								startService(downloadIntent);
							}

							trackEvent = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				break;

			case 12:

				// Download to cache
				if (playlist != null) {
					final AudioItem item2 = playlist.getItem(contextItemId);

					// Only downloadable items that are not live streams are queued, either
					// directly or through a DOWNLOAD intent with AUTOPLAY false.
					if (item2 != null && item2.isDownloadable() && !item2.trackType.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.mivorio.dev452380.app468571.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI", item2.uri);
							downloadIntent.putExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.queueDownload(item2.uri);
						}
					}
				}

				break;

			case 13:

				// Cancel cache download
				if (playlist != null && audioCacheService != null) {
					AudioItem item2 = playlist.getItem(contextItemId);

					if (item2 != null) {
						audioCacheService.cancelDownload(item2.uri);
					}
				}

				break;

			// Both entries play the chosen track through playTrackAt.
			case 14:
			case 15:

				playTrackAt(contextItemId);
				trackEvent = true;
				break;

			case 16:

				// Pause if this is the current track
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItemId)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);

					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}

				break;

			case 17:

				// Stop if this is the current track
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItemId)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);

					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				break;

			case 18:

				// Reset the playback position of the selected item
				if (audioService != null && playlist != null) {
					// If the chosen track is the one the service is on, playback seeks to 0 and
					// the cache's stored value for its uri is reset. Otherwise only the stored
					// value is reset, which needs the bound cache service. The list redraws only
					// when something changed.
					boolean changed = false;

					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItemId)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setItemValue(playlist.getUri(contextItemId), 0);
						}

						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemValue(playlist.getUri(contextItemId), 0);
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

			case 19:

				// Remove cached item
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(contextItemId);

					if (item2 != null) {
						// Deletion goes through the bound service when available and otherwise
						// through a DELETE intent, the same fallback the download entries use.
						if (audioCacheService == null) {
							Intent cacheIntent = new Intent("com.mivorio.dev452380.app468571.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI", item2.uri);
							startService(cacheIntent);
						} else {
							audioCacheService.deleteItem(item2.uri);
						}
					}
				}

				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Only the download-and-play and play entries fire the analytics pair. Every group handled
		// by the switch returns true, marking the selection consumed.
		if (trackEvent) {
			analyticsEventName();
			getActivityTitleForAnalytics();
		}

		return true;
	}

	/**
	 * Compares the external storage state with MEDIA_MOUNTED; setSoundAs refuses to set tones
	 * without it.
	 */
	private static boolean isStorageMounted() {
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	/**
	 * A missing TelephonyManager counts as having a phone. Only a device reporting PHONE_TYPE_NONE
	 * counts as phoneless, which hides the ringtone entry and blocks setting a ringtone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Maps the three RingtoneManager types to their labels for the toasts. Any other type throws
	 * IllegalArgumentException, and callers here pass only those three.
	 */
	private String ringtoneTypeLabel(int type) {
		int labelId;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(labelId);
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and, for ringtones, a phone. Each failure shows its own toast. On success,
	 * SetRingtoneService receives the item, the playlist folder and the type, and it reports back
	 * by broadcast to SetRingtoneReceiver.
	 */
	private void setSoundAs(int trackIndex, int type) {
		if (!isStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

			if (selectedItem != null) {
				if (selectedItem.trackType.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
					return;
				}

				if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
					final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.AUDIO_ITEM", selectedItem);
					ringtoneIntent.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_TYPE", type);
					startService(ringtoneIntent);
				} else {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int itemPos) {
		if (playlist != null && playlist.isValidIndex(itemPos)) {
			AudioItem selectedItem = playlist.getItem(itemPos);

			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
				menu.add(6, itemPos, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, itemPos, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, itemPos, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, itemPos, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, itemPos, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			final View sv = trackInfoView.findViewById(R.id.scrollview);

			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControlsContainer = (LinearLayout) findViewById(R.id.music_controls);

			if (musicControlsContainer != null) {
				//noinspection ResourceAsColor
				musicControlsContainer.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	/**
	 * The primary colour comes from colorIn or, for -1, from the toolbar theme's text colour; if
	 * no theme resolves, the previous primary stays. The accent is the theme's secondary text
	 * colour derived from the primary, or the primary itself when there is no theme. Play, pause,
	 * previous, next, the title and both times get the primary tint, and the shuffle and repeat
	 * indicators get the accent.
	 */
	private void applyThemeColors(int colorIn) {
		int color = colorIn;

		if (color == -1) {
			final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (themeResId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}

		accentColor = primaryColor;

		final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (themeResId != 0) {
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId), primaryColor);
		}

		final ImageView playButton = (ImageView) findViewById(R.id.play);

		if (playButton != null) {
			//noinspection ResourceAsColor
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseButton = (ImageView) findViewById(R.id.pause);

		if (pauseButton != null) {
			//noinspection ResourceAsColor
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView titleTextView = (TextView) findViewById(R.id.track_title);

		if (titleTextView != null) {
			titleTextView.setTextColor(primaryColor);
		}

		final TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);

		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(primaryColor);
		}

		final ImageView prevButton = (ImageView) findViewById(R.id.prev);

		if (prevButton != null) {
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView nextButton = (ImageView) findViewById(R.id.next);

		if (nextButton != null) {
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			//noinspection ResourceAsColor
			shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			//noinspection ResourceAsColor
			repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);

		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(primaryColor);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2:
				final LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
					}

				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();

				break;

			case 3:
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);

				((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

						// Cancelling stops the fetch and removes dialog 3, so the next
						// showDialog(3) builds a new one and onPrepareDialog starts a new fetch.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Texts shown by dialog 2 and saved across recreation. showTrackInfo fills them, and
	 * onPrepareDialog reads them.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * pendingItem is the item whose info is being fetched, and metadataTask is that fetch, held so
	 * it can be cancelled from the dialog or onDestroy.
	 */
	AudioItem pendingItem;
	MetadataTask metadataTask;
	/**
	 * Last status-page uri that failed, saved under "LastBad7Html". Being volatile, a write on one
	 * thread is seen by the others. Live streams whose uri matches it skip the fetch.
	 */
	volatile String lastBadUrl;

	boolean showingTrackInfo;

	private boolean ringtoneEnabled = true;

	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * A null url returns false, so onPrepareDialog shows the basic info without fetching.
	 */
	private boolean isNewBadUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Vertical scroll of the track-info view, restored when dialog 2 is prepared; showTrackInfo
	 * resets it to 0 for new details.
	 */
	int trackInfoScrollY;

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		switch (dialogId) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

					// An empty or null title falls back to the track_has_no_title string.
					if (titleText != null)
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTitle = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}

						if (artistTitle != null) {
							artistTitle.setText(trackInfoArtist);
							artistTitle.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}

						if (artistTitle != null) {
							artistTitle.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTitle = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}

						if (albumTitle != null) {
							albumTitle.setText(trackInfoAlbum);
							albumTitle.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}

						if (albumTitle != null) {
							albumTitle.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTitle = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}

						if (yearTitle != null) {
							yearTitle.setText(trackInfoYear);
							yearTitle.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}

						if (yearTitle != null) {
							yearTitle.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTitle = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if (shoutcastTitle != null) {
							shoutcastTitle.setText(trackInfoShoutcast);
							shoutcastTitle.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}

						if (shoutcastTitle != null) {
							shoutcastTitle.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTitle = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (descriptionTitle != null) {
							descriptionTitle.setText(trackInfoDescription);
							descriptionTitle.setVisibility(View.VISIBLE);
							final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							if (sv != null) {
								// The scroll is posted rather than applied now, so it runs after
								// this call returns, with the new description text already in
								// place.
								sv.post(new Runnable() {
									@Override
									public void run() {
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}

						if (descriptionTitle != null) {
							descriptionTitle.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3:
				if (pendingItem != null) {
					if (pendingItem.trackType.isLiveStream()) {
						// A live stream's status page is fetched only if its uri is not the last
						// one that failed; otherwise the dialog goes straight to the basic info
						// with empty metadata.
						if (isNewBadUrl(pendingItem.uri)) {
							// Fetch the stream status page
							final AudioItem workingItem = pendingItem;

							MetadataFetchTask task = new MetadataFetchTask(new Audio63177MetadataLoadCallback(this, workingItem));
							metadataTask = task;
							String[] args = new String[1];
							args[0] = workingItem.uri;
							task.execute(args);
						} else {
							// This status page already failed, show the basic info
							showTrackInfo(pendingItem, TrackMetadata.empty());
						}
					} else {
						final AudioItem workingItem = pendingItem;

						TrackInfoLoadCallback infoHandler = new TrackInfoLoadCallback(this, workingItem);

						// Assets are opened by path within the app's assets, prefixed with the
						// playlist folder when one is set; folder "audio" and uri "a.mp3" give
						// "audio/a.mp3".
						if (workingItem.isAsset()) {
							// Asset
							AssetInfoTask task = new AssetInfoTask(infoHandler);
							metadataTask = task;
							AssetFileDescriptor afd = null;

							try {
								String filename = workingItem.uri;
								String audioFolder = playlist != null ? playlist.folder : null;

								if (audioFolder != null && !"".equals(audioFolder)) {
									filename = audioFolder + "/" + filename;
								}

								afd = getAssets().openFd(filename);
								task.execute(afd);
							} catch (IOException e) {
								// When the asset cannot be opened, the request is cleared and the
								// basic info is posted to the main thread.
								e.printStackTrace();
								metadataTask = null;
								pendingItem = null;

								if (handler != null) {
									handler.post(new Audio63177ShowTrackInfoRunnable(this, workingItem));
								}
							}
						} else {
							// Remote file
							StreamInfoTask task = new StreamInfoTask(infoHandler);
							metadataTask = task;
							String[] args = new String[1];
							args[0] = workingItem.uri;
							task.execute(args);
						}
					}
				} else if (handler != null) {
					// With no pending item, the dismiss runnable is posted instead of a fetch.
					handler.post(new DismissAndToastRunnable(this));
				}

				break;
		}
	}

	/** Ends the pending track-info request; called by the callback classes. */
	static void clearTrackInfoRequest(Audio63177 activity) {
		activity.metadataTask = null;
		activity.pendingItem = null;
	}

	/** The track-info dialog opens scrolled to the top. */
	static void resetTrackInfoScroll(Audio63177 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * The request is cleared at once, and the dialog work is posted to the handler, so it runs on
	 * the main thread whichever thread calls this. With real metadata, the title becomes the item
	 * title, two line separators and the song title. The status section lists online state,
	 * current and unique listeners, peak, maximum and bitrate on separate lines, while artist,
	 * album and year are cleared.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		metadataTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					// removeDialog(3) dismisses the progress and drops it, so the next request
					// creates a fresh one.
					removeDialog(3);

					String ms = "";

					// A null metadata or the TrackMetadata.empty() value shows only the item title
					// and an empty status section.
					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
						ms = "";
					} else {
						String newline = System.getProperty("line.separator");
						trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newline + newline + metadata.getSongTitle() : item.title;
						ms = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline + getString(R.string.metadata_bitrate, metadata.bitrate);
					}

					trackInfoShoutcast = ms;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					isNewBadUrl(item.uri);
				}
			});
		}
	}

	/**
	 * -1 means nothing is pending. pendingTrackIndex holds the track index, and
	 * pendingRequestCode holds 1, 2 or 3 for ringtone, notification or alarm.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Records the request first, because the permission result arrives later carrying only the
	 * request code. Without storage permission it asks, first showing a rationale dialog when
	 * Android suggests one. With permission, the tone is set now and the pending pair cleared.
	 * Codes 1, 2 and 3 come back in onRequestPermissionsResult.
	 */
	private void setSoundWithPermission(int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:

								ActivityCompat.requestPermissions(Audio63177.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);

								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:

								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancel);
			} else {
				ActivityCompat.requestPermissions(Audio63177.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setSoundAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSoundAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSoundAs(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission was granted
					setSoundAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission was granted
					setSoundAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3: {

				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission was granted
					setSoundAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * System settings need the write grant only from Android M onward; earlier versions always
	 * allow it.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Records the pending request, then offers to open the system write-settings screen for this
	 * package with request code 50; declining or cancelling clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:

						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.mivorio.dev452380.app468571"));
						startActivityForResult(settingsIntent, 50);

						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:

						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancel);
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; dismissing
	 * without a button goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private int displayRotation = -1;

	/**
	 * statusText is updated even when the view is missing, so the text is ready once a view
	 * exists.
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

	private void setCurrentTime(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTime(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * The pause button shows only when show is true and the service holds this playlist; in every
	 * other case the play button shows instead.
	 */
	private void updatePlayPauseButtons(boolean show) {
		boolean working = show && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (working) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (working) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Looks the seek bar up again on each call, since onStop clears it. Without the service, or
	 * with the service on another playlist, the controls reset to a disabled "no track" state.
	 * Otherwise it fills in maximum, position, total time and title from the service, starts
	 * progressTicker if playing, and installs the seek listener.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");

				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();

				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			seekBar.setEnabled(true);

			if (audioService.isTrackLoaded()) {
				seekBar.setMax(audioService.getDuration());

				// The service's text replaces the title only when no real title is showing, so an
				// error message set by a broadcast is kept.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				String timeString;
				int pos = audioService.getCurrentPosition();

				if (pos != -1) {
					seekBar.setProgress(pos);
					timeString = TimeFormatter.format(pos);
				} else {
					seekBar.setProgress(0);
					timeString = "0:00";
				}

				setCurrentTime(timeString);

				int duration = audioService.getDuration();

				if (duration != -1) {
					timeString = TimeFormatter.format(duration);
				} else {
					timeString = "0:00";
				}

				setTotalTime(timeString);

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressTicker, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			// Only user drags seek, and only when the service holds this playlist; in either case
			// the elapsed label follows the thumb.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.format(progress));
					}
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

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

	/**
	 * Applies the mode to the local playlist and to the service's copy, updates the indicator, and
	 * saves the mode name under PLAYLIST_MODE with commit, which writes synchronously. A non-empty
	 * message is shown as a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			// The service's copy is shuffled only when its order differs from this playlist's.
			// When both share one order after the shuffle above, the service keeps it. When there
			// is no local playlist, the service's copy is always shuffled. A separate copy of the
			// same playlist shuffled here is then taken over by this screen.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();

				if (playlist != null && playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode on the service, then on the local playlist, updates the icon and stores the
	 * mode name under REPEAT_MODE, where getRepeatModeOrDefault finds it next time.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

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
	 * SEQUENTIAL restores the plain shuffle drawable with the accent tint. SHUFFLE keeps the
	 * current drawable and tints it with the primary colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			int colorId = 0;

			switch (mode) {
				case SEQUENTIAL:

					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorId = accentColor;
					break;

				case SHUFFLE:

					colorId = primaryColor;
					break;

				default:

					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					//noinspection ResourceAsColor
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			//noinspection ResourceAsColor
			shuffleIndicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the repeat drawable in the accent colour. ALL_TRACKS shows the same drawable, and
	 * ONE_TRACK the repeat-one drawable, both in the primary colour. For ALL_TRACKS, the
	 * colorPrimary filter set first is replaced by the final SRC_IN filter.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			int colorId = 0;

			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorId = accentColor;
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					//noinspection ResourceAsColor
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					colorId = primaryColor;
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorId = primaryColor;
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					//noinspection ResourceAsColor
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			//noinspection ResourceAsColor
			repeatIndicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * True whenever the service holds a playlist the same as this one, whatever its playback
	 * state, so paused and stopped count too.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The local cursor moves first, even without a service. The item is read from the adapter, so
	 * nothing plays before refreshList has installed one. The service receives this playlist with
	 * retries reset and auto-resume off, then a PLAY command for the index. If not yet bound, the
	 * same intent is used to bind, and the UI refresh waits for onServiceConnected.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem chosenItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if (chosenItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);

			final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", index);
			startService(playIntent);
			titleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlaybackUi();
		}
	}

	/**
	 * A named file shared by the shuffle and repeat modes. The list position and player state go
	 * to getPreferences instead, the activity's own file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev452380.app468571.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored name is parsed with valueOf, which throws IllegalArgumentException for an unknown
	 * name. With no stored value the default is OFF, so null comes back only when getPrefs returns
	 * null.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeString);
		}

		return repeatMode;
	}

	/**
	 * Same scheme as loadRepeatMode, with SEQUENTIAL as the default name.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
		}

		return shuffleMode;
	}

	/**
	 * The fallback order is saved preference, then the local playlist, then the service, then
	 * SEQUENTIAL; the later steps apply only when loadShuffleMode returns null.
	 */
	private Playlist.ShuffleMode getShuffleModeOrDefault() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same chain for repeat, ending at OFF.
	 */
	private Playlist.RepeatMode getRepeatModeOrDefault() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Scrolls to the position saveListState stored, or to 0 when none was stored.
	 */
	private void restoreListState() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible; the playlist's player
	 * state and current index go in the same commit.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Hands workingList to the service. If the service's playlist is neither equal to this
	 * screen's list nor the same as workingList, nothing is handed over. For a related but changed
	 * list, the current index is carried over: the service's own index if it still points at the
	 * service's current item, otherwise that item's position in workingList, found by item and
	 * then by uri. For example, index 3 no longer matching and the item found at 5 sets
	 * workingList's index to 5.
	 */
	private void adoptPlaylist(Playlist workingList) {
		if (audioService != null && workingList != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {

				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(workingList)) {
						return;
					}

					int previousTrackIndex = servicePlaylist.getCurrentIndex();

					if (previousTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(previousTrackIndex), audioService.getCurrentItem())) {
						// Try to find current audio item
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							previousTrackIndex = workingList.indexOf(currentItem);

							if (previousTrackIndex == -1) {
								previousTrackIndex = workingList.indexOfUri(currentItem.uri);
							}
						} else {
							previousTrackIndex = -1;
						}
					}

					if (workingList.isValidIndex(previousTrackIndex)) {
						workingList.setCurrentIndex(previousTrackIndex);
					}
				}

				// Whenever the service already had a playlist, its playback state is copied onto
				// the list it is about to receive.
				workingList.playerState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(workingList);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Asks the manager to load the saved playlist file with the given maximum age. The outcome
	 * comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev452380.app468571.Audio63177.PlaylistManager.action.LOAD", null, this, Audio63177_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME", "Audio63177_playlist.json");
		loadIntent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * The playlist travels through the manager's static cached slot, so it is set before the SAVE
	 * request is started.
	 */
	private void savePlaylistToFile() {
		Intent saveIntent = new Intent("com.mivorio.dev452380.app468571.Audio63177.PlaylistManager.action.SAVE", null, this, Audio63177_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME", "Audio63177_playlist.json");
		Audio63177_PlaylistManager.setCachedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Puts a playlist built from this screen's name, id, type and modes into the manager's cached
	 * slot, then asks the manager to expand the four resource arrays and save the result. Progress
	 * stays on until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev452380.app468571.Audio63177.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio63177_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// The name and id match the resource-built playlist in onCreate.
		builder.name = "Audio63177/playlist_8";
		builder.type = Playlist.PlaylistType.AUTOMATIC;
		builder.shuffleMode = getShuffleModeOrDefault();
		builder.repeatMode = getRepeatModeOrDefault();
		builder.id = getClass().getName();
		Audio63177_PlaylistManager.setCachedPlaylist(builder.build());
		expandIntent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63177_track_files);
		expandIntent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63177_track_titles);
		expandIntent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63177_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63177_track_types);
		expandIntent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME", "Audio63177_playlist.json");

		// Force a save
		expandIntent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshProgress();
	}

	/**
	 * Installs the adapter on the first call, with this activity as click and menu listener, or
	 * swaps the playlist into the existing adapter, then restores the scroll position. With the
	 * service present, a pending auto-play track starts if the service is stopped or paused on
	 * another playlist, and it is consumed either way. A pending reload starts track 0 under the
	 * same test. Without the service, both wait for onServiceConnected.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio63177);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListState();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingSame = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playingSame)) {
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (!playlistReloadPending) {
				return;
			} else {
				boolean playingSame = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playingSame)) {
					playTrackAt(0);
				}
			}

			playlistReloadPending = false;
		}
	}

	private View trackInfoView;

	/**
	 * Expands the refresh action view when the menu exists; otherwise progressPending keeps the
	 * request for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Collapses it and drops any request still waiting for the menu.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		progressPending = false;
	}

	/**
	 * True only with the cache service bound, a non-empty name, and a file at the path the service
	 * gives for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Started when the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Reconciles the cache service's records for each track with the files on storage and, when
	 * the audio service is known, with the current playback. The activity field must be set before
	 * execute. doInBackground returns whether any record changed, and onPostExecute redraws the
	 * list only then, and only if not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Object, int[], Boolean> {
		Audio63177 activity;

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean updated = false;
			Playlist currentPlaylist = activity.playlist;
			AudioService service = activity.audioService;

			// Nothing is checked unless both the playlist and the cache service exist.
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageMounted = NetworkState.isMediaAvailable();
				boolean online = NetworkState.isConnected();

				if (service != null) {
					boolean fromCurrentPlaylist = currentPlaylist.isSameAs(service.getPlaylist());
					// When the service holds another playlist, items are compared with
					// AudioItem.empty() instead of the service's item; isCurrent is only used
					// together with fromCurrentPlaylist.
					AudioItem currentItem = fromCurrentPlaylist ? service.getCurrentItem() : AudioItem.empty();
					int trackCount = currentPlaylist.size();

					for (int i = 0; i < trackCount; i++) {
						// Checked for each track, so a cancel from onStop ends the loop at the
						// next item.
						if (isCancelled()) {
							break;
						}

						AudioItem item = currentPlaylist.getItem(i);

						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameTrack(currentItem);

							if (activity.audioCacheService.containsItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

								// A cached flag with no readable file, or with storage unmounted,
								// is cleared. A DOWNLOADED record without the flag gets the flag
								// if its file exists, and otherwise falls back to NONE.
								if (cacheItem.cached) {
									if (!(storageMounted && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(url, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = storageMounted && activity.cachedFileExists(cacheItem.fileName);

									if (exists) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}

									updated = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// When online, records still QUEUED are queued again if the item
								// is downloadable and not a live stream.
								if (online && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// Fix playing state if this is not the current item
									if (!fromCurrentPlaylist || !isCurrent) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// This runs whether or not containsItem matched: the current track's
							// record is set to STREAMING, PLAYING or PAUSED to match the service.
							if (fromCurrentPlaylist && isCurrent) {
								if (service.isPlaying()) {
									if (service.isStreaming()) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}

									updated = true;
								} else if (service.isPaused()) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without the audio service, only the file checks run.
					int trackCount = currentPlaylist.size();

					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = currentPlaylist.getItem(i);

						if (item != null) {
							String url = item.uri;

							if (activity.audioCacheService.containsItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

								if (cacheItem.cached) {
									if (!(storageMounted && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(url, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = storageMounted && activity.cachedFileExists(cacheItem.fileName);

									if (exists) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}

									updated = true;
								}
							}
						}
					}
				}
			} else if (currentPlaylist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return updated;
		}

		@Override
		protected void onPostExecute(Boolean updated) {
			if (isCancelled()) {
				return;
			}

			if (updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Receives broadcasts from playlist management
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev452380.app468571.Audio63177.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// shouldAdopt is computed before the playlist field is replaced, so it tests
				// whether the service held the old playlist, or none at all.
				boolean shouldAdopt = false;

				if (audioService != null) {
					shouldAdopt = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
				}

				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
				Playlist savedPlaylist = Audio63177_PlaylistManager.getCachedPlaylist();

				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleModeOrDefault());
					updateRepeatIcon(getRepeatModeOrDefault());

					savePlaylistToFile();

					// When the service held this screen's previous list, it receives the new one
					// even if adoptPlaylist left its own in place.
					if (shouldAdopt) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
			} else if ("com.mivorio.dev452380.app468571.Audio63177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev452380.app468571.Audio63177.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean shouldAdopt = false;

				if (audioService != null) {
					shouldAdopt = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
				}

				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
				Playlist savedPlaylist = Audio63177_PlaylistManager.getCachedPlaylist();

				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleModeOrDefault());
					updateRepeatIcon(getRepeatModeOrDefault());

					if (shouldAdopt) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				hideRefreshProgress();
			} else if ("com.mivorio.dev452380.app468571.Audio63177.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev452380.app468571.Audio63177.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					// valueOf throws IllegalArgumentException for an unknown status name; only
					// ERROR_EXPANDING has an effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Receives broadcasts from setting ringtones
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev452380.app468571.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives broadcasts from playback
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Quick escape
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev452380.app468571.broadcast.STATE_CHANGED".equals(action)) {
				String stateType = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.STATE");
				intent.getIntExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateType);

				switch (playbackState) {
					// Playing redraws all controls, which also restarts progressTicker, then shows
					// the pause button and stops the blink.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;

					// Stopped resets the bar and elapsed time, and blanks the title unless it
					// already shows no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;

					// Preparing shows the service's text and the pause button, and resets the
					// position, while the track gets ready.
					case Preparing:

						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopTitleBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev452380.app468571.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.mivorio.dev452380.app468571.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			} else if ("com.mivorio.dev452380.app468571.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.NOW_PLAYING_TEXT");

				// Empty text shows no_track; while the service is stopped, a real title is blanked
				// instead of replaced.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev452380.app468571.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev452380.app468571.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service is taken from the binder's serviceRef. switchToCache("audio_cache.dat")
			// runs before mergeAndDelete("Audio63177_cache.dat"), and only then is CacheSyncTask
			// started, with this activity set on it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchToCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio63177_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio63177.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// After the controls are drawn, the playlists are reconciled. A missing or empty
			// service playlist receives this one. A service playlist that is the same as this one
			// replaces the local reference, so screen and service share one object and the adapter
			// shows it. Then a pending auto-play track or reload starts, and the mode icons are
			// updated.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			// Fix play button on rotate
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startTitleBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist activePlaylist = audioService.getPlaylist();

				if (activePlaylist == null || activePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				} else {
					if (playlist.isSameAs(activePlaylist)) {
						playlist = activePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(activePlaylist);
						}
					}
				}

				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playlistReloadPending = false;
				} else if (playlistReloadPending) {
					playTrackAt(0);
					playlistReloadPending = false;
				}
			}

			updateShuffleIcon(getShuffleModeOrDefault());
			updateRepeatIcon(getRepeatModeOrDefault());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
}
