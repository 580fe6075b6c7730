/*
 * Runs an audio playlist screen. It builds or loads a playlist, binds to a playback service and a
 * cache service, and mirrors playback state in a control bar and a scrolling list. onStart binds
 * both services and registers three local broadcast receivers; onStop saves the playlist, cancels
 * the cache sync task, unbinds and unregisters, so the two calls must stay paired. When the
 * playlist field and the service's list match under isSameAs, the control buttons send commands to
 * the service; otherwise they only move the local list's cursor. Per-track context menu choices
 * set device sounds, share, show track info or drive cache downloads, and a permission request in
 * progress is parked in pendingPermissionCode and pendingTrackIndex until its answer arrives.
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
 * The activity is the click listener for the control buttons and also the adapter's item-click and
 * track-menu listener, which is why refreshPlaylistView passes this instance to PlaylistAdapter
 * twice after the context argument.
 */
public class Audio63163 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * -1 means not resolved yet. onCreate resolves it through AppNameResolver.resolve only while
     * it is -1. The resolved value is later passed to AppNameResolver.getAppName to build the
     * fallback share text when no track text is available.
     */
    int themeColor = -1;
    /**
     * Holds the menu choice (1 ringtone, 2 notification, 3 alarm) while a permission dialog, the
     * system settings screen or a runtime request is in progress. -1 means nothing is pending;
     * onActivityResult resumes the choice only when both this field and pendingTrackIndex are not
     * -1.
     */
    private int pendingPermissionCode = -1;
    /**
     * The track index that goes with pendingPermissionCode. Every exit path of the permission flow
     * (denied, cancelled, granted and handled) resets both fields to -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Static, so one helper is shared by every instance of the activity. Here it is only used to
     * answer isParentReachable.
     */
    private static MivorioActivity.ActivityHelper sThemeHelper = new MivorioActivity.ActivityHelper();
    /**
     * Reread from PodcastPreferences on every onStart, so a preference change takes effect the
     * next time the screen becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Assigned in onCreate. onStart and onStop register and unregister the receivers on it, so it
     * must exist before onStart runs; the activity lifecycle calls onCreate first.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the same
     * Toast instead of creating a new one for each message.
     */
    private Toast toast = null;
    /**
     * Tint for the main controls and for the active state of the shuffle and repeat indicators.
     * applyThemeColors overwrites it, and onCreate calls that method as its last step.
     */
    private int primaryColor = -536870913;
    /**
     * Set only from a vibrant swatch colour other than -1, and used as the background of the music
     * control bar.
     */
    private int toolbarColor;
    /**
     * Tint for the inactive state of the shuffle and repeat indicators. applyThemeColors derives
     * it from primaryColor.
     */
    private int secondaryColor = -536870913;
    /**
     * Set and cleared by playerConnection's callbacks. Together with bindRequested it decides
     * whether onStart binds and whether onStop unbinds.
     */
    private boolean serviceBound = false;
    /**
     * Set true before bindService is called, so onStart does not bind twice while a connection is
     * still pending, and so onStop unbinds even if onServiceConnected never ran.
     */
    private boolean bindRequested = false;
    /**
     * When true the share item is pinned to the toolbar; when false onCreateOptionsMenu removes
     * it. Nothing in this class reassigns it.
     */
    private boolean showShareAction = true;
    /**
     * The four menu flags decide which entries onCreateTrackContextMenu adds, and
     * onContextItemSelected checks them again before acting. Nothing in this class reassigns them,
     * so all four stay true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private static boolean sFirstRun = true;
    /**
     * Created in cacheConnection after each cache bind and cancelled in onStop, so at most one
     * sync started by this activity is tracked at a time.
     */
    private CacheSyncTask cacheTask;
    /**
     * True between the cache service's connect and disconnect callbacks. Together with
     * cacheBindRequested it makes onStop unbind a connection that is still pending.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Null until the cache service connects. Several context menu actions check for this and,
     * while it is null, send an intent to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * The background fetch behind the progress dialog (id 3). It is cancelled from the dialog's
     * cancel listener and from onDestroy, and showTrackInfo clears it once a result arrives.
     */
    MetadataTask trackInfoTask;
    /**
     * The track whose info is being fetched. onSaveInstanceState stores it under
     * "GettingTrackInfo", so a recreated activity knows a fetch was in progress; the field is
     * cleared when the fetch finishes or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Flips every time the blinker runs, so the position label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Bound to the thread that constructs the activity. Task callbacks post dialog updates through
     * it so that the dialogs are changed on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. It is used once, as soon as
     * both a playlist and the service exist (in onServiceConnected or refreshPlaylistView), and
     * then reset to -1.
     */
    private int autoPlayTrack = -1;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * True when Playlist.isExpandable reports that the track arrays need expanding. That decides
     * whether the list comes from the playlist manager or is built directly from resources, and
     * whether onRestart and onStop talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once a playlist and the service are both available.
     * onCreate resets it to false and autoPlayTrack takes precedence over it.
     */
    private boolean refreshPending;
    /**
     * Last text put in the title view, kept even when the view is missing. Several places compare
     * it with the no_track placeholder to decide whether the text may be replaced, and it is saved
     * in the instance state.
     */
    private String statusText;
    private TextView titleText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView positionText;
    private TextView durationText;
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private PendingLoader cacheLoader;
    private MenuItem refreshItem;
    /**
     * Records a request to animate the refresh item that was made before the options menu existed.
     * onCreateOptionsMenu starts the animation when it finds this flag set.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. onCreate sets it from playlistExpandable, and it
     * survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * True while the track info dialog (id 2) is meant to be on screen. It is saved across
     * recreation, and the fields below hold the dialog's text so that onPrepareDialog can refill
     * it.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * Declared volatile, so a value written on one thread is seen by reads on another. It is
     * compared against a live stream's URI in isNewBadUrl and saved under "LastBad7Html".
     */
    volatile String lastBadUrl;
    /**
     * Each run toggles the position label's visibility, which makes the elapsed time flash while
     * playback is paused. onServiceConnected and the Paused broadcast start it, and stopTitleBlink
     * stops it and leaves the label visible.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public final void run() {
            // positionText is looked up lazily and cleared in onStop, so the blink does nothing
            // until the view has been found.
            if (positionText != null) {
                if (titleBlinkVisible) {
                    positionText.setVisibility(View.VISIBLE);
                } else {
                    positionText.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and elapsed time, then schedules itself 1000 ms later through the
     * seek bar, but only while the service reports it is playing. It stops rescheduling once
     * playback stops, and it does nothing at all while audioService or seekBar is null (onStop
     * nulls seekBar).
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, so the label shows 0:00 instead
                    // of formatting -1.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setPositionText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setPositionText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Negative positions are ignored. Any other position goes to playTrack, which also starts the
     * service's playback.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        String eventName = getEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * Puts a content ad into the same contentAdLayout that onCreate loads into.
     */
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
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    /**
     * The names come from the string array resource activity_000_classes, so they can be changed
     * without touching code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * Delegates to the shared static helper, passing the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return sThemeHelper.isParentReachable(this, "material");
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio63163_activity_title);
    }

    /**
     * Stores the choice first, because granting the storage permission can be asynchronous.
     * Without WRITE_EXTERNAL_STORAGE the method either explains itself in a dialog or asks at
     * once, and it uses ringtoneType as the request code so onRequestPermissionsResult can map 1,
     * 2 or 3 back to a sound type. With the permission it maps the code to a RingtoneManager type
     * straight away. Any code other than 1, 2 or 3 leaves soundType at 0, and nothing is set.
     */
    private void setSoundWithPermission(int ringtoneType, int trackNumber) {
        int soundType = 0;
        pendingPermissionCode = ringtoneType;
        pendingTrackIndex = trackNumber;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // OK and Cancel share this listener. Only OK goes on to the system request, using
                // pendingPermissionCode, which still equals ringtoneType at that point. Cancel,
                // any other button, or dismissing the dialog clears the pending choice.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio63163.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                return;
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The pending fields stay set here. onRequestPermissionsResult reads
                // pendingTrackIndex and then clears both fields.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
                return;
            }
            return;
        }
        // Example: a ringtoneType of 2 gives TYPE_NOTIFICATION, and setSoundForTrack then applies
        // the track at trackNumber as the notification sound.
        switch (ringtoneType) {
            case 1:
                soundType = RingtoneManager.TYPE_RINGTONE;
                break;
            case 2:
                soundType = RingtoneManager.TYPE_NOTIFICATION;
                break;
            case 3:
                soundType = RingtoneManager.TYPE_ALARM;
                break;
        }
        if (soundType != 0) {
            setSoundForTrack(trackNumber, soundType);
        }
        // Clearing runs after the sound was handed off, so a later onActivityResult with request
        // code 50 cannot replay this choice.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Saving the scroll position before the expand starts lets restoreListScroll return
            // the list to the same place when the expanded playlist arrives.
            case R.id.refresh:
                saveListState();
                startPlaylistExpand();
                String eventName = getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // When the service has a loaded track, the text is listening_to wrapped around the
            // service's now-playing text, skipping the no_track placeholder, with the URI appended
            // for a remote item. For example, "Song" on a remote item with URI u gives the
            // listening_to sentence for "Song", a space, then u. Without a loaded track, the
            // playlist's current item is formatted by getNowPlayingText. If both are empty, the
            // app name is shared instead.
            case R.id.share:
                String message = "";
                if (audioService == null || !audioService.isTrackLoaded()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = getNowPlayingText(playlist.getCurrentItem());
                    }
                } else {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppNameResolver.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", message);
                startActivity(shareIntent);
                handled = true;
                break;
            // The stop command is sent as a startService intent aimed at the service's own class,
            // so it goes through the service's command handling rather than a direct call.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // The three repeat choices act only when a playlist exists. Without one, handled stays
            // false and the item goes on to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            // Always answers with the no_current_track toast; there is no scrolling to a current
            // track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        // The superclass is asked only when none of the cases above handled the item.
        return handled || super.onOptionsItemSelected(item);
    }
    /**
     * Builds the share text: the title with artist, album and year in parentheses, skipping empty
     * ones. "Song", "A" and "1999" give "Song (A, 1999)". A link appends a space and the URI.
     * Without a title the URI is used. With neither, or a null item, the result is empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of artist, album and year is
                // non-empty. With only an album "B" and a year "1999", "Song" becomes "Song (B,
                // 1999)"; with only the year it becomes "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder subInfoText = new StringBuilder();
                    subInfoText.append(title).append(" (");
                    if (hasArtist) {
                        subInfoText.append(artist);
                        if (hasAlbum) {
                            subInfoText.append(", ").append(album);
                        }
                        if (hasYear) {
                            subInfoText.append(", ").append(year);
                        }
                    } else if (hasAlbum) {
                        subInfoText.append(album);
                        if (hasYear) {
                            subInfoText.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        subInfoText.append(year);
                    }
                    subInfoText.append(')');
                    title = subInfoText.toString();
                }
                if (item.isRemote()) {
                    nowPlayingText = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    nowPlayingText = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // A non-empty result is already wrapped in the listening_to string, so callers share it as
        // it is. An empty result tells callers such as the share menu to fall back to the app
        // name.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu choice from setSoundWithPermission: 1 ringtone,
        // 2 notification, 3 alarm.
        switch (requestCode) {
            case 1:
                // Only the first grant result is checked because a single permission was
                // requested. An empty array, which Android returns when the request is cancelled,
                // is treated as denied.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
                setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
                setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
                setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Runs after every branch, including the default one, so a permission answer never leaves
        // a stale track index behind.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }
    /**
     * -1 means the swatch had no vibrant colour, so the control bar keeps its background. The
     * muted colour goes to applyThemeColors, where -1 instead makes it read the text colour of the
     * toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout musicControlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlBar != null) {
                musicControlBar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(mutedColor);
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Once connected, the activity reconciles playlists with the service. If the service has no
     * list or an empty one, it is given the activity's list. If the service holds the same
     * playlist, the activity adopts the service's instance, so both share one object and the
     * service's index and order show up in the list. After that, a pending auto-play or refresh
     * starts a track, and the indicators are redrawn from the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A paused session that belongs to this playlist starts the blinking position label
            // straight away, matching what the Paused broadcast does.
            if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(serviceList)) {
                    // Replacing the local list with the service's object, instead of copying into
                    // it, is what keeps the adapter and the service pointing at the same data.
                    playlist = serviceList;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // autoPlayTrack wins over refreshPending, and both are cleared here so that
                // refreshPlaylistView does not start the same track a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared. audioService keeps its last reference until onDestroy sets it
        // to null.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * On connect, the cache service first switches to "audio_cache.dat" and then merges in and
     * deletes "Audio63163_cache.dat", so the records from that file end up in the shared cache. A
     * new CacheSyncTask then reconciles the playlist's items with the cache. Its activity field
     * must be set before execute, because doInBackground reads everything through it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio63163_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio63163.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * statusText is updated even when the view cannot be found, so the placeholder checks and the
     * saved state still see the latest text. The view is looked up lazily because onStop and
     * playTrack set titleText to null.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(text);
        }
    }
    /**
     * Lazy lookup: onStop does not clear this field, but it stays null until the first call finds
     * R.id.time_current.
     */
    private void setPositionText(String text) {
        if (positionText == null) {
            positionText = (TextView) findViewById(R.id.time_current);
        }
        if (positionText != null) {
            positionText.setText(text);
        }
    }
    private void setDurationText(String text) {
        if (durationText == null) {
            durationText = (TextView) findViewById(R.id.time_total);
        }
        if (durationText != null) {
            durationText.setText(text);
        }
    }
    /**
     * Inflates the control bar, wires the buttons, then picks one of three ways to get a playlist.
     * If the playlist manager is already loading or expanding, no new request is sent. An
     * expandable list is loaded from the saved JSON file. Any other list is built directly from
     * the resource arrays. Saved state restores the track info dialog, the title and the refresh
     * flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs to run before onStart, which registers the broadcast receivers on this manager.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio63163_activity_title);
        // setInflatedId(View.NO_ID) makes the inflated control bar keep the id from its own layout
        // instead of taking the stub's id.
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            musicControlStub.setInflatedId(View.NO_ID);
            View musicControlView = musicControlStub.inflate();
            if (musicControlView == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }
        // Every control is looked up and null-checked on its own, so a layout without one of the
        // buttons still works. onClick tells the buttons apart by their view ids.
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
        // The recycler is used without a null check here and in many later methods, so the layout
        // must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppNameResolver.resolve(this);
        }
        boolean showingInfo = false;
        // A non-null trackInfoItem means a fetch was still running at save time. Treating that as
        // showing info makes the playlist load below use a maximum age of 0 instead of a day.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingInfo = true;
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
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play extra is read only on a fresh start, so recreating the activity after
            // rotation does not start the track again.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // The manager is already working, for example after a configuration change, so its result
        // will arrive through PlaylistManagerReceiver. On a fresh start the expandable flags are
        // recomputed, and the refresh animation is shown if an expand is in progress.
        if (Audio63163_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio63163_track_types, R.array.Audio63163_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio63163_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio63163_track_types, R.array.Audio63163_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 86400000 ms, which is 24 hours, unless the track info dialog
                // is involved, in which case 0 is passed.
                startPlaylistLoad(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
            } else {
                // A playlist that cannot be expanded is built straight from the resource arrays.
                // It has the same name and id as the one startPlaylistExpand seeds, so
                // isSameAs can match them.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio63163/playlist_0";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio63163_track_files,
                        R.array.Audio63163_track_titles, R.array.Audio63163_track_descriptions,
                        R.array.Audio63163_track_types);
                resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take its colour from the toolbar theme rather than from a
        // palette swatch.
        applyThemeColors(-1);
    }
    /**
     * The activity's list is reshuffled every time shuffle is switched on. The service's list is
     * shuffled only when hasSameOrder says it differs from the activity's list; a separate copy of
     * the same playlist is then taken over by the activity, which keeps both in one order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        Playlist serviceList = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        // The service's list gets the new mode even when the activity has no playlist.
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == 
                    Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null 
                    || !serviceList.hasSameOrder(playlist))) {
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
        // The stored mode is what getShuffleMode returns from now on, because the stored value
        // takes precedence over the playlist's own field.
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", mode.name());
                prefEditor.commit();
            }
        }
        // The toolbar menu passes null, so only the indicator button shows a toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    /**
     * One preference file holds both PLAYLIST_MODE and REPEAT_MODE, so the two modes are restored
     * together.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev452380.app468571.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * Defaults to SEQUENTIAL when nothing is stored. valueOf throws IllegalArgumentException if
     * the stored string is not a ShuffleMode constant name. The result is null only if
     * getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode getStoredShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", 
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }
    private Playlist.RepeatMode getStoredRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }
    /**
     * The fallbacks (playlist, then service, then SEQUENTIAL) apply only when getStoredShuffleMode
     * returns null. Otherwise the persisted preference decides, even if the playlist's own mode
     * differs.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();
        Playlist.ShuffleMode result = shuffleMode;
        if (shuffleMode == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }
    /**
     * Same order as getShuffleMode: stored preference first, then the playlist, then the service,
     * then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getStoredRepeatMode();
        Playlist.RepeatMode result = repeatMode;
        if (repeatMode == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }
    /**
     * SEQUENTIAL resets the shuffle icon and uses the inactive tint. SHUFFLE keeps the current
     * drawable and uses the active tint. Any other value falls back to the inactive look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int tintColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = secondaryColor;
                    break;
                case SHUFFLE:
                    tintColor = primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Unlike shuffle, the mode reaches the service through audioService.setRepeatMode rather than
     * by editing the service's playlist. It is then stored under REPEAT_MODE so getRepeatMode
     * returns it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", mode.name());
                prefEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }


    /**
     * OK and Cancel go to the same click listener, which tells them apart by which. Dismissing
     * with back or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }
    /**
     * The pause button is shown only when playing is true and the service is playing this
     * activity's playlist. In every other case the play button is shown, for example when another
     * screen's playlist is playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaylistActive;
        if (!playing || !isPlaylistActive()) {
            isPlaylistActive = false;
        } else {
            isPlaylistActive = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaylistActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaylistActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * True for a non-null URI that differs from lastBadUrl, false for null. onPrepareDialog uses
     * it to decide whether a live stream's metadata is fetched.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }
    /**
     * Used on API 23 and later when the app cannot yet write system settings. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult then
     * resumes through setSoundWithPermission, which still checks the storage permission.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackNumber) {
        pendingPermissionCode = ringtoneType;
        pendingTrackIndex = trackNumber;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev452380.app468571"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }
    /**
     * Null or empty messages are ignored, so callers can pass an optional toast text without
     * checking it first.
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
     * A fallbackColor of -1 means that the toolbar theme's text colour becomes primaryColor. If
     * the theme attribute cannot be resolved, the previous primaryColor is kept. secondaryColor is
     * derived from primaryColor. Both indicators get the inactive tint here, so
     * onServiceConnected's indicator updates are what restore the active look.
     */
    private void applyThemeColors(int fallbackColor) {
        if (fallbackColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                fallbackColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
                primaryColor = fallbackColor;
            }
        } else {
            primaryColor = fallbackColor;
        }
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), primaryColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentPos = (TextView) findViewById(R.id.time_current);
        if (currentPos != null) {
            currentPos.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalPos = (TextView) findViewById(R.id.time_total);
        if (totalPos != null) {
            totalPos.setTextColor(primaryColor);
        }
    }
    /**
     * The checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and for ringtones a phone-capable device. Passing all of them starts
     * SetRingtoneService with the item, the playlist folder and the sound type. Each failed check
     * shows its own long toast instead.
     */
    private void setSoundForTrack(int trackNumber, int soundType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackNumber)) {
                    item = playlist.getItem(trackNumber);
                }
                if (item != null) {
                    Intent intent;
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }
    /**
     * Throws for any other value. Every caller in this class passes TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }
    /**
     * The item is looked up through the adapter, not the playlist, so nothing plays until an
     * adapter exists. The whole list goes to the service together with the index in the play
     * intent. titleText is cleared so that updatePlaybackUi replaces the title with the service's
     * now-playing text. If the connection has dropped, the play intent is also used to bind again,
     * and the UI refresh then waits for onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);
            titleText = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }
    /**
     * ONE_TRACK is the only mode with the repeat-one icon. ONE_TRACK and ALL_TRACKS both end with
     * the active tint, and OFF with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int tintColor;
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tintColor = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * The seek bar is looked up on every call because onStop clears it. When the service is
     * missing or plays another list, the controls reset to 0:00 and the placeholder title, and the
     * list is redrawn. Otherwise the seek bar's range, the position and the duration come from the
     * service, and the progress updater is scheduled while playing.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setPositionText("0:00");
                setDurationText("0:00");
                setTitleText(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            seekBar.setEnabled(true);
            String formattedDuration;
            String formattedTime;
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when there is no view yet, no text yet, or the text
                // is still the no_track placeholder, so a newer title from a NOW_PLAYING broadcast
                // is not overwritten.
                if (titleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    formattedTime = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    formattedTime = "0:00";
                }
                setPositionText(formattedTime);
                int totalDuration = audioService.getDuration();
                if (totalDuration != -1) {
                    formattedDuration = TimeFormatter.format(totalDuration);
                } else {
                    formattedDuration = "0:00";
                }
                setDurationText(formattedDuration);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only user drags count. The service seeks only when it is playing this
                    // playlist, but the label follows the drag either way.
                    if (fromUser && audioService != null) {
                        if (isPlaylistActive()) {
                            audioService.seekTo(progress);
                        }
                        setPositionText(TimeFormatter.format(progress));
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
        }
    }
    /**
     * Dialog 2 keeps its inflated view in trackInfoView so that onPrepareDialog can fill it on
     * each show; closing it clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog.
     * Cancelling it cancels the fetch and removes the dialog, so the next showDialog(3) builds a
     * new one and starts a fresh fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    /**
     * Runs on every showDialog. For id 2 it fills each section (heading, divider, text) and shows
     * it only when its value is non-empty. For id 3 it starts the fetch that suits the item type,
     * because the dialog itself only displays progress.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String titleValue;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleValue = trackInfoTitle;
                    } else {
                        titleValue = getString(R.string.track_has_no_title);
                    }
                    textView.setText(titleValue);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the new text has been laid out.
                        // Otherwise the saved trackInfoScrollY could be beyond the content's
                        // current height.
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // With no item there is nothing to fetch, so a failure runnable is posted instead.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams fetch stream metadata unless their URI matches lastBadUrl. A
                // matching URI goes straight to an empty metadata result.
                if (item.trackType.isLiveStream()) {
                    if (isNewBadUrl(item.uri)) {
                        trackInfoItem = item;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio63163TrackLoadCallback(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                trackInfoItem = item;
                TrackInfoCallback listener = new Audio63163TrackInfoCallback(this, item);
                // The asset path is folder plus "/" plus the file name, or the bare name when the
                // folder is null or empty. For example, folder "audio" and file "a.mp3" give
                // "audio/a.mp3". If the asset cannot be opened, the fetch state is cleared and
                // Audio63163TrackInfoRunnable is posted.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio63163TrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Tracks that are neither live streams nor assets are read through StreamInfoTask
                // from their URI.
                StreamInfoTask streamTask = new StreamInfoTask(listener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Audio63163TrackInfoFailedRunnable(this));
            }
        }
    }
    /**
     * Called with the fetched metadata. The UI work is posted to handler. It removes the progress
     * dialog, builds the dialog text and shows dialog 2. With a song title, "Radio" and "Tune"
     * become "Radio", two line separators, then "Tune". Artist, album and year are set to empty,
     * so those sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcastInfo;
                    removeDialog(3);
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineBreak + lineBreak + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A streamStatus of 0 shows offline; any other value shows online.
                        shoutcastInfo = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineBreak + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + lineBreak + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + lineBreak + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + lineBreak + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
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
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info), and
     * the item id carries the track index that onContextItemSelected reads back. The info entry is
     * added only when the item exists, and the ringtone entry only on devices with a phone.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneDevice()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * -1 from the layout manager means no row is fully visible, which is stored as 0. The
     * activity's own preferences also receive the player state and current index when a playlist
     * exists. restoreListScroll only reads listIndex back.
     */
    private void saveListState() {
        int firstCompletelyVisibleItemPosition = 0;
        if (layoutManager != null) {
            firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        prefEditor.putString("playerState", playlist.playerState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefEditor.commit();
                }
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateTrackContextMenu. -1 means no track, so the
        // superclass handles it.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // When system settings are writable, the choice goes straight to the
            // storage-permission step. Otherwise the write-settings screen is requested first, and
            // onActivityResult resumes from there.
            case 1:
                if (!ringtoneMenuEnabled) {
                    break;
                } else if (canWriteSettings()) {
                    setSoundWithPermission(1, position);
                    break;
                } else {
                    requestWriteSettingsPermission(1, position);
                    break;
                }
            case 2:
                if (!notificationMenuEnabled) {
                    break;
                } else if (canWriteSettings()) {
                    setSoundWithPermission(2, position);
                    break;
                } else {
                    requestWriteSettingsPermission(2, position);
                    break;
                }
            case 3:
                if (!alarmMenuEnabled) {
                    break;
                } else if (canWriteSettings()) {
                    setSoundWithPermission(3, position);
                    break;
                } else {
                    requestWriteSettingsPermission(3, position);
                    break;
                }
            // Shares the selected track rather than the one that is playing. Empty text falls back
            // to the app name, just as the toolbar share does.
            case 4:
                if (!shareMenuEnabled) {
                    break;
                } else {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = getNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppNameResolver.getAppName(this, themeColor));
                            }
                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", message);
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
            // Showing dialog 3 triggers onPrepareDialog, which starts the fetch for trackInfoItem.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem2 = playlist.getItem(position);
                    if (audioItem2 != null) {
                        trackInfoItem = audioItem2;
                        showDialog(3);
                    }
                    break;
                }
                break;
            case 11: {
                // Download the track, then start playing it once cached
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // because Android would otherwise treat equal intents with the same code
                        // as one PendingIntent. The play intent carries the playlist id, the
                        // manager prefix and a pending load intent, so playback can start once the
                        // download completes. Without a bound cache service, a DOWNLOAD intent
                        // with AUTOPLAY set starts the service instead.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev452380.app468571.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio63163_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev452380.app468571.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio63163_PlaylistManager.createLoadIntent(this, "Audio63163_playlist.json");
                        playIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev452380.app468571.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Downloads without auto-play, either by queueing on the bound cache service or
            // through a DOWNLOAD intent whose AUTOPLAY extra is false. Live streams and items that
            // are not downloadable are skipped.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev452380.app468571.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling works only while the cache service is bound; otherwise nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service is playing this playlist and the chosen row
            // is its current track, so a menu on another row cannot pause the music.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the current track, the service seeks to 0 and the cache value is reset. For any
            // other track only the cache value is reset, and that requires a bound cache service.
            // The list is redrawn only when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemValue(playlist.getUri(position), 0);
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
            }
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev452380.app468571.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above reports true, even when a guard skipped the action.
        return true;
    }
    /**
     * The share item is either pinned to the toolbar or removed. The refresh item is kept only
     * when needRefreshAction is set, and a refresh animation requested before the menu existed is
     * started now that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        if (showShareAction) {
            shareItem = menu.findItem(R.id.share);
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
    /**
     * Checks the submenu entry that matches the stored shuffle and repeat modes, so the menu
     * agrees with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int itemId;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                if (getShuffleMode() == 
                        Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu2 = item.getSubMenu();
            if (subMenu2 != null) {
                switch (getRepeatMode()) {
                    case OFF : 
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK : 
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS : 
                        itemId = R.id.repeat_mode_all;
                        break;
                    default :
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu2.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * True only when the service exists and its playlist isSameAs this one. This check decides
     * whether controls and broadcasts act on the service or only on the local list.
     */
    private boolean isPlaylistActive() {
        if (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist())) {
            return false;
        }
        return true;
    }
    /**
     * Only expandable lists are refreshed on restart. An EXPANDED status triggers a new expand,
     * and a SAVED one reloads the file with a one-day maximum age. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio63163_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000);
            }
        }
    }
    /**
     * Play hands the whole playlist to the service and starts at its current index, or 0 without a
     * playlist. Prev and next go through the service while it is playing this list; otherwise they
     * only move the local cursor and redraw. Shuffle toggles. Repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, with a toast at each step.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        startIntent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        startIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
                        startService(startIntent);
                        String playEvent = getEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.prev:
                    if (isPlaylistActive()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.next:
                    if (isPlaylistActive()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == 
                            Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.indicator_repeat:
                    switch (getRepeatMode()) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }
    /**
     * Returns "audio_event": the lower-cased "Audio" followed by "_event".
     */
    private static String getEventName() {
        StringBuilder event = new StringBuilder();
        event.append("Audio".toLowerCase());
        event.append("_event");
        return event.toString();
    }
    /**
     * A missing TelephonyManager counts as a phone, so only a device that reports PHONE_TYPE_NONE
     * is refused the ringtone option.
     */
    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * Settings.System.canWrite exists from API 23 (M). Older versions have no runtime check here,
     * so the answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }
    /**
     * Expands the refresh item's action view when the menu already exists. Otherwise the request
     * is kept in startProgressWhenReady, which onCreateOptionsMenu reads.
     */
    private void startRefreshAnimation() {
        boolean shouldPostpone = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            shouldPostpone = false;
        }
        startProgressWhenReady = shouldPostpone;
    }
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }
    /**
     * The manager is seeded with an empty playlist that carries the name, id and current modes, so
     * the expanded result keeps them and isSameAs can match it with the service's list. The intent
     * passes the resource array ids and the file name, and asks for a save after expanding. The
     * answer comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev452380.app468571.Audio63163.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio63163_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio63163/playlist_0";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio63163_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63163_track_files);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63163_track_titles);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63163_track_descriptions);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63163_track_types);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME", "Audio63163_playlist.json");
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created on the first call and given the new list on later calls, then the
     * saved scroll position is restored. A pending auto-play starts only when the service is
     * stopped, or paused on a different playlist, so music that is already playing is not
     * interrupted.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio63163));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListScroll();
            if (playlist != null && audioService != null) {
                boolean switchToNewList;
                if (autoPlayTrack >= 0) {
                    switchToNewList = !playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && switchToNewList)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    switchToNewList = !playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && switchToNewList)) {
                        playTrack(0);
                    }
                    refreshPending = false;
                }
            }
        }
    }
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    // Hands the freshly loaded playlist to the service, keeping its current track and state
    private void syncServicePlaylist(Playlist newList) {
        // If the service's list equals the old local one, the new list only takes over the
        // service's playback state. A service list that is a different playlist is left alone.
        // Otherwise the current position is kept if it still points at the service's current item;
        // if not, the item is searched in the new list, first as an item and then by URI. For
        // example, a current item that moved from index 3 to 5 ends up at 5.
        if (audioService != null && newList != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.isSameAs(newList)) {
                        return;
                    }
                    int currentPos = audioServicePlaylist.getCurrentIndex();
                    if (currentPos == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentPos), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentPos = newList.indexOf(currentItem);
                            if (currentPos == -1) {
                                currentPos = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentPos = -1;
                        }
                    }
                    if (newList.isValidIndex(currentPos)) {
                        newList.setCurrentIndex(currentPos);
                    }
                }
                newList.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.retryCount = 0;
        }
    }
    /**
     * False when the cache service is unbound or the file name is empty. Otherwise it checks the
     * file system, which is why CacheSyncTask calls it in the background.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }
    /**
     * All broadcasts are ignored unless the service is playing this playlist. STATE_CHANGED maps
     * the state name through valueOf, which throws for a null or unknown name. It updates the
     * title, buttons, blinking and seek bar for each state and then redraws the list so the rows
     * show the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistActive()) {
                int i;
                String title;
                if ("com.mivorio.dev452380.app468571.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateStr)) {
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setPositionText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setPositionText("0:00");
                            updatePlayPauseButtons(false);
                            stopTitleBlink();
                            // The title is blanked on stop unless it already shows the
                            // placeholder, which stays visible.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else if ("com.mivorio.dev452380.app468571.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        i = intent.getIntExtra("com.mivorio.dev452380.app468571.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(i);
                        setPositionText(TimeFormatter.format(i));
                        return;
                    }
                    return;
                } else if ("com.mivorio.dev452380.app468571.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    title = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.NOW_PLAYING_TEXT");
                    // An empty title becomes the no_track placeholder. A real title that arrives
                    // while the service is stopped is blanked, unless the current text is already
                    // the placeholder.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                    setTitleText(title);
                    return;
                } else if ("com.mivorio.dev452380.app468571.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                } else {
                    if ("com.mivorio.dev452380.app468571.broadcast.ERROR".equals(action)) {
                        title = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.ERROR_MESSAGE");
                        if (title != null) {
                            setTitleText(title);
                            return;
                        }
                        return;
                    }
                    return;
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
     * Runs in the background and compares each cache record for the playlist with the files on
     * disk and with the service's playback. It returns true when any record changed. The cache
     * service must be bound, and the activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio63163 activity;
        @Override
        protected final Object doInBackground(Object[] objArr) {
            boolean didUpdate = false;
            Playlist list = activity.playlist;
            AudioService audioService = activity.audioService;
            if (list != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkState.isMediaAvailable();
                boolean isConnected = NetworkState.isConnected();
                if (audioService != null) {
                    boolean isPlaylistActive = list.isSameAs(audioService.getPlaylist());
                    // When this playlist is not the service's list, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = isPlaylistActive ? audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = list.size();
                    // The loop checks isCancelled on every step, so onStop's cancel ends the scan
                    // early.
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.containsItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    // A record marked as cached loses that flag when media is
                                    // unavailable or the file is gone. A DOWNLOADED record without
                                    // the flag gets the flag if its file exists, and is reset to
                                    // NONE if it does not.
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        didUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    didUpdate = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // While the device is connected, QUEUED records are queued on the
                                // service again, skipping live streams and items that are not
                                // downloadable. A PLAYING or STREAMING record on any track other
                                // than the service's current one is set to STOPPED.
                                if (isConnected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistActive || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    didUpdate = true;
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other service state leaves
                            // the record unchanged.
                            if (isPlaylistActive && isCurrentTrack) {
                                CacheItem.CacheState playState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(key, playState);
                                didUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; queued downloads and play states
                    // are left as they are.
                    int numTracks = list.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.containsItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                didUpdate = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(didUpdate);
        }
        /**
         * The list is redrawn only when the task was not cancelled, something changed and the
         * recycler still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean didUpdate = (Boolean) result;
            if (!isCancelled() && didUpdate.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected final void onCancelled() {
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * LOADED and EXPANDED both adopt the manager's playlist with the stored modes, sync it to the
     * service, and refresh the view and indicators. Only LOADED saves the file and updates the
     * playback UI; EXPANDED stops the refresh animation instead. NOT_LOADED falls back to an
     * expand. An ERROR with ERROR_EXPANDING only stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev452380.app468571.Audio63163.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced. It is false without a service,
                // true when the service has no list, and otherwise true only when the service's
                // list isSameAs the old local list.
                boolean isServicePlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio63163_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the newly loaded list back to the file, including the modes applied
                    // just above.
                    savePlaylistFile();
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        return;
                    }
                    return;
                }
                return;
            } else if ("com.mivorio.dev452380.app468571.Audio63163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
                return;
            } else if ("com.mivorio.dev452380.app468571.Audio63163.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isServicePlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode2 = getRepeatMode();
                Playlist.ShuffleMode shuffleMode2 = getShuffleMode();
                Playlist expandedList = Audio63163_PlaylistManager.getLoadedPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode2;
                    playlist.shuffleMode = shuffleMode2;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            } else if ("com.mivorio.dev452380.app468571.Audio63163.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else {
                if ("com.mivorio.dev452380.app468571.Audio63163.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        switch (PlaylistStatus.valueOf(statusName)) {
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

    /**
     * The SAVE intent carries only the file name, so the playlist is handed over through the
     * manager's static setLoadedPlaylist before the service is started.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev452380.app468571.Audio63163.PlaylistManager.action.SAVE", null, this, Audio63163_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME", "Audio63163_playlist.json");
        Audio63163_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }
    /**
     * The maximum age travels as a long extra; the int that onRestart passes is widened to long.
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver expand instead.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev452380.app468571.Audio63163.PlaylistManager.action.LOAD",
                null, this, Audio63163_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME",
                "Audio63163_playlist.json");
        intent.putExtra(
                "com.mivorio.dev452380.app468571.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev452380.app468571.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Stops the blinker and leaves the position visible. It does nothing until positionText has
     * been found.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && positionText != null) {
            titleBlinker.stop();
            positionText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. If settings are still not
     * writable the pending choice is dropped; otherwise it continues with the storage-permission
     * step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            } else if (!(pendingPermissionCode == -1 || pendingTrackIndex == -1)) {
                setSoundWithPermission(pendingPermissionCode, pendingTrackIndex);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels a running info fetch and stops the blinker. Unbinding and unregistering already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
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

    /**
     * Saving on every pause lets restoreListScroll return the list to its last visible row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read only while the info dialog is showing and its view
     * exists. The keys match those that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
     * The playback service is bound with a START action unless it is already bound or a bind is
     * pending. The cache service is bound on every start, because onStop always unbinds it. Each
     * receiver is registered only if its field is null. The final UI refresh shows the inactive
     * state until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev452380.app468571.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        cacheBindRequested = true;
        bindService(new Intent("com.mivorio.dev452380.app468571.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app468571.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev452380.app468571.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev452380.app468571.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev452380.app468571.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev452380.app468571.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev452380.app468571.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app468571.Audio63163.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev452380.app468571.Audio63163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev452380.app468571.Audio63163.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev452380.app468571.Audio63163.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev452380.app468571.Audio63163.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * The playlist file is saved unless the manager is already saving or expanding. The cache task
     * is cancelled, both services are unbound and all three receivers are unregistered. The cached
     * views are cleared so that the next start looks them up again, and the refresh animation is
     * stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio63163_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        // Unbinding whenever a bind was requested also releases a connection that is still
        // pending.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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
        titleText = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
