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

public class Audio63172 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Playlist file name passed to the playlist manager for LOAD, SAVE and EXPAND requests and to
     * createLoadIntent; all of them must name the same file for a saved playlist to be read back.
     */
    private static final String PLAYLIST_FILENAME = "Audio63172_playlist.json";

    /**
     * Keys in the getPrefs file under which the shuffle and repeat modes are stored as enum names;
     * loadSavedShuffleMode and loadSavedRepeatMode parse them with valueOf, so a stored string
     * that is not a constant name of the matching enum makes valueOf throw
     * IllegalArgumentException.
     */
    private static final String SAVED_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String SAVED_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; they carry the bad-url
     * marker, the track info dialog state and texts, the refresh-menu flags and the title text
     * across recreation, so both sides must keep using these same constants.
     */
    private static final String LAST_BAD_URL_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Ids of the managed dialogs made by onCreateDialog and filled or started by onPrepareDialog:
     * TRACK_INFO_DIALOG shows the gathered details, TRACK_INFO_WAIT_DIALOG is the spinner shown
     * while a fetch task runs.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int TRACK_INFO_WAIT_DIALOG = 3;

    private static boolean firstRun = true;
    /**
     * Static helper shared by every instance of this activity; isParentReachable asks it with the
     * "material" argument.
     */
    private static MivorioActivity.ActivityHelper sThemeHelper = new MivorioActivity.ActivityHelper();

    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it is null until the
     * first connection, so each use below checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBindRequested is set in onStart before bindService and cacheBound only once the
     * connection arrives; onStop unbinds when either is true, so a bind still waiting for its
     * connection is released as well.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created on every cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Track info dialog state: setTrackInfo fills the texts, onPrepareDialog shows them, and
     * onSaveInstanceState with onCreate carries them and trackInfoScrollY across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; set by the context menu before the wait dialog
     * appears, cleared when a result or failure arrives, and kept in the saved bundle so a
     * recreated activity still knows which item was asked for.
     */
    AudioItem pendingInfoItem;
    /**
     * Running fetch task; the wait dialog's cancel listener and onDestroy cancel it with
     * interruption allowed.
     */
    MetadataTask infoTask;
    /**
     * Uri compared by hasNewBadUrl; a live item whose uri equals it gets empty metadata without a
     * fetch. Being volatile, a value written on another thread is visible to reads on the UI
     * thread.
     */
    volatile String lastBadUrl;
    /**
     * True when Playlist.isExpandable accepts the track resources; the playlist then arrives
     * through the playlist manager's broadcasts instead of being built in onCreate, and onRestart
     * and onStop reload or save it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point where both the playlist and the service are present plays track 0;
     * onCreate starts it as false.
     */
    private boolean resumePending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item whose action view is expanded to show progress; null before the menu is built
     * or when no refresh item is kept.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before refreshMenuItem existed; onCreateOptionsMenu replays
     * it through showRefreshButton. It is also kept in the saved bundle.
     */
    private boolean progressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    private Playlist playlist;
    private PendingLoader cacheInfo;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 marks a colour not yet resolved; onCreate asks AppNameResolver for one, and the share
     * fallbacks pass it to getAppName.
     */
    int accentColor = -1;
    /**
     * Sound request code (1 ringtone, 2 notification, 3 alarm) and track index, kept across the
     * permission dialog, the system settings screen and the runtime permission request; -1 in both
     * means nothing is pending, and each refusal or cancel path puts them back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for controls in their active and inactive state; applyToolbarTheme replaces both from
     * the toolbar theme.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    /**
     * serviceBound follows the audio connection callbacks, while bindRequested marks a bindService
     * call not yet undone; onStart binds only when both are false and onStop unbinds when either
     * is true.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blinker tick; it starts false, so the first tick hides the current time.
     */
    private boolean blinkOn = false;
    /**
     * Made with the no-argument constructor while the activity is built on the main thread, so
     * runnables posted to it run on the main thread; fetch callbacks use it to change dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it is read only
     * on a fresh start and consumed once by whichever of onServiceConnected or refreshList first
     * has both a playlist and the service.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service: on connect it records the service, redraws the controls,
     * reconciles the activity's playlist with the one the service already holds, and then carries
     * out a pending autoplay or resume.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder must be a ServiceBinder whose serviceRef yields an AudioService; any
            // other binder makes the cast throw ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The seek bar, times, title and buttons depend on the service, so they are redrawn as
            // soon as it is known.
            updatePlaybackUi();
            isLoggingEnabled();

            // A track from this playlist that is paused starts the current-time display blinking,
            // as a Paused broadcast would.
            if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service holds a non-empty list that isSameAs this one, the activity adopts
            // the service's instance and hands it to the adapter, so both share one order and
            // current index. If the service list is null or empty, the activity's list is handed
            // over. A different non-empty list in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(isCacheEnabled());
                        isCacheEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(isCacheEnabled());
                }
                isCacheEnabled();

                // A launch-intent track takes precedence over a pending resume; both are cleared
                // so neither fires again on a later reconnect.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                } else if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }

            // Indicators read the stored modes, falling back to the playlist's or the service's
            // modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; each connect merges this activity's cache file into the
     * shared one and starts a CacheSyncTask that reconciles cache entries with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The service is switched to the shared cache file before the activity's own file is
            // passed to mergeAndDelete.
            cacheService.switchToCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio63172_cache.dat");
            // The task reads playlist, audioService and cacheService from the activity, so
            // activity must be set before execute.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio63172.this;
            cacheTask.execute();

            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Only cacheBound and cacheInfo are cleared; the cacheService reference stays.
            cacheInfo = null;
            isCacheEnabled();
        }
    };

    /**
     * Ticker whose runnable flips the current-time view between visible and invisible;
     * startBlinking and stopBlinking drive it, and stopBlinking makes the view visible again.
     */
    private TitleBlinker blinker = new TitleBlinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Seek bar updater: copies the service position into the bar and time text, then reposts
     * itself every 1000 ms while the service reports playing, and stops reposting once playback
     * stops. updatePlaybackUi posts its first run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means no position is known; the time text then shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // The bar gets -1 here; ProgressBar clamps it to its minimum, so the bar
                        // shows the start.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isLoggingEnabled();
            }
        }
    };

    // Build-time switches; their values are fixed.
    private static boolean isLoggingEnabled() {
        return false;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    private static boolean isAutoRefreshEnabled() {
        return true;
    }

    private static boolean isNowPlayingUpdateEnabled() {
        return true;
    }

    /**
     * Builds the share text for one item. For title "T", artist "A", album "B" and year "Y" the
     * text is "T (A, B, Y)". With no artist it is "T (B, Y)", and with year only it is "T (Y)".
     * Streams get a space and their uri appended. With no title the uri alone is used. The result
     * is the listening_to format applied to that text, and it is empty when the item is null or
     * has neither title nor uri.
     */
    private String buildNowPlayingText(AudioItem item) {
        // An empty result means nothing usable was found; callers then build their own fallback
        // line.
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                // The parenthesis appears only when at least one of artist, album and year is
                // non-empty; a title alone stays bare.
                if (haveArtist || haveAlbum || haveYear) {
                    String details = title + " (";
                    if (haveArtist) {
                        details = details + artist;
                        if (haveAlbum) {
                            details = details + ", " + album;
                        }
                        if (haveYear) {
                            details = details + ", " + year;
                        }
                    } else if (!haveAlbum) {
                        if (haveYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (haveYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }

                // Remote items get the uri after the text and a space, for example "T (Y) "
                // followed by the uri; local items keep the bare text.
                nowPlayingText = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title the uri alone is used, and a null or empty uri leaves the text
                // empty.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * The pending fields are stored first, because the rationale dialog's listeners and
     * onRequestPermissionsResult read them later instead of these arguments.
     */
    private void requestSetSound(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // A result other than PERMISSION_GRANTED means storage access still has to be requested.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform says an explanation is due, a dialog explains first: OK requests
            // the permission with the stored request code, while the other button or a cancel
            // drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio63172.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        return;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // Without an explanation the permission is requested at once; the answer arrives in
            // onRequestPermissionsResult with the same code 1 to 3, which picks the sound type
            // there.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Request codes 1..3 map to ringtone, notification and alarm sound types
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            // Alarm uses TYPE_ALARM, not 3. getSoundTypeName and onRequestPermissionsResult use the
            // same mapping.
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        // Reached only with the permission held; the request is done, or the code was unknown, so
        // nothing stays pending.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing a maximum age in
     * milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and the latter starts expandPlaylist. Callers pass 86400000 ms (24
     * hours), or 0 from onCreate while the track info dialog is showing or pending.
     */
    private void loadPlaylistIfStale(long maxAgeMilliseconds) {
        Intent filterIntent = new Intent("com.mivorio.dev452380.app468571.Audio63172.PlaylistManager.action.LOAD", null, this,
                Audio63172_PlaylistManager.class);
        filterIntent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        filterIntent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(filterIntent);
    }

    /**
     * Fills the dialog fields from the item and the fetched metadata. Metadata is compared by
     * reference with TrackMetadata.empty(), so null or that instance takes the plain branch with
     * the item title and no stream text. Artist, album and year are always set empty here, so
     * those rows stay hidden for fetched results.
     */
    private void setTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        String shoutcast;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // A non-empty song title goes below the item title after a blank line: item "Station"
            // and song "Tune" give "Station", two line separators, then "Tune".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? audioItem.title + separator + separator + metadata.getSongTitle()
                    : audioItem.title;
            // The stream text is five lines joined by the line separator with none after the last:
            // status (online when streamStatus is non-zero), current and unique listeners, peak,
            // maximum and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Ends the request at once, then posts the dialog work to the main-thread handler, so dialog
     * changes run on the main thread whatever thread calls this. The wait dialog is removed before
     * the info dialog shows, and the scroll offset is zeroed so the info opens at the top.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(TRACK_INFO_WAIT_DIALOG);
                    setTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasNewBadUrl(audioItem.uri);
                }
            });
        }
    }

    // Steps of the track-info callbacks TrackInfoLoadedCallback and TrackInfoFallback: end the
    // pending request, then reset the scroll offset so the new dialog opens at the top.
    void clearTrackInfoRequest() {
        infoTask = null;
        pendingInfoItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Tints the shuffle button by mode: SEQUENTIAL resets the icon and uses the inactive tint,
     * SHUFFLE keeps the current drawable and uses the active tint, and any other value resets to
     * the inactive look and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int colorFilter;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = inactiveIconColor;
                    break;

                case SHUFFLE:
                    colorFilter = activeIconColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist and to the service's playlist, redraws the
     * indicator, stores the mode name, and shows message when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The activity's own list is set and, for SHUFFLE, reshuffled first; the service's list is
        // handled after it.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // When both references point to the same instance it is shuffled once, not twice. When
            // the activity has no playlist, the service playlist is shuffled on its own. A separate
            // copy of the same playlist is taken over after its shuffle, so both keep one order.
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

        updateShuffleIndicator(mode);

        // commit writes the preference file synchronously and reports whether the write succeeded.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SAVED_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        // The menu paths pass null, so only the toolbar button shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks the repeat icon and tint: OFF uses the plain icon and inactive tint, ONE_TRACK the
     * repeat-one icon and active tint, ALL_TRACKS the plain icon and active tint; other values
     * reset to the inactive look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int colorFilter;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = inactiveIconColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = activeIconColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorFilter = activeIconColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and to the activity playlist, redraws the indicator and
     * stores the mode name; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SAVED_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); cancelListener runs when the dialog is cancelled
     * without a button.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only while the service plays and holds this activity's playlist;
     * otherwise play shows. The buttons are looked up once and then cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showing = isPlaying && (isPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Maps the cache entry's file name through the cache service to a path and checks that path on
     * disk; false when the cache service is absent or the name is null or empty.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * False for a null uri, and for the uri stored in lastBadUrl.
     */
    private boolean hasNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Opens the system screen that grants changing system settings to this package, with request
     * code 50; onActivityResult checks the grant and then resumes requestSetSound with the stored
     * code and index. The other button or a cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev452380.app468571"));
                                startActivityForResult(intent, 50);
                                return;
                            }

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. Nothing happens
     * with a null argument or no service, and when the service holds no playlist newPlaylist goes
     * in unchanged.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service list equals the activity's list the index step is skipped;
                // otherwise a service list that is not the same as newPlaylist makes the method
                // return without changes.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service index is trusted only if it points at the service's current
                    // item; otherwise that item is looked up in newPlaylist, first as an item,
                    // then by uri. Example: index 3 holds X while Y plays and newPlaylist has Y at
                    // 5, so 5 is used; -1 from both lookups leaves newPlaylist's index as it was.
                    int currentIdx = servicePlaylist.getCurrentIndex();
                    if (currentIdx == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIdx), audioService.getCurrentItem())) {
                        AudioItem selectedItem = audioService.getCurrentItem();
                        if (selectedItem != null) {
                            currentIdx = newPlaylist.indexOf(selectedItem);
                            if (currentIdx == -1) {
                                currentIdx = newPlaylist.indexOfUri(selectedItem.uri);
                            }
                        } else {
                            currentIdx = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIdx)) {
                        newPlaylist.setCurrentIndex(currentIdx);
                    }
                }
                // The service's playback state is copied onto the new list, and retryCount is
                // reset on every handover.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * One Toast is made lazily and reused, so repeated calls update a single toast with the new
     * text.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Derives the control colours: -1 means take the text colour of the theme named by the
     * toolbar_theme attribute, leaving activeIconColor as it was when that attribute is 0, and any
     * other value is used directly. The inactive colour comes from
     * ThemeUtils.getSecondaryTextColor for that theme and the active colour, and equals the active
     * colour when the attribute is 0.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeRes));
                activeIconColor = textColor;
            }
        } else {
            activeIconColor = textColor;
        }

        inactiveIconColor = activeIconColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeRes), activeIconColor);
        }

        // Transport icons and time texts take the active colour; both mode indicators get the
        // inactive colour here whatever their mode, and updateModeIndicators applies the per-mode
        // tint when it runs.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeIconColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeIconColor);
        }

        ImageView rewindIcon = (ImageView) findViewById(R.id.prev);
        if (rewindIcon != null) {
            rewindIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView forwardIcon = (ImageView) findViewById(R.id.next);
        if (forwardIcon != null) {
            forwardIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeIconColor);
        }
    }

    /**
     * Runs its checks in order: external storage mounted, playlist present, index valid, not a
     * live stream, and telephony for ringtones; each failure shows a long toast and stops. On
     * success SetRingtoneService gets the item, the playlist folder and the RingtoneManager type,
     * and its answer comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            // type must be TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, since getSoundTypeName
            // throws IllegalArgumentException for any other value.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem;
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            } else {
                audioItem = null;
            }
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Ringtones are not available on devices without telephony
                if (!hasTelephony() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Makes index current in the activity playlist, then, when the adapter has an item there and
     * the service exists, gives the service this playlist and starts it with a play intent for
     * that index. startService keeps the service running apart from the binding. Without an item
     * or a service only the index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // When not yet bound, the same intent is used to bind; onServiceConnected then redraws
            // the controls, so the direct redraw is skipped.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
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

    /**
     * Gives "audio_event", built from the lower-cased "Audio".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name: 1 ringtone, 2 notification sound, 4
     * (TYPE_ALARM) alarm sound; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int id;
        if (type != 4) {
            switch (type) {
                case 1:
                    id = R.string.ringtone;
                    break;

                case 2:
                    id = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            id = R.string.alarm_sound;
        }
        return getString(id);
    }

    /**
     * statusText keeps the shown text so it can be compared with no_track and saved across
     * recreation; the title view is looked up once and cached.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays.
     * Before the request, a playlist carrying the name, type, stored modes and this class name as
     * id is set as the manager's loaded playlist; the manager saves after expanding and answers
     * with PLAYLIST_EXPANDED or ERROR. The refresh item shows progress until hideRefreshButton
     * runs.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev452380.app468571.Audio63172.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio63172_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio63172/playlist_4";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio63172_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63172_track_files);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63172_track_titles);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63172_track_descriptions);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63172_track_types);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshButton();
    }

    /**
     * Puts the playlist into the list and scrolls to the saved position. The adapter is created on
     * the first call, with this activity as click and menu listener, and only given the new
     * playlist afterwards. Nothing happens without a RecyclerView.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio63172));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Autoplay and resume start playback only when the service is stopped, or paused on a
        // different list, so a paused track from this list is kept. Example: autoPlayTrack 2 with
        // the service paused on this list plays nothing, yet autoPlayTrack still becomes -1.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without autoplay and with no resume pending, the method ends here.
                if (!resumePending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            resumePending = false;
        }
    }

    /**
     * Named private preferences holding the stored modes; separate from getPreferences, which
     * holds the scroll position in this activity's own file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev452380.app468571.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins; loadSavedRepeatMode gives OFF when nothing is stored, so the playlist,
     * service and OFF fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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
     * Same order for shuffle: stored value (SEQUENTIAL when unset), then the playlist's mode, then
     * the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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
     * valueOf throws IllegalArgumentException for a stored string that names no RepeatMode
     * constant.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(SAVED_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null);
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(SAVED_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
    }

    /**
     * Scrolls to the index saved by saveScrollPosition, or to 0 when none is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when no row is fully visible, together with the
     * playlist's player state name and current index; nothing is stored before the layout manager
     * exists.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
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

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True whenever the service exists and holds the same list as this activity, whatever its
     * playback state; the controls use it to decide between acting on the service and acting only
     * on the local list.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Below API 23 (M) there is no runtime grant for system settings, so true is returned; from M
     * on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // If the telephony manager isn't available, assume the device has telephony
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Storage counts as usable only in the MEDIA_MOUNTED state; a read-only mount fails this
     * check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * so onCreateOptionsMenu can replay it.
     */
    private void showRefreshButton() {
        boolean setProgressWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            setProgressWhenReady = false;
        } else {
            setProgressWhenReady = true;
        }

        progressWhenReady = setProgressWhenReady;
    }

    /**
     * Collapses the action view and drops any recorded request.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Redraws the player controls, looking the seek bar up again on each call. When the service
     * holds this list the bar is enabled, filled from a loaded track and given a listener;
     * otherwise the controls reset to the no-track state and the list is redrawn. Nothing happens
     * when the layout has no seek bar.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached, no
                    // title is recorded, or the no-track text shows, so an error message or newer
                    // text set by a broadcast stays.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeText;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTime(timeText);

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // The updater is started only while playing; a paused track keeps its static
                    // position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only while it holds this list; the time text follows
                // the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int i, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(i);
                            }
                            setCurrentTime(TimeFormatter.format(i));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // The list rows are redrawn for the reset state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Gives the current playlist to the manager as its loaded playlist, then sends SAVE with the
     * file name; the PLAYLIST_SAVED answer triggers no further work here.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev452380.app468571.Audio63172.PlaylistManager.action.SAVE", null, this,
                Audio63172_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio63172_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Runs only once the time view is known; the view is left visible so a stopped blinker cannot
     * leave it hidden.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row taps play that track; a negative index is ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Group ids name the action and item ids carry the row index,
     * which onContextItemSelected reads back. Track info (group 6) is added only for an existing
     * item, and the ringtone entry also needs telephony. An invalid index gives an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int idx) {
        if (playlist != null && playlist.isValidIndex(idx)) {
            AudioItem audioItem = playlist.getItem(idx);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, idx, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, idx, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, idx, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, idx, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, idx, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio63172_activity_title);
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
        return sThemeHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the write-settings screen. With the grant and both pending values set, the sound
     * request resumes and may next ask for storage access; without the grant the pending request
     * is dropped. Every code still reaches super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSetSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play gives the service this playlist and starts it at the playlist's current index
            // (0 with no playlist) with player type 0; nothing happens before the service is
            // connected.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEvent();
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
                // While the service holds this list, previous and next go to the service;
                // otherwise only the local cursor moves and the list is redrawn, with no playback
                // started.
                if (isPlaylistPlaying()) {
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
                if (isPlaylistPlaying()) {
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
                // The toolbar button flips between SEQUENTIAL and SHUFFLE and shows a toast for
                // the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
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
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateTrackContextMenu, and -1 means the entry has
        // none.
        int idx = item.getItemId();
        if (idx != -1) {
            int groupId = item.getGroupId();

            // Group ids pick the action; each handled group returns true even when its checks let
            // nothing happen, and unknown groups go to super.
            switch (groupId) {
                // Track info: the item becomes pendingInfoItem and the wait dialog is shown;
                // onPrepareDialog then starts the fetch for it.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(idx);
                        if (audioItem != null) {
                            pendingInfoItem = audioItem;
                            showDialog(TRACK_INFO_WAIT_DIALOG);
                        }
                    }
                    break;

                // Sound groups 1 to 3 first need system settings write access, through the
                // settings screen when it is missing, and then storage access in requestSetSound;
                // the group id doubles as the request code.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestSetSound(1, idx);
                        } else {
                            requestWriteSettingsPermission(1, idx);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSetSound(2, idx);
                        } else {
                            requestWriteSettingsPermission(2, idx);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSetSound(3, idx);
                        } else {
                            requestWriteSettingsPermission(3, idx);
                        }
                    }
                    break;

                // Share: the item's text from buildNowPlayingText, or a listening-to line with the
                // app name when that is empty, goes out as plain text through ACTION_SEND.
                case 4: {
                    if (!shareAllowed) {
                        break;
                    }

                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(idx);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppNameResolver.getAppName(this, accentColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

                // Download then play: a play intent naming this index, the playlist id, the
                // manager prefix and the title is wrapped in a PendingIntent, together with a
                // second PendingIntent that reloads the playlist file. A bound cache service gets
                // it directly; otherwise a DOWNLOAD intent with the autoplay extras starts the
                // cache service. Live streams and non-downloadable items are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(idx);
                        if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.trackType.isLiveStream())) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            Intent trackIntent = new Intent("com.mivorio.dev452380.app468571.audio.action.PLAY", null, this, AudioService.class);
                            trackIntent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", idx);
                            trackIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                trackIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            trackIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio63172_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                trackIntent.putExtra("com.mivorio.dev452380.app468571.extra.TITLE", title);
                            }
                            Intent playlistIntent = Audio63172_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            trackIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));

                            // With flags 0, getService hands back any existing matching
                            // PendingIntent and keeps that intent's old extras. Taking fresh
                            // request codes from RequestCodes for both PendingIntents keeps each
                            // download's autoplay intent and playlist-load intent separate from
                            // earlier ones.
                            PendingIntent pending = PendingIntent.getService(this, requestCode, trackIntent, 0);
                            if (pending != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pending);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev452380.app468571.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY_INTENT", pending);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download only: queued on the bound cache service, or sent as a DOWNLOAD intent
                // with autoplay off when none is bound.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(idx);
                        if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.trackType.isLiveStream())) {
                            if (cacheService == null) {
                                Intent serviceIntent = new Intent("com.mivorio.dev452380.app468571.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            } else {
                                cacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; without one nothing happens.
                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(idx);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    playTrack(idx);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when this playlist is the service's and the row is its
                // current track; retries and auto-resume are reset first.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Reset position: for the current track the service seeks to 0 and the cache value
                // is zeroed; for another row only the cache value is zeroed, which needs the cache
                // service. The list is redrawn only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemValue(playlist.getUri(idx), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemValue(playlist.getUri(idx), 0);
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

                // Delete a cached file, on the bound cache service or through a DELETE intent when
                // none is bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(idx);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent serviceIntent = new Intent("com.mivorio.dev452380.app468571.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            } else {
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

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen, restores saved state, then picks how the playlist arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio63172_activity_title);

        // The stub becomes the music controls layout; with NO_ID as the inflated id, the inflated
        // root keeps the id from its own layout.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // All control listeners route to onClick.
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

        // The layout must contain the RecyclerView, since it is used here without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppNameResolver.resolve(this);
        }

        boolean trackInfoPending;
        // The info dialog counts as pending when it was showing or a fetch item was saved; that
        // choice sets the load age below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = trackInfoPending;

            lastBadUrl = savedInstanceState.getString(LAST_BAD_URL_KEY);

            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        // The autoplay index is read only on a fresh start, so a recreated activity does not
        // replay the launch track.
        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            if (savedInstanceState == null) {
                autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            }
            activityIntent.getBooleanExtra("fromNotification", false);
        }

        resumePending = false;

        // With the manager idle, an expandable playlist is loaded from file (age 0 while the info
        // dialog is pending, 24 hours otherwise) and arrives by broadcast; otherwise it is built
        // here from the four resource arrays with the stored modes and shown at once. With the
        // manager busy, its broadcast delivers the playlist; a fresh start only recomputes the
        // flags, and a running expansion shows progress.
        if (!Audio63172_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio63172_track_types, R.array.Audio63172_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio63172/playlist_4";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio63172_track_files,
                        R.array.Audio63172_track_titles, R.array.Audio63172_track_descriptions, R.array.Audio63172_track_types);
                trackBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio63172_track_types,
                        R.array.Audio63172_track_files);
            }

            if (Audio63172_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume while
        // this screen is in front.
        setVolumeControlStream(3);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its colours from the toolbar theme until
        // onToolbarSwatchReady passes a text colour.
        applyToolbarTheme(-1);
    }

    /**
     * Makes the managed dialogs. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and OK or cancel clears showingTrackInfo so the
     * dialog is not restored.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case TRACK_INFO_WAIT_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running fetch and forgets its item; when no
                // task exists the listener does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(TRACK_INFO_WAIT_DIALOG);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu. Share is shown as an action with its icon when enabled and
     * removed otherwise; the refresh item is kept only when refreshNeeded, and a progress request
     * made before the menu existed is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch, stops the blinker and drops the service reference before the base
     * teardown.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu handler; handled items return true, and the rest fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved before expandPlaylist replaces the list.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Repeat menu items need a playlist; without one they are left to super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            // Share text comes from the service's now-playing text when a track is loaded, with a
            // remote item's uri appended after a space; otherwise from the playlist's current
            // item. Empty text falls back to a listening-to line with the app name.
            case R.id.share: {
                String nowPlayingText = "";

                if (audioService != null && audioService.isTrackLoaded()) {
                    String serviceText = audioService.getNowPlayingText();
                    if ((serviceText != null) && (serviceText.length() > 0) && (!serviceText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = getString(R.string.listening_to, serviceText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppNameResolver.getAppName(this, accentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);

                handled = true;
                break;
            }

            // These return unhandled after applying the mode, so super also receives the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Stores the scroll position and player state each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Before each show, fills the info dialog from the stored texts, or starts the fetch when the
     * wait dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // Each section (artist, album, year, stream, description) has a heading, a rule and a
            // text; all three show with the text when it is non-empty and are hidden otherwise. A
            // missing title shows track_has_no_title.
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied only when there is a description, in
                        // a runnable posted to the scroll view so it runs after this preparation
                        // has finished.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == TRACK_INFO_WAIT_DIALOG) {
            // pendingInfoItem is restored in onCreate, so a wait dialog prepared again after
            // recreation starts the fetch over for the same item.
            final AudioItem audioItem = pendingInfoItem;
            if (audioItem != null) {
                // Live items fetch stream metadata unless their uri is the one in lastBadUrl. In
                // that case empty metadata is shown straight away.
                if (audioItem.trackType.isLiveStream()) {
                    if (hasNewBadUrl(audioItem.uri)) {
                        pendingInfoItem = audioItem;
                        MetadataFetchTask task = new MetadataFetchTask(new TrackLoadCallback(this, audioItem));
                        infoTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }

                // Other items: assets are read through a file descriptor from the app's assets,
                // anything else by StreamInfoTask on the uri, and both report to
                // TrackInfoLoadedCallback.
                pendingInfoItem = audioItem;
                TrackInfoLoadedCallback listener = new TrackInfoLoadedCallback(this, audioItem);

                if (audioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;
                    try {
                        String itemPath = audioItem.uri;
                        String trackFolder = playlist != null ? playlist.folder : null;
                        // The asset path is the folder joined with the uri, for example "audio"
                        // and "a.mp3" give "audio/a.mp3". With a null or empty folder the uri is
                        // used alone. A missing playlist counts as having no folder.
                        String assetPath = trackFolder != null && !"".equals(trackFolder) ? trackFolder + "/" + itemPath : itemPath;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        infoTask = null;
                        pendingInfoItem = null;

                        if (handler != null) {
                            handler.post(new TrackInfoFallback(this, audioItem));
                        }
                        return;
                    }
                }

                StreamInfoTask task = new StreamInfoTask(listener);
                infoTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }

            // With no item to fetch, TrackInfoFailure is posted to the handler.
            if (handler != null) {
                handler.post(new TrackInfoFailure(this));
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestSetSound; a grant calls setAsSound with the stored index and
     * the matching RingtoneManager type.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, such as from an interrupted request, counts as a
                // refusal. The pending fields are cleared in every branch.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When expandable, the ad is refreshed and the manager status decides: EXPANDED expands again,
     * SAVED reloads the file if it is older than 24 hours, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio63172_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that an instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog's live scroll offset is read just before saving, so a recreated dialog
     * returns to the same place; the offset is saved only while the dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingInfoItem);
        }

        outState.putString(LAST_BAD_URL_KEY, lastBadUrl);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the playback service (START action, player type 0) unless already bound or requested,
     * binds the cache service on each start, registers each of the three local receivers once, and
     * redraws the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev452380.app468571.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        cacheBindRequested = true;
        bindService(new Intent("com.mivorio.dev452380.app468571.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev452380.app468571.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev452380.app468571.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev452380.app468571.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev452380.app468571.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev452380.app468571.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev452380.app468571.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter plFilter = new IntentFilter("com.mivorio.dev452380.app468571.Audio63172.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plFilter.addAction("com.mivorio.dev452380.app468571.Audio63172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plFilter.addAction("com.mivorio.dev452380.app468571.Audio63172.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plFilter.addAction("com.mivorio.dev452380.app468571.Audio63172.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plFilter.addAction("com.mivorio.dev452380.app468571.Audio63172.PlaylistManager.broadcast.ERROR");
            plFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, plFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and forgets cached views so the
     * next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio63172_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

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
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    /**
     * color -1 means no toolbar colour is offered and the controls keep their background;
     * textColor still goes to applyToolbarTheme, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControls != null) {
                playerControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts; neither changes anything
     * here.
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
     * Handles the playlist manager's answers to load, expand and save requests.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev452380.app468571.Audio63172.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isSamePlaylist is computed before the field is replaced: false with no service
                // or when the service holds a different list, true when it holds none or the same
                // one. True therefore implies a service, so the handover below cannot meet a null
                // service.
                boolean isSamePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isSamePlaylist = false;
                }

                // Stored modes override those saved in the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio63172_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service sync comes first, then the list and indicators, and the loaded
                    // list is saved again afterwards.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    isAutoRefreshEnabled();
                    updatePlaybackUi();
                    isLoggingEnabled();

                    if ((audioService != null) && isPlaylistPlaying()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
            } else if ("com.mivorio.dev452380.app468571.Audio63172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev452380.app468571.Audio63172.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without the save, which the manager performs after
                // expanding; the refresh progress is hidden whether or not a playlist arrived.
                boolean isSamePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isSamePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio63172_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    isCacheEnabled();
                }
                hideRefreshButton();
            } else if ("com.mivorio.dev452380.app468571.Audio63172.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev452380.app468571.Audio63172.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistStatus constant, since valueOf throws otherwise; only
                // ERROR_EXPANDING acts, hiding the refresh progress.
                String statusValue = intent.getStringExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }

    }

    /**
     * Follows the playback service's broadcasts, ignoring all of them while the service holds a
     * different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev452380.app468571.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant; valueOf throws
                // NullPointerException for a missing extra and IllegalArgumentException for an
                // unknown name.
                String stateValue = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.STATE");
                intent.getIntExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateValue)) {
                    // Preparing shows the new title and the pause button and zeroes the position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped blanks the title unless it already shows no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !(statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing redraws all controls, which also starts the seek bar updater again.
                    case Playing:
                        isAutoRefreshEnabled();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev452380.app468571.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.mivorio.dev452380.app468571.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                    return;
                }
                isLoggingEnabled();
            } else if ("com.mivorio.dev452380.app468571.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingUpdateEnabled();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    // A stopped service keeps showing a blank title instead of stale text
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev452380.app468571.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev452380.app468571.broadcast.ERROR".equals(action)) {
                // An error text replaces the title; a missing message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * Background pass that brings the cache entries for this playlist in line with the files on
     * disk, media availability and the service's current track; it reports whether anything
     * changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by the creator before execute; doInBackground reads its fields from the worker
         * thread.
         */
        Audio63172 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist taskPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (taskPlaylist != null && activity.cacheService != null) {
                boolean mobileConnected = NetworkState.isMediaAvailable();
                boolean networkConnected = NetworkState.isConnected();

                if (audioService != null) {
                    boolean isSamePlaylist = taskPlaylist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, isSamePlaylist alone keeps rows from
                    // being treated as current below.
                    AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = taskPlaylist.size();
                    // isCancelled is checked before each item, so onStop's cancel ends the pass
                    // between items.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = taskPlaylist.getItem(i);
                        if (item != null) {
                            String urlString = item.uri;
                            boolean trackMatchesCurrent = item.isSameTrack(currentItem);

                            if (activity.cacheService.containsItem(urlString)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(urlString);
                                // A pinned entry stays pinned only when NetworkState.isMediaAvailable() is
                                // true and the cached file exists. Otherwise the flag is cleared.
                                if (cacheItem.cached) {
                                    if (!(mobileConnected && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(urlString, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (mobileConnected && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(urlString, true);
                                    } else {
                                        activity.cacheService.setItemStatus(urlString, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are queued again while the network is connected,
                                // except live and non-downloadable items; entries marked PLAYING
                                // or STREAMING that are not the current track of this list become
                                // STOPPED.
                                if (networkConnected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !trackMatchesCurrent)) {
                                    activity.cacheService.setItemStatus(urlString, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry takes the service state: STREAMING or
                            // PLAYING while playing, PAUSED when paused; any other state leaves it
                            // untouched.
                            if (isSamePlaylist && trackMatchesCurrent) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(urlString, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no service only the pinned-flag and downloaded-state checks run.
                    int playlistSize = taskPlaylist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = taskPlaylist.getItem(i);
                        if (item != null) {
                            String urlString = item.uri;
                            if (activity.cacheService.containsItem(urlString)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(urlString);
                                if (cacheItem.cached) {
                                    if (mobileConnected && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(urlString, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (mobileConnected && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(urlString, true);
                                    } else {
                                        activity.cacheService.setItemStatus(urlString, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService taskCacheService = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only after a finished, uncancelled pass that changed entries, and
         * only while the RecyclerView exists.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
