/*
 * Runs a track-list screen whose playback happens in a bound AudioService and whose downloads
 * happen in a bound AudioCacheService. onStart binds both services and registers three local
 * broadcast receivers, and onStop undoes all of it. The playlist is either built at once from
 * resource arrays or loaded and expanded by Audio63174_PlaylistManager, which answers with
 * broadcasts. The field playlist is shared by the adapter, the menus and the background
 * CacheSyncTask, and isCurrentPlaylistActive decides whether service state may drive the controls.
 * Shuffle and repeat modes are saved to shared preferences, and the track context menu leads to
 * ringtone setting, sharing, downloads and a track-info dialog.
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

public class Audio63174 extends MivorioActivity
	implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.TrackMenuListener
	{
	private static boolean sFirstRun = true;
	/**
	 * One checker serves every instance; isParentReachable asks it with the key "material".
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	private static final String EVENT_TYPE_BASE = "Audio";
	/**
	 * Used as the playlist name by both the resource-built playlist in onCreate and the template
	 * in expandPlaylist.
	 */
	private static final String CONTENT_KEY = "Audio63174/playlist_6";

	/**
	 * Codes 1 to 3 serve as runtime-permission request codes and as selectors in
	 * setRingtoneWithPermission, which maps them to ringtone types 1, 2 and 4.
	 */
	private static final int RC_WRITE_PERMISSION_FOR_RINGTONE = 1;
	private static final int RC_WRITE_PERMISSION_FOR_NOTIFICATION = 2;
	private static final int RC_WRITE_PERMISSION_FOR_ALARM = 3;
	/**
	 * Marks the return from the system write-settings screen in onActivityResult; it must differ
	 * from codes 1 to 3.
	 */
	private static final int RC_WRITE_SETTINGS_PERMISSION = 50;

	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	/**
	 * Registered in onStart and unregistered and nulled in onStop, so null means not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheConnected is set by the connection callback and cacheBindRequested when bindService is
	 * called; onStop unbinds if either is true, so a bind still in progress is also released.
	 */
	private boolean cacheConnected;
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold what dialog 2 shows. showTrackInfo fills them, onPrepareDialog
	 * renders them and onSaveInstanceState keeps them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track-info fetch is running or about to start; onCreate treats a restored
	 * value as a fetch still in progress.
	 */
	AudioItem pendingItem;
	MetadataTask metadataTask;
	/**
	 * Holds the last stream URL recorded as bad; isNewBadUrl compares against it, and volatile
	 * keeps its reads current on any thread.
	 */
	volatile String lastBadUrl;
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or playlist refresh starts track 0 and then clears
	 * the flag.
	 */
	private boolean pendingRefresh;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh action should expand once the options menu creates
	 * refreshMenuItem.
	 */
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private PendingLoader cacheHandle;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet resolved; onCreate resolves it once through AppNameResolver.
	 */
	int themeId = -1;
	/**
	 * pendingRequestCode and pendingTrackIndex carry a ringtone request across permission dialogs
	 * and system screens; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting values only; applyThemeColors replaces both colours.
	 */
	private int accentColor = -536870913;
	private int iconColor = -536870913;
	/**
	 * serviceBound turns true in onServiceConnected, and bindPending from the bindService call
	 * until onStop. Together they stop onStart and playIndex from binding twice.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;
	/**
	 * Flipped on each blinker tick, so the time view alternates between visible and invisible.
	 */
	private boolean titleBlinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track to start once the playlist and the service are both ready, read from the launching
	 * intent's "AutoPlayTrack" extra; -1 means none.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Connects to AudioService, takes over or hands over the playlist, and then settles any
	 * auto-play request.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName className, IBinder service )
		{
			ServiceBinder binder = ( ServiceBinder ) service;
			// The binder exposes the service through serviceRef; get() may return null, so later
			// steps check audioService before use.
			audioService = ( AudioService ) binder.serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();

			// A service paused on this list stops the blinker.
			if ( audioService != null && isCurrentPlaylistActive()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
				stopTitleBlink();
				}

			// The service's list wins when it holds the same tracks (isSameAs): the activity
			// adopts that instance, so both share one object with the service's current index and
			// state. A non-empty service list with other tracks is left alone.
			if ( playlist != null && audioService != null ) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {
					if ( playlist.isSameAs( servicePlaylist ) ) {
						playlist = servicePlaylist;
						// Leaving retryCount at 0 and auto-play off means binding to the service
						// only shares the list. It never starts playback by itself.
						audioService.retryCount = 0;
						// Do not autoplay when merely connecting to service
						audioService.setAutoResume( false );

						PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
						if ( adapter != null )
							adapter.setPlaylist( servicePlaylist );
						}
					}
				else {
					// An empty or missing service list receives the activity's list.
					audioService.setPlaylist( playlist );
					audioService.retryCount = 0;
					// Do not autoplay when merely connecting to service
					audioService.setAutoResume( false );
					}

				// Either start an indicated track or refresh
				// the playlist if necessary
				if ( autoPlayIndex >= 0 ) {
					playIndex( autoPlayIndex );
					autoPlayIndex = -1;
					pendingRefresh = false;
					}
				else if ( pendingRefresh ) {
					playIndex( 0 );
					pendingRefresh = false;
					}
				}

			// The indicators are redrawn here because getShuffleMode and getRepeatMode can fall
			// back to values read from the service.
			updateShuffleIndicator( getShuffleMode() );
			updateRepeatIndicator( getRepeatMode() );
		}

		@Override
		public void onServiceDisconnected( ComponentName className )
		{
			// Only the bound flag is cleared; bindPending stays set until onStop.
			serviceBound = false;
		}
	};

	/**
	 * Connects to AudioCacheService, sets up its cache files and then starts a CacheSyncTask to
	 * reconcile item states.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName className, IBinder service )
		{
			ServiceBinder binder = ( ServiceBinder ) service;
			cacheService = ( AudioCacheService ) binder.serviceRef.get();
			cacheConnected = true;
			// Switch service to main cache
			cacheService.switchToCache( "audio_cache.dat" );
			// The merge runs after the switch to "audio_cache.dat", with the activity-specific
			// cache file "Audio63174_cache.dat" as its source.
			cacheService.mergeAndDelete( "Audio63174_cache.dat" );
			// A new task starts on each connection; onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio63174.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected( ComponentName className )
		{
			// Dropping cacheHandle on disconnect keeps no handle tied to the lost service.
			cacheConnected = false;
			cacheHandle = null;
		}
	};

	// Toggles the current time display while playback is paused
	private TitleBlinker titleBlinker = new TitleBlinker( new Runnable()
	{
		@Override
		public void run() {
			if ( currentTimeView != null ) {
				currentTimeView.setVisibility( titleBlinkVisible ? View.VISIBLE : View.INVISIBLE );
				titleBlinkVisible = ! titleBlinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and time text forward once per second. It reschedules itself only while
	 * the service reports isPlaying, so the loop ends by itself after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run() {
			if ( audioService != null ) {
				if ( seekBar != null ) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has no position, and the text then shows
					// "0:00".
					if ( position != -1 ) {
						seekBar.setProgress( position );
						setCurrentTime( TimeFormatter.format( position ) );
					}
					else {
						seekBar.setProgress( position );
						setCurrentTime( "0:00" );
					}
					if ( audioService.isPlaying() ) {
						seekBar.postDelayed( this, 1000L );
					}
				}
			}
		}
	};

	/**
	 * With title Song, no album, artist Band and no year, the text is "Song (Band)". When
	 * isRemote() is set, a space and the URL follow.
	 */
	private String buildNowPlayingText( AudioItem item )
	{
		String text = "";
		if ( item != null ) {
			// Without a title the text is just the URI, with no bracketed details and no second
			// copy of the URI.
			if ( item.title != null && item.title.length() > 0 ) {
				text = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Present parts join with ", " in the order album, artist, year. For example title
				// Song, album Live and year 1999 give "Song (Live, 1999)".
				if ( hasAlbum || hasArtist || hasYear ) {
					text += " (";
					if ( hasAlbum ) {
						text += album;
						if ( hasArtist ) {
							text += ", " + artist;
						}
						if ( hasYear ) {
							text += ", " + year;
						}
					}
					else if ( hasArtist ) {
						text += artist;
						if ( hasYear ) {
							text += ", " + year;
						}
					}
					else if ( hasYear ) {
						text += year;
					}
					text += ")";
				}
				if ( item.isRemote() ) {
					if ( text.length() > 0 )
						text += " ";
					text += item.uri;
				}
			}
			else {
				String url = item.uri;
				if ( url != null && url.length() > 0 )
					text = item.uri;
			}
		}

		// Returns "" rather than a wrapped empty string, and the share handlers test for that to
		// fall back to the app name.
		return text.length() > 0 ? getString( R.string.listening_to, text ) : "";
	}

	/**
	 * Records the request first so that a dialog, a permission result or a returning settings
	 * screen can resume it with the same code and index.
	 */
	private void setRingtoneWithPermission( int permissionCode, int index ) {
		pendingRequestCode = permissionCode;
		pendingTrackIndex = index;
		if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE )
				!= PackageManager.PERMISSION_GRANTED ) {
			// After an earlier denial, a confirmation dialog comes first; its OK button repeats
			// the request with pendingRequestCode, whose result arrives in
			// onRequestPermissionsResult.
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {

				// Explain the request before asking again
				String title = getString( R.string.file_save_permission_request );
				DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which ) {
						switch ( which ) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions( Audio63174.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode );
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog ) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog( title, l, cl );
				return;
			}

			// Asks at once; the outcome goes to onRequestPermissionsResult, which reads the track
			// from pendingTrackIndex.
			ActivityCompat.requestPermissions( this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					permissionCode );
			return;
		}

		// The permission is already held: request code 1 sets type 1, code 2 type 2 and code 3
		// type 4, the only values getRingtoneTypeLabel accepts.
		switch ( permissionCode ) {
			case RC_WRITE_PERMISSION_FOR_RINGTONE:
				setRingtone( index, 1 );
				break;

			case RC_WRITE_PERMISSION_FOR_NOTIFICATION:
				setRingtone( index, 2 );
				break;

			case RC_WRITE_PERMISSION_FOR_ALARM:
				setRingtone( index, 4 );
				break;

			default:
				break;
		}
		// The request is complete, so the pending pair is cleared and nothing can resume it a
		// second time.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
	 * the age limit. PlaylistManagerReceiver handles the answer: LOADED installs the list and
	 * NOT_LOADED starts expandPlaylist.
	 */
	private void loadPlaylist( long maxAgeMillis ) {
		Intent intent = new Intent( "com.mivorio.dev452380.app468571.Audio63174.PlaylistManager.action.LOAD",
				null, this, Audio63174_PlaylistManager.class );
		intent.putExtra( "com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME", "Audio63174_playlist.json" );
		intent.putExtra( "com.mivorio.dev452380.app468571.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
		startService( intent );
	}

	/**
	 * Closes the fetch in progress and shows dialog 2 with the item and any stream metadata. The
	 * work is posted to handler, which was created on the activity's thread, so the dialog calls
	 * run there.
	 */
	void showTrackInfo( final AudioItem item, final TrackMetadata metadata ) {
		metadataTask = null;
		pendingItem = null;
		if ( handler != null ) {
			handler.post( new Runnable() {
				@Override
				public void run() {
					// The progress dialog 3 is removed, not just dismissed, so the next request
					// builds it again.
					removeDialog( 3 );

					String montereyFormat;
					String title;
					// Metadata is compared with TrackMetadata.empty() by reference, so only that
					// shared empty instance skips the stream section.
					if ( metadata != null && metadata != TrackMetadata.empty() ) {
						String sep = System.getProperty( "line.separator" );
						// A non-empty song title goes under the item title after two line
						// separators, giving "Station", a blank line, then "Song".
						title = metadata.getSongTitle().length() > 0 ? item.title + sep + sep + metadata.getSongTitle() : item.title;
						// A non-zero streamStatus reads as online and zero as offline.
						int statusId = metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
						String status = getString( statusId );
						String currentListeners = getString( R.string.metadata_current_listeners,
								new Object[] { metadata.currentListeners, metadata.uniqueListeners } );
						String peakListeners = getString( R.string.metadata_peak_listeners,
								new Object[] { metadata.peakListeners } );
						String maxListeners = getString( R.string.metadata_max_listeners,
								new Object[] { metadata.maxListeners } );
						String bitrate = getString( R.string.metadata_bitrate,
								new Object[] { metadata.bitrate } );
						// montereyFormat is five lines: status, current and unique listeners,
						// peak, maximum and bitrate.
						montereyFormat = status + sep + currentListeners + sep + peakListeners + sep + maxListeners + sep + bitrate;
					}
					else {
						title = item.title;
						montereyFormat = "";
					}
					// Artist, album and year are blanked so that onPrepareDialog hides their rows
					// for this kind of item.
					trackInfoTitle = title;
					trackInfoShoutcast = montereyFormat;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( 2 );
					isNewBadUrl( item.uri );
				}
			});
		}
	}

	/** Ends the pending track-info request; called by the callback classes. */
	void clearTrackInfoRequest() {
		metadataTask = null;
		pendingItem = null;
	}

	/** The track-info dialog opens scrolled to the top. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * SEQUENTIAL resets the icon and uses iconColor; SHUFFLE keeps the current drawable and uses
	 * accentColor. Any other value resets both and returns early.
	 */
	private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode ) {
		ImageButton shuffleButton = ( ImageButton ) findViewById( R.id.indicator_shuffle );
		if ( shuffleButton != null ) {
			int colorId;
			switch ( shuffleMode ) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					colorId = iconColor;
					break;

				case SHUFFLE:
					colorId = accentColor;
					break;

				default:
					shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					shuffleButton.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
					return;
				}
			shuffleButton.setColorFilter( colorId, PorterDuff.Mode.SRC_IN );
			}
		}

	/**
	 * Applies the mode to the activity's list and then to the service's list, redraws the
	 * indicator and saves the mode under "PLAYLIST_MODE". Because loadShuffleMode reads that key
	 * first, the saved value then wins in getShuffleMode.
	 */
	private void setShuffleMode( Playlist.ShuffleMode mode, String toastMessage )
		{
		if ( playlist != null ) {
			playlist.shuffleMode = mode;
			if ( mode == Playlist.ShuffleMode.SHUFFLE )
				playlist.shuffle();
			}

		Playlist activePlaylist = null;
		if ( audioService != null )
			activePlaylist = audioService.getPlaylist();
		if ( activePlaylist != null ) {
			activePlaylist.shuffleMode = mode;
			// A service list holding the same tracks as the local list just shuffled is not
			// shuffled a second time. A different list in the service is shuffled on its own; a
			// separate copy of the same playlist is then taken over by the activity.
			if ( mode == Playlist.ShuffleMode.SHUFFLE &&
					( playlist != null ? ! activePlaylist.hasSameOrder( playlist ) : true ) ) {
				activePlaylist.shuffle();
				if ( playlist != null && playlist.isSameAs( activePlaylist ) ) {
					playlist = activePlaylist;
					PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
					if ( adapter != null )
						adapter.setPlaylist( activePlaylist );
					}
				}
			}

		updateShuffleIndicator( mode );

		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if ( prefsEdit != null ) {
				prefsEdit.putString( "PLAYLIST_MODE", mode.name() );
				// commit writes at once, so an immediate getShuffleMode call already sees the new
				// mode.
				prefsEdit.commit();
				}
			}

		if ( toastMessage != null && toastMessage.length() > 0 ) {
			showToast( toastMessage );
			}
	}

	/**
	 * OFF uses the plain repeat icon in iconColor, ONE_TRACK the repeat-one icon and ALL_TRACKS
	 * the plain icon, both in accentColor.
	 */
	private void updateRepeatIndicator( Playlist.RepeatMode mode ) {
		ImageView indicator = ( ImageView ) findViewById( R.id.indicator_repeat );
		if ( indicator != null ) {
			int colorId;
			switch ( mode ) {
				case OFF:
					indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					colorId = iconColor;
					break;

				case ONE_TRACK:
					indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					colorId = accentColor;
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					indicator.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
					colorId = accentColor;
					break;

				default:
					indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					indicator.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
					return;
				}
			indicator.setColorFilter( colorId, PorterDuff.Mode.SRC_IN );
			}
		}

	/**
	 * Updates the service first and then the local list, so both agree, and saves the choice under
	 * "REPEAT_MODE", where getRepeatMode reads it first.
	 */
	private void setRepeatMode( Playlist.RepeatMode mode, String toastMessage ) {
		// Save new setting
		if ( audioService != null )
			audioService.setRepeatMode( mode );
		if ( playlist != null ) {
			playlist.repeatMode = mode;
			}

		updateRepeatIndicator( mode );

		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor prefEdit = prefs.edit();
			if ( prefEdit != null ) {
				prefEdit.putString( "REPEAT_MODE", mode.name() );
				prefEdit.commit();
				}
			}

		if ( toastMessage != null && toastMessage.length() > 0 )
			showToast( toastMessage );
		}

	/**
	 * Both buttons share mCallback, which must switch on which; cCallback covers a dismissal by
	 * back or an outside touch.
	 */
	private void showConfirmDialog( String message,
	              DialogInterface.OnClickListener mCallback,
	              DialogInterface.OnCancelListener cCallback ) {

		AlertDialog.Builder builder = new AlertDialog.Builder( this );

		builder.setMessage( message )
				.setPositiveButton( android.R.string.ok, mCallback )
				.setNegativeButton( android.R.string.cancel, mCallback )
				.setOnCancelListener( cCallback );

		AlertDialog alt = builder.create();
		alt.show();
	}

	/**
	 * Play and pause are never shown together. A playing service counts as playing here only when
	 * it holds this activity's list.
	 */
	private void updateControls( boolean isPlaying ) {
		// Show enabled buttons
		isPlaying = isPlaying && isCurrentPlaylistActive();

		// Buttons are looked up on first use and kept in fields.
		if ( playButton == null )
			playButton = ( ImageButton ) findViewById( R.id.play );
		if ( playButton != null ) {
			if ( isPlaying )
				playButton.setVisibility( View.GONE );
			else
				playButton.setVisibility( View.VISIBLE );
			}
		if ( pauseButton == null )
			pauseButton = ( ImageButton ) findViewById( R.id.pause );
		if ( pauseButton != null ) {
			if ( isPlaying )
				pauseButton.setVisibility( View.VISIBLE );
			else
				pauseButton.setVisibility( View.GONE );
			}
		}

	/**
	 * False when the cache service is unbound or the name is empty; otherwise the service maps the
	 * name to a path and the file's presence on disk decides.
	 */
	private boolean cachedFileExists( String fileName ) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File( cacheService.getItemPath( fileName ) ).exists();
	}

	/**
	 * False for a null URL. While lastBadUrl is null, any non-null URL counts as new.
	 */
	private boolean isNewBadUrl( String url ) {
		return url != null && ! url.equals( lastBadUrl );
	}

	/**
	 * The OK button opens the system screen for changing system settings for this package with
	 * request code 50. onActivityResult resumes the stored request if canWriteSettings holds on
	 * return and clears it if not.
	 */
	private void requestWriteSettingsPermission( int requestCode, int index ) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		String title = getString( R.string.write_settings_permission_request );
		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {
				switch ( which ) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent permIntent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
						permIntent.setData( Uri.parse( "package:com.mivorio.dev452380.app468571" ) );
						startActivityForResult( permIntent, RC_WRITE_SETTINGS_PERMISSION );
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel( DialogInterface dialog ) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog( title, l, cl );
	}

	// Hands the new playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist( Playlist newPlaylist ) {
		if ( audioService != null && newPlaylist != null ) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null ) {
				// When the service's list equals the current one, the index step is skipped. A
				// different service list with other tracks (not isSameAs) ends the method, and the
				// service keeps it.
				if ( ! servicePlaylist.isEqualTo( ( Object ) playlist ) ) {
					if ( ! servicePlaylist.isSameAs( newPlaylist ) )
						return;

					// The service's index is trusted only if it points at the item the service is
					// actually playing. Otherwise that item is found in the new list, first by
					// item and then by URI.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if ( currentIndex == -1 ||
							! AudioItem.areSame( servicePlaylist.getItem( currentIndex ),
									audioService.getCurrentItem() ) ) {
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null ) {
							currentIndex = newPlaylist.indexOf( currentItem );
							if ( currentIndex == -1 )
								currentIndex = newPlaylist.indexOfUri( currentItem.uri );
						}
						else {
							currentIndex = -1;
						}
					}
					// An index not valid in the new list (for example -1) leaves the new list's
					// own index unchanged.
					if ( newPlaylist.isValidIndex( currentIndex ) )
						newPlaylist.setCurrentIndex( currentIndex );
				}
				// The new list takes on the service's playback state before the service receives
				// it.
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			audioService.setPlaylist( newPlaylist );
			audioService.retryCount = 0;
		}
	}

	/**
	 * One Toast instance is reused with new text, and null or empty messages show nothing.
	 */
	private void showToast( String message ) {
		if ( message != null && message.length() > 0 ) {
			if ( toast == null )
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );

			if ( toast != null ) {
				toast.setText( message );
				toast.show();
				}
			}
		}

	/**
	 * swatchedColor -1 means no swatch: the accent comes from the text colour of the toolbar
	 * theme. If that theme attribute is missing (id 0), accentColor keeps its earlier value.
	 */
	private void applyThemeColors( int swatchedColor ) {
		if ( swatchedColor == -1 ) {
			int id = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
			if ( id != 0 ) {
				swatchedColor = ThemeUtils.getTextColor( ThemeUtils.createThemedContext( this, id ) );
				accentColor = swatchedColor;
			}
		}
		else {
			accentColor = swatchedColor;
		}

		// iconColor is the theme's secondary text colour, with accentColor passed in as its
		// fallback. Transport controls, title and times take accentColor; the shuffle and repeat
		// indicators take iconColor.
		iconColor = accentColor;
		int id = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
		if ( id != 0 ) {
			iconColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.createThemedContext( this, id ), accentColor );
		}

		ImageView iconView = ( ImageView ) findViewById( R.id.play );
		if ( iconView != null )
			iconView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );

		iconView = ( ImageView ) findViewById( R.id.pause );
		if ( iconView != null )
			iconView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );

		TextView text = ( TextView ) findViewById( R.id.track_title );
		if ( text != null ) {
			text.setTextColor( accentColor );
		}

		text = ( TextView ) findViewById( R.id.time_current );
		if ( text != null ) {
			text.setTextColor( accentColor );
		}

		iconView = ( ImageView ) findViewById( R.id.prev );
		if ( iconView != null )
			iconView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );

		iconView = ( ImageView ) findViewById( R.id.next );
		if ( iconView != null )
			iconView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );

		iconView = ( ImageView ) findViewById( R.id.indicator_shuffle );
		if ( iconView != null )
			iconView.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );

		iconView = ( ImageView ) findViewById( R.id.indicator_repeat );
		if ( iconView != null )
			iconView.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );

		text = ( TextView ) findViewById( R.id.time_total );
		if ( text != null ) {
			text.setTextColor( accentColor );
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * telephony present for type 1 only. The first check that fails shows a toast, and a request
	 * that passes goes to SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void setRingtone( int track, int type ) {
		if ( isExternalStorageMounted() ) {
			if ( playlist != null ) {
				AudioItem item = null;
				if ( playlist.isValidIndex( track ) ) {
					item = playlist.getItem( track );
				}

				if ( item != null ) {
					if ( item.trackType.isLiveStream() ) {
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeLabel( type ) ), Toast.LENGTH_LONG ).show();
					}
					else {
						// Notification (2) and alarm (4) sounds are allowed on devices without a
						// phone; only a ringtone (1) needs one.
						if ( ! hasPhoneService() && type == 1 ) {
							Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
						}
						else {
							Intent intent = new Intent( this, SetRingtoneService.class );
							intent.putExtra( "com.mivorio.dev452380.app468571.SetRingtoneService.AUDIO_ITEM", item );
							intent.putExtra( "com.mivorio.dev452380.app468571.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
							intent.putExtra( "com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_TYPE", type );
							startService( intent );
						}
					}
				}
				else {
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			}
			else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else {
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel( type ) ), Toast.LENGTH_LONG ).show();
		}
	}

	private void setTotalTime( String time ) {
		if ( totalTimeView == null )
			totalTimeView = ( TextView ) findViewById( R.id.time_total );
		if ( totalTimeView != null )
			totalTimeView.setText( time );
		}

	/**
	 * Starts playback of a row. The item comes from the adapter, so without an adapter or a
	 * service nothing starts, though the local index has already moved.
	 */
	private void playIndex( int index ) {
		if ( playlist != null )
			playlist.setCurrentIndex( index );

		PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
		AudioItem selected = adapter != null ? ( AudioItem ) adapter.getItem( index ) : null;

		if ( selected != null && audioService != null ) {
			// The service gets the whole list plus the index and starts without auto-resume;
			// retryCount goes back to 0 for the new track.
			audioService.setPlaylist( playlist );
			audioService.retryCount = 0;
			audioService.setAutoResume( false );

			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			intent.putExtra( "com.mivorio.dev452380.app468571.extra.TRACK_INDEX", index );
			startService( intent );
			// titleView is cleared so the next setTrackTitle looks the view up again.
			titleView = null;

			// When not yet bound, the same play intent is used to bind; the UI refresh then waits
			// for onServiceConnected.
			if ( ! serviceBound ) {
				// Need to bind to service first
				bindPending = true;
				bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
				return;
				}
			refreshPlaybackUi();
		}
	}

	private void setCurrentTime( String time ) {
		if ( currentTimeView == null )
			currentTimeView = ( TextView ) findViewById( R.id.time_current );
		if ( currentTimeView != null )
			currentTimeView.setText( time );
		}

	/**
	 * Lower-cases EVENT_TYPE_BASE and appends "_event", giving "audio_event".
	 */
	private static String getEventName() {
		return EVENT_TYPE_BASE.toLowerCase() + "_event";
		}

	/**
	 * Only types 1, 2 and 4 map to labels; any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel( int type ) {
		int resId;
		switch ( type ) {
			case 1:
				resId = R.string.ringtone;
				break;

			case 2:
				resId = R.string.notification_sound;
				break;

			case 4:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException( "Invalid type: ".concat( String.valueOf( type ) ) );
		}

		return getString( resId );
	}

	/**
	 * statusText keeps the shown title for refreshPlaybackUi, for the receivers' comparisons with
	 * no_track and for saved instance state.
	 */
	private void setTrackTitle( String title ) {
		statusText = title;

		if ( titleView == null )
			titleView = ( TextView ) findViewById( R.id.track_title );
		if ( titleView != null )
			titleView.setText( title );
	}

	/**
	 * Places an empty template playlist (name, type, modes, id) in the manager's static slot, then
	 * asks the manager to fill it from the four resource arrays and save it afterwards. The
	 * refresh action stays expanded until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent( "com.mivorio.dev452380.app468571.Audio63174.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio63174_PlaylistManager.class );

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );

		builder.name = CONTENT_KEY;
		builder.type = Playlist.PlaylistType.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio63174_PlaylistManager.setPlaylist( builder.build() );
		intent.putExtra( "com.mivorio.dev452380.app468571.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio63174_track_files );
		intent.putExtra( "com.mivorio.dev452380.app468571.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio63174_track_titles );
		intent.putExtra( "com.mivorio.dev452380.app468571.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio63174_track_descriptions );
		intent.putExtra( "com.mivorio.dev452380.app468571.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio63174_track_types );
		intent.putExtra( "com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME",
				"Audio63174_playlist.json" );
		intent.putExtra( "com.mivorio.dev452380.app468571.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true );
		startService( intent );

		showRefreshAction();
	}

	/**
	 * The first call creates the adapter; later calls only swap its playlist, so the list keeps
	 * its adapter. The saved scroll position is restored afterwards.
	 */
	private void refreshPlaylistView() {
		if ( recyclerView == null )
			return;

		if ( recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter(
					new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio63174 ) );
		}
		else {
			PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setPlaylist( playlist );
				}
			}

		restoreListPosition();

		if ( playlist != null && audioService != null ) {
			if ( autoPlayIndex >= 0 ) {
				boolean matchesWithService = playlist.isSameAs( audioService.getPlaylist() );
				// Auto-play starts only if the service is stopped, or paused on a different list,
				// so playback of this list is never restarted here.
				if ( audioService.isStopped() || ( audioService.isPaused() && ! matchesWithService ) ) {
					playIndex( autoPlayIndex );
					}
				// autoPlayIndex is consumed even when nothing started, so it never fires later.
				autoPlayIndex = -1;
				}
			else {
				if ( ! pendingRefresh )
					return;
				boolean matchesWithService = playlist.isSameAs( audioService.getPlaylist() );
				if ( audioService.isStopped() || ( audioService.isPaused() && ! matchesWithService ) ) {
					playIndex( 0 );
				}
			}
			pendingRefresh = false;
		}
	}

	/**
	 * A named file shared by other activities of the app; restoreListPosition and saveListPosition
	 * use the activity-specific getPreferences store instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences( "com.mivorio.dev452380.app468571.AudioActivity", MODE_PRIVATE );
		}

	/**
	 * loadRepeatMode returns OFF when no value is saved, so the playlist and service fallbacks run
	 * only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if ( mode == null ) {
			if ( playlist != null ) {
				mode = playlist.repeatMode;
				}
			else if ( audioService != null ) {
				mode = audioService.getRepeatMode();
				}
			else {
				mode = Playlist.RepeatMode.OFF;
				}
			}

		return mode;
		}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
		if ( mode == null ) {
			if ( playlist != null ) {
				mode = playlist.shuffleMode;
				}
			else if ( audioService != null ) {
				mode = audioService.getShuffleMode();
				}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}

		return mode;
		}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
		return prefs != null
				? Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) )
				: null;
		}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) )
				: null;
		}

	/**
	 * Scrolls to the saved first visible row, defaulting to 0.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences( MODE_PRIVATE );
		if ( prefs != null ) {
			int listPosition = prefs.getInt( "listIndex", 0 );

			if ( layoutManager != null )
				layoutManager.scrollToPosition( listPosition );
			}
		}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, together with the player
	 * state and current track.
	 */
	private void saveListPosition() {
		if ( layoutManager != null ) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( position == RecyclerView.NO_POSITION )
				position = 0;

			SharedPreferences prefs = getPreferences( MODE_PRIVATE );
			if ( prefs != null ) {
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null ) {
					editor.putInt( "listIndex", position );

					if ( playlist != null ) {
						editor.putString( "playerState", playlist.playerState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
						}

					editor.commit();
					}
				}
			}
		}

	/**
	 * seekBar is looked up lazily because onStop clears it.
	 */
	private void resetSeekBar() {
		if ( seekBar == null )
			seekBar = ( SeekBar ) findViewById( R.id.seekbar );
		if ( seekBar != null )
			seekBar.setProgress( 0 );
		setCurrentTime( "0:00" );
	}

	/**
	 * The gate for most playback UI: the service holds a list with the same tracks as this
	 * activity's list.
	 */
	private boolean isCurrentPlaylistActive() {
		return audioService != null &&
				playlist != null && playlist.isSameAs( audioService.getPlaylist() );
		}

	/**
	 * The write-settings permission exists only from API 23 (M); older releases always allow it.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite( this ) : true;
	}

	private boolean hasPhoneService() {
		TelephonyManager telephony = ( TelephonyManager ) getSystemService( Context.TELEPHONY_SERVICE );
		// A missing TelephonyManager counts as a phone being present; only PHONE_TYPE_NONE counts
		// as no phone.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void stopTitleBlink() {
		if ( titleBlinker != null )
			titleBlinker.stop();
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
	}

	/**
	 * When the menu is not yet built, progressWhenReady is set and onCreateOptionsMenu expands the
	 * item later.
	 */
	private void showRefreshAction() {
		if ( refreshMenuItem != null ) {
			MenuItemCompat.expandActionView( refreshMenuItem );
			}

		progressWhenReady = refreshMenuItem == null;
	}

	private void hideRefreshAction() {
		if ( refreshMenuItem != null ) {
			MenuItemCompat.collapseActionView( refreshMenuItem );
			}
		progressWhenReady = false;
		}

	/**
	 * Rebuilds the seek bar, times, title and buttons from the service when it holds this list,
	 * and resets them to "no track" otherwise.
	 */
	private void refreshPlaybackUi() {
		seekBar = ( SeekBar ) findViewById( R.id.seekbar );
		if ( seekBar != null ) {
			if ( audioService != null && isCurrentPlaylistActive() ) {
				seekBar.setEnabled( true );
				if ( audioService.isTrackLoaded() ) {
					seekBar.setMax( audioService.getDuration() );
					// The service title replaces the shown title only if none is shown yet or it
					// reads no_track, so a title such as an error text set earlier stays.
					if ( titleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) )
						setTrackTitle( audioService.getNowPlayingText() );
					int position = audioService.getCurrentPosition();
					String time;
					if ( position != -1 ) {
						seekBar.setProgress( position );
						time = TimeFormatter.format( position );
						}
					else {
						seekBar.setProgress( 0 );
						time = "0:00";
						}
					setCurrentTime( time );
					int duration = audioService.getDuration();
					setTotalTime( duration != -1 ? TimeFormatter.format( duration ) : "0:00" );

					// Starts the one-second progressUpdater loop only while playing.
					if ( audioService.isPlaying() ) {
						seekBar.postDelayed( progressUpdater, 1000L );
						}
					}
				else {
					seekBar.setProgress( 0 );
					}
				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged( SeekBar bar, int progress, boolean fromUser ) {
						// Only user drags count. They seek only when the service holds this list,
						// but the time text follows the drag either way.
						if ( fromUser && audioService != null ) {
							if ( isCurrentPlaylistActive() )
								audioService.seekTo( progress );
							setCurrentTime( TimeFormatter.format( progress ) );
							}
						}

					@Override
					public void onStartTrackingTouch( SeekBar bar ) {
						}

					@Override
					public void onStopTrackingTouch( SeekBar bar ) {
						}
					});
				updateControls( audioService.isPlaying() );
				return;
				}

			seekBar.setEnabled( false );
			seekBar.setProgress( 0 );
			updateControls( false );
			setCurrentTime( "0:00" );
			setTotalTime( "0:00" );
			setTrackTitle( getString( R.string.no_track ) );
			startTitleBlink();

			// With no service on this list, the rows are redrawn so they drop any playing state.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if ( adapter != null )
				adapter.notifyDataSetChanged();
			}
		}

	/**
	 * Places the current playlist in the manager's static slot, which the SAVE action then writes
	 * to "Audio63174_playlist.json".
	 */
	private void savePlaylist() {
		Intent intent = new Intent( "com.mivorio.dev452380.app468571.Audio63174.PlaylistManager.action.SAVE",
				null, this, Audio63174_PlaylistManager.class );

		intent.putExtra( "com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME", "Audio63174_playlist.json" );
		Audio63174_PlaylistManager.setPlaylist( playlist );
		startService( intent );
	}

	private void startTitleBlink() {
		// currentTimeView is only set once setCurrentTime has looked it up; until then the blinker
		// is not started.
		if ( titleBlinker != null && currentTimeView != null ) {
			titleBlinker.start();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	@Override
	public final void onItemClick( int position )
		{
		// Negative positions, such as a row no longer bound, are ignored.
		if ( position < 0 )
			return;

		playIndex( position );

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu( ContextMenu menu, int position )
		{
		// Each item's group id names the action and its item id carries the row;
		// onContextItemSelected decodes both. Track info is offered only for a non-null item, and
		// a ringtone only on phones.
		if ( playlist != null && playlist.isValidIndex( position ) ) {
			AudioItem item = playlist.getItem( position );
			if ( item != null ) {
				menu.setHeaderTitle( item.title );
				menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
			}
			else {
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}
			if ( ringtoneEnabled && hasPhoneService() ) {
				menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
			}
			if ( notificationEnabled ) {
				menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
			}
			if ( alarmEnabled ) {
				menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
			}
			if ( shareEnabled ) {
				menu.add( 4, position, 0, R.string.audio_context_menu_share );
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Audio63174_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return EVENT_TYPE_BASE;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
		{
		return false;
		}

	@Override
	public String[] getParentClassNamesArray()
		{
		// The parent activity class names come from the R.array.activity_000_classes resource.
		return getResources().getStringArray( R.array.activity_000_classes );
		}

	@Override
	protected boolean isDetailActivity()
		{
		return false;
		}

	@Override
	protected boolean isParentReachable()
		{
		return parentChecker.isParentReachable( this, "material" );
		}

	@Override
	protected boolean isToolbarEnabled()
		{
		return true;
		}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// Returning from the write-settings screen: if permission was granted and a request is
		// pending, the storage check goes on; otherwise the request is dropped.
		if ( requestCode == RC_WRITE_SETTINGS_PERMISSION ) {
			if ( canWriteSettings() ) {
				if ( pendingRequestCode != -1 && pendingTrackIndex != -1 ) {
					setRingtoneWithPermission( pendingRequestCode, pendingTrackIndex );
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick( View v ) {
		if ( v == null )
			return;

		switch ( v.getId() ) {
			case R.id.play:
				// Play hands the current list to the service and starts at its current index, or 0
				// without a list, with player type 0.
				if ( audioService != null ) {
					audioService.setPlaylist( playlist );
					audioService.retryCount = 0;

					Intent serviceIntent = new Intent( audioService.getPlayAction(),
							null, this, audioService.getClass() );
					serviceIntent.putExtra( "com.mivorio.dev452380.app468571.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0 );
					serviceIntent.putExtra( "com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0 );
					startService( serviceIntent );
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if ( audioService != null ) {
					startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
				}
				break;

			case R.id.stop:
				if ( audioService != null ) {
					startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
				}
				break;

			case R.id.prev:
				// With the service on this list, prev and next are service actions; otherwise only
				// the local cursor moves and the rows are redrawn, without starting playback.
				if ( isCurrentPlaylistActive() ) {
					startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
				}
				else if ( playlist != null ) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
				break;

			case R.id.next:
				if ( isCurrentPlaylistActive() ) {
					startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
				}
				else if ( playlist != null ) {
					playlist.next( Playlist.AdvanceReason.MANUAL );
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
				break;

			case R.id.indicator_shuffle:
				// Toggle
				if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
					setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
				}
				else {
					setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
				}
				break;

			case R.id.indicator_repeat:
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast each
				// time.
				switch ( getRepeatMode() ) {
					case OFF:
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
						break;

					case ONE_TRACK:
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
						break;

					case ALL_TRACKS:
						setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
						break;

					default:
						break;
					}
				break;

			default:
				break;
		}
	}

	@Override
	public boolean onContextItemSelected( MenuItem item )
		{
		// The menu item id carries the list position and the group id selects the action. Groups 1
		// to 4 and 6 come from onCreateTrackContextMenu.
		int position = item.getItemId();
		if ( position == -1 )
			return super.onContextItemSelected( item );

		int groupId = item.getGroupId();
		// Track info: the item is parked in pendingItem and dialog 3 is shown, and onPrepareDialog
		// then starts the fetch.
		if ( groupId == 6 ) {
			// Track info
			if ( playlist != null ) {
				AudioItem audioItem = playlist.getItem( position );
				if ( audioItem != null ) {
					pendingItem = audioItem;
					showDialog( 3 );
					}
				}
			return true;
			}

		switch ( groupId ) {
			case 1: // Ringtone
				// Each ringtone kind first needs write-settings permission, then storage
				// permission, before setRingtone runs.
				if ( ringtoneEnabled ) {
					if ( canWriteSettings() )
						setRingtoneWithPermission( RC_WRITE_PERMISSION_FOR_RINGTONE, position );
					else
						requestWriteSettingsPermission( RC_WRITE_PERMISSION_FOR_RINGTONE, position );
				}
				break;

			case 2: // Notification Sound
				if ( notificationEnabled ) {
					if ( canWriteSettings() )
						setRingtoneWithPermission( RC_WRITE_PERMISSION_FOR_NOTIFICATION, position );
					else
						requestWriteSettingsPermission( RC_WRITE_PERMISSION_FOR_NOTIFICATION, position );
				}
				break;

			case 3: // Alarm Sound
				if ( alarmEnabled ) {
					if ( canWriteSettings() )
						setRingtoneWithPermission( RC_WRITE_PERMISSION_FOR_ALARM, position );
					else
						requestWriteSettingsPermission( RC_WRITE_PERMISSION_FOR_ALARM, position );
				}
				break;

			case 4: // Share
				if ( shareEnabled ) {
					Intent intent = null;
					if ( playlist != null ) {
						AudioItem audioItem = playlist.getItem( position );
						if ( audioItem != null ) {
							// The row's own text is shared, not the now-playing text; an empty
							// result falls back to the app name.
							String nowPlaying = buildNowPlayingText( audioItem );
							if ( nowPlaying.length() == 0 )
								nowPlaying = getString( R.string.listening_to,
										AppNameResolver.getAppName( this, themeId ) );

							intent = new Intent( Intent.ACTION_SEND );
							intent.setType( "text/plain" );
							intent.putExtra( Intent.EXTRA_TEXT, nowPlaying );
						}
						else {
							Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
						}
					}
					else {
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}

					if ( intent != null )
						startActivity( intent );
				}
				break;

			case 11: // Download and play when done
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem( position );
					if ( audioItem != null && audioItem.isDownloadable() && ! audioItem.trackType.isLiveStream() ) {
						// A new request code from RequestCodes.next() keeps this PendingIntent
						// distinct from earlier ones, which otherwise match and are reused.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent( "com.mivorio.dev452380.app468571.audio.action.PLAY",
								null, this, AudioService.class );
						playIntent.putExtra( "com.mivorio.dev452380.app468571.extra.TRACK_INDEX", position );
						playIntent.putExtra( "com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0 );
						if ( currentPlaylist != null ) {
							playIntent.putExtra( "com.mivorio.dev452380.app468571.extra.PLAYLIST_ID",
									currentPlaylist.id );
						}
						playIntent.putExtra( "com.mivorio.dev452380.app468571.extra.PLAYLIST_MANAGER_PREFIX",
								Audio63174_PlaylistManager.getActionPrefix() );
						if ( title != null && ! title.isEmpty() ) {
							playIntent.putExtra( "com.mivorio.dev452380.app468571.extra.TITLE", title );
						}
						// The play intent carries a pending playlist-load intent with its own
						// request code along with the playlist id and manager prefix.
						Intent loadIntent = Audio63174_PlaylistManager.createLoadIntent( this, "Audio63174_playlist.json" );
						playIntent.putExtra( "com.mivorio.dev452380.app468571.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 ) );
						PendingIntent playPending = PendingIntent.getService( this, requestCode, playIntent, 0 );
						if ( playPending != null ) {
							// A bound cache service receives the download and the play
							// PendingIntent directly; otherwise a DOWNLOAD intent with AUTOPLAY
							// extras starts the service.
							if ( cacheService != null ) {
								cacheService.download( audioItem.uri, false, true, playPending );
							}
							else {
								Intent downloadIntent = new Intent( "com.mivorio.dev452380.app468571.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class );
								downloadIntent.putExtra( "com.mivorio.dev452380.app468571.extra.FROM_URI", audioItem.uri );
								downloadIntent.putExtra( "com.mivorio.dev452380.app468571.extra.AUTOPLAY", true );
								downloadIntent.putExtra( "com.mivorio.dev452380.app468571.extra.AUTOPLAY_INTENT", playPending );
								startService( downloadIntent );
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
						}
					}
				}
				break;

			case 12: // Download
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem( position );
					if ( audioItem != null && audioItem.isDownloadable() && ! audioItem.trackType.isLiveStream() ) {
						// Without a bound cache service, a DOWNLOAD intent with AUTOPLAY false
						// starts the service; with one, the item is only queued.
						if ( cacheService == null ) {
							Intent downloadIntent = new Intent( "com.mivorio.dev452380.app468571.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class );
							downloadIntent.putExtra( "com.mivorio.dev452380.app468571.extra.FROM_URI", audioItem.uri );
							downloadIntent.putExtra( "com.mivorio.dev452380.app468571.extra.AUTOPLAY", false );
							startService( downloadIntent );
						}
						else {
							cacheService.queueDownload( audioItem.uri );
						}
					}
				}
				break;

			case 13: // Cancel download
				// Cancelling needs a bound cache service; otherwise the selection does nothing.
				if ( playlist != null && cacheService != null ) {
					AudioItem audioItem = playlist.getItem( position );
					if ( audioItem != null ) {
						cacheService.cancelDownload( audioItem.uri );
					}
				}
				break;

			case 14:
			case 15: // Play
				playIndex( position );
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16: // Pause
				// Pause and stop act only when the service holds this list and this row is its
				// current track.
				if ( audioService != null && playlist != null
						&& playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ) {
					audioService.retryCount = 0;
					audioService.setAutoResume( false );
					startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
				}
				break;

			case 17: // Stop
				if ( audioService != null && playlist != null
						&& playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ) {
					audioService.retryCount = 0;
					audioService.setAutoResume( false );
					startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
				}
				break;

			case 18: // Play from start
				if ( audioService != null && playlist != null ) {
					boolean refresh = false;
					// For the current track, playback seeks to 0 and the cache value resets to 0;
					// for any other row only the cache value resets. The rows redraw only if
					// something changed.
					if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ) {
						audioService.retryCount = 0;
						audioService.setAutoResume( false );
						audioService.seekTo( 0 );
						if ( cacheService != null ) {
							cacheService.setItemValue( playlist.getUri( position ), 0 );
						}
						refresh = true;
					}
					else if ( cacheService != null ) {
						cacheService.setItemValue( playlist.getUri( position ), 0 );
						refresh = true;
					}
					if ( refresh ) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
							adapter.notifyDataSetChanged();
					}
				}
				break;

			case 19: // Delete download
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem( position );
					if ( audioItem != null ) {
						// Without a bound cache service, deletion goes through a DELETE intent;
						// otherwise the service deletes the item directly.
						if ( cacheService == null ) {
							Intent deleteIntent = new Intent( "com.mivorio.dev452380.app468571.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class );
							deleteIntent.putExtra( "com.mivorio.dev452380.app468571.extra.FROM_URI", audioItem.uri );
							startService( deleteIntent );
						}
						else {
							cacheService.deleteItem( audioItem.uri );
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected( item );
			}

		return true;
		}

	@Override
	public void onCreate( Bundle savedInstanceState )
		{
		super.onCreate( savedInstanceState );

		// The local broadcast manager must exist before onStart registers receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Audio63174_activity_title );

		// Inflate the music controls
		ViewStub stub = ( ViewStub ) findViewById( R.id.music_controls );
		if ( stub != null ) {
			// The music controls inflate into the stub's place, and setInflatedId(-1) keeps the
			// ids from the inflated layout.
			stub.setLayoutResource( R.layout.music_controls );
			stub.setInflatedId( -1 );

			if ( stub.inflate() == null ) {
				stub.setVisibility( View.GONE );
				}
			}

		if ( playButton == null )
			playButton = ( ImageButton ) findViewById( R.id.play );
		if ( playButton != null )
			playButton.setOnClickListener( this );

		if ( pauseButton == null )
			pauseButton = ( ImageButton ) findViewById( R.id.pause );
		if ( pauseButton != null )
			pauseButton.setOnClickListener( this );

		ImageButton ctrl;
		ctrl = ( ImageButton ) findViewById( R.id.prev );
		if ( ctrl != null )
			ctrl.setOnClickListener( this );

		ctrl = ( ImageButton ) findViewById( R.id.next );
		if ( ctrl != null )
			ctrl.setOnClickListener( this );

		ctrl = ( ImageButton ) findViewById( R.id.indicator_shuffle );
		if ( ctrl != null )
			ctrl.setOnClickListener( this );

		ctrl = ( ImageButton ) findViewById( R.id.indicator_repeat );
		if ( ctrl != null )
			ctrl.setOnClickListener( this );

		// recyclerView is needed by playIndex, refreshPlaybackUi and the receivers, which use it
		// without a null check.
		recyclerView = ( RecyclerView ) findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		if ( themeId == -1 )
			themeId = AppNameResolver.resolve( this );

		boolean gettingTrackInfo;
		if ( savedInstanceState != null ) {
			gettingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			showingTrackInfo = gettingTrackInfo;
			lastBadUrl = savedInstanceState.getString( "LastBad7Html" );
			pendingItem = ( AudioItem ) savedInstanceState.getParcelable( "GettingTrackInfo" );
			// A saved pendingItem means a fetch was under way, which forces a fresh playlist load
			// (age 0) below.
			if ( pendingItem != null )
				gettingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null )
				setTrackTitle( statusText );

			progressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}
		else {
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		if ( intent != null ) {
			if ( savedInstanceState == null ) {
				// The auto-play extra is read only on a first creation, so recreation does not
				// start the track again.
				autoPlayIndex = intent.getIntExtra( "AutoPlayTrack", -1 );
			}
			intent.getBooleanExtra( "fromNotification", false );
		}

		pendingRefresh = false;

		// When the manager is not busy, an expandable list loads through the manager and the
		// answer comes by broadcast. Otherwise the list is built from the resource arrays at once
		// and shown.
		if ( ! Audio63174_PlaylistManager.isLoading( this ) ) {
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio63174_track_types, R.array.Audio63174_track_files );
			if ( playlistExpandable ) {
				needRefreshAction = true;
				// 86400000 ms is one day. Age 0 is passed while track info is showing or being
				// fetched.
				loadPlaylist( ! showingTrackInfo && ! gettingTrackInfo ? 86400000L : 0L );
				}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );

				builder.name = CONTENT_KEY;
				builder = builder.fromResources( this,
						R.array.Audio63174_track_files,
						R.array.Audio63174_track_titles,
						R.array.Audio63174_track_descriptions,
						R.array.Audio63174_track_types );

				builder.type = Playlist.PlaylistType.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();

				builder.id = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
				}
			}
		else {
			// Already loading
			if ( savedInstanceState == null ) {
				// Already loading: on a first creation the expandable flag is worked out again;
				// the refresh action shows if an expansion is running.
				needRefreshAction = playlistExpandable = Playlist.isExpandable( this, R.array.Audio63174_track_types, R.array.Audio63174_track_files );
			}
			if ( Audio63174_PlaylistManager.isExpanding( this ) )
				showRefreshAction();
		}

		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdManager.loadContentAd( this, ( LinearLayout ) findViewById( R.id.contentAdLayout ) );

		Display display = ( ( WindowManager ) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
		if ( display != null )
			displayRotation = display.getRotation();

		// -1 asks applyThemeColors to derive the colours from the toolbar theme.
		applyThemeColors( -1 );
		}

	@Override
	protected Dialog onCreateDialog( int id )
		{
		Dialog dialog;

		switch ( id ) {
			case 2:
				// trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach
				// its child views.
				trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
				dialog = new AlertDialog.Builder( this )
					.setTitle( R.string.track_info_dialog_title )
					.setView( trackInfoView )
					.setPositiveButton( android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick( DialogInterface d, int which ) {
									// Closing dialog 2 by OK or cancel clears showingTrackInfo, so
									// it is not shown again after recreation.
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel( DialogInterface d ) {
									showingTrackInfo = false;
								}
							})
					.create();
				break;

			case 3:
				ProgressDialog progress = new ProgressDialog( this );
				dialog = progress;
				progress.setMessage( getString( R.string.getting_track_info ) );
				progress.setIndeterminate( true );
				progress.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel( DialogInterface d )
								{
								// Cancelling stops the fetch and removes the dialog so the next
								// request builds it fresh; without a task the dialog just closes.
								if ( metadataTask != null ) {
									metadataTask.cancel( true );
									metadataTask = null;
									pendingItem = null;
									removeDialog( 3 );
									}
								}
						});
				break;

			default:
				dialog = super.onCreateDialog( id );
				break;
			}

		return dialog;
		}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
		{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		// Share stays in the action bar with its own icon when shareAsAction is set and is removed
		// otherwise.
		if ( shareAsAction ) {
			MenuItem shareItem = menu.findItem( R.id.share );
			if ( shareItem != null ) {
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( shareItem != null ) {
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		} else {
			menu.removeItem( R.id.share );
		}

		// Refresh is kept only for expandable lists; an expansion started before the menu existed
		// expands the item now.
		if ( needRefreshAction ) {
			refreshMenuItem = menu.findItem( R.id.refresh );
			if ( progressWhenReady )
				showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, false );
		}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd( this, ( LinearLayout ) findViewById( R.id.contentAdLayout ) );
	}

	@Override
	public void onDestroy()
		{
		// A running fetch is cancelled and the blinker stopped so nothing touches this activity
		// after it is destroyed.
		if ( metadataTask != null ) {
			metadataTask.cancel( true );
			metadataTask = null;
			}
		pendingItem = null;

		stopTitleBlink();

		audioService = null;

		super.onDestroy();
		}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean handled;

		switch ( item.getItemId() ) {
		case R.id.goto_current_track:
			Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
			handled = true;
			break;

		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.repeat_mode_all:
			handled = false;
			if ( playlist != null ) {
				// Repeat menu items need a playlist; without one they pass to super.
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			handled = false;
			if ( playlist != null ) {
				setRepeatMode( Playlist.RepeatMode.OFF, null );
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			handled = false;
			if ( playlist != null ) {
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
				handled = true;
			}
			break;

		case R.id.share:
			String nowPlaying = "";
			// Share text comes from the service when a track is loaded, adding the URI for remote
			// items, and otherwise from the local current item. The app name is the last fallback.
			if ( audioService != null && audioService.isTrackLoaded() ) {
				String playing = audioService.getNowPlayingText();
				if ( playing != null && playing.length() > 0
						&& ! playing.equals( getString( R.string.no_track ) ) ) {
					nowPlaying = getString( R.string.listening_to, playing );
				}
				AudioItem current = audioService.getCurrentItem();
				if ( current != null && current.isRemote() ) {
					if ( nowPlaying.length() > 0 )
						nowPlaying += " ";
					nowPlaying += current.uri;
				}
			}
			else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
				nowPlaying = buildNowPlayingText( playlist.getCurrentItem() );
			}

			if ( nowPlaying.length() == 0 )
				nowPlaying = getString( R.string.listening_to,
						AppNameResolver.getAppName( this, themeId ) );

			Intent intent = new Intent( Intent.ACTION_SEND );
			intent.setType( "text/plain" );
			intent.putExtra( Intent.EXTRA_TEXT, nowPlaying );
			startActivity( intent );
			handled = true;
			break;

		case R.id.shuffle_mode_off:
			// Shuffle items report false after applying the mode, so super also sees them.
			setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
			handled = false;
			break;

		case R.id.stop:
			if ( audioService != null ) {
				startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
			}
			handled = true;
			break;

		default:
			handled = false;
			break;
		}
		// Unhandled items go to super.
		return handled || super.onOptionsItemSelected( item );
	}

	@Override
	public void onPause()
		{
		super.onPause();

		// Saves the scroll position in onPause.
		saveListPosition();

		// retainingConfig is cleared on pause and set in onRetainCustomNonConfigurationInstance.
		retainingConfig = false;
		}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
		{
		super.onPrepareDialog( id, dialog );

		switch ( id ) {
			case 2:
				// Each section (artist, album, year, stream status, description) shows its
				// heading, divider and text only when its text is non-empty.
				if ( showingTrackInfo && trackInfoView != null ) {
					TextView text;
					text = ( TextView ) trackInfoView.findViewById( R.id.title_text );
					if ( text != null )
						text.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title ) );

					View heading;
					View line;
					heading = trackInfoView.findViewById( R.id.artist_heading );
					line = trackInfoView.findViewById( R.id.artist_line );
					text = ( TextView ) trackInfoView.findViewById( R.id.artist_text );
					if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
						if ( heading != null )
							heading.setVisibility( View.VISIBLE );
						if ( line != null )
							line.setVisibility( View.VISIBLE );
						if ( text != null ) {
							text.setText( trackInfoArtist );
							text.setVisibility( View.VISIBLE );
							}
						}
					else {
						if ( heading != null )
							heading.setVisibility( View.GONE );
						if ( line != null )
							line.setVisibility( View.GONE );
						if ( text != null )
							text.setVisibility( View.GONE );
					}

					heading = trackInfoView.findViewById( R.id.album_heading );
					line = trackInfoView.findViewById( R.id.album_line );
					text = ( TextView ) trackInfoView.findViewById( R.id.album_text );
					if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
						if ( heading != null )
							heading.setVisibility( View.VISIBLE );
						if ( line != null )
							line.setVisibility( View.VISIBLE );
						if ( text != null ) {
							text.setText( trackInfoAlbum );
							text.setVisibility( View.VISIBLE );
							}
						}
					else {
						if ( heading != null )
							heading.setVisibility( View.GONE );
						if ( line != null )
							line.setVisibility( View.GONE );
						if ( text != null )
							text.setVisibility( View.GONE );
					}

					heading = trackInfoView.findViewById( R.id.year_heading );
					line = trackInfoView.findViewById( R.id.year_line );
					text = ( TextView ) trackInfoView.findViewById( R.id.year_text );
					if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
						if ( heading != null )
							heading.setVisibility( View.VISIBLE );
						if ( line != null )
							line.setVisibility( View.VISIBLE );
						if ( text != null ) {
							text.setText( trackInfoYear );
							text.setVisibility( View.VISIBLE );
							}
						}
					else {
						if ( heading != null )
							heading.setVisibility( View.GONE );
						if ( line != null )
							line.setVisibility( View.GONE );
						if ( text != null )
							text.setVisibility( View.GONE );
					}

					heading = trackInfoView.findViewById( R.id.shoutcast_heading );
					line = trackInfoView.findViewById( R.id.shoutcast_line );
					text = ( TextView ) trackInfoView.findViewById( R.id.shoutcast_text );
					if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
						if ( heading != null )
							heading.setVisibility( View.VISIBLE );
						if ( line != null )
							line.setVisibility( View.VISIBLE );
						if ( text != null ) {
							text.setText( trackInfoShoutcast );
							text.setVisibility( View.VISIBLE );
							}
						}
					else {
						if ( heading != null )
							heading.setVisibility( View.GONE );
						if ( line != null )
							line.setVisibility( View.GONE );
						if ( text != null )
							text.setVisibility( View.GONE );
					}

					heading = trackInfoView.findViewById( R.id.description_heading );
					line = trackInfoView.findViewById( R.id.description_line );
					text = ( TextView ) trackInfoView.findViewById( R.id.description_text );
					if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
						if ( heading != null )
							heading.setVisibility( View.VISIBLE );
						if ( line != null )
							line.setVisibility( View.VISIBLE );
						if ( text != null ) {
							text.setText( trackInfoDescription );
							text.setVisibility( View.VISIBLE );
							final ScrollView scrollview = ( ScrollView ) trackInfoView.findViewById( R.id.scrollview );
							if ( scrollview != null )
								scrollview.post( new Runnable() {
									@Override
									public void run() {
										scrollview.scrollTo( 0, trackInfoScrollY );
									}
								});
							}
						}
					else {
						if ( heading != null )
							heading.setVisibility( View.GONE );
						if ( line != null )
							line.setVisibility( View.GONE );
						if ( text != null )
							text.setVisibility( View.GONE );
						}
				}
				break;

			case 3:
				// onPrepareDialog runs before each showing of dialog 3, which is why each
				// track-info fetch starts here.
				final AudioItem item = pendingItem;
				if ( item != null ) {
					// Live items fetch stream metadata only when their URL differs from
					// lastBadUrl. Otherwise the dialog opens with empty metadata.
					if ( item.trackType.isLiveStream() ) {
						if ( isNewBadUrl( item.uri ) ) {
							pendingItem = item;
							MetadataLoadListener callback = new MetadataLoadListener( this, item );

							MetadataFetchTask task = new MetadataFetchTask( callback );
							metadataTask = task;
							task.execute( new String[] { item.uri } );
							return;
							}

						showTrackInfo( item, TrackMetadata.empty() );
						return;
					}

					pendingItem = item;
					// Get track information
					Audio63174TrackInfoListener callback = new Audio63174TrackInfoListener( this, item );

					// Assets open from the playlist folder plus the URI, such as "sounds/a.mp3". A
					// failed open clears the request and posts TrackInfoRunnable instead.
					if ( item.isAsset() ) {
						AssetInfoTask task = new AssetInfoTask( callback );
						metadataTask = task;
						try {
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if ( folder != null && ! "".equals( folder ) )
								path = folder + "/" + path;
							task.execute( new AssetFileDescriptor[] { getAssets().openFd( path ) } );
							return;
							}
						catch ( IOException ex ) {
							ex.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							if ( handler != null ) {
								handler.post( new TrackInfoRunnable( this, item ) );
								}
							return;
							}
						}

					// Other items have their URI read by StreamInfoTask.
					StreamInfoTask task = new StreamInfoTask( callback );
					metadataTask = task;
					task.execute( new String[] { item.uri } );
					return;
				}

				// With no pending item the progress dialog closes with a toast.
				if ( handler != null ) {
					handler.post( new Audio63174TrackInfoErrorRunnable( this ) );
				}
				break;

			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		MenuItem shuffleItem = menu.findItem( R.id.shuffle_mode );
		if ( shuffleItem != null ) {
			SubMenu shuffleModes = shuffleItem.getSubMenu();
			if ( shuffleModes != null ) {
				// The check marks in the shuffle and repeat submenus show the current modes each
				// time the menu opens.
				int resourceId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkedItem = shuffleModes.findItem( resourceId );
				if ( checkedItem != null ) {
					checkedItem.setChecked( true );
				}
			}
		}

		MenuItem repeatItem = menu.findItem( R.id.repeat_mode );
		if ( repeatItem != null ) {
			SubMenu repeatModes = repeatItem.getSubMenu();
			if ( repeatModes != null ) {
				int resourceId = R.id.repeat_mode_off;
				switch ( getRepeatMode() ) {
					case ONE_TRACK:
						resourceId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						resourceId = R.id.repeat_mode_all;
						break;

					default:
						break;
					}
				MenuItem checkedItem = repeatModes.findItem( resourceId );
				if ( checkedItem != null ) {
					checkedItem.setChecked( true );
				}
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public void onRequestPermissionsResult( int requestCode,
	                               String[] permissions, int[] grantResults ) {
		// Types follow the same mapping as setRingtoneWithPermission. A denial or empty results
		// set nothing.
		switch ( requestCode ) {
			case RC_WRITE_PERMISSION_FOR_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if ( grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setRingtone( pendingTrackIndex, 1 );
				}
				break;

			case RC_WRITE_PERMISSION_FOR_NOTIFICATION:
				if ( grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setRingtone( pendingTrackIndex, 2 );
				}
				break;

			case RC_WRITE_PERMISSION_FOR_ALARM:
				if ( grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setRingtone( pendingTrackIndex, 4 );
				}
				break;

			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}

		// The pending request is cleared after any result, including codes passed on to super.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
		{
		super.onRestart();

		// Refresh playlist on restart
		if ( playlistExpandable ) {
			AdManager.refresh();
			PlaylistStatus status = Audio63174_PlaylistManager.readStatus( this );
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
				return;
			}
			if ( status == PlaylistStatus.SAVED ) {
				loadPlaylist( 86400000L );
			}
		}
		}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
		{
		super.onRestoreInstanceState( savedInstanceState );
		}

	@Override
	public void onResume()
		{
		super.onResume();
		}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this stop belongs to a configuration change.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState( Bundle savedInstanceState )
		{
		super.onSaveInstanceState( savedInstanceState );

		if ( pendingItem != null )
			savedInstanceState.putParcelable( "GettingTrackInfo", pendingItem );

		savedInstanceState.putString( "LastBad7Html", lastBadUrl );

		savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		// The scroll offset is read from the live dialog so the description reopens where the user
		// left it.
		if ( showingTrackInfo && trackInfoView != null ) {
			View scrollview = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollview != null ) {
				trackInfoScrollY = scrollview.getScrollY();
				savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}

		savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
		savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
		savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
		savedInstanceState.putString( "TrackInfoYear", trackInfoYear );
		savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );

		savedInstanceState.putBoolean( "StartProgressWhenActionReady", progressWhenReady );
		savedInstanceState.putBoolean( "NeedRefreshAction", needRefreshAction );
		savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

		savedInstanceState.putString( "StatusText", statusText );
		}

	@Override
	public void onStart()
		{
		super.onStart();

		// playerMode is read again on each start.
		playerMode = PodcastPreferences.getPlayerType( this );

		// Bind to the audio service
		if ( ! serviceBound && ! bindPending ) {
			bindPending = true;
			Intent serviceIntent = new Intent( "com.mivorio.dev452380.app468571.audio.action.START", null, this, AudioService.class );
			serviceIntent.putExtra( "com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0 );
			bindService( serviceIntent, audioConnection, Context.BIND_AUTO_CREATE );
		}
		cacheBindRequested = true;
		bindService( new Intent("com.mivorio.dev452380.app468571.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE );

		IntentFilter filter;

		// Register a receiver for the audio service broadcasts
		if ( audioServiceReceiver == null ) {
			filter = new IntentFilter( "com.mivorio.dev452380.app468571.broadcast.STATE_CHANGED" );
			filter.addAction( "com.mivorio.dev452380.app468571.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.mivorio.dev452380.app468571.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.mivorio.dev452380.app468571.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.mivorio.dev452380.app468571.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
				broadcastManager.registerReceiver( audioServiceReceiver, filter );
		}

		// Register a receiver for the SetRingtoneService
		if ( ringtoneReceiver == null ) {
			filter = new IntentFilter( "com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.mivorio.dev452380.app468571.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
				broadcastManager.registerReceiver( ringtoneReceiver, filter );
		}

		// Register a receiver for the PlaylistManager
		if ( playlistReceiver == null ) {
			filter = new IntentFilter( "com.mivorio.dev452380.app468571.Audio63174.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.mivorio.dev452380.app468571.Audio63174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.mivorio.dev452380.app468571.Audio63174.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.mivorio.dev452380.app468571.Audio63174.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.mivorio.dev452380.app468571.Audio63174.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null )
				broadcastManager.registerReceiver( playlistReceiver, filter );
		}

		// The controls redraw at once, and again from onServiceConnected once the service binds.
		refreshPlaybackUi();
		}

	@Override
	public void onStop()
		{
		super.onStop();

		// Be sure playlist has been saved
		if ( playlistExpandable && ! Audio63174_PlaylistManager.isSaving( this ) ) {
			savePlaylist();
			}

		// The sync task reads activity fields, so it is cancelled before the services are unbound.
		if ( cacheSyncTask != null ) {
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		// Unbind from the audio service
		if ( serviceBound || bindPending ) {
			// A completed or pending binding is unbound. Both flags are cleared so onStart binds
			// again.
			unbindService( audioConnection );
			serviceBound = false;
			bindPending = false;
			}
		// Both flags are cleared so onStart binds the cache service again.
		if ( cacheConnected || cacheBindRequested ) {
			unbindService( cacheConnection );
			cacheConnected = false;
			cacheBindRequested = false;
		}

		if ( audioServiceReceiver != null ) {
			broadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
			}

		if ( ringtoneReceiver != null ) {
			broadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
			}

		if ( playlistReceiver != null ) {
			broadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
			}

		// Cached views are cleared so the next lookup runs findViewById again.
		titleView = null;
		seekBar = null;

		// The refresh action collapses and progressWhenReady resets.
		hideRefreshAction();
		}

	@Override
	protected void onToolbarSwatchReady( int swatchColor, int iconColor ) {
		// -1 means no swatch; the music controls background then stays as it was.
		if ( swatchColor != -1 ) {
			toolbarColor = swatchColor;
			LinearLayout layout = ( LinearLayout ) findViewById( R.id.music_controls );
			if ( layout != null ) {
				layout.setBackgroundColor( toolbarColor );
			}
		}
		// The iconColor parameter, not the field, decides the accent; -1 makes applyThemeColors
		// derive colours from the theme.
		applyThemeColors( iconColor );
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView( R.layout.audio_main );
		}

	public class SetRingtoneReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive( Context context, Intent intent )
			{
			String action = intent.getAction();

			if ( "com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
				}
			else if ( "com.mivorio.dev452380.app468571.SetRingtoneService.ERROR".equals( action ) ) {
				}
			}
		}

	public class PlaylistManagerReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive( Context context, Intent intent )
			{
			String action = intent.getAction();

			if ( "com.mivorio.dev452380.app468571.Audio63174.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
				// wasPlaying is worked out before playlist is replaced: the service has no list,
				// or one with the same tracks as the old local list.
				boolean wasPlaying = audioService != null &&
						( audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs( playlist ) );
				// The current modes are read before the swap and applied to the loaded list, so a
				// reload keeps the user's shuffle and repeat settings.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio63174_PlaylistManager.getPlaylist();
				if ( loaded != null ) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist( playlist );

					refreshPlaylistView();

					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );

					// Force fresh save after changes matched or applied
					savePlaylist();

					if ( wasPlaying ) {
						audioService.setPlaylist( playlist );
						audioService.retryCount = 0;
					}

					refreshPlaybackUi();

					if ( audioService != null && isCurrentPlaylistActive()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
						stopTitleBlink();
					}
				}
				return;
			}

			if ( "com.mivorio.dev452380.app468571.Audio63174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
				expandPlaylist();
				return;
			}

			if ( "com.mivorio.dev452380.app468571.Audio63174.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
				// Same merge as for a load, but without the save or the UI refresh; the refresh
				// action collapses afterwards.
				boolean wasPlaying = audioService != null &&
						( audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs( playlist ) );
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio63174_PlaylistManager.getPlaylist();
				if ( loaded != null ) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist( playlist );

					refreshPlaylistView();

					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );

					if ( wasPlaying ) {
						audioService.setPlaylist( playlist );
						audioService.retryCount = 0;
					}
				}
				hideRefreshAction();
				return;
			}

			if ( ! "com.mivorio.dev452380.app468571.Audio63174.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
					&& "com.mivorio.dev452380.app468571.Audio63174.PlaylistManager.broadcast.ERROR".equals( action ) ) {
				// The status extra names a PlaylistStatus, and valueOf throws on an unknown name;
				// only ERROR_EXPANDING acts, by collapsing the refresh action.
				String statusString = intent.getStringExtra( "com.mivorio.dev452380.app468571.PlaylistManager.extra.STATUS" );
				if ( statusString != null ) {
					PlaylistStatus status = PlaylistStatus.valueOf( statusString );
					switch ( status ) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive( Context context, Intent intent )
			{
			}
		}

	public class AudioServiceReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive( Context context, Intent intent )
			{
			String action = intent.getAction();

			// Broadcasts about another playlist are ignored, so another screen's playback does not
			// drive these controls.
			if ( ! isCurrentPlaylistActive() )
				return;

			if ( "com.mivorio.dev452380.app468571.broadcast.STATE_CHANGED".equals( action ) ) {
				String state = intent.getStringExtra( "com.mivorio.dev452380.app468571.extra.STATE" );
				intent.getIntExtra( "com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0 );

				// Preparing and Playing show the pause button and start the blinker; Stopped
				// resets the seek bar; Paused shows play and stops the blinker. The rows then
				// redraw for any state.
				switch ( AudioService.PlaybackState.valueOf( state ) ) {
					case Preparing:
						if ( audioService != null )
							setTrackTitle( audioService.getNowPlayingText() );
						updateControls( true );
						startTitleBlink();
						if ( seekBar != null )
							seekBar.setProgress( 0 );
						setCurrentTime( "0:00" );
						break;

					case Stopped:
						resetSeekBar();
						updateControls( false );
						startTitleBlink();
						if ( statusText != null && ! statusText.equals( getString( R.string.no_track ) ) )
							setTrackTitle( "" );
						break;

					case Playing:
						refreshPlaybackUi();
						updateControls( true );
						startTitleBlink();
						break;

					case Paused:
						updateControls( false );
						stopTitleBlink();
						break;

					default:
						break;
					}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
				return;
				}

			if ( "com.mivorio.dev452380.app468571.broadcast.POSITION_CHANGED".equals( action ) ) {
				if ( seekBar != null ) {
					// The position extra defaults to 0.
					int position = intent.getIntExtra( "com.mivorio.dev452380.app468571.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( position );
					setCurrentTime( TimeFormatter.format( position ) );
					}
				return;
				}

			if ( "com.mivorio.dev452380.app468571.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
				String nowPlaying = intent.getStringExtra( "com.mivorio.dev452380.app468571.extra.NOW_PLAYING_TEXT" );
				// Empty text shows no_track. While the service is stopped and a real title is
				// showing, the title is blanked instead.
				if ( nowPlaying == null || nowPlaying.length() == 0 ) {
					nowPlaying = getString( R.string.no_track );
				}
				else if ( audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						! statusText.equals( getString( R.string.no_track ) ) ) {
					nowPlaying = "";
				}
				setTrackTitle( nowPlaying );
				return;
				}

			if ( ! "com.mivorio.dev452380.app468571.broadcast.TRACK_CHANGED".equals( action )
					&& "com.mivorio.dev452380.app468571.broadcast.ERROR".equals( action ) ) {
				// The error message replaces the title; without one the title stays.
				String errorMessage = intent.getStringExtra( "com.mivorio.dev452380.app468571.extra.ERROR_MESSAGE" );
				if ( errorMessage != null ) {
					setTrackTitle( errorMessage );
				}
			}
			}
		}

	// Brings the cache states of the playlist items in line with the audio service
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
		Audio63174 activity;

		@Override
		protected final Object doInBackground( Object[] params ) {
			// Reads activity fields from the background thread; the bound service and the playlist
			// are read once at the start of the run.
			Playlist currentPlaylist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean changed = false;

			if ( currentPlaylist != null && activity.cacheService != null ) {
				boolean wifiAvailable = NetworkState.isMediaAvailable();
				boolean isConnected = NetworkState.isConnected();
				if ( audioService != null ) {
					boolean matchesPlaylist = currentPlaylist.isSameAs( audioService.getPlaylist() );
					// AudioItem.empty() stands for "no active track" when the service holds
					// another list, so fileMatchesActive stays false.
					AudioItem active = matchesPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int count = currentPlaylist.size();
					// isCancelled is checked on each item, so onStop's cancel ends the loop early.
					for ( int i = 0; i < count && ! isCancelled(); ++i ) {
						AudioItem audioItem = currentPlaylist.getItem( i );
						if ( audioItem != null ) {
							String fileName = audioItem.uri;

							boolean fileMatchesActive = audioItem.isSameTrack( active );
							if ( activity.cacheService.containsItem( fileName ) ) {
								CacheItem cacheItem = activity.cacheService.getCacheItem( fileName );
								if ( cacheItem.cached ) {
									// A cached flag stays only if media is available and the file
									// exists. A downloaded item that is not flagged gets the flag
									// if its file is there and otherwise falls back to NONE.
									if ( ! ( wifiAvailable && activity.cachedFileExists( cacheItem.fileName ) ) ) {
										activity.cacheService.setItemFlag( fileName, false );
										changed = true;
									}
								}
								else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
									if ( wifiAvailable && activity.cachedFileExists( cacheItem.fileName ) ) {
										activity.cacheService.setItemFlag( fileName, true );
									} else {
										activity.cacheService.setItemStatus( fileName, CacheItem.CacheState.NONE );
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items are queued again while connected; items the cache
								// marks playing or streaming but the service is not playing become
								// STOPPED.
								if ( isConnected && state == CacheItem.CacheState.QUEUED ) {
									if ( audioItem.isDownloadable() && ! audioItem.trackType.isLiveStream() )
										activity.cacheService.queueDownload( audioItem.uri );
									}
								else if ( ( state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING ) &&
										( ! matchesPlaylist || ! fileMatchesActive ) ) {
									// Cache service has it active but the audio service does not
									activity.cacheService.setItemStatus( fileName, CacheItem.CacheState.STOPPED );
									changed = true;
								}
							}

							// The service's active item gets STREAMING, PLAYING or PAUSED,
							// following the service state.
							if ( matchesPlaylist && fileMatchesActive ) {
								// Audio service has it active
								if ( audioService.isPlaying() ) {
									if ( audioService.isStreaming() ) {
										activity.cacheService.setItemStatus( fileName, CacheItem.CacheState.STREAMING );
									}
									else {
										activity.cacheService.setItemStatus( fileName, CacheItem.CacheState.PLAYING );
									}
									changed = true;
								}
								else if ( audioService.isPaused() ) {
									activity.cacheService.setItemStatus( fileName, CacheItem.CacheState.PAUSED );
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a service only the cached-flag and downloaded checks run; unchanged
					// items skip the changed mark through continue.
					int count = currentPlaylist.size();
					for ( int i = 0; i < count && ! isCancelled(); ++i ) {
						AudioItem audioItem = currentPlaylist.getItem( i );
						if ( audioItem != null ) {
							String fileName = audioItem.uri;

							if ( activity.cacheService.containsItem( fileName ) ) {
								CacheItem cacheItem = activity.cacheService.getCacheItem( fileName );
								if ( cacheItem.cached ) {
									if ( wifiAvailable && activity.cachedFileExists( cacheItem.fileName ) ) {
										continue;
									}
									activity.cacheService.setItemFlag( fileName, false );
								}
								else {
									if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
										continue;
									}
									if ( wifiAvailable && activity.cachedFileExists( cacheItem.fileName ) ) {
										activity.cacheService.setItemFlag( fileName, true );
									} else {
										activity.cacheService.setItemStatus( fileName, CacheItem.CacheState.NONE );
									}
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
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute( Object result ) {
			Boolean changed = ( Boolean ) result;
			// The rows redraw only when the task was not cancelled and something changed.
			if ( ! isCancelled() && changed && activity.recyclerView != null ) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}
	}
}
