/*
 * Runs a track-list screen that plays audio through a bound AudioService and tracks per-track
 * cache state through a bound AudioCacheService. onStart binds both services and registers three
 * local broadcast receivers, and onStop unbinds and unregisters them, so the service fields are
 * usable only between those calls. The playlist is either built from resource arrays in onCreate
 * or loaded and expanded by Audio63189_PlaylistManager. The manager's broadcasts then swap in the
 * new playlist and push it to the audio service. Shuffle and repeat choices are persisted in
 * shared preferences and applied to both the activity's and the service's playlist. Context-menu
 * actions set system sounds after a permission chain, share, show track info in managed dialogs,
 * or drive cache downloads.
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
import android.support.v4.view.MenuItemCompat;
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

/**
 * The list adapter calls back through ItemClickListener (onItemClick) and TrackMenuListener
 * (onCreateTrackContextMenu). Every transport and indicator button below the list routes its taps
 * to onClick.
 */
public class Audio63189
extends MivorioActivity
implements PlaylistAdapter.ItemClickListener, View.OnClickListener, PlaylistAdapter.TrackMenuListener
{
	private static boolean firstLaunch = true;

    /**
     * Obtained in onCreate and used to register and unregister the three receivers, so they see
     * only broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * A value of -1 means not yet resolved. onCreate resolves it once with
	 * AppNameResolver.resolve, and the share actions pass it to getAppName for their fallback
	 * text.
	 */
	int appNameIndex = -1;

	/**
	 * These carry the chosen sound type (1 ringtone, 2 notification, 3 alarm) and the track index
	 * across permission dialogs and results. A value of -1 in either means nothing is pending, and
	 * every path that ends the request resets both to -1.
	 */
	private int pendingRequestCode = -1,
	pendingTrackIndex = -1;
	/**
	 * Matched in onActivityResult to recognise a return from the system write-settings screen. It
	 * differs from the storage request codes 1 to 3, so the two result paths cannot be confused.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private int toolbarColor;
    private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();
    private Playlist playlist;
    private Toast toast = null;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * serviceBound is true only after onServiceConnected. bindRequested records that bindService
     * was called, so onStart does not bind twice and onStop still unbinds when the connection
     * never arrived.
     */
    private boolean serviceBound = false, bindRequested = false;
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder holds the service through a reference. If that reference has been
            // cleared, audioService stays null, and each later step checks for that.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // This refreshes the seek bar, times and title from the live service before the
            // playlist is reconciled.
            updateSeekBar();
            // A paused track on this playlist restarts the time-text blinking, which a fresh
            // activity would otherwise not show.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
	                if (blinkTask != null) {
		                blinkTask.start();
	                }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks simply adopts this activity's playlist. Auto-resume is
                // switched off and the retry counter is cleared for the new list.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                	audioService.setPlaylist(playlist);
                	audioService.retryCount = 0;
	                audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
	                audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // autoPlayTrack comes from the launch intent and is consumed once here, ahead of
                // refreshPending, which would play track 0. Both are cleared, so refreshList will
                // not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
	        // getShuffleMode and getRepeatMode prefer the saved preferences, so the indicators
	        // show the persisted choice rather than whatever the service's list holds.
	        updateShuffleIndicator(getShuffleMode());
	        updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Each connection switches the cache service to audio_cache.dat and merges the per-activity
	 * file into it. It then starts a new CacheSyncTask, which onStop cancels.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.switchToCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio63189_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// The task reads the playlist and both service fields through this reference from its
			// worker thread.
			cacheSyncTask.owner = Audio63189.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheRequest = null;
		}
	};
	private PendingLoader cacheRequest;
	/**
	 * playlistExpandable decides whether the playlist comes from the playlist manager (load,
	 * expand, save) or straight from resources, and it survives recreation through the saved
	 * state. When refreshPending is set, the next connect or refreshList plays track 0.
	 */
	private boolean playlistExpandable, refreshPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * SEQUENTIAL restores the shuffle icon tinted with accentColor. SHUFFLE keeps the current
	 * drawable and tints it with activeColor. Any other value resets the icon in accentColor and
	 * returns before the shared tint at the end.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;
				}
				case SHUFFLE: {
					color = activeColor;
					break;
				}
				default: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The mode is applied to both the activity's playlist and the service's playlist, because
	 * playback follows the service's copy while the list shows the activity's.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Playlist.shuffle reorders the activity's list in place right away.
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// Avoid shuffling twice when the service shares this activity's playlist
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				// After the service's copy is shuffled, the activity adopts it whenever the tracks
				// match. That keeps the visible order equal to the playing order instead of
				// holding two different shuffles.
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
		updateShuffleIndicator(shuffleMode);
		// Stored under PLAYLIST_MODE. getSavedShuffleMode reads it back, so the choice outlives
		// the activity and overrides the playlist's own value in getShuffleMode. commit writes
		// synchronously on the calling thread.
		SharedPreferences prefs = sharedPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		// The options menu passes a null message, so choices made there change the mode without a
		// toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF gives the plain repeat icon in accentColor. ONE_TRACK gives the repeat-one icon in
	 * activeColor. ALL_TRACKS gives the plain icon, and its final tint is also activeColor,
	 * because the filter set after the switch replaces the earlier one.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			Playlist.RepeatMode mode = repeatMode;
			int color = accentColor;
			switch (mode) {
				case OFF: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentColor;
					break;
				}
				case ONE_TRACK: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				}
				case ALL_TRACKS: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				}
				default: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service receives the mode through its own setter, while the activity's playlist field is
	 * set directly. The value is then persisted under REPEAT_MODE, which getRepeatMode prefers
	 * afterwards.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = sharedPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private boolean blinkVisible = false;
	/**
	 * Each run flips the current-time text between visible and invisible. It is started when
	 * playback pauses and stopped by stopBlinking. It does nothing until setCurrentTimeText has
	 * found the view.
	 */
	private TitleBlinker blinkTask = new TitleBlinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * This forces the time text back to visible, so stopping mid-blink never leaves it hidden.
	 * When currentTimeView has not been found yet, it does nothing.
	 */
	private void stopBlinking() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The cancel listener covers dismissal by back press or an outside touch, where neither button
	 * listener runs.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, positiveListener)
				.setNegativeButton(android.R.string.cancel, positiveListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED passes; a read-only mount reports a different state and fails the
		// check.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * PHONE_TYPE_NONE means the device has no telephony radio. When the TelephonyManager is
	 * missing, cellular is assumed to be available. The result hides the ringtone menu entry and
	 * blocks setting a ringtone.
	 */
	private boolean isCellularAvailable() {
		boolean available = false;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			available = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			available = true;
		}
		return available;
	}

	private boolean isCurrentPlaylistPlaying() {
		// This means the service's playlist holds the same tracks as the activity's, whether it is
		// playing, paused or stopped. A null service or a null playlist gives false.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
	 * cellular present when a ringtone is wanted. The first failure shows a long toast. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type. An
	 * index of -1 fails isValidIndex and shows the item error.
	 */
	private void startSetRingtoneService(int itemIndex, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else if (!isCellularAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Any type other than the three RingtoneManager constants throws IllegalArgumentException, so
	 * callers may pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private String getRingtoneTypeLabel(int type) {
		int res = R.string.ringtone;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				res = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				res = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				res = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
			}
		}
		return getString(res);
	}

	/**
	 * requestCode 1, 2 or 3 selects ringtone, notification or alarm. The track index is kept in
	 * pendingTrackIndex. When storage permission is already held, the service starts at once and
	 * both pending values are cleared.
	 */
	private void requestAndSetSound(final int requestCode, final int itemIndex) {
		// Both values are stored before the permission check because the dialog listeners and
		// onRequestPermissionsResult run later and read them from the fields.
		pendingRequestCode = requestCode;
		pendingTrackIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the user has denied the permission before, a rationale dialog comes first. Its
			// OK button re-requests using pendingRequestCode, and any other choice or a cancel
			// clears both pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio63189.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				// The result arrives in onRequestPermissionsResult, which takes the track index
				// from pendingTrackIndex.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission is already held. The code maps 1 to ringtone, 2 to notification and 3 to
			// alarm. Any other code starts nothing but still clears the pending values.
			switch (requestCode) {
				case 1: {
					startSetRingtoneService(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					startSetRingtoneService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					startSetRingtoneService(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * A confirm dialog first. OK opens the system write-settings screen for this package, and
	 * onActivityResult resumes the request when the user returns. A negative answer or a cancel
	 * drops the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = itemIndex;
		// Request WRITE_SETTINGS
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: URI makes the settings screen open on this app's own
						// toggle.
						intent.setData(Uri.parse("package:com.mivorio.dev452380.app468571"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}
	/**
	 * Settings.System.canWrite exists from API 23. Below that, the write-settings permission is
	 * granted at install, so true is returned.
	 */
	private boolean canWriteSystemSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * One Toast is created lazily and reused, so rapid changes replace its text instead of
	 * queueing separate toasts.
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

	/**
	 * The menu item id carries the track index and the group id carries the action.
	 * onCreateTrackContextMenu builds items this way. An id of -1 or an unknown group goes to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// onCreateTrackContextMenu puts the track index in the item id and the action in the group
		// id. An id of -1 therefore carries no track and goes to the superclass.
		int index = item.getItemId();
		if (index != -1) {
			AudioItem audioItem = null;
			Intent intent = null;
			switch (item.getGroupId()) {
				case 1: {
					// Example: group 1 with ringtones enabled. If system settings are writable,
					// requestAndSetSound(1, index) continues to the storage permission. Otherwise
					// the write-settings dialog runs first, and onActivityResult picks the chain
					// up again.
					if (ringtoneEnabled) {
						if (canWriteSystemSettings()) {
							requestAndSetSound(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				}
				case 2: {
					if (notificationEnabled) {
						if (canWriteSystemSettings()) {
							requestAndSetSound(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				}
				case 3: {
					if (alarmEnabled) {
						if (canWriteSystemSettings()) {
							requestAndSetSound(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				}
				case 4: {
					if (shareEnabled) {
						if (playlist != null) {
							audioItem = playlist.getItem(index);
							if (audioItem != null) {
								// describeTrack returns an empty string when the item has neither
								// a title nor a URI. The share text then falls back to "listening
								// to" plus the app name.
								String s = describeTrack(audioItem);
								if (s.length() == 0) {
									s = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameIndex));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, s);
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
				}
				case 6: {
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// The item is parked in pendingItem before dialog 3 opens, because
							// onPrepareDialog reads it to start the metadata fetch.
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;
				}
				case 11: {
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isRemote()) {
							if (!audioItem.trackType.isLiveStream()) {
								// Two codes come from RequestCodes.next, one for the load
								// PendingIntent and one for the play PendingIntent. PendingIntents
								// that differ only in extras are matched by request code, so
								// distinct codes keep each one from replacing another.
								int requestCode = RequestCodes.next();
								Playlist currentPlaylist = playlist;
								String title = audioItem.title;
								// The play intent is not sent now. The cache service fires it
								// through the PendingIntent once the download finishes. It carries
								// the track index, playlist id, manager prefix and optional title,
								// plus a load intent that lets the service reload the saved JSON
								// playlist.
								Intent playIntent = new Intent("com.mivorio.dev452380.app468571.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", index);
								playIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null) {
									playIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								playIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_MANAGER_PREFIX", Audio63189_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.mivorio.dev452380.app468571.extra.TITLE", title);
								}
								Intent loadIntent = Audio63189_PlaylistManager.createLoadIntent(this, "Audio63189_playlist.json");
								playIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								PendingIntent serviceIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (serviceIntent != null) {
									// When the cache service is bound, it is called directly.
									// Otherwise a DOWNLOAD intent with AUTOPLAY and the play
									// PendingIntent starts it. Local items and live streams are
									// never downloaded.
									if (audioCacheService != null) {
										audioCacheService.download(audioItem.uri, false, true, serviceIntent);
									} else {
										Intent request = new Intent("com.mivorio.dev452380.app468571.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										request.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI", audioItem.uri);
										request.putExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY", true);
										request.putExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY_INTENT", serviceIntent);
										startService(request);
									}
									analyticsEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				}
				// This queues a download without autoplay. It uses the bound service when present,
				// or a DOWNLOAD intent with AUTOPLAY false.
				case 12: {
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isRemote()) {
							if (!audioItem.trackType.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.queueDownload(audioItem.uri);
								} else {
									intent = new Intent("com.mivorio.dev452380.app468571.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				}
				// Cancelling needs a bound cache service. Unlike downloads, there is no intent
				// fallback, so nothing happens while it is unbound.
				case 13: {
					if (playlist != null) {
						if (audioCacheService != null) {
							audioItem = playlist.getItem(index);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;
				}
				case 14:
				case 15: {
					playTrackAt(index);
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16: {
					// Pause applies only when the chosen row is the current track of the playlist
					// the service is using. Any other row is ignored.
					if (audioService != null) {
						if (playlist != null) {
							boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
							if (samePlaylist && playlist.isCurrentIndex(index)) {
								audioService.retryCount = 0;
								audioService.setAutoResume(false);
								intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				}
				case 17: {
					if (audioService != null) {
						if (playlist != null) {
							boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
							if (samePlaylist && playlist.isCurrentIndex(index)) {
								audioService.retryCount = 0;
								audioService.setAutoResume(false);
								intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				}
				// This resets the stored value for the track to 0. When the track is current on
				// the service, it also seeks to 0. For other tracks it only updates the cache
				// entry. All of this needs a bound audio service, and the list is redrawn only
				// when something changed.
				case 18: {
					boolean update = false;
					if (audioService != null) {
						if (playlist != null) {
							boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
							if (samePlaylist && playlist.isCurrentIndex(index)) {
								audioService.retryCount = 0;
								audioService.setAutoResume(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setItemValue(playlist.getUri(index), 0);
								}
								update = true;
							} else if (audioCacheService != null) {
								audioCacheService.setItemValue(playlist.getUri(index), 0);
								update = true;
							}
						}
					}
					if (update) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				// This deletes the cached copy, either directly or through a DELETE intent when
				// the cache service is unbound.
				case 19: {
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.uri);
							} else {
								intent = new Intent("com.mivorio.dev452380.app468571.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(item);
				}
			}
		} else {
			return super.onContextItemSelected(item);
		}
		// Every recognised group reports handled, even when a guard stopped the action.
		return true;
	}

	@Override
	protected void setContentView() {
		// Gives the superclass the audio_main layout to install.
		super.setContentView(R.layout.audio_main);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio63189_activity_title);
		// The stub becomes the music_controls layout. A stub id of -1 lets the inflated root keep
		// the id from its own layout rather than taking one from the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// them. The other buttons only need a listener, and all of them route to onClick.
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

		// The list view is required here with no null check; refreshList and several handlers also
		// use it without checking.
		recyclerView =(RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameIndex == -1) {
			appNameIndex = AppNameResolver.resolve(this);
		}

		// The local flag also becomes true when a fetch was in progress (pendingItem restored).
		// The field keeps the saved value. Either one being true shortens the playlist load's max
		// age to 0 below.
		boolean showingTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved status line is shown at once, before any service connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressRefreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showingTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack is read only on a fresh create, so a recreated activity does not start
			// the same track again.
			if (savedInstanceState == null) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;
		// When the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so no new load is started here.
		boolean useSavedPlaylist = Audio63189_PlaylistManager.isLoadingOrExpanding(this);
		if (!useSavedPlaylist) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio63189_track_types, R.array.Audio63189_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: one day is 1000 × 60 × 60 × 24 = 86,400,000 ms, passed to the manager
				// as the greatest accepted age of the saved playlist file. When track info is or
				// was showing, 0 is passed instead.
				long maxAge = this.showingTrackInfo || showingTrackInfo ? 0 : 1000l * 60l * 60l * 24l;
				loadPlaylist(maxAge);
			} else {
				// A playlist that cannot be expanded is built at once from the four resource
				// arrays. It gets the fixed name, AUTOMATIC type, persisted modes and the class
				// name as id.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio63189/playlist_19";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio63189_track_files, R.array.Audio63189_track_titles, R.array.Audio63189_track_descriptions, R.array.Audio63189_track_types);
				trackBuilder.type = Playlist.PlaylistType.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		} else {
			// When restored mid-load, the flags come from the saved state. Only a fresh create
			// recomputes them. An expansion in progress shows the refresh progress, or defers it
			// until the menu exists.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio63189_track_types, R.array.Audio63189_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio63189_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

		// With -1 the colors come from the toolbar theme until onToolbarSwatchReady supplies a
		// real swatch.
		applyToolbarColors(-1);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the toolbar with its icon. When sharing is disabled, the
		// item is removed instead.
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

		// The refresh item is kept only for expandable playlists. If a refresh started before the
		// menu existed (progressRefreshing), its progress view is expanded now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRefreshing) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(mi, menu, false);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled stays false for the shuffle items, so after applying the mode they also reach
		// super.onOptionsItemSelected.
		boolean handled = false;
		String message = null;
		switch (item.getItemId()) {
			// The repeat items require a playlist. Without one, nothing is changed and the item is
			// passed to the superclass.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, message);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
					handled = true;
				}
				break;
			}
			case R.id.goto_current_track: {
				// This shows the no_current_track toast on every selection, whatever is playing.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved first, so restoreListPosition returns to the same
				// row once the expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// A loaded track on the service wins. For example, now-playing text "Song" on a remote
			// item with URI u gives listening_to("Song") + " u". Text equal to no_track is
			// dropped. Otherwise the activity's current item goes through describeTrack, and with
			// nothing at all the app name is used.
			case R.id.share: {
				String s = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						s = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							if (s.length() > 0) {
								s += " ";
							}
							s += currentItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					s = describeTrack(playlist.getCurrentItem());
				}
				if (s.length() == 0) {
					s = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameIndex));
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, s);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected boolean isParentReachable() {
        // Delegated to the shared static helper with the "material" key.
        return themeHelper.isParentReachable(this, "material");
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isToolbarEnabled() {
        return true;
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected void onToolbarSwatchReady(int swatch, int bodySwatch) {
		// -1 means no swatch is available. The bodySwatch is passed on either way, and
		// applyToolbarColors treats -1 as "use the theme".
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(bodySwatch);
	}

	/**
	 * Both start with the same value and are replaced by applyToolbarColors during onCreate.
	 */
	private int activeColor = 0xdfffffff, accentColor = 0xdfffffff;
	/**
	 * activeColor is the given swatch, or the toolbar theme's text color when -1 is passed.
	 * accentColor is the theme's secondary text color derived from activeColor, or equals
	 * activeColor when no toolbar theme resolves. Transport buttons and texts use activeColor,
	 * while the shuffle and repeat indicators use accentColor.
	 */
	private void applyToolbarColors(int accentColor) {
		if (accentColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		} else {
			activeColor = accentColor;
		}

		// The parameter shadows the field, so this.accentColor names the field.
		this.accentColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
		}
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(activeColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the settings screen, a granted permission continues with the stored
		// request, which may still ask for storage access. A refusal drops the request.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSystemSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestAndSetSound(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * These texts fill dialog 2. They are saved and restored across recreation, so an open info
	 * dialog can be rebuilt with the same content.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * This is the track whose info is being fetched while dialog 3 is shown. It is null when no
	 * fetch is pending.
	 */
	AudioItem pendingItem;
	MetadataTask metadataTask;
	/**
	 * The Handler is created with the activity, so its posts run on the main thread. Task
	 * callbacks use it to touch dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * A stream URI for which dialog 3 skips the network fetch and shows empty metadata. It is
	 * saved under LastBad7Html.
	 */
	volatile String lastBadUrl;
	int trackInfoScrollY;
	/**
	 * Set when the refresh progress was requested before the menu item existed, so
	 * onCreateOptionsMenu can show it later.
	 */
	private boolean progressRefreshing;
	private boolean needRefreshAction;

	public class SetRingtoneReceiver extends BroadcastReceiver {

		public SetRingtoneReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev452380.app468571.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The loaded playlist replaces the activity's one, takes the persisted modes, is
			// reconciled with the service, drawn, saved back, and the seek bar is refreshed.
			if ("com.mivorio.dev452380.app468571.Audio63189.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before the playlist field is replaced, because afterwards
				// isSameAs would compare against the new list. A service with no playlist also
				// counts.
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode newRepeatMode = getRepeatMode();
				Playlist.ShuffleMode newShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio63189_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// This writes the playlist back through the manager with its newly applied
					// modes.
					savePlaylist();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updateSeekBar();
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			} else if ("com.mivorio.dev452380.app468571.Audio63189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no usable saved file exists, the playlist is rebuilt from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev452380.app468571.Audio63189.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// This follows the same steps as a load, but without saving here, because
				// expandPlaylist asks the manager to save after expanding. The refresh progress is
				// then hidden.
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode newRepeatMode = getRepeatMode();
				Playlist.ShuffleMode newShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio63189_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev452380.app468571.Audio63189.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// We don't do anything here
			} else if ("com.mivorio.dev452380.app468571.Audio63189.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant. Only
					// ERROR_EXPANDING gets a response here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Hands the loaded playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Callers assign the playlist field to loadedPlaylist first, so the isEqualTo check
		// compares against the same object. If the service's playlist matches neither, the method
		// returns without touching the service.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					// When the service's index is missing, or points at an item other than the one
					// playing, the playing item is looked up in the new list, first by identity
					// and then by URI. Example: it plays an item that now sits at index 5, so
					// index 5 becomes current.
					int selectedIndex = servicePlaylist.getCurrentIndex();
					if (selectedIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							selectedIndex = loadedPlaylist.indexOf(audioItem);
							if (selectedIndex == -1) {
								selectedIndex = loadedPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							selectedIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(selectedIndex)) {
						loadedPlaylist.setCurrentIndex(selectedIndex);
					}
				}
				// The new list takes over the service's playback state, so rows draw playing or
				// paused correctly.
				loadedPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.retryCount = 0;
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver() {
			super();
		}
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about another playlist are ignored entirely, so the controls only ever
			// show this playlist's playback.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.mivorio.dev452380.app468571.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.STATE");
				intent.getIntExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
				// valueOf throws when the state extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing shows the pause button and resets progress and time to zero before
					// the track starts.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					// Stopped resets progress and time and clears the title, unless the title
					// already shows the no_track text.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					// Playing calls updateSeekBar, which reads duration and position and schedules
					// the one-second progress runnable.
					case Playing: {
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkTask != null) {
							blinkTask.start();
						}
						break;
					}
					default: {
						break;
					}
				}
				// Every state change redraws the rows, so the row of the current track reflects
				// the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev452380.app468571.broadcast.POSITION_CHANGED".equals(action)) {
				// This moves the bar and time text to the position reported by the service. It
				// needs a seek bar, which onStop clears.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev452380.app468571.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev452380.app468571.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String s = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While stopped, any text is blanked unless the title
				// already reads no_track.
				if (s == null || s.length() == 0) {
					s = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					s = "";
				}
				setTrackTitle(s);
			} else if (!"com.mivorio.dev452380.app468571.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev452380.app468571.broadcast.ERROR".equals(action)) {
				// An error message from the service is shown in place of the track title.
				String s = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.ERROR_MESSAGE");
				if (s != null) {
					setTrackTitle(s);
				}
			}
		}
	}
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private SeekBar seekBar;
	private String statusText;
	private TextView currentTimeView, totalTimeView, titleView;
	private ImageButton playButton, pauseButton;
	/**
	 * These gate both the context-menu entries and their handling in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true;
	private boolean shareActionEnabled = true;

	private CacheSyncTask cacheSyncTask;
	/**
	 * A worker-thread pass that brings cache entries in line with files on disk and with the
	 * player's current track. It returns whether any entry changed, and onPostExecute redraws the
	 * list only then and only when not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio63189 owner;

        @Override
		protected final void onPostExecute(Object result) {
        	// doInBackground always returns a Boolean, so this cast is safe.
        	boolean changed = (Boolean) result;

			if (!isCancelled() && changed) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

        @Override
		protected final void onCancelled() {
		}

        @Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			Playlist list = owner.playlist;
			AudioService player = owner.audioService;
			if (list != null && owner.audioCacheService != null) {
				// When media storage is unavailable, every file check fails, so all cached flags
				// are cleared and downloaded entries fall back to NONE.
				boolean usePrivate = NetworkState.isMediaAvailable();
				boolean allowDownloads = NetworkState.isConnected();
				if (player != null) {
					boolean audioPlaying = list.isSameAs(player.getPlaylist());
					// When the service plays another list, the empty placeholder matches no item,
					// so no row is treated as playing.
					AudioItem audioItem = audioPlaying ? player.getCurrentItem() : AudioItem.empty();
					int count = list.size();
					for (int i = 0; i < count; i++) {
						// Checked on each item, so cancelling in onStop ends the loop early.
						if (isCancelled()) {
							break;
						}
						AudioItem item = list.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean itemPlaying = item.isSameTrack(audioItem);
							if (owner.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // The flag is set but the file is gone, so the flag is cleared.
                                if (cacheItem.cached) {
									boolean fileExists = usePrivate && owner.cachedFileExists(cacheItem.fileName);
									if (!fileExists) {
										owner.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = usePrivate && owner.cachedFileExists(cacheItem.fileName);
									if (fileExists) {
										owner.audioCacheService.setItemFlag(uri, true);
									} else {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// Queued entries are queued again when connected, for remote
								// tracks that are not live streams.
								if (cacheItem.state == CacheItem.CacheState.QUEUED) {
									if (allowDownloads) {
										if (item.isRemote() && !item.trackType.isLiveStream()) {
											owner.audioCacheService.queueDownload(item.uri);
										}
									}
								} else if (cacheItem.state == CacheItem.CacheState.PLAYING || cacheItem.state == CacheItem.CacheState.STREAMING) {
									if (!audioPlaying || !itemPlaying) {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's entry follows the player: streaming, playing or
							// paused. When the player is neither playing nor paused, the entry is
							// left as it is.
							if (audioPlaying && itemPlaying) {
								CacheItem.CacheState playingState;
								if (player.isPlaying()) {
									playingState = player.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								} else {
									if (!player.isPaused()) {
										continue;
									}
									playingState = CacheItem.CacheState.PAUSED;
								}
								owner.audioCacheService.setItemStatus(uri, playingState);
								changed = true;
							}
						}
					}
				} else {
					// With no player connected, only the file-existence checks run, and no entry's
					// playing state is changed.
					int count = list.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = list.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (owner.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
									boolean fileExists = usePrivate && owner.cachedFileExists(cacheItem.fileName);
									if (fileExists) {
										continue;
									}
									owner.audioCacheService.setItemFlag(uri, false);
									changed = true;
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = usePrivate && owner.cachedFileExists(cacheItem.fileName);
									if (fileExists) {
										owner.audioCacheService.setItemFlag(uri, true);
									} else {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
                            }
						}
					}
				}
			} else if (list != null) {
				AudioCacheService cache = owner.audioCacheService;
			}
			return changed;
		}

	}

	private boolean cachedFileExists(String fileName) {
		// This needs a bound cache service and a non-empty name. The path comes from the service's
		// getItemPath.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	@Override
	public void onItemClick(int track_index) {
		// Negative indices from the adapter are ignored.
		if (track_index < 0) {
			return;
		}

		playTrackAt(track_index);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.getItem(itemIndex);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled) {
				if (isCellularAvailable()) {
					menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The current index moves even when no service is connected. The item is looked up through the
	 * adapter, so a missing adapter or item sends nothing.
	 */
	private void playTrackAt(int track_index) {
		if (playlist != null) {
			playlist.setCurrentIndex(track_index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(track_index) : null;
		if (item != null) {
			if (audioService != null) {
                // The service receives this playlist before the PLAY intent, so the track index
                // refers to it.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", track_index);
				startService(intent);
				// Clearing the cached title view makes the next setTrackTitle look it up again.
				titleView = null;
				// When unbound, the same play intent is used to bind. Otherwise the seek bar is
				// refreshed at once.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				}  else {
					updateSeekBar();
				}
			}
		}
	}
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * When the menu does not exist yet, progressRefreshing stores the request, and
	 * onCreateOptionsMenu shows the progress later.
	 */
	private void showRefreshAction() { if (refreshMenuItem != null) {
		MenuItemCompat.expandActionView(refreshMenuItem);
		progressRefreshing = false;
	} else {
		progressRefreshing = true;
	}
	}

	private void hideRefreshAction() {
		// Always clears progressRefreshing, so a menu created later does not show stale progress.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRefreshing = false;
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	/**
	 * The text is kept in statusText even when the view is missing, so saved state and later
	 * checks still see it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void updateSeekBar() {
		// The bar is looked up again every time because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only for this playlist's playback. Its maximum is the duration,
			// and a position of -1 counts as 0.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when none is shown yet or it reads no_track, so
					// an error or custom status stays visible.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						// While playing, the progress runnable starts after one second and
						// reschedules itself from then on.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while this playlist is still the
						// service's. The time text follows the drag either way.
						if (fromUser) {
							if (audioService != null) {
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Another playlist or no service resets the controls to idle and redraws the rows.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Updates the bar and time from the service once a second, rescheduling only while it plays.
	 * It stops as soon as playback ends or the seek bar is cleared.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Exactly one of play and pause is visible. Pause shows only when this playlist is the
	 * service's and isPlaying is true.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = false;
		boolean isCurrentPlaylist = isCurrentPlaylistPlaying();
		if (isCurrentPlaylist) {
			showPause = isPlaying;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio63189_activity_title);
	}
	private static String analyticsEventName() {
		// Produces "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The keys match those read back in onCreate. The dialog's scroll offset is taken from the
		// live view only while track info is showing.
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRefreshing);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Dialog 2 shows track info. Dismissing it by button or cancel clears
			// showingTrackInfo, so it is not shown again after recreation.
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int whichButton) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			}
			// Dialog 3 is an indeterminate wait. Cancelling it cancels the running task and
			// removes the dialog, so the next showDialog(3) builds a new one.
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						// A missing or empty title shows the track_has_no_title text.
						titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each optional section (artist, album, year, stream statistics, description)
					// hides its heading, line and text when empty. fillTrackInfo leaves artist,
					// album and year empty.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog has laid out
								// its contents, restoring the saved offset.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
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
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3: {
				// pendingItem is null after a cancel, or after a restore with no fetch running.
				final AudioItem completedItem = pendingItem;
				if (completedItem != null) {
					if (completedItem.trackType.isLiveStream()) {
						// When the stream URI equals lastBadUrl, no fetch is made and empty
						// metadata is shown.
						if (isNewBadUrl(completedItem.uri)) {
							pendingItem = completedItem;
							MetadataFetchTask.LoadCallback listener = new Audio63189TrackLoadCallback(this, completedItem);
							MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
							metadataTask = fetchTask;
							fetchTask.execute(new String[]{completedItem.uri});
						} else {
							showTrackInfo(completedItem, TrackMetadata.empty());
						}
					} else {
						pendingItem = completedItem;
						final TrackInfoCallback assetListener = new Audio63189TrackInfoCallback(this, completedItem);
						// Non-asset items are read with StreamInfoTask. Assets open a file
						// descriptor, with the playlist folder prefixed when set. For example,
						// folder "audio" and uri "a.mp3" open "audio/a.mp3".
						if (!completedItem.isAsset()) {
							StreamInfoTask streamInfoTask = new StreamInfoTask(assetListener);
							metadataTask = streamInfoTask;
							streamInfoTask.execute(new String[]{completedItem.uri});
						} else {
							AssetInfoTask assetInfoTask = new AssetInfoTask(assetListener);
							metadataTask = assetInfoTask;
							try {
								String path = completedItem.uri;
								String audioFolder = playlist != null ? playlist.folder : null;
								if (audioFolder != null && !"".equals(audioFolder)) {
									path = audioFolder + "/" + path;
								}
								assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								metadataTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Audio63189TrackInfoRunnable(this, completedItem));
								}
							}
						}
					}
				} else {
					// With no pending item, which happens after a restore where nothing was being
					// fetched, the progress dialog is removed with a toast.
					if (handler != null) {
						handler.post(new Audio63189TrackInfoFailedRunnable(this));
					}
				}
				break;
			}
		}
	}

	/**
	 * Each time the menu opens, the submenu entry that matches the persisted shuffle and repeat
	 * modes is checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				int checkedId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(checkedId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode checkedMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (checkedMode) {
					case ONE_TRACK: {
						checkedId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						checkedId = R.id.repeat_mode_all;
						break;
					}
					case OFF:
					default: {
						checkedId = R.id.repeat_mode_off;
						break;
					}
				}
				MenuItem item = subMenu.findItem(checkedId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The track index comes from pendingTrackIndex, because the permission request carries
		// only the code. Both pending values are cleared afterwards, whatever the result.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcast;
		// The metadata is compared by reference with TrackMetadata.empty(). When a song title is
		// present, it follows the item title after two line breaks. The statistics block lists
		// stream status, listeners, peak, maximum and bitrate on separate lines.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String br = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + br + br + metadata.getSongTitle() : item.title;
			StringBuilder metaString = new StringBuilder();
			shoutcast = metaString
					.append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(br)
					.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
					.append(br)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
					.append(br)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
					.append(br)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// These sections stay empty, so onPrepareDialog hides them.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called from task callbacks. The dialog work is posted to the main thread, where the progress
	 * dialog is removed and the info dialog is shown with scroll reset to the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadUrl(item.uri);
				}
			});
		}
	}
	/**
	 * The argument is a stream URI compared against lastBadUrl; null gives false.
	 */
	private boolean isNewBadUrl(String url) {
		// Example: with lastBadUrl "u", the argument "u" gives false and "v" gives true.
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * autoPlayTrack is -1 when nothing is to be auto-played.
	 */
	private int autoPlayTrack = -1, displayRotation = -1;
	/**
	 * The manager first receives an empty playlist carrying the name, type, modes and id. The
	 * resource ids then let it build the tracks, and it saves the result. PLAYLIST_EXPANDED
	 * reports completion.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.mivorio.dev452380.app468571.Audio63189.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio63189_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio63189/playlist_19";
		builder.type = Playlist.PlaylistType.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio63189_PlaylistManager.setCurrentPlaylist(builder.build());
		serviceIntent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63189_track_files);
		serviceIntent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63189_track_titles);
		serviceIntent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63189_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63189_track_types);
		serviceIntent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME", "Audio63189_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		showRefreshAction();
	}

	/**
	 * The manager reads the JSON file if it is no older than maxAge. It answers PLAYLIST_LOADED,
	 * or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent serviceIntent = new Intent("com.mivorio.dev452380.app468571.Audio63189.PlaylistManager.action.LOAD", null, this, Audio63189_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME", "Audio63189_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}

	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.mivorio.dev452380.app468571.Audio63189.PlaylistManager.action.SAVE", null, this, Audio63189_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME", "Audio63189_playlist.json");
		// The manager saves its current playlist, so this playlist is set there before the SAVE
		// intent is sent.
		Audio63189_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		// The first call creates the adapter with this activity as all three listeners. Later
		// calls only swap in the playlist.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio63189);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();
		// Auto-play waits for a service. When none is connected, autoPlayTrack stays set for
		// onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingDifferentPlaylist = !playlist.isSameAs(audioService.getPlaylist());
				// Playback starts only when the service is stopped, or is paused on another
				// playlist, so a paused track on this playlist is not interrupted.
				if (audioService.isStopped() || (audioService.isPaused() && playingDifferentPlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (refreshPending) {
				boolean playingDifferentPlaylist = !playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && playingDifferentPlaylist)) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			refreshPending = false;
		}
	}

	/**
	 * A named file, separate from the per-activity getPreferences store that holds the list
	 * position.
	 */
	private SharedPreferences sharedPrefs() {
		return getSharedPreferences("com.mivorio.dev452380.app468571.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The saved mode defaults to SEQUENTIAL when the key is absent, so the playlist and
		// service fallbacks apply only when no preferences object is available.
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = sharedPrefs();
		if (prefs != null) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws when the stored name is not a ShuffleMode constant.
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = sharedPrefs();
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws when the stored name is not a RepeatMode constant.
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		return repeatMode;
	}

	private void restoreListPosition() {
		// Reads the row saved by saveListPosition, defaulting to 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int indexToRestore = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(indexToRestore);
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only playlists that come from the manager are reloaded. An EXPANDED status triggers
		// another expansion, SAVED triggers a load accepting files up to one day old, and any
		// other status starts nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio63189_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				long maxAge = 1000l * 60l * 60l * 24l;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// The audio service is bound only when not already bound or pending. The cache service is
		// bound on every start, and onStop always undoes it.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev452380.app468571.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		cacheBindRequested = true;
		bindService(new Intent("com.mivorio.dev452380.app468571.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is registered only when its field is null. onStop unregisters and nulls
		// them, so every start registers them exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app468571.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev452380.app468571.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev452380.app468571.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev452380.app468571.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev452380.app468571.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev452380.app468571.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app468571.Audio63189.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev452380.app468571.Audio63189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev452380.app468571.Audio63189.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev452380.app468571.Audio63189.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev452380.app468571.Audio63189.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved here so the position is kept even when the activity never reaches onStop.
		saveListPosition();
		retainingConfig = false;
	}

	private void saveListPosition() {
		int indexToSave = 0;
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example in an empty list, and 0 is saved
			// instead.
			indexToSave = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (indexToSave == -1) {
				indexToSave = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", indexToSave);
					if (playlist != null) {
						// The playback state and current track are stored next to the scroll row.
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved unless the manager is busy saving or expanding, which would write
		// it anyway.
		if (playlistExpandable && !Audio63189_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// The cache sync is cancelled before the cache service is unbound, because the task reads
		// that service.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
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
		// These views are looked up again after the next start.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change. onPause clears
		// the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDestroy() {
		// A running metadata fetch is cancelled and the service reference dropped, so callbacks no
		// longer reach this activity's state.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		if (blinkTask != null) {
			blinkTask.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Play gives the service this playlist and plays its current index, or 0 when
				// there is no playlist.
				if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
                    startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service only when it plays this playlist. Otherwise
				// the selection moves locally and the list is redrawn.
				if (isCurrentPlaylistPlaying()) {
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
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The toast describes the new state: SEQUENTIAL becomes SHUFFLE with "shuffle is
				// on", and SHUFFLE becomes SEQUENTIAL with "shuffle is off".
				String message = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off);
				shuffleMode = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? Playlist.ShuffleMode.SHUFFLE
						: Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, message);
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS, then back
				// to OFF, with a toast for the new mode.
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

	/**
	 * Example: title "T", artist "A", year "Y" and no album give "T (A, Y)". A shareable item
	 * appends " " and its URI. With no title, only the URI is used. The result is wrapped in the
	 * listening_to string; with neither, it is empty.
	 */
	private String describeTrack(AudioItem item) {
		String s = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			String title = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			// Example without an artist: title "T", album "B" and year "Y" give "T (B, Y)". Year
			// alone gives "T (Y)".
			if (hasArtist || hasAlbum || hasYear) {
				String text = title + " (";
				if (hasArtist) {
					text += artist;
					if (hasAlbum) {
						text += ", " + album;
					}
					if (hasYear) {
						text += ", " + year;
					}
				} else {
					if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
				}
				text += ")";
				title = text;
			}
			if (item.isRemote()) {
				if (title.length() > 0) {
					title += " ";
				}
				title += item.uri;
			}
			s = title;
		} else if (item != null && item.uri != null && item.uri.length() > 0) {
			s = item.uri;
		}
		// Only non-empty text is passed through listening_to.
		return s.length() > 0 ? getString(R.string.listening_to, s) : "";
	}

}
