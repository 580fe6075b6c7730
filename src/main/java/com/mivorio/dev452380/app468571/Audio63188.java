/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * forwards play, pause, seek and track choices to a bound AudioService, while mirroring that
 * service's state in the seek bar, time labels, title and play/pause buttons. Loading, expanding
 * and saving the list go through Audio63188_PlaylistManager, which takes and returns lists through
 * a static slot and answers with local broadcasts that PlaylistManagerReceiver handles. A second
 * bound service, AudioCacheService, tracks downloaded copies, and CacheSyncTask reconciles its
 * entries with the files and the player once the cache binds. Bindings and receivers are set up in
 * onStart and released in onStop. Row context menus can set a track as ringtone, notification or
 * alarm sound after a write-settings and storage-permission chain, share it, or open a track-info
 * dialog filled by background metadata tasks.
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

/**
 * The activity is itself the click listener for every control and the adapter's row-click and
 * row-menu listener, so all input reports back to this one object; onClick tells the controls
 * apart by view id, and row callbacks carry the track index.
 */
public class Audio63188 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Static, so one helper instance is shared by every instance of this activity; here it is only
     * asked whether the parent screen is reachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * -1 means not resolved yet; onCreate resolves it once through AppNameResolver, and both share
     * paths pass it to getAppName to build the fallback listening text.
     */
    int appNameResId = -1;
    /**
     * True while the track-info dialog (id 2) should be on screen; it is saved in instance state,
     * and a recreated activity that finds it set reloads the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * In-process broadcast manager set in onCreate; all three receivers register with it in
     * onStart and unregister from it in onStop.
     */
    private LocalBroadcastManager broadcastManager = null;
    /**
     * The activity's list. When the service connects or a shuffle runs it may be replaced by the
     * service's own Playlist object with the same tracks, so both sides then share one instance
     * and one current index.
     */
    private Playlist playlist = null;
    private PendingLoader cacheLoader = null;
    /**
     * Ringtone request kept across the permission and settings round trips: type 1, 2 or 3 for
     * ringtone, notification or alarm sound, with -1 meaning no request is pending.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index the pending ringtone request refers to; -1 means none. It is always reset
     * together with pendingPermissionType when the request completes or is declined.
     */
    private int pendingItemIndex = -1;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * hold a reference after onStop unbinds; most paths check it for null because it is absent
     * until the first bind completes.
     */
    private AudioService audioService = null;
    /**
     * Set when the cache binding arrives; when it is null the download, queue and delete actions
     * fall back to sending intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService cacheService = null;
    /**
     * The views below are looked up on first use and then cached; onStop clears seekBar and
     * trackTitleView, and playTrackAt clears trackTitleView, so the next use looks them up again.
     */
    private SeekBar seekBar = null;
    private TextView currentTimeView = null;
    private TextView totalTimeView = null;
    private TextView trackTitleView = null;
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for play, pause, prev, next, the title and both time labels, and for an active shuffle
     * or repeat indicator; applyThemeColors replaces it once a swatch or the toolbar theme's text
     * color is known.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for shuffle and repeat indicators while inactive; applyThemeColors sets it to
     * primaryColor or to a secondary text color derived from it.
     */
    private int indicatorColor = -536870913;
    /**
     * Last toolbar swatch received, used as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * serviceBound becomes true only when the connection arrives, bindRequested as soon as
     * bindService is called; onStop unbinds when either is set, so a bind still in flight is
     * released as well.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The same pair of flags for the cache-service binding.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Switches for which row-menu entries and share actions are offered; all start enabled and are
     * re-checked when a menu choice is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the blinking current-time label; each blink step reads it and flips it.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created while the activity object is constructed, so runnables posted to it run on the UI
     * thread's looper; track-info results reach the dialogs through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means none. It is consumed
     * once, by onServiceConnected or refreshTrackList, whichever runs with both a playlist and a
     * service present.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Text last passed to setTrackTitle, stored even when the view is missing; other code compares
     * it with the no_track string to decide whether a title may be overwritten, and it survives
     * recreation.
     */
    private String statusText;
    /**
     * Null while unregistered; onStart creates and registers each receiver only when its field is
     * null, and onStop unregisters and nulls it, so none is registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background reconciliation of cache entries, started each time the cache service connects and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set when the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu starts the spinner once it has the refresh item, and the flag survives
     * recreation.
     */
    private boolean startProgressWhenReady;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * True when the track resources must be expanded by the PlaylistManager rather than built
     * directly; it decides whether onStop saves and onRestart reloads, and is saved in instance
     * state.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both a playlist and a service are present; cleared by
     * whichever path acts on it.
     */
    private boolean autoStartPending;
    /**
     * Refresh action item, null before the menu is built and when the menu has no refresh entry;
     * the spinner methods expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh entry; set for expandable playlists and saved in
     * instance state.
     */
    private boolean needRefreshAction;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Static, so one value is shared by all instances for the life of the process.
     */
    private static boolean firstLaunch = true;
    /**
     * Receives the AudioService binding. Besides storing the service it reconciles the two
     * playlists and starts a requested track, because a track chosen before the bind completes can
     * only be started once the service is known.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            final Audio63188 localThis = Audio63188.this;

            // The binder is cast to ServiceBinder and the service is taken from its reference, so
            // this connection expects the service to return that binder type.
            localThis.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            localThis.serviceBound = true;

            // Update UI with service data
            localThis.updatePlayerUi();

            // If we are playing the current playlist, but it's paused, blink the time label
            if (localThis.audioService != null && localThis.isPlayingCurrentPlaylist()
                    && localThis.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                localThis.startBlinking();
            }

            // Reconciliation needs both sides. Three cases follow: the service holds the same
            // tracks, so the activity adopts the service's object and its adapter shows it; the
            // service holds nothing, so it receives the activity's list; or the service holds
            // another list, which is left untouched.
            if (localThis.playlist != null && localThis.audioService != null) {
                Playlist serviceList = localThis.audioService.getPlaylist();
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    // Service has a playlist. If it's the same track list, take it over.
                    if (localThis.playlist.isSameAs(serviceList)) {
                        localThis.playlist = serviceList;
                        // The retry count is reset and auto-resume switched off each time this
                        // activity hands the service a list or adopts the service's list, the same
                        // pairing used in playTrackAt.
                        localThis.audioService.retryCount = 0;
                        localThis.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) localThis.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // Service doesn't know about playlist, set it
                    localThis.audioService.setPlaylist(localThis.playlist);
                    localThis.audioService.retryCount = 0;
                    localThis.audioService.setAutoResume(false);
                }

                // Either start the selected track, or auto-start
                if (localThis.autoPlayTrackIndex >= 0) {
                    // An explicit launch track takes precedence over auto-start, and both requests
                    // are cleared so a later reconnect does not start playback again. Example:
                    // AutoPlayTrack 4 starts index 4, and a pending auto-start of track 0 is
                    // dropped.
                    localThis.playTrackAt(localThis.autoPlayTrackIndex);
                    localThis.autoPlayTrackIndex = -1;
                    localThis.autoStartPending = false;
                } else if (localThis.autoStartPending) {
                    localThis.playTrackAt(0);
                    localThis.autoStartPending = false;
                }
            }
            // Runs even when no playlist was reconciled, so the indicators show the saved modes
            // after every connection.
            localThis.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy or the next connection replaces it.
            Audio63188.this.serviceBound = false;
        }
    };
    /**
     * Receives the AudioCacheService binding; switchToCache and then mergeAndDelete run with two
     * cache file names before CacheSyncTask starts, so the sync reads the entries as they stand
     * after both calls.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            final Audio63188 localThis = Audio63188.this;
            localThis.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            localThis.cacheBound = true;
            localThis.cacheService.switchToCache("audio_cache.dat");
            localThis.cacheService.mergeAndDelete("Audio63188_cache.dat");
            // A new task object is created for every connection because an AsyncTask instance can
            // be executed only once.
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist, both services and the RecyclerView through this
            // back-reference.
            cacheSyncTask.activity = Audio63188.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio63188.this.cacheBound = false;
            Audio63188.this.cacheLoader = null;
        }
    };
    /**
     * Each blink step toggles the current-time label, not the title; startBlinking starts it when
     * playback of this list is paused, showTimeLabel stops it, and the step timing belongs to
     * TitleBlinker.
     */
    private TitleBlinker blinkTask = new TitleBlinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio63188.this.currentTimeView != null) {
                TextView textView =
                        Audio63188.this.currentTimeView;
                // Shows the label when the flag is set and hides it otherwise, then flips the
                // flag, so successive steps alternate visible and invisible.
                int visibility = Audio63188.this.titleBlinkOn ? View.VISIBLE : View.INVISIBLE;
                textView.setVisibility(visibility);
                Audio63188.this.titleBlinkOn = !Audio63188.this.titleBlinkOn;
            }
        }
    });
    /**
     * Copies position and time from the service into the seek bar and label, then posts itself
     * again one second later through the seek bar while the service reports playing; when playback
     * stops, the chain ends on its own.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio63188.this.audioService != null) {
                if (Audio63188.this.seekBar != null) {
                    int currentPosition = Audio63188.this.audioService.getCurrentPosition();
                    String currentTimeText = "0:00";
                    // -1 means the service has no position to report; the label then keeps 0:00.
                    if (currentPosition != -1) {
                        Audio63188.this.seekBar.setProgress(currentPosition);
                        currentTimeText = TimeFormatter.format(currentPosition);
                    } else {
                        Audio63188.this.seekBar.setProgress(currentPosition);
                    }
                    Audio63188.this.setCurrentTimeText(currentTimeText);
                    if (Audio63188.this.audioService.isPlaying()) {
                        Audio63188.this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Track-info dialog content and scroll offset: filled by fillTrackInfo, drawn by
     * onPrepareDialog, and written to and read from instance state under matching keys.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while the progress dialog (id 3) is pending, and
     * saved in instance state so a recreated activity can restart the fetch when that dialog is
     * prepared again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task; cancelled from the progress dialog's cancel listener and from
     * onDestroy, and cleared by showTrackInfo when a result arrives.
     */
    MetadataTask trackInfoTask;
    /**
     * Volatile, so a value written on one thread is visible to reads on another; isNewBadUrl
     * compares URIs against it, and it is saved across recreation.
     */
    volatile String lastBadUrl;
    /**
     * Content view of dialog 2, kept so onPrepareDialog can fill its sections and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;

    /**
     * Builds share text for an item: the title, then album, year and artist in parentheses joined
     * by commas with empty parts skipped, then the URI for remote items. Example: title Song,
     * album Hits, no year, artist Band, remote URI u gives Song (Hits, Band) u. With no title only
     * a non-empty URI is used; with neither the result is empty.
     */
    private String getListeningText(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String text = item.title;
            boolean haveTitle = ((text != null) && (text.length() > 0));
            if (haveTitle) {
                String album = item.album;
                String year = item.year;
                String shoutcastText = item.artist;
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));
                // The third part in the parentheses is taken from item.artist.
                boolean haveShoutcast = ((shoutcastText != null) && (shoutcastText.length() > 0));
                if (haveAlbum || haveYear || haveShoutcast) {
                    text += " (";
                    if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                        if (haveShoutcast) {
                            text += ", " + shoutcastText;
                        }
                    } else {
                        if (haveYear) {
                            text += year;
                            if (haveShoutcast) {
                                text += ", " + shoutcastText;
                            }
                        } else {
                            if (haveShoutcast) {
                                text += shoutcastText;
                            }
                        }
                    }
                    text += ")";
                }
                // Remote items get a space and their URI appended to the titled text, so the
                // shared text carries the stream address.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
                listeningTo = text;
            } else {
                // Without a title only the URI is used, and the remote check above is skipped.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    listeningTo = item.uri;
                }
            }
        }
        // A non-empty result is wrapped in the listening_to string; an empty one stays empty.
        return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
    }

    /**
     * Second step of the ringtone chain, entered once system settings may be written. It records
     * the request, then asks for storage write permission using the type as request code so
     * onRequestPermissionsResult can map the answer back, or starts the ringtone job at once if
     * the permission is already held.
     */
    private void setRingtoneWithPermission(int type, int itemIndex) {
        pendingPermissionType = type;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(Audio63188.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for an explanation, the confirm dialog comes first; its OK
            // button issues the actual permission request, while Cancel or back clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio63188.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                switch (which) {
                                    // -1 is DialogInterface.BUTTON_POSITIVE, the OK button that
                                    // showConfirmDialog wires to this listener.
                                    case -1:
                                        ActivityCompat.requestPermissions(Audio63188.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                Audio63188.this.pendingPermissionType);
                                        break;
                                    // -2 is DialogInterface.BUTTON_NEGATIVE; it and any other
                                    // value drop the pending request.
                                    case -2:
                                    default:
                                        Audio63188.this.pendingPermissionType = -1;
                                        Audio63188.this.pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio63188.this.pendingPermissionType = -1;
                        Audio63188.this.pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio63188.this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        type);
            }
            // Returns with the request still pending; onRequestPermissionsResult either runs it or
            // clears it.
            return;
        }
        // Permission already held: type 1, 2 or 3 maps to the matching RingtoneManager type.
        // Example: an alarm choice from the row menu arrives as type 3 and becomes TYPE_ALARM.
        switch (pendingPermissionType) {
            case 1:
                startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after a direct start so a later settings result cannot replay the same request.
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the PlaylistManager service to load the saved JSON playlist, passing the maximum age in
     * milliseconds a saved copy may have; PlaylistManagerReceiver takes the loaded list on
     * PLAYLIST_LOADED and calls expandPlaylist on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent(
                "com.mivorio.dev452380.app468571.Audio63188.PlaylistManager.action.LOAD", null, this,
                Audio63188_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME", "Audio63188_playlist.json");
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Turns an item and optional stream metadata into the dialog fields. Only the title, the
     * stream block and the description get content; artist, album and year are always set empty,
     * so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;
        // TrackMetadata.empty() is compared by reference, so null or that shared empty instance
        // count as no metadata and leave the stream block empty.
        if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            String newLine = System.getProperty("line.separator");
            // With a song title the dialog title becomes the item title, a blank line, then the
            // song title; otherwise it is just the item title.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + metadata.getSongTitle() : item.title;
            // Any non-zero streamStatus is shown as online.
            String online = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentLabel = getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners));
            String peakLabel = getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners));
            String maxLabel = getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners));
            String bitrateLabel = getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate));
            // The stream block has five lines, status, current and unique listeners, peak, maximum
            // and bitrate, joined with the platform line separator.
            shoutcast = online + newLine
                    + currentLabel + newLine
                    + peakLabel + newLine
                    + maxLabel + newLine
                    + bitrateLabel;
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
     * Entry point for finished info fetches. It clears the task and pending item first, so
     * onSaveInstanceState stops saving a fetch in progress, then posts the dialog work to handler
     * so it runs on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so onCreateDialog
                    // builds it afresh next time; then the fields are filled and dialog 2 is shown
                    // scrolled to the top.
                    Audio63188.this.removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio63188.this.showDialog(2);
                    Audio63188.this.isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and the service's list, keeps them sharing one
     * object when their tracks match, updates the indicator, stores the mode under PLAYLIST_MODE
     * and shows toastText when non-empty. Menu callers pass null, so only the indicator button
     * produces a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reshuffles on every call; SEQUENTIAL only changes the mode
            // field here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        // The service's list gets the same mode. If its order already matches the activity's it is
        // not shuffled again; otherwise it is shuffled too and, when it holds the same tracks, the
        // activity and adapter adopt it. Example: with both fields sharing one object, the first
        // shuffle already reordered it, hasSameOrder is true, and it is not shuffled twice.
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            boolean same = false;
            if (playlist != null) {
                same = serviceList.hasSameOrder(playlist);
            }
            if ((!same) && (mode == Playlist.ShuffleMode.SHUFFLE)) {
                serviceList.shuffle();
                if (playlist != null && playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save the new mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference synchronously before the toast is shown.
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Tints the shuffle button with primaryColor while shuffling and indicatorColor otherwise; the
     * non-shuffle cases also reset its drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and the other modes the plain repeat icon; OFF is tinted
     * with indicatorColor, and both repeating modes end up tinted with primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);

        if (image != null) {
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the activity's list separately, because they may be
     * different objects, then updates the indicator and stores the mode under REPEAT_MODE; toasts
     * follow the same rule as setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save the new mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Shows an OK/Cancel alert in which both buttons call the same listener, so callers tell them
     * apart by the which argument; cancelling the dialog, for example with the back key, calls
     * only cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause only when playing is true and this activity's list is the one the service plays;
     * in every other case play is shown, so with both views present exactly one is visible after a
     * call.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = false;
        if ((playing && isPlayingCurrentPlaylist())) {
            show = true;
        }

        // Looked up lazily because this can run before onCreate's lookup or after the field was
        // never set.
        if (playButton == null) {
            playButton = (ImageButton) Audio63188.this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) Audio63188.this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * service's path for it, so while the cache service is unbound every file reads as missing.
     */
    private boolean cacheFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getItemPath(filename)).exists();
    }

    /**
     * Returns false for null or for the URI recorded in lastBadUrl. A live stream's metadata is
     * fetched only when this returns true.
     */
    private boolean isNewBadUrl(String url) {
        // equals is called on url, so while lastBadUrl is null any non-null URL counts as new.
        if ((url == null) ||
                (url.equals(lastBadUrl))) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * First step of the ringtone chain when canWriteSettings is false: explains the need, and on
     * OK opens the system write-settings screen for this app's package with request code 50;
     * onActivityResult then re-checks the right and continues with setRingtoneWithPermission.
     */
    private void requestWriteSettingsAndSet(int type, int itemIndex) {
        pendingPermissionType = type;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev452380.app468571"));
                        Audio63188.this.startActivityForResult(intent, 50);
                        break;
                    case -2:
                    default:
                        Audio63188.this.pendingPermissionType = -1;
                        Audio63188.this.pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio63188.this.pendingPermissionType = -1;
                Audio63188.this.pendingItemIndex = -1;
            }
        });
    }

    // Hands the playlist to the service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newList) {
        // Nothing happens without a bound service and a new list.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            // When the service holds a list that is not equal to the activity's, it is replaced
            // only if its tracks match newList; an unrelated list stays with the service and the
            // method returns before setPlaylist.
            if (serviceList != null) {
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSameAs(newList)) {
                        return;
                    }
                    // Finds where the service's current track sits in newList. The service's own
                    // index is reused while it still points at the current item; otherwise newList
                    // is searched by item, then by URI. Example: index -1 while item T plays and T
                    // is at 5 in newList gives 5; if T is not found, newList keeps its own current
                    // index.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            if (index == -1) {
                                index = newList.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto newList whenever the service holds a
                // list, including when the two lists are already equal.
                newList.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.retryCount = 0;
        }
    }

    /**
     * One Toast is created lazily and reused, each call replacing its text; null or empty text
     * shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means no color was supplied: primaryColor then comes from the toolbar theme's text color,
     * and stays as it was if that theme attribute does not resolve. indicatorColor starts equal to
     * primaryColor and becomes the theme's secondary text color derived from it when the attribute
     * resolves. The rest tints the controls and colors the title and time labels.
     */
    private void applyThemeColors(int swatchColor) {
        int primary = swatchColor;
        if (swatchColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (resId != 0) {
                primary = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
                primaryColor = primary;
            }
        } else {
            primaryColor = primary;
        }

        indicatorColor = primaryColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, resId), primaryColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
    }

    /**
     * Final step of the ringtone chain. Guards run in order: external storage mounted, a playlist,
     * a valid item, not a live stream, and for TYPE_RINGTONE only a phone radio; each failure
     * shows a long toast and returns. On success the item, the playlist folder and the type go to
     * SetRingtoneService.
     */
    private void startSetRingtone(int itemIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            }
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Block radio stations
        if (item.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        // Block ringtone settings without phone service
        if (!(hasPhoneService())) {
            if (type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        }

        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.AUDIO_ITEM",
                item);
        setRingtoneIntent.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        setRingtoneIntent.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_TYPE", type);
        startService(setRingtoneIntent);
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Moves the list's current index, then, if the adapter has an item there and a service
     * reference exists, hands the list to the service and sends a play intent carrying the index.
     * Without a service only the index changes. If the reference remains but the binding flag is
     * false, as after onStop, it binds again; otherwise it refreshes the player area at once.
     */
    private void playTrackAt(int index) {

        // Update playlist if active
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Update service if active
        AudioItem item = null;
        // The item is taken from the adapter rather than the list, so an index outside the
        // adapter's range yields no item and sends nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if ((audioService != null)) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                Intent service = new Intent(audioService.getPlayAction(),
                        null, this,
                        audioService.getClass());
                service.putExtra(
                        "com.mivorio.dev452380.app468571.extra.TRACK_INDEX", index);
                startService(service);
                // Cleared so the next setTrackTitle looks the title view up again.
                trackTitleView = null;
                if (!(serviceBound)) {
                    bindRequested = true;
                    bindService(service,
                            audioConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Returns audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, and the callers in the ringtone chain only pass the three handled
     * types.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    /**
     * Stores the text first so statusText stays current even when the title view cannot be found.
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
     * Builds an empty playlist shell with name, type, current modes and this class name as id,
     * places it in the manager's static slot before the service starts, then sends the resource
     * arrays that describe the tracks and asks for a save afterwards. PlaylistManagerReceiver
     * stops the spinner started here on PLAYLIST_EXPANDED or on ERROR with status ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev452380.app468571.Audio63188.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio63188_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio63188/playlist_18";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio63188_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio63188_track_files);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio63188_track_titles);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio63188_track_descriptions);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio63188_track_types);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME", "Audio63188_playlist.json");
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Binds the current list to the RecyclerView, creating the adapter on first use, restores the
     * saved scroll position, then acts on a pending launch track or auto-start request once a
     * service exists.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio63188));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore position in list
        restoreListScroll();

        // Start the chosen track, or auto-start, when the service is stopped or paused elsewhere
        if ((playlist != null) && (audioService != null)) {
            // A launch track starts only when that cannot cut into playback of this list: with the
            // service stopped, or paused on another list. Example: AutoPlayTrack 2 while the
            // service plays this list leaves playback alone, and the index is still cleared.
            if (autoPlayTrackIndex >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && (!isCurrentPlaylist))) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Without an auto-start request the method returns here and leaves the flag as it
                // is.
                if (!(autoStartPending)) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && (!isCurrentPlaylist))) {
                    playTrackAt(0);
                }
            }
            autoStartPending = false;
        }
    }

    /**
     * Named preference file used by the mode getters and setters; it is distinct from the
     * activity-private getPreferences file that holds the list scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev452380.app468571.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode returns null only when no preferences object is available, so the
     * playlist and service fallbacks are reached only then; normally the stored value, or OFF by
     * default, is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same rule as getRepeatMode: the stored shuffle mode, SEQUENTIAL by default, is returned
     * unless no preferences object exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads REPEAT_MODE with OFF as default; Enum.valueOf throws IllegalArgumentException for a
     * string that is not a constant name, and setRepeatMode only stores name() values.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            // Get saved value and convert to enum
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        return mode;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default; the same valueOf rule applies, and
     * setShuffleMode only stores name() values.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            // Get saved value and convert to enum
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        return mode;
    }

    /**
     * Scrolls to the row index saved by saveListState, or to the top when none is stored; nothing
     * happens before the layout manager exists.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, with -1 (no fully visible row) stored as 0, plus the
     * list's player state and current index; it runs from onPause and before a refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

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
     * Resets the bar to 0 and the label to 0:00, looking up the seek bar if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only with a service reference and a local list that isSameAs the service's list; the UI
     * uses it to ignore service state that belongs to another list.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean yes = false;
        if ((audioService != null)) {
            if (playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    yes = true;
                }
            }
        }
        return yes;
    }

    /**
     * From API 23 the answer comes from Settings.System.canWrite; on earlier versions the method
     * returns true without a check.
     */
    private boolean canWriteSettings() {

        boolean granted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        } else {
            granted = true;
        }
        return granted;
    }

    /**
     * Defaults to true when no TelephonyManager is available, and is false only for
     * PHONE_TYPE_NONE, meaning no phone radio; it decides whether the ringtone entry is offered
     * and whether a ringtone may be set.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    /**
     * Called when the service is paused on this list, from the connection, the state receiver and
     * a finished playlist load.
     */
    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; storage mounted read-only reports a different state and returns
     * false.
     */
    private static boolean isExternalStorageMounted() {
        boolean yes = false;
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            yes = true;
        }
        return yes;
    }

    /**
     * Expands the refresh item's action view; if the menu is not built yet, the request is
     * remembered in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        startProgressWhenReady = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view when it exists and drops any remembered request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Resyncs the player area from the service. With a service playing this list it enables the
     * seek bar, copies position, duration and title, posts progressUpdater while playing and
     * attaches a seek listener; otherwise it disables and zeroes everything, shows no_track, stops
     * blinking and redraws the rows.
     */
    private void updatePlayerUi() {

        // Looked up on every call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // If there's an active track, set position in UI
                if (audioService.isTrackLoaded()) {
                    // The seek bar's maximum is the duration, so its progress values use the same
                    // position units the service reports.
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when no title view is cached yet, no text is
                    // stored, or the stored text is no_track, so a blank or error title set by the
                    // state receiver stays.
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String currentTimeText = "0:00";
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTimeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTimeText);
                    String totalTimeText = "0:00";
                    int totalLength = audioService.getDuration();
                    if (totalLength != -1) {
                        totalTimeText = TimeFormatter.format(totalLength);
                    }
                    setTotalTimeText(totalTimeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call. Only user drags act: with a
                // service reference, the label shows the dragged time, and the service seeks only
                // when it plays this list.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress,
                                                                boolean fromUser) {
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingCurrentPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTimeText(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTimeLabel();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Places the current list in the manager's static slot, then asks the PlaylistManager to save
     * it to the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev452380.app468571.Audio63188.PlaylistManager.action.SAVE", null, this,
                Audio63188_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME", "Audio63188_playlist.json");
        Audio63188_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Both indicators follow the modes returned by the getters, which prefer the stored
     * preferences.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Stops blinking and forces the label visible, so a blink that ended in its hidden phase does
     * not leave the time invisible; it needs both the task and the view.
     */
    private void showTimeLabel() {
        if ((blinkTask != null) && (currentTimeView != null)) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        // Analytics name lookups; the results are unused
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu: the group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4
     * share, 6 track info) and the item id carries the track index, both read back by
     * onContextItemSelected. Nothing is added for an invalid index.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int track) {
        if (playlist != null) {
            if (playlist.isValidIndex(track)) {
                AudioItem item = playlist.getItem(track);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, track, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also requires a phone radio, the same test startSetRingtone
                // applies.
                if (ringtoneEnabled) {
                    if (hasPhoneService()) {
                        menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, track, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio63188_activity_title);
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
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 belongs to the write-settings screen opened by requestWriteSettingsAndSet.
     * If the right is now granted and a request is still pending, the chain continues with
     * setRingtoneWithPermission; otherwise the pending request is dropped. Every code still
     * reaches super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingPermissionType != -1) && (pendingItemIndex != -1)) {
                        setRingtoneWithPermission(pendingPermissionType, pendingItemIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control clicks by view id: play, pause and stop send intents to the service; prev and
     * next go to the service when it plays this list and otherwise only move the local cursor; the
     * two indicators cycle the shuffle and repeat modes.
     */
    @Override
    public void onClick(View v) {
        int id;
        if (v != null) {
            id = v.getId();
            if (id == R.id.play) {

                // Play from current track
                if (audioService != null) {

                    // Restart service
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent service = new Intent(audioService.getPlayAction(),
                            null, this,
                            audioService.getClass());
                    // The index comes from the list's cursor, so a prev or next done while idle
                    // decides which track starts; without a list it is 0.
                    service.putExtra(
                            "com.mivorio.dev452380.app468571.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    service.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE",
                            0);
                    startService(service);

                    // Analytics name lookups; the results are unused
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent service = new Intent(audioService.getPauseAction(),
                            null, this,
                            audioService.getClass());
                    startService(service);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(service);
                }
            } else if (id == R.id.prev) {
                // When the service is not playing this list, prev only moves the local cursor and
                // redraws the rows without starting playback; next below follows the same rule.
                if (isPlayingCurrentPlaylist()) {
                    Intent service = new Intent(audioService.getPreviousAction(),
                            null, this,
                            audioService.getClass());
                    startService(service);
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
                if (isPlayingCurrentPlaylist()) {
                    Intent service = new Intent(audioService.getNextAction(),
                            null, this,
                            audioService.getClass());
                    startService(service);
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
            } else if (v.getId() == R.id.indicator_shuffle) {
                // SEQUENTIAL switches shuffle on; SHUFFLE switches it off, each with its own
                // toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else {
                if (v.getId() == R.id.indicator_repeat) {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                    // step.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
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
        }
    }

    /**
     * Dispatches row-menu choices by group id with the item id as playlist index: 1 to 3 enter the
     * ringtone chain, 4 shares, 6 starts the track-info fetch, and 11 to 19 drive downloads,
     * playback and cache entries. Unknown groups and an item id of -1 go to super; handled groups
     * return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int position = id;

        int group = item.getGroupId();
        switch (group) {
            case 1:
                if (ringtoneEnabled) {
                    // Without write-settings rights the request first detours through the system
                    // settings screen; either way setRingtoneWithPermission then handles the
                    // storage permission.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsAndSet(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsAndSet(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsAndSet(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = getListeningText(audioItem);
                            // An item that yields no listening text falls back to the app name
                            // inside the same listening_to string.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameResId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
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
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Recorded for onPrepareDialog, which starts the matching fetch when
                        // dialog 3 is prepared.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Download and play: only downloadable, non-live items qualify. The play
                    // intent is wrapped in a PendingIntent and passed to the cache service with
                    // the item's URI, and it carries a second PendingIntent that loads the
                    // playlist.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.
                        // PendingIntents whose request code and intent match are shared, and
                        // extras are not compared, so a later download could otherwise fire with
                        // an earlier track's extras.
                        int requestId = RequestCodes.next();
                        Playlist target = playlist;
                        String title = audioItem.title;
                        Intent service = new Intent(
                                "com.mivorio.dev452380.app468571.audio.action.PLAY", null, this,
                                AudioService.class);
                        service.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", position);
                        service.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
                        if (target != null) {
                            service.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_ID",
                                    target.id);
                        }
                        service.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio63188_PlaylistManager.getActionPrefix());

                        if ((title != null) && (!title.isEmpty())) {
                            service.putExtra("com.mivorio.dev452380.app468571.extra.TITLE",
                                    title);
                        }
                        Intent intent = Audio63188_PlaylistManager.createLoadIntent(this, "Audio63188_playlist.json");
                        // The load PendingIntent also draws its own request code from
                        // RequestCodes, for the same reason as the play intent.
                        service.putExtra(
                                "com.mivorio.dev452380.app468571.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        intent, 0)
                        );

                        PendingIntent pending = PendingIntent.getService(this, requestId, service, 0);
                        if (pending != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise the same request goes out as a DOWNLOAD intent with
                            // AUTOPLAY true and the PendingIntent attached.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pending);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev452380.app468571.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY", true);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev452380.app468571.extra.AUTOPLAY_INTENT",
                                        pending);
                                startService(cacheIntent);
                            }

                            // Analytics name lookups; the results are unused
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Queue without autoplay: same eligibility as group 11, a direct call when
                    // bound, otherwise a DOWNLOAD intent with AUTOPLAY false.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev452380.app468571.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null) {
                    // Cancelling goes only through the bound cache service; no intent is sent when
                    // it is unbound.
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 14:
            // Both groups start the track exactly as a row click does.
            case 15:
                playTrackAt(position);

                // Analytics name lookups; the results are unused
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (audioService != null) {
                    if (playlist != null) {
                        // Pause here, and stop in group 17, act only when the row is the current
                        // track of the list the service plays; other rows are ignored.
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent service = new Intent(audioService.getPauseAction(),
                                    null, this,
                                    audioService.getClass());
                            startService(service);
                        }
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent service = new Intent(audioService.getStopAction(),
                                    null, this,
                                    audioService.getClass());
                            startService(service);
                        }
                    }
                }
                break;
            case 18:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean service = false;
                        // Restart from the beginning: the playing row is seeked to 0 and its cache
                        // value reset to 0; any other row only has its cache value reset, which
                        // needs the bound cache service. Rows are redrawn only when one of these
                        // happened.
                        if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemValue(playlist.getUri(position), 0);
                            }
                            service = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemValue(playlist.getUri(position), 0);
                                service = true;
                            }
                        }

                        // Update item state to reflect any change
                        if (service) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            // Deleting the cached copy works bound or unbound, through deleteItem
                            // or a DELETE intent with the item's URI.
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev452380.app468571.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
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

    /**
     * Sets up views and listeners, restores saved state, then obtains the playlist in one of three
     * ways: waiting for a load already running in the PlaylistManager, asking it to load an
     * expandable list, or building a static list from resources directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio63188_activity_title);

        // setInflatedId(-1), View.NO_ID, keeps the id given in the inflated layout instead of
        // overriding it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control's click goes to onClick, which tells them apart by view id.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that content changes do not alter its own size, so it
        // can skip some layout passes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppNameResolver.resolve(this);
        }

        // Restore state
        boolean loadingPlaylist = false;
        // Restores what onSaveInstanceState wrote, under the same keys. loadingPlaylist ends up
        // true when the info dialog was showing or an info fetch was pending, and that forces a
        // load with maximum age 0 below.
        if (savedInstanceState != null) {
            loadingPlaylist = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = loadingPlaylist;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                loadingPlaylist = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // The launch track is read only on a fresh start, so a recreated activity does not
            // start it again.
            if (savedInstanceState == null) {
                autoPlayTrackIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            }
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoStartPending = false;
        // If the PlaylistManager is already loading, no new request is sent; only the expandable
        // flag (on a fresh start) and the spinner are set up, and the result is handled by
        // PlaylistManagerReceiver.
        if (!(Audio63188_PlaylistManager.isLoading(this))) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio63188_track_types, R.array.Audio63188_track_files);
            if (playlistExpandable) {

                // Expandable playlist: load it through the PlaylistManager
                needRefreshAction = true;
                // Maximum age 0 when dialog state is being restored; otherwise 86400000 ms, which
                // is 24 hours.
                loadPlaylist(((showingTrackInfo) || (loadingPlaylist)) ? 0L : 86400000L);
            } else {

                // Static playlist, create, set and refresh UI
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio63188/playlist_18";
                Playlist.PlaylistBuilder filled = builder.fromResources(this,
                        R.array.Audio63188_track_files,
                        R.array.Audio63188_track_titles,
                        R.array.Audio63188_track_descriptions,
                        R.array.Audio63188_track_types);
                filled.type = Playlist.PlaylistType.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                // The class name becomes the playlist id, the same id expandPlaylist gives its
                // shell.
                filled.id = getClass().getName();
                playlist = filled.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio63188_track_types, R.array.Audio63188_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio63188_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust stream 3 while this activity is in front.
        setVolumeControlStream(3);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take its colors from the toolbar theme; onToolbarSwatchReady
        // recolors once a swatch is known.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: id 2 is the track-info alert, whose inflated view is kept for
     * onPrepareDialog; id 3 is an indeterminate progress dialog shown while info loads. Closing
     * dialog 2 with OK or by cancelling clears showingTrackInfo, so it is not restored after
     * recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog infoDialog =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public final void onClick(DialogInterface dialog,
                                                                      int id) {
                                                showingTrackInfo = false;
                                            }
                                        }
                                ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                dialog = infoDialog;
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // but only while a task is recorded.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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
     * Inflates the options menu, keeps or removes the share and refresh entries according to their
     * flags, and caches the refresh item for the spinner methods.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        // The refresh entry exists only when needRefreshAction is set; a spinner requested before
        // the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch with interruption allowed, stops blinking and drops the service
     * reference; the binding itself is released in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        if (blinkTask != null) {
            blinkTask.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Shows the no_current_track toast whatever the playback state.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshTrackList can
                // restore it.
                saveListState();
                expandPlaylist();

                // Analytics name lookups; the results are unused
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices are handled only while a list exists; otherwise they fall through
                // to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text: the service's now-playing text when a track is loaded, skipping the
                // no_track placeholder, plus the URI of a remote current item; otherwise
                // getListeningText for the list's current item; finally the app name. Example: now
                // playing Song from remote URI u gives the listening_to text for Song, a space,
                // then u.
                String text = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            (!title.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (item1.isRemote()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + item1.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            text = getListeningText(playlist.getCurrentItem());
                        }
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppNameResolver.getAppName(this, appNameResId));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false, so super.onOptionsItemSelected also receives the shuffle
                // items.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(service);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and current track every time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. For id 2 it copies the track-info fields into
     * the kept view; for id 3 it starts the fetch that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {

                    // Title
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            text.setText(trackInfoTitle);
                        } else {
                            text.setText(this.getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section follows the same rule: non-empty text shows its heading,
                    // divider and text, while empty or null text sets all three to GONE so no
                    // space is left.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast Metadata
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll restore is posted so it runs after the new text has been
                            // laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else {
            // Progress (id == 3)
            if (id == 3) {
                AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    // For live streams, metadata is fetched unless this URI matches lastBadUrl.
                    // In that case the dialog opens at once with empty metadata.
                    if (audioItem.trackType.isLiveStream()) {
                        if (isNewBadUrl(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            // The callback receives the activity and the item; trackInfoTask keeps
                            // the task so the cancel paths can reach it.
                            MetadataFetchTask.LoadCallback callback = new Audio63188TrackLoadCallback(this, audioItem);
                            MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                            trackInfoTask = metadataTask;
                            metadataTask
                                    .execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = audioItem;
                        TrackInfoCallback callback = new Audio63188TrackInfoCallback(this, audioItem);
                        // Bundled assets are opened as a file descriptor, prefixed with the
                        // playlist folder when one is set. Example: folder tracks and URI a.mp3
                        // open tracks/a.mp3; without a folder just a.mp3.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String assetName = audioItem.uri;
                                String playlistFolder = (playlist != null) ? playlist.folder : null;
                                String filePath = (playlistFolder != null && !"".equals(playlistFolder))
                                        ? playlistFolder + "/" + assetName : assetName;
                                assetTask
                                        .execute(new AssetFileDescriptor[]{getAssets()
                                                .openFd(filePath)});
                            } catch (IOException e) {
                                // openFd throws, for instance, when the asset is missing or stored
                                // compressed; the fetch is then abandoned and a runnable with the
                                // item is posted to the handler.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio63188TrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            // Any other non-live item is read from its URI by StreamInfoTask.
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        }

                    }
                } else {
                    // Preparing dialog 3 with no pending item posts Audio63188TrackInfoFailedRunnable.
                    if (handler != null) {
                        handler.post(new Audio63188TrackInfoFailedRunnable(this));
                    }
                }
            }
        }
    }

    /**
     * Before each display, checks the radio entries that match the current shuffle and repeat
     * modes; OFF is the repeat entry used unless the mode is ONE_TRACK or ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu parentMenu = menuItem.getSubMenu();
            if (parentMenu != null) {
                menuItem = parentMenu.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu parentMenu = menuItem.getSubMenu();
            if (parentMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = parentMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types used by setRingtoneWithPermission; a grant
     * starts the job for pendingItemIndex. The length check covers an empty result array, and the
     * pending request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only expandable lists react when the activity returns from stopped: after an EXPANDED status
     * the list is expanded again, after SAVED it is reloaded with the one-day maximum age, and
     * other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // Expand or reload the playlist depending on the PlaylistManager status
            PlaylistStatus status = Audio63188_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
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

    /**
     * Sets the flag that onPause clears.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The pending item is stored only while a fetch is in
     * progress, and the dialog scroll is read from the live view only while dialog 2 is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reloads the player type, binds the audio service unless already bound or requested, binds
     * the cache service, registers the three local receivers if absent, then refreshes the player
     * area; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        if (!(serviceBound)) {
            if (!(bindRequested)) {
                bindRequested = true;
                Intent service = new Intent(
                        "com.mivorio.dev452380.app468571.audio.action.START", null, this,
                        AudioService.class);
                service.putExtra(
                        "com.mivorio.dev452380.app468571.extra.PLAYER_TYPE",
                        0);
                // BIND_AUTO_CREATE creates the service if it is not running.
                bindService(service,
                        audioConnection,
                        Context.BIND_AUTO_CREATE
                );

            }
        }
        // The cache bind has no already-bound check; onStop always releases it, so each start
        // pairs with one stop.
        cacheBindRequested = true;
        bindService(new Intent("com.mivorio.dev452380.app468571.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev452380.app468571.broadcast.STATE_CHANGED");
            intentFilter
                    .addAction("com.mivorio.dev452380.app468571.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev452380.app468571.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev452380.app468571.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev452380.app468571.broadcast.ERROR");
            // The DEFAULT category is added to each filter; a broadcast intent that carries no
            // categories still matches a filter with categories.
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager
                        .registerReceiver(
                                audioServiceReceiver, intentFilter
                        );
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev452380.app468571.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager
                        .registerReceiver(setRingtoneReceiver,
                                intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev452380.app468571.Audio63188.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev452380.app468571.Audio63188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev452380.app468571.Audio63188.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev452380.app468571.Audio63188.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev452380.app468571.Audio63188.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager
                        .registerReceiver(playlistManagerReceiver,
                                intentFilter);
            }
        }
        // Uses whatever audioService is set at this moment; onServiceConnected refreshes again
        // when the binding arrives.
        updatePlayerUi();
    }

    /**
     * Saves an expandable list unless a save is running, cancels the cache sync, releases both
     * bindings, unregisters the receivers, forgets cached views and stops the spinner; the flags
     * are reset so onStart binds and registers again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!(Audio63188_PlaylistManager.isSaving(this))) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when the connection arrived or was only requested, matching the flags set in
        // onStart and playTrackAt.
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
            broadcastManager
                    .unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager
                    .unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager
                    .unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * -1 means no swatch, and the controls keep their background; the title color always goes to
     * applyThemeColors, which treats -1 the same way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Handles messages from SetRingtoneService
    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.mivorio.dev452380.app468571.SetRingtoneService.ERROR"
                        .equals(action);
            }
        }
    }

    // Handles broadcast messages from the PlaylistManager
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles one manager reply per call; each recognised action returns once handled.
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev452380.app468571.Audio63188.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            // updateService is decided before playlist is replaced, comparing the service's list
            // with the old local one: true when the service has no list or the same tracks, false
            // when it holds other tracks or no service exists, so setPlaylist below never runs on
            // a null service.
            boolean updateService = true;
            if (loaded) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // The current modes are read before the swap and applied to the loaded list, so
                // the mode fields stored in the file do not replace them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio63188_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may already hand the list to the service; the
                    // updateService step below hands it over again and resets retryCount.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    // A loaded list is saved straight back; the expanded branch below skips this
                    // because the expand request already asked the manager to save.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev452380.app468571.Audio63188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev452380.app468571.Audio63188.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio63188_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshSpinner();
                return;
            }
            // Only the ERROR action passes this test; of its statuses only ERROR_EXPANDING stops
            // the spinner, and PlaylistStatus.valueOf throws IllegalArgumentException for an
            // unknown status string.
            if (!"com.mivorio.dev452380.app468571.Audio63188.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev452380.app468571.Audio63188.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Handles broadcast messages from AudioCacheService
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Handles broadcast messages from AudioService
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        /**
         * Updates the controls from service broadcasts, one action per call.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this activity's list, so playback of
            // another list leaves this UI untouched.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev452380.app468571.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.STATE");
                intent.getIntExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
                // Maps the service state onto the controls: Preparing shows pause and a zeroed
                // position, Stopped resets progress and blanks a real title, Playing resyncs the
                // whole area, Paused shows play and blinks the time label. Rows are redrawn
                // afterwards in every case.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTimeLabel();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showTimeLabel();
                        // The no_track placeholder is kept; any other title is cleared.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        showTimeLabel();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev452380.app468571.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position broadcasts move the bar and label directly, separately from
                    // progressUpdater.
                    int position = intent.getIntExtra("com.mivorio.dev452380.app468571.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev452380.app468571.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. Non-empty text is blanked while the
                // service is stopped and the stored title is not no_track. Example: stopped,
                // stored title Song, new text Song 2 gives an empty title.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only the ERROR action passes this test; its message, when present, replaces the
            // title.
            if (!"com.mivorio.dev452380.app468571.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev452380.app468571.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache state of every playlist item with the files and the player
    final class CacheSyncTask
            extends AsyncTask {
        /**
         * Back-reference set right after construction and before execute.
         */
        Audio63188 activity;

        /**
         * Runs off the UI thread and reads the activity's playlist and player once. The loops check
         * isCancelled, so a cancel ends them between items. The return value says whether any
         * cache entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            // Without a bound cache service nothing is checked and false is returned.
            if (list != null && activity.cacheService != null) {
                // Media availability decides whether cached files are trusted, connectivity
                // whether queued downloads are started.
                boolean downloadsEnabled = NetworkState.isMediaAvailable();
                boolean networkDownloadsEnabled = NetworkState.isConnected();

                AudioService player = activity.audioService;
                if (player != null) {
                    // Get current track if it's the active list
                    boolean samePlaylist = list.isSameAs(player.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead
                    // of a real track, so no row is treated as current.
                    AudioItem tempItem = samePlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int size = list.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = list.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameTrack(tempItem);
                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem item = activity.cacheService.getCacheItem(uri);
                            // Cached flag set but media unavailable or the file gone: the flag is
                            // cleared. Example: after the file is deleted from disk, the next sync
                            // clears its flag and the row is redrawn.
                            if (item.cached) {
                                if (!(downloadsEnabled && activity.cacheFileExists(item.fileName))) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (downloadsEnabled && activity.cacheFileExists(item.fileName)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState status = item.state;
                            // Queued items start downloading only with a connection and an
                            // eligible item; items marked PLAYING or STREAMING that are not the
                            // service's current track are set to STOPPED.
                            if (networkDownloadsEnabled && status == CacheItem.CacheState.QUEUED) {
                                // Queued item and downloads are possible: start it
                                if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                    activity.cacheService.queueDownload(audioItem.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING
                                    || status == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !isCurrentItem)) {
                                // Marked as playing, but it's not the playing track
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Check play state
                        if (samePlaylist && isCurrentItem) {
                            // The current track's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves it as it
                            // is.
                            if (player.isPlaying()) {
                                if (player.isStreaming()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (player.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the cached-flag reconciliation runs, with the same
                    // rules as the branch above.
                    int size = list.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = list.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem item = activity.cacheService.getCacheItem(uri);
                            if (item.cached) {
                                if (downloadsEnabled && activity.cacheFileExists(item.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(uri, false);
                            } else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (downloadsEnabled && activity.cacheFileExists(item.fileName)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (list != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread after doInBackground and redraws the rows only when an entry
         * changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
