/*
 * Runs one screen for a single audio playlist: it builds or loads the track list, shows it in a
 * RecyclerView, and drives playback through a bound AudioService while an AudioCacheService
 * handles downloads and cached files. onStart binds both services and registers three local
 * broadcast receivers, and onStop may save an expandable list, cancels the cache sync task,
 * unbinds the services and unregisters the receivers. The list comes either from resource arrays
 * in onCreate or from Audio63170_PlaylistManager through LOAD and EXPAND requests, whose results
 * arrive as broadcasts in PlaylistManagerReceiver. Shuffle and repeat modes are kept in shared
 * preferences and pushed to both the local and the service playlists. Track context menus cover
 * playback, caching, ringtones, sharing and a track-info dialog.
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
 * Handles its own control buttons through onClick and the row clicks and row context menus of
 * PlaylistAdapter; refreshPlaylistView creates that adapter with this activity passed three times,
 * once for each of those roles.
 */
public class Audio63170 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * The list this screen shows. It can be a separate object from the service's list even when
     * both describe the same playlist, so isSameAs is used to compare them, and several paths
     * replace this field with the service's object so both sides then share one current index and
     * one order.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * bindRequested is set as soon as bindService is called, serviceBound only when
     * onServiceConnected runs; onStart skips binding while either is true and onStop unbinds when
     * either is true, so a bind still pending at stop is released too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Reconciles the local list with whatever the service already plays when a connection is made,
     * then handles a pending auto-play request and redraws the mode indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            // The service object is taken from the binder's serviceRef; every later step here
            // tests audioService for null before using it, so a null result only leaves the screen
            // in its no-track state.
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // Runs before the list reconciliation below, so the seek bar, times and title first
            // reflect whatever lists the two sides hold at connection time; later paths call it
            // again after the lists change.
            updatePlayerUi();

            // A paused session of this same playlist restarts the blinking of the position text,
            // matching what the Paused state broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && progressIndicator != null) {
                    progressIndicator.start();
                }
            }

            // Three cases: a non-empty service list that isSameAs the local one replaces the local
            // object, so both share its current index and order; a non-empty service list for
            // another playlist is left playing untouched; an empty or null service list receives
            // the local list.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        // The adapter must be pointed at the shared object too, otherwise the rows
                        // would keep drawing from the old local list.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // A track index from the AutoPlayTrack intent extra takes precedence over
                // refreshPending. Both are consumed here so a later reconnection does not replay;
                // for example an extra of 3 plays index 3 and then autoPlayTrack becomes -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // getShuffleMode and getRepeatMode read the preferences first and fall back to the
            // playlist or service values only when no preferences object is returned, so the
            // indicators follow the stored modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * Bound in every onStart through cacheServiceConnection; the field is read both on the main
     * thread and inside CacheSyncTask's background work.
     */
    private AudioCacheService audioCacheService;
    private PendingLoader cacheLoader;
    private boolean cacheServiceBound = false;
    private boolean cacheBindRequested = false;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;

            // On each connection the service is switched to audio_cache.dat and asked to merge and
            // delete this screen's Audio63170_cache.dat, and only after those two calls does
            // CacheSyncTask start reading cache entries.
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio63170_cache.dat");
            // owner has to be set before execute, because doInBackground reaches every field
            // through owner. A new task is started for each connection, and onStop cancels the one
            // held in cacheSyncTask.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio63170.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheLoader is only ever cleared in the shown code; audioCacheService keeps its
            // reference here, so code that uses it relies on its own null checks.
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Maps the RINGTONE_TYPE_* values 1, 2 and 4 to their display strings for toasts. Any other
     * value throws IllegalArgumentException, so callers must pass one of those three constants.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RINGTONE_TYPE_NOTIFICATION_SOUND:
                return getString(R.string.notification_sound);
            case RINGTONE_TYPE_ALARM_SOUND:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * From API 23 (M) the answer comes from Settings.System.canWrite; older releases have no such
     * runtime grant, so the method returns true there.
     */
    private boolean
            canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!android.provider.Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Carry the permission request code and the track index across the asynchronous permission
     * prompt and the system settings screen; -1 in either means nothing is pending. Each path that
     * ends a request, granted or refused, puts both back to -1.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Second step of setting a sound, run once WRITE_SETTINGS is granted: it checks
     * WRITE_EXTERNAL_STORAGE. Without it, the user sees either a rationale dialog or the system
     * prompt, and the answer arrives in onRequestPermissionsResult; with it, the sound is set at
     * once. code must be one of the PERMISSION_REQUEST_SET_* values, because it doubles as the
     * choice of sound type.
     */
    private void requestRingtonePermission(int code, int trackIndex) {
        pendingPermissionCode = code;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The positive button asks again with pendingPermissionCode, which equals code at
                // this point; the negative button, any other button and a cancel all drop the
                // pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio63170.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            }
            // Returns with the pending fields still set, because onRequestPermissionsResult reads
            // pendingTrackIndex when the answer comes back.
            return;
        }
        // Request codes and type values differ: PERMISSION_REQUEST_SET_ALARM_SOUND is 3 but maps
        // to RINGTONE_TYPE_ALARM_SOUND, which is 4, so the switch must translate rather than pass
        // the code on.
        switch (code) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                setRingtoneOrSound(trackIndex, RINGTONE_TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                setRingtoneOrSound(trackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
                break;
            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                setRingtoneOrSound(trackIndex, RINGTONE_TYPE_ALARM_SOUND);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        switch (code) {
            case PERMISSION_REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RINGTONE_TYPE_ALARM_SOUND);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(code, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Each flag gates both the entry added in onCreateTrackContextMenu and its handling in
     * onContextItemSelected, so turning one off removes the menu item and also ignores a selection
     * of it. shareActionEnabled instead controls the share item of the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Looked up lazily through findViewById and cached; updatePlayPauseButtons and onCreate both
     * fill them when still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleText;
    private SeekBar seekBar;
    private TextView positionText;
    private TextView durationText;

    /**
     * The visibility that the next blink run applies to positionText; it flips after every run.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Blinks the current-time text while playback is paused: each run toggles positionText between
     * VISIBLE and INVISIBLE. start is called on a paused session, and showProgressIndicator stops
     * it and forces the text back to visible.
     */
    private TitleBlinker progressIndicator = new TitleBlinker(new Runnable() {

        @Override
        public void run() {
            if (positionText != null) {
                positionText.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays: it sets the seek bar and the time text, then
     * reposts itself on the seek bar only while isPlaying is still true, so the loop ends by
     * itself after a pause or stop. A position of -1 shows 0:00 as text.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };
    /**
     * Created once by showToast and reused with only its text changed, for every shuffle and
     * repeat message.
     */
    private Toast toast = null;
    /**
     * Local broadcasts only: the player, ringtone and playlist manager receivers are all
     * registered on this manager in onStart and removed from it in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies AudioService broadcasts to the controls. Every broadcast is ignored unless the
     * service is playing this screen's playlist, so news about another list never touches these
     * views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev452380.app468571.broadcast.STATE_CHANGED".equals(action)) {
                // Enum.valueOf throws when STATE is missing or is not a PlaybackState name, so the
                // sender has to include a valid state with every STATE_CHANGED broadcast.
                String stateString = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.STATE");
                intent.getIntExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Stopped resets the position to 0:00, shows the play button and stops the
                    // blink; the title is cleared unless it already shows the no_track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showProgressIndicator();
                        // statusText mirrors the label, so comparing it with no_track tells
                        // whether the screen is in its empty state without reading the view.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    }
                    // updatePlayerUi reloads the maximum, position and duration and restarts the
                    // once-a-second progress loop, so nothing else has to be done here beyond the
                    // buttons.
                    case Playing:

                        updatePlayerUi();
                        updatePlayPauseButtons(true);

                        showProgressIndicator();

                        break;
                    // Paused keeps the position on screen but starts blinking it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressIndicator != null) {
                            progressIndicator.start();
                        }
                        break;
                    // Preparing shows the new track's title and the pause button before audio
                    // starts, with the bar and time reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showProgressIndicator();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change so they reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev452380.app468571.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the bar and the time text to the position the service reports; a missing
                // extra counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev452380.app468571.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev452380.app468571.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes no_track. While the service is stopped, a real
                // title is blanked whenever the label shows anything other than no_track, matching
                // the Stopped case above.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.mivorio.dev452380.app468571.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev452380.app468571.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one leaves the title as
                // it is.
                String message = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev452380.app468571.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Builds the event name from "Audio" in lower case plus "_event", giving "audio_event", and
     * returns it.
     */
    private static String sendAnalyticsEvent() {
        String eventName = "Audio".toLowerCase() + "_event";

        return eventName;
    }

    /**
     * Asks Audio63170_PlaylistManager to read Audio63170_playlist.json, passing maxAgeMillisecs as
     * its MAX_AGE_MILLISECS extra; callers pass 86400000 (24 hours) or 0. The answer returns as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver call
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev452380.app468571.Audio63170.PlaylistManager.action.LOAD", null, this, Audio63170_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME", "Audio63170_playlist.json");
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Hands a newly loaded list to the service while keeping the track it plays. With no service
     * list, or one equal to the local list, the new list replaces it directly. Otherwise it is
     * replaced only when the service list isSameAs the new one, after moving the new list's
     * current index to the service's item; a service list for any other playlist is left alone.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (currentPlaylist.isSameAs(newPlaylist)) {
                        int currentTrackIndex = currentPlaylist.getCurrentIndex();
                        // The service list's own index is trusted only when the item at it is the
                        // item the service reports as current. Otherwise the item is searched in
                        // the new list, first as an item and then by URI; for example a track that
                        // moved from index 2 to 5 in the reload ends up at 5.
                        if (currentTrackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                currentTrackIndex = newPlaylist.indexOf(item);
                                if (currentTrackIndex == -1) {
                                    currentTrackIndex = newPlaylist.indexOfUri(item.uri);
                                }
                            } else {
                                currentTrackIndex = -1;
                            }
                        }
                        // A lookup that fails returns -1, which isValidIndex rejects, so the new
                        // list keeps whatever current index it already had.
                        if (newPlaylist.isValidIndex(currentTrackIndex)) {
                            newPlaylist.setCurrentIndex(currentTrackIndex);
                        }
                    } else {
                        return;
                    }
                }
                // The new list takes the service's playback state, which saveListPosition later
                // writes out as playerState.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * The stored REPEAT_MODE wins; loadSavedRepeatMode returns OFF when nothing is stored, so the
     * playlist and service fallbacks only run when getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored PLAYLIST_MODE (SEQUENTIAL when absent), then the
     * local list, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * show true means playing: the pause button is shown and the play button hidden, but only
     * while the service plays this screen's list; in every other case the play button is shown.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean playingAllowed = show && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingAllowed) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingAllowed) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu already exists. Before that,
     * startProgressWhenReady records the request so onCreateOptionsMenu can expand it, and the
     * flag is also kept in the saved instance state.
     */
    private void showRefreshAction() {
        startProgressWhenReady = (refreshItem == null);
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Clears the deferred request as well, so a menu built later does not start the spinner again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Holds shuffle (PLAYLIST_MODE) and repeat (REPEAT_MODE) modes; the list position and current
     * track go to getPreferences, a separate per-activity file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev452380.app468571.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            return null;
        }
    }

    /**
     * Returns true when no TelephonyManager is available, otherwise true only when the device
     * reports a phone type other than PHONE_TYPE_NONE; call state is not consulted. A false result
     * hides the ringtone menu item and blocks setting a ringtone.
     */
    private boolean isPhoneIdle() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }
        return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The gate for most UI updates: true only when a service reference exists and its playlist
     * isSameAs the local one; a null service playlist is passed to isSameAs as it is.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The running track-info fetch; cancelling the progress dialog or destroying the activity
     * cancels it, and showTrackInfo clears it once a result is shown.
     */
    MetadataTask metadataTask;
    /**
     * Compared by isNewUrl: a live stream whose URL equals it skips the stream fetch and shows
     * empty metadata at once. It survives recreation under the LastBad7Html key.
     */
    volatile String lastBadUrl;
    private MenuItem refreshItem;

    /**
     * Contents of the track-info dialog, filled by fillTrackInfo, saved in onSaveInstanceState and
     * restored in onCreate so onPrepareDialog can rebuild the same dialog after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    /**
     * Mirror of the title text, set only through setTrackTitleText; it is compared with no_track
     * and saved as StatusText.
     */
    private String statusText;
    /**
     * -1 until onCreate fills it from AppNameResolver.resolve; it is later passed to getAppName
     * for the share fallback text.
     */
    int themeColor = -1;
    /**
     * primaryColor tints the main controls and the texts, secondaryColor the shuffle and repeat
     * buttons when they are off; applyThemeColors sets both.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * refreshPending is set to false in onCreate; when true at connection or refresh time it plays
     * index 0 instead of an AutoPlayTrack index.
     */
    private boolean refreshPending;
    /**
     * From the AutoPlayTrack intent extra on first creation only; -1 means no track is to be
     * started.
     */
    private int autoPlayTrack = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainInstance;
    /**
     * Set when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
     * reads it to start the spinner late.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for expandable playlists; onCreateOptionsMenu removes the refresh item when it is
     * false.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * The toolbar background from the last swatch callback, also applied to the music controls
     * bar.
     */
    private int toolbarColor;

    /**
     * The row list; onCreate requires it to exist in the layout, since the lookup there has no
     * null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private static boolean sDefault = true;

    /**
     * A background other than -1 also paints the music controls bar; textColor, -1 for none, is
     * passed on so applyThemeColors can re-tint every control.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);

            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio63170_activity_title);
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
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;

    @Override
    protected boolean isParentReachable() {
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    }

    /**
     * Shared by all instances; isParentReachable asks it about this activity with the "material"
     * key.
     */
    private static MivorioActivity.ActivityHelper
            helper = new MivorioActivity.ActivityHelper();

    /**
     * Builds the controls and the list, restores dialog, spinner and title state from the bundle,
     * then either requests the saved playlist or builds it from resource arrays. Service binding
     * waits for onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio63170_activity_title);

        // The controls come from a ViewStub inflated with music_controls.
        // setInflatedId(View.NO_ID) keeps the inflated root's own id from that layout, and
        // onToolbarSwatchReady later looks up R.id.music_controls as a LinearLayout.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Each button is wired to onClick only if it exists in the layout, so layouts without some
        // controls still work.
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

        // setHasFixedSize tells the RecyclerView that its size does not depend on the adapter
        // contents.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppNameResolver.resolve(this);
        }

        boolean gettingTrackInfo = false;
        // A saved pendingItem means a metadata fetch was under way; that or an open info dialog
        // sets gettingTrackInfo, and the playlist load below then passes 0 instead of 86400000 as
        // the maximum age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // AutoPlayTrack is read only on first creation, so a recreated activity does not start the
        // track again.
        Intent intent = getIntent();
        if (intent != null) {
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            intent.getBooleanExtra("fromNotification", false);
        }
        // While the manager is still loading or expanding, no new request is sent; its result is
        // received by PlaylistManagerReceiver once onStart registers it.
        refreshPending = false;
        if (!Audio63170_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable list is requested from the saved JSON with a 24-hour maximum age
            // (86400000 ms) and the refresh item is enabled. A fixed list is built at once from
            // the four resource arrays and shown without any service call.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio63170_track_types, R.array.Audio63170_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist uses the same name, type and id. Lists from either path
                // are meant to describe the same playlist.
                builder.name = "Audio63170/playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = builder
                        .fromResources(this, R.array.Audio63170_track_files, R.array.Audio63170_track_titles, R.array.Audio63170_track_descriptions, R.array.Audio63170_track_types);
                resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The class name serves as the playlist id, the same id expandPlaylist gives its
                // seed list.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // Only a fresh instance computes expandability here; a recreated one already restored
            // PlaylistIsExpandable from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio63170_track_types, R.array.Audio63170_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expand in progress shows the spinner, deferred until the menu exists if need be.
            if (Audio63170_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Display rotation at creation, stored in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * textColor -1 means derive it from the theme the toolbar_theme attribute names; if that
     * attribute resolves to 0, primaryColor keeps its previous value. secondaryColor starts equal
     * to primaryColor and is replaced by the theme's secondary color when the theme exists.
     */
    private void applyThemeColors(int textColor) {

        if (textColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
                primaryColor = textColor;
            }
        } else {
            primaryColor = textColor;
        }
        secondaryColor = primaryColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), primaryColor);
        }

        // Play, pause, previous, next and the title and time texts take primaryColor; the shuffle
        // and repeat buttons take secondaryColor until their indicator methods re-tint them for
        // the current mode.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Binds the player service with BIND_AUTO_CREATE unless already bound or requested, binds the
     * cache service each time, and registers the three receivers. Everything here is undone in
     * onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is reread on every start, so a change made elsewhere applies when the
        // screen returns.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev452380.app468571.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; onStop unbinds it when either cache flag is
        // set, so each start is matched by one unbind.
        cacheBindRequested = true;
        bindService(new Intent("com.mivorio.dev452380.app468571.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and sets the field back to null, so every start registers it once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app468571.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev452380.app468571.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev452380.app468571.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev452380.app468571.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev452380.app468571.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev452380.app468571.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app468571.Audio63170.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev452380.app468571.Audio63170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev452380.app468571.Audio63170.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev452380.app468571.Audio63170.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev452380.app468571.Audio63170.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the service connects this shows the no-track state, or the state of a service
        // reference still held from an earlier start; onServiceConnected refreshes it again.
        updatePlayerUi();
    }

    /**
     * Re-reads the seek bar each time, since onStop drops the cached one. Bound to this playlist,
     * it enables seeking, sets the bar maximum to the duration, shows the position and total time
     * (0:00 for -1), and starts the progress loop when playing. Otherwise the bar is disabled and
     * the texts return to 0:00 and no_track.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the label is unknown or shows
                    // no_track; playTrackAt sets titleText to null so this test passes after a
                    // track change.
                    if (titleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitleText(trackTitle);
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
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second loop of progressRunnable, which stops reposting
                    // itself when playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every call. User drags seek the service only for this
                // screen's list, but the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The service's isPlaying decides which of play and pause is visible.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Without a service session for this list, the whole control bar is reset to the
                // empty state and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                showProgressIndicator();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Looks the view up lazily and ignores the text when the layout has no total-time view.
     */
    private void setTotalTimeText(String timeText) {
        if (durationText == null) {
            durationText = (TextView) findViewById(R.id.time_total);
        }
        if (durationText != null) {
            durationText.setText(timeText);
        }
    }

    /**
     * Looks the view up lazily; showProgressIndicator only works after this has found positionText
     * at least once.
     */
    private void setCurrentTimeText(String timeText) {
        if (positionText == null) {
            positionText = (TextView) findViewById(R.id.time_current);
        }
        if (positionText != null) {
            positionText.setText(timeText);
        }
    }

    /**
     * statusText is set even when the view is missing, so saved state and the no_track comparisons
     * still see the text.
     */
    private void setTrackTitleText(String titleText) {
        statusText = titleText;
        if (this.titleText == null) {
            this.titleText = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleText != null) {
            this.titleText.setText(titleText);
        }
    }

    /**
     * Sets the local current index first, then plays only when the adapter has an item at
     * trackIndex and a service reference exists. The service gets this list and a play intent with
     * TRACK_INDEX is started.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing titleText makes the titleText == null test in updatePlayerUi true, so the
            // title is taken from the service again for the new track.
            titleText = null;
            // When not bound yet, the same intent is used to bind and the method returns;
            // onServiceConnected then refreshes the screen.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * Saves, cancels, unbinds and unregisters what onStart set up, then drops cached views and the
     * spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved only when the manager is neither saving nor expanding at
        // that moment.
        if (playlistExpandable && !Audio63170_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before unbinding, because its background loop reads the cache
        // service through owner.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that was requested but has not connected yet.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again by updatePlayerUi and setTrackTitleText on the next
        // start.
        titleText = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * The list reaches the manager through the static setLoadedPlaylist, not through the intent;
     * only the file name travels as an extra.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev452380.app468571.Audio63170.PlaylistManager.action.SAVE", null, this, Audio63170_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME", "Audio63170_playlist.json");
        Audio63170_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink and leaves the position text visible; nothing happens while positionText has
     * not been looked up yet.
     */
    private void showProgressIndicator() {
        if (progressIndicator != null && positionText != null) {
            progressIndicator.stop();
            positionText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves the track-info dialog contents and the spinner, refresh and title state that onCreate
     * reads back.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the
        // TrackInfoScrollY key is not written and onCreate falls back to 0.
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Only expandable playlists react when the screen returns: an EXPANDED status runs
     * expandPlaylist again, a SAVED status reloads the JSON with a 24-hour maximum age, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio63170_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Saves the first visible row, the player state and the current track each time the screen
     * pauses.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainInstance = false;

    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause sets the flag
     * back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels an in-flight metadata fetch and stops the blink. Service connections were already
     * released in onStop, so only the reference is cleared here.
     */
    @Override
    public void onDestroy() {

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        if (progressIndicator != null) {
            progressIndicator.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Player controls: play, pause and stop go to the service by intent; previous and next also
     * work on the local list when the service plays something else; shuffle and repeat change the
     * stored modes.
     */
    @Override
    public void onClick(View view) {
        if (null != view) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play hands the local list to the service and starts it at the local current
                // index, or at 0 without a list. Nothing happens before the service connection has
                // delivered audioService.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent sintent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    sintent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    sintent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
                    startService(sintent);

                    sendAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent sintent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(sintent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent sintent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(sintent);
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this list, previous and next are sent to it; otherwise
                // they only move the local current index and redraw the rows, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent sintent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(sintent);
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
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent sintent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(sintent);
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
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, showing a toast each time.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each new
                // mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Seeds the manager with a list carrying only the name, type, current modes and id. The
     * resource array ids travel in the intent, and the manager is told to save once expanded. The
     * result arrives as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, both of which stop the
     * spinner.
     */
    private void expandPlaylist() {
        // The EXPAND request goes to Audio63170_PlaylistManager with the four resource array ids
        // and the file name as extras.
        Intent intent = new Intent("com.mivorio.dev452380.app468571.Audio63170.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio63170_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio63170/playlist_2";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        // The seed list is handed over before startService, so it is already in place when the
        // manager handles the EXPAND intent.
        Audio63170_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63170_track_files);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63170_track_titles);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63170_track_descriptions);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63170_track_types);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME", "Audio63170_playlist.json");
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner is shown after the request is sent; if the menu does not exist yet,
        // showRefreshAction defers it.
        showRefreshAction();
    }

    /**
     * Shuffles the local list and, if it differs, the service's list, then stores the mode. A
     * service list with the same tracks as the local one is not shuffled a second time; a separate
     * copy of the same playlist is taken over here after its shuffle. A null or empty message
     * shows no toast, which the options menu relies on.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Switching to SEQUENTIAL only changes the mode field; the current order is kept, since no
        // reordering happens on that path.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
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
            servicePlaylist.shuffleMode = shuffleMode;
            // Example: after onServiceConnected made both fields the same object, the local
            // shuffle above has already reordered it, hasSameOrder holds, and no second shuffle is
            // done.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
                // When the separately shuffled service list describes this playlist, it replaces
                // the local one and the adapter, so the screen shows the order that will be
                // played.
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
        // commit writes the preference synchronously, so a later getShuffleMode already reads the
        // new mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primary; SEQUENTIAL and any other value
     * restore the shuffle icon tinted secondary.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Order: the service, the local list, the indicator, the REPEAT_MODE preference, then the
     * toast. The options-menu paths pass null and so show no toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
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

    /**
     * ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the repeat icon and differ only
     * in tint, secondary for OFF and primary for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next setColorFilter call replaces the filter set here, so ALL_TRACKS
                    // ends up tinted with primaryColor in SRC_IN mode.
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * First step when WRITE_SETTINGS is missing: the request is stored, and OK opens the system
     * screen for this package. The user's return is handled in onActivityResult under
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int permissionCode, int trackIndex) {
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package URI takes the system screen straight to this app's
                        // write-settings switch.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev452380.app468571"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Back from the settings screen, the grant is checked again instead of trusting resultCode. If
     * granted and a request is stored, it continues to the storage-permission step; if not, the
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Only a fully mounted state counts; read-only or removed storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Resolves the file through the cache service's getItemPath and checks that it exists; false
     * without the service or with a null or empty name. CacheSyncTask calls it from its background
     * thread.
     */
    private boolean hasCachedFile(String suggestedFileName) {
        boolean fileFound;
        if (audioCacheService != null && suggestedFileName != null && suggestedFileName.length() > 0) {
            File file = new File(audioCacheService.getItemPath(suggestedFileName));
            fileFound = file.exists();
        } else {
            fileFound = false;
        }
        return fileFound;
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and for the RINGTONE type only, isPhoneIdle. The first failing check shows a toast.
     * On success SetRingtoneService gets the item, the playlist folder and the type, and its
     * broadcasts come back to SetRingtoneReceiver.
     */
    private void setRingtoneOrSound(int listIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(listIndex)) {
                    item = playlist.getItem(listIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (!item.trackType.isLiveStream()) {
                        // Notification and alarm sounds skip the phone check; only type 1,
                        // RINGTONE_TYPE_RINGTONE, requires isPhoneIdle.
                        if (isPhoneIdle() || type != RINGTONE_TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes to getPreferences, the per-activity file, not to getPrefs; restoreListPosition reads
     * listIndex back from it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1), when no row is fully visible, is stored as 0 so
            // restoreListPosition always scrolls to a real row.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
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
     * showingTrackInfo is true while the info dialog is open; pendingItem is the track whose
     * metadata is being fetched, and onPrepareDialog reads it to start the fetch.
     */
    boolean showingTrackInfo;
    AudioItem pendingItem;

    /**
     * Creates the adapter on the first call, otherwise swaps its playlist, then scrolls to the
     * saved row. With a service bound, a pending AutoPlayTrack index, or 0 when refreshPending,
     * plays only if the service is stopped, or paused on another list, so a paused session of this
     * list is not restarted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio63170);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }
        // Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
        restoreListPosition();

        // Without a service, autoPlayTrack and refreshPending are kept for onServiceConnected to
        // act on.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                // The auto-play index is consumed even when playback was not started.
                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // With nothing pending, returns before refreshPending is touched.
                return;
            }
            refreshPending = false;
        }
    }

    /**
     * Defaults to row 0 when no position has been saved.
     */
    private void restoreListPosition() {
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int index = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * DIALOG_TRACK_INFO inflates audio_track_info and keeps the view in trackInfoView for
     * onPrepareDialog and onSaveInstanceState; OK and cancel clear showingTrackInfo. Other ids go
     * to super.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // An indeterminate progress dialog shown while metadata is fetched; its content and
            // the fetch itself are set up in onPrepareDialog.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancel aborts the fetch and removes the dialog, so the next showDialog creates a
                // fresh one and runs onPrepareDialog again; with no task running, cancel does
                // nothing more.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts the metadata fetch for the
     * progress dialog.
     */
    @Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // Only an info dialog that is meant to be showing gets filled; the fields hold the
                // values from fillTrackInfo or from the restored bundle.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows track_has_no_title instead.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Each optional field shows its heading, rule and text only when it is
                    // non-empty, otherwise all three are set to GONE; artist, album, year, stream
                    // data and description follow the same pattern.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog is laid out;
                            // trackInfoScrollY is 0 for a new dialog and the saved offset after
                            // recreation.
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
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            // Showing this dialog starts the fetch. Live streams fetch stream metadata unless the
            // URL equals lastBadUrl, which shows empty metadata at once; other items read an asset
            // file descriptor or their URI through a task. With no pending item, the error
            // runnable is posted.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // pendingItem is assigned again from the local copy, so it stays set while the
                    // task runs and is saved if the activity is recreated.
                    if (item.trackType.isLiveStream()) {
                        if (isNewUrl(item.uri)) {
                            pendingItem = item;
                            Audio63170MetadataLoadCallback callback = new Audio63170MetadataLoadCallback(this, item);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoResultCallback callback = new TrackInfoResultCallback(this, item);

                        // Assets are opened through a file descriptor; every other item is read by
                        // its URI in StreamInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            metadataTask = assetInfoTask;
                            try {
                                String url = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a
                                // null or empty folder leaves the uri alone.
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio63170ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            metadataTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No pending item means there is nothing to look up, so the error runnable is
                    // posted to the handler.
                    if (handler != null) {
                        handler.post(new Audio63170TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * False for a null URL or for the URL recorded in lastBadUrl, true otherwise.
     */
    private boolean isNewUrl(String url) {

        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * Clears the request at once, then on the main handler swaps the progress dialog for the info
     * dialog with fresh fields and a scroll offset of 0.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    // Steps of the track-info callbacks TrackInfoResultCallback and Audio63170ShowTrackInfoRunnable:
    // end the pending request, then reset the scroll offset so the new dialog opens at the top.
    void clearPendingTrackInfo() {
        metadataTask = null;
        pendingItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * For metadata that is present and is not the empty() instance, the title becomes the item
     * title, a blank line and the song title, or just the item title when the song title is empty.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String newLine = System.getProperty("line.separator");
        if (metadata != null && metadata != TrackMetadata.empty()) {
            if (metadata.getSongTitle().length() == 0) {
                trackInfoTitle = item.title;
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append(item.title).append(newLine).append(newLine).append(metadata.getSongTitle());
                trackInfoTitle = sb.toString();
            }
            // Stream data lists online or offline status, current and unique listeners, peak,
            // maximum and bitrate, each separated by the system line separator.
            StringBuilder sb = new StringBuilder();
            sb.append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newLine)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newLine)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate));
            trackInfoShoutcast = sb.toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared here, so onPrepareDialog hides those rows; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A null or empty message shows nothing; otherwise the single toast object is reused with the
     * new text.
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
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            return null;
        }
    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        sendAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item's id is the track position, so onContextItemSelected recovers the index from it;
     * the group id selects the action. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the item exists, since the info action needs an
                // item to fetch.
                menu.add(MENU_GROUP_ITEM_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry additionally needs isPhoneIdle, the same check setRingtoneOrSound
            // applies.
            if (ringtoneMenuEnabled && isPhoneIdle()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds "title (album, artist, year)", listing only the parts that are present, e.g. "Song"
     * with artist "Band" only gives "Song (Band)". Remote items get their URL appended after a
     * space. Without a title, the URL alone is used. The result is wrapped in the listening_to
     * string; with neither title nor URL it is empty.
     */
    private String buildShareText(AudioItem item) {
        String trackTitle = "";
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
                    StringBuilder sb = new StringBuilder();
                    sb.append(title).append(" (");
                    if (hasAlbum) {
                        sb.append(album);
                        if (hasArtist) {
                            sb.append(", ").append(artist);
                        }
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasArtist) {
                        sb.append(artist);
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                if (item.isRemote()) {
                    StringBuilder sb = new StringBuilder();
                    if (title.length() > 0) {
                        sb.append(title).append(" ");
                    }
                    sb.append(item.uri);
                    title = sb.toString();
                }
                trackTitle = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }
        // An empty result comes back as an empty string; both call sites then fall back to the app
        // name.
        String listeningTo = trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";

        return listeningTo;
    }

    /**
     * Share is pinned to the action bar with its icon when enabled, otherwise removed. The refresh
     * item is kept only when needRefreshAction is set, and a spinner requested before the menu
     * existed is started here.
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

        // refreshItem must be set before showRefreshAction, because that method expands it only
        // when it is non-null.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The item id is the track index from onCreateTrackContextMenu. An id of -1 goes straight to
     * super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Both play groups start the chosen track through playTrackAt.
                case MENU_GROUP_START_TRACK:
                case MENU_GROUP_PLAY_TRACK: {
                    playTrackAt(trackIndex);
                    sendAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Builds a PLAY intent for AudioService that carries the track index, playlist id,
                // manager prefix, title and a PendingIntent that reloads Audio63170_playlist.json,
                // wraps it in a PendingIntent, and hands it over to be fired after the download.
                // Without a bound cache service, the same goes through a DOWNLOAD intent with
                // AUTOPLAY set.
                case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes.next,
                            // because extras do not count when the system matches PendingIntents,
                            // so two with the same action and component would otherwise be treated
                            // as one.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev452380.app468571.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_MANAGER_PREFIX", Audio63170_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev452380.app468571.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio63170_PlaylistManager.createLoadIntent(this, "Audio63170_playlist.json");
                            playIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev452380.app468571.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                sendAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Only downloadable, non-live items are cached; a bound cache service queues the
                // download directly, otherwise a DOWNLOAD intent with AUTOPLAY false is sent.
                case MENU_GROUP_ADD_TO_CACHE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.trackType.isLiveStream()) {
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
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it the selection is ignored.
                case MENU_GROUP_CANCEL_QUEUED_ITEM: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case MENU_GROUP_DELETE_CACHED_ITEM: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.dev452380.app468571.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                // If the item is the service's current track of this list, playback also seeks to
                // 0. In both branches the cache value for its URI is set to 0 when the cache
                // service is bound, and the rows are redrawn whenever something changed.
                case MENU_GROUP_RESET_CACHED_ITEM: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String trackUrl = playlist.getUri(trackIndex);
                                audioCacheService.setItemValue(trackUrl, 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            String trackUrl = playlist.getUri(trackIndex);
                            audioCacheService.setItemValue(trackUrl, 0);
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
                // Stop and pause act only when the chosen row is the current track of the list the
                // service plays.
                case MENU_GROUP_STOP_PLAYING: {
                    if (audioService != null && playlist != null) {
                        boolean canStop =
                                (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));

                        if (canStop) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            final Intent sintent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(sintent);
                        }
                    }
                    break;
                }
                case MENU_GROUP_PAUSE_PLAYING: {
                    if (audioService != null && playlist != null) {
                        boolean canPause =
                                (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));

                        if (canPause) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            final Intent sintent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(sintent);
                        }
                    }
                    break;
                }
                // Two permission steps: WRITE_SETTINGS first, through
                // requestWriteSettingsPermission and onActivityResult when missing, then
                // WRITE_EXTERNAL_STORAGE in requestRingtonePermission.
                case MENU_GROUP_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSION_REQUEST_SET_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, trackIndex);
                        }
                    }
                    break;
                }
                case MENU_GROUP_NOTIFICATION_SOUND: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    break;
                }
                case MENU_GROUP_ALARM_SOUND: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSION_REQUEST_SET_ALARM_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, trackIndex);
                        }
                    }
                    break;
                }
                // pendingItem must be set before showDialog, because onPrepareDialog reads it to
                // start the fetch.
                case MENU_GROUP_ITEM_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Shares the built text as text/plain; an empty text falls back to the app name,
                // and a missing item or playlist shows a toast instead of sharing.
                case MENU_GROUP_SHARE: {
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        String message;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                message = buildShareText(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppNameResolver.getAppName(this, themeColor));
                                }
                            } else {
                                message = null;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            message = null;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (message != null) {
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Shuffle items do not set handled, so super still runs for them; repeat items count as
     * handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    final Intent sintent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(sintent);
                }
                handled = true;
                break;
            // null message: the options menu shows the checked state, so no toast is needed.
            case R.id.shuffle_mode_on: {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Saves the list position first so refreshPlaylistView can scroll back to it after the
            // list is rebuilt.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Prefers the loaded track: listening_to with the now-playing text unless that is
            // empty or no_track, followed by the URI for remote items. Without a loaded track the
            // local current item is used, and an empty text falls back to the app name.
            case R.id.share: {
                String message = "";
                boolean handledPlayingTrack = false;
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        StringBuilder sb = new StringBuilder();
                        if (message.length() > 0) {
                            sb.append(message).append(" ");
                        }
                        sb.append(audioItem.uri);
                        message = sb.toString();
                    }
                    handledPlayingTrack = true;
                }
                // A loaded track that produced no text is not replaced by the local item; it goes
                // straight to the app-name fallback.
                if (!handledPlayingTrack && playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildShareText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppNameResolver.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * The same listener serves OK and Cancel, and the callers switch on the button value;
     * cancelListener handles back or outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Group ids of the track context menu; the item id carries the track index.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_ITEM_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_ADD_TO_CACHE = 12;
    private static final int MENU_GROUP_CANCEL_QUEUED_ITEM = 13;
    private static final int MENU_GROUP_START_TRACK = 14;
    private static final int MENU_GROUP_PLAY_TRACK = 15;
    private static final int MENU_GROUP_PAUSE_PLAYING = 16;
    private static final int MENU_GROUP_STOP_PLAYING = 17;
    private static final int MENU_GROUP_RESET_CACHED_ITEM = 18;
    private static final int MENU_GROUP_DELETE_CACHED_ITEM = 19;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Values 1 to 3 are also used by other constant sets here but form a separate space: they are
     * passed to requestPermissions and come back in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Passed to SetRingtoneService as the RINGTONE_TYPE extra and to getRingtoneTypeName; the
     * alarm type is 4, not 3.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
    private static final int RINGTONE_TYPE_ALARM_SOUND = 4;

    /**
     * Ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Created with the activity on the main thread, so posted runnables such as the track-info
     * steps run on the UI thread.
     */
    private final Handler handler = new Handler();
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;

    /** Brings the cache state of each playlist item in line with the files on disk and the player state. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; gives the background thread access to the activity's fields.
         */
        Audio63170 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            // The playlist and service references are read once at the start; the loop reads
            // owner.audioCacheService on each use.
            Playlist currentPlaylist = owner.playlist;
            AudioService audioService = owner.audioService;
            boolean changed = false;
            if (currentPlaylist != null && owner.audioCacheService != null) {
                // A cached file counts as pinned only when isMediaAvailable returns true and
                // hasCachedFile confirms the file; online decides whether queued items are queued
                // again.
                boolean metered = NetworkState.isMediaAvailable();
                boolean online = NetworkState.isConnected();
                if (audioService != null) {
                    boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, empty() stands in as the current
                    // item, so no row counts as current and any row still marked PLAYING or
                    // STREAMING is set to STOPPED.
                    AudioItem currentAudioItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int n = currentPlaylist.size();
                    // Stops early when cancelled, as onStop does before unbinding.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String trackUrl = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameTrack(currentAudioItem);
                            // A row flagged as cached whose file cannot be confirmed loses the
                            // flag.
                            if (owner.audioCacheService.containsItem(trackUrl)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(trackUrl);
                                if (cacheItem.cached) {
                                    boolean pinned = metered && owner.hasCachedFile(cacheItem.fileName);
                                    if (!pinned) {
                                        owner.audioCacheService.setItemFlag(trackUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED row gains the cached flag when its file is
                                    // present, or drops to NONE otherwise.
                                    boolean pinned = metered && owner.hasCachedFile(cacheItem.fileName);
                                    if (pinned) {
                                        owner.audioCacheService.setItemFlag(trackUrl, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // While online, QUEUED rows that are downloadable and not live are
                                // queued again.
                                if (online && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        owner.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrentItem)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current item of this list is set to STOPPED.
                                    owner.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row of this list gets STREAMING, PLAYING or PAUSED from
                            // the service; when it is neither playing nor paused, continue skips
                            // the write and leaves changed as set above.
                            if (samePlaylist && isCurrentItem) {
                                CacheItem.CacheState cacheState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                owner.audioCacheService.setItemStatus(trackUrl, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flag and DOWNLOADED rows are reconciled;
                    // playback states are left as stored.
                    int n = currentPlaylist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String trackUrl = audioItem.uri;
                            if (owner.audioCacheService.containsItem(trackUrl)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(trackUrl);
                                boolean pinned = metered && owner.hasCachedFile(cacheItem.fileName);
                                if (cacheItem.cached) {
                                    if (pinned) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(trackUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (pinned) {
                                        owner.audioCacheService.setItemFlag(trackUrl, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            // The boolean is boxed into the Object result that onPostExecute unboxes.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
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
        protected void onCancelled() {
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded list replaces the local one, a
     * missing save triggers an expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // samePlaylist is computed before the field is replaced and can only be true when
            // audioService is non-null: true when the service has no list or its list isSameAs the
            // old local one.
            if ("com.mivorio.dev452380.app468571.Audio63170.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    samePlaylist = (servicePlaylist != null) ? servicePlaylist.isSameAs(playlist) : true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio63170_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // The loaded list keeps the stored modes instead of the ones saved in the
                    // file.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is written back at once through savePlaylist.
                    savePlaylist();
                    // The service follows the new object only when it was already playing this
                    // playlist or had none.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && progressIndicator != null) {
                            progressIndicator.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev452380.app468571.Audio63170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the list is built from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev452380.app468571.Audio63170.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded list, except no save here, since the EXPAND request
                // already asked the manager to save; the spinner is hidden even when no list
                // arrived.
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    samePlaylist = (servicePlaylist != null) ? servicePlaylist.isSameAs(playlist) : true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio63170_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev452380.app468571.Audio63170.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev452380.app468571.Audio63170.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Enum.valueOf throws if STATUS is not a PlaylistStatus name; only ERROR_EXPANDING
                // hides the spinner, and every other status is ignored.
                String statusString = intent.getStringExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

}
