/*
 * Shows a playlist of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, and lets the user play, share, download or set a track as ringtone, notification or
 * alarm sound. Playback runs in AudioService and cache state lives in AudioCacheService; onStart
 * binds both and registers local broadcast receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so the service fields are only usable between those two calls. The playlist is
 * either built from resource arrays directly or, when expandable, loaded, expanded and saved by
 * Audio63178_PlaylistManager, which hands the result back through a static current playlist and a
 * broadcast. Most methods first check whether the service is playing this activity's playlist, and
 * only then drive or mirror its playback; otherwise the controls show an idle state. Ringtone
 * requests pass through the write-settings screen and then the storage permission, with the chosen
 * type and track kept in fields between the steps.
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
 * Implements the row click and track menu listeners of PlaylistAdapter, and handles every control
 * button through the single onClick below, switching on the view id.
 */
public class Audio63178 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackMenuListener {
    private static boolean startupFlag = true;
    /**
     * Static, so one helper serves all instances; in this class it only answers isParentReachable.
     */
    private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();
    /**
     * Background color from the toolbar swatch, applied to the music controls in
     * onToolbarSwatchReady.
     */
    private int themeColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string to decide whether the title may be
     * replaced.
     */
    private String statusText;
    /**
     * Set when playerConnection connects and cleared in onDestroy; methods check it for null
     * before use, since clicks and broadcasts can arrive before binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound turns true on connection and cacheBindRequested when onStart asks to bind; onStop
     * unbinds when either is set, so a bind that has not connected yet is still released.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Cache service reached through the binder; when it is null, download and delete requests go
     * to the service as started-service intents instead.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created anew on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog (id 2), filled by onPrepareDialog and read in
     * onSaveInstanceState for its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view; restored after recreation and reset to 0
     * for each new result.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by setTrackInfo, shown by onPrepareDialog and saved in
     * onSaveInstanceState; an empty or null one hides its section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog (id 3) is fetching; non-null means a fetch is wanted or
     * running, and it survives recreation under the GettingTrackInfo key.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task for pendingItem, cancelled from the progress dialog and in onDestroy.
     */
    MetadataTask trackInfoTask;
    /**
     * A live-stream uri equal to this one skips the metadata fetch in onPrepareDialog; volatile
     * makes a write on one thread visible to reads on another.
     */
    volatile String lastBadUrl;
    /**
     * True when the track resource arrays describe a playlist that the playlist manager must
     * expand; the list is then loaded, refreshed and saved through that service instead of being
     * built in place.
     */
    private boolean playlistExpandable;
    /**
     * Checked in onServiceConnected and refreshTrackList to play the first track when no specific
     * track was asked for; cleared once acted on.
     */
    private boolean autoPlayPending;
    /**
     * Set when state is retained for a configuration change and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh menu item exists; onCreateOptionsMenu
     * replays it. Saved as StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; it follows the expandable flag.
     */
    private boolean needRefreshAction;
    /**
     * True from showing the info dialog until its OK button or cancel; saved so the dialog state
     * carries across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list the adapter shows; it may be the very object the service plays, adopted in
     * onServiceConnected and setShuffleMode so both share one current index.
     */
    private Playlist playlist;
    private PendingLoader pendingLoader;
    /**
     * The views below are looked up lazily and cached; onStop clears the seek bar and title views
     * so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves the app name resource used in share text.
     */
    int appNameResId = -1;
    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
     * step; -1 in both means nothing is pending. They persist through the dialogs, the settings
     * screen and the permission result, and each outcome resets them.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused for every showToast call, so a new message replaces the one showing instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Icon colors for the active and inactive states; applyToolbarColors replaces both from the
     * toolbar theme or the swatch.
     */
    private int primaryIconColor = -536870913;
    private int secondaryIconColor = -536870913;
    /**
     * serviceBound is true while connected; bindPending marks a bind already requested, so onStart
     * and playTrack do not bind twice and onStop knows to unbind.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These flags gate both adding the context and options menu entries and acting on them; all
     * start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Next visibility the blinker applies to the current-time label; flipped on each tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created on the thread that builds the activity; dialog work is posted back to it.
     */
    private final Handler handler = new Handler();
    private int autoPlayLastRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, -1 when none. It is consumed, played or not, by
     * the first of onServiceConnected or refreshTrackList that sees both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Connects the activity to AudioService; on connection it refreshes the controls, reconciles
     * the two playlists and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder hands over the service through serviceRef; the code below checks the
            // result for null before using it.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so the controls first reflect whatever the
            // service is already playing.
            refreshPlaybackUi();
            // A paused playback of this list restarts the blinking time label after reconnection.
            if ((audioService != null) && isPlaybackOfThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startTitleBlink();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist curList = audioService.getPlaylist();
                // Three cases: the service holds a non-empty list that isSameAs ours, and the
                // activity adopts the service's object so both track one index; the service holds
                // an empty or null list, and it is given ours; the service plays some other
                // non-empty list, and nothing changes.
                if ((curList != null) && (curList.size() != 0)) {
                    if (playlist.isSameAs(curList)) {
                        playlist = curList;
                        // retryCount 0 and autoResume false are reset whenever a playlist is
                        // adopted from or handed to the service here.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(curList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // A requested track takes precedence over the generic first-track autoplay; both
                // requests are cleared once one runs.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Mode icons come from saved preferences first, so they are right even without a
            // playlist.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps the last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The cache file is switched to audio_cache.dat before the old per-activity file is
            // merged into it and deleted; only then does a sync task check the entries against
            // disk and playback.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio63178_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio63178.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Connection loss only resets the flag and the loader; a running sync task keeps its
            // reference to the activity.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible, which is how a paused
     * track is shown; stopTitleBlink leaves the label visible.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms only while the service reports playing, so it stops by itself
     * on pause or stop; refreshPlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means no position; the bar receives -1 as is and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line for an item. Example: title Song, artist A, year 1999 gives "Song (A,
     * 1999)"; only album B gives "Song (B)"; for a remote item a space and its uri follow. With no
     * title the uri alone is used.
     */
    private String formatTrackText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one detail exists, so a bare title
                // stays unchanged.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // title is non-empty at this point, so a remote item gets title, a space and the
                // uri.
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // A non-empty text is wrapped in the listening_to string; an empty text gives an empty result.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Called once write-settings consent is known to be granted. Example: alarm (type 3) with
     * storage already granted goes straight to setAudioAsRingtone with sound type 4.
     */
    private void ensureStoragePermissionThenSet(int ringtoneType, int pos) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = pos;
        // The ringtone type (1 to 3) doubles as the request code, so onRequestPermissionsResult
        // can tell which sound to set.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the request waits for the user's OK in an
            // explanation dialog; cancel or dismissal drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the field at click time, which still holds
                                        // ringtoneType unless something reset it in between.
                                        ActivityCompat.requestPermissions(Audio63178.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio63178.this.pendingRingtoneType = -1;
                                        Audio63178.this.pendingTrackIndex = -1;
                                        break;
                                    default:
                                        Audio63178.this.pendingRingtoneType = -1;
                                        Audio63178.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio63178.this.pendingRingtoneType = -1;
                                Audio63178.this.pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // Menu types map to sound types 1 ringtone, 2 notification and 4 alarm, matching
            // getSoundTypeName; other values set nothing.
            switch (ringtoneType) {
                case 1:
                    setAudioAsRingtone(pos, 1);
                    break;
                case 2:
                    setAudioAsRingtone(pos, 2);
                    break;
                case 3:
                    setAudioAsRingtone(pos, 4);
                    break;
            }
            // Cleared here because this branch finished at once; the request branches are cleared
            // in onRequestPermissionsResult.
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting it only within
     * maxAge milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, and the latter triggers expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev452380.app468571.Audio63178.PlaylistManager.action.LOAD", null, this, com.mivorio.dev452380.app468571.Audio63178_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME", "Audio63178_playlist.json");
        loadIntent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Fills the dialog fields from an item and optional stream metadata. Artist, album and year
     * are cleared here in every case, so those dialog sections stay hidden on this path.
     */
    private void setTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        String strStatus;
        // Compared by reference with the shared empty instance, so only real metadata yields the
        // status block.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String msg = System.getProperty("line.separator");
            // Example: item title Radio and song title Tune give "Radio", two line separators,
            // then "Tune"; an empty song title leaves just Radio.
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + msg + msg + metadata.getSongTitle() : audioItem.title;
            // The status block stacks online or offline, current and unique listeners, peak,
            // maximum and bitrate, one per line.
            strStatus = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + msg +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + msg +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + msg +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + msg +
                    getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            trackInfoTitle = audioItem.title;
            strStatus = "";
        }
        trackInfoShoutcast = strStatus;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Ends the pending track info request, as showTrackInfoDialog does, for the callback classes.
     */
    void clearTrackInfoRequest() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * A new track info dialog opens at the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the request at once, then posts the dialog swap to the handler so it runs in a later
     * main-thread message: the progress dialog (3) is removed before the info dialog (2) is shown
     * from the fresh fields.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentBadUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and unknown modes draw the plain icon in the inactive color; SHUFFLE only
     * recolors, keeping the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Both the activity's list and the service's list get the new mode. When the two already share
     * an order, for instance because they are the same object, the service's list is not shuffled
     * a second time, so both keep one order. A separate copy of the same playlist that is shuffled
     * is then taken over by the activity.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist curList = null;

        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }

        if (this.audioService != null)
            curList = this.audioService.getPlaylist();
        if (curList != null) {
            curList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (this.playlist == null || !curList.hasSameOrder(this.playlist))) {
                curList.shuffle();
                if (this.playlist != null && this.playlist.isSameAs(curList)) {
                    this.playlist = curList;
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(curList);
                    }
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Persisted under PLAYLIST_MODE; getEffectiveShuffleMode reads this back first, so the
        // choice outlives the playlist object. commit writes synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * OFF draws the plain icon in the inactive color, ONE_TRACK the repeat-one icon in the active
     * color, ALL_TRACKS the plain icon in the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Sets the mode on both the service and the activity's list, which may be different objects,
     * then persists it under REPEAT_MODE for getEffectiveRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null)
            this.audioService.setRepeatMode(repeatMode);
        if (this.playlist != null)
            this.playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * One listener serves both buttons and tells them apart through the which argument; back or an
     * outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when the service plays and the playing
     * list is this one, so another list's playback shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = (playing) && (isPlaybackOfThisPlaylist());

        if (this.playButton == null)
            this.playButton = ((ImageButton) findViewById(R.id.play));
        if (this.playButton != null)
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        if (this.pauseButton == null)
            this.pauseButton = ((ImageButton) findViewById(R.id.pause));
        if (this.pauseButton != null)
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else
                this.pauseButton.setVisibility(View.GONE);
    }

    /**
     * False without a bound cache service or with an empty name; otherwise the cache service maps
     * the name to a path that is checked on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Null counts as not different, so a missing uri never starts a metadata fetch.
     */
    private boolean isDifferentBadUrl(String url) {
        if (url == null)
            return false;

        return !url.equals(this.lastBadUrl);
    }

    /**
     * Static wrapper so the runnables and listeners share one time format.
     */
    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50, which
     * onActivityResult checks before continuing with the storage step; cancel or dismissal drops
     * the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int pos) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = pos;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev452380.app468571"));
                                Audio63178.this.startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio63178.this.pendingRingtoneType = -1;
                                Audio63178.this.pendingTrackIndex = -1;
                                break;
                            default:
                                Audio63178.this.pendingRingtoneType = -1;
                                Audio63178.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio63178.this.pendingRingtoneType = -1;
                        Audio63178.this.pendingTrackIndex = -1;
                    }
                }
        );
    }

    // Makes the service use the newly loaded playlist, carrying over the track it is playing
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new list nothing happens; with no service list the new one is
        // handed over directly.
        if (this.audioService != null && newPlaylist != null) {
            Playlist curList = this.audioService.getPlaylist();
            if (curList != null) {
                // Callers pass the playlist field itself, so this asks whether the service's list
                // differs from the new one; if they are equal, only the player state is copied.
                if (!curList.isEqualTo(this.playlist)) {
                    // A service playing some unrelated list is left alone.
                    if (!curList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept when it still points at the playing item;
                    // otherwise the playing item is found in the new list by item, then by uri,
                    // giving -1 when nothing plays or nothing matches.
                    int index = curList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(curList.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index outside the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so the state saved from it
                // matches what the service is doing.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Ignores empty messages; the single toast is created lazily and its text replaced on each
     * call.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null) {
                this.toast.setText(toastMessage);
                this.toast.show();
            }
        }
    }

    /**
     * -1 asks for the primary color to come from the toolbar theme's text color instead of the
     * swatch. The secondary color also comes from that theme, with the primary passed along, and
     * stays equal to the primary when the theme attribute is missing.
     */
    private void applyToolbarColors(int color) {
        int toolbarStyleRes;

        if (color != -1)
            primaryIconColor = color;
        else {
            toolbarStyleRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyleRes != 0) {
                primaryIconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarStyleRes));
            }
        }

        secondaryIconColor = primaryIconColor;
        toolbarStyleRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyleRes != 0) {
            secondaryIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarStyleRes), primaryIconColor);
        }

        // Transport buttons and time labels take the primary color; shuffle and repeat indicators
        // start in the secondary one until the mode icons recolor them.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryIconColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryIconColor);
        ImageView imageView2 = (ImageView) findViewById(R.id.prev);
        if (imageView2 != null) {
            imageView2.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView2 = (ImageView) findViewById(R.id.next);
        if (imageView2 != null) {
            imageView2.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryIconColor);
    }

    /**
     * Checks in order: external storage mounted, playlist present, item found, not a live stream,
     * and for type 1 a device with telephony; any failure shows a toast and stops. Otherwise
     * SetRingtoneService does the work with the item, the playlist folder and the sound type.
     */
    private void setAudioAsRingtone(int pos, final int type) {
        AudioItem item = null;

        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(pos)) {
                    item = this.playlist.getItem(pos);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A null TelephonyManager counts as telephony. PHONE_TYPE_NONE means the device
                    // has no phone.
                    if ((!hasTelephony()) && (type == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String strTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = ((TextView) findViewById(R.id.time_total));
        }
        if (this.totalTimeView != null)
            this.totalTimeView.setText(strTime);
    }

    /**
     * The item comes from the adapter, so playback starts only when the adapter has a row at index
     * and the service is bound; the playlist's index is moved first either way.
     */
    private void playTrack(int index) {
        AudioItem item;

        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        item = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(index);
        }
        if ((item != null) && (this.audioService != null)) {
            // The activity's list becomes the service's list before the play intent, so the track
            // index in the intent refers to it.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi treat the title as unknown
            // and take the service's now-playing text.
            this.trackTitleView = null;

            // Once connected, onServiceConnected refreshes the controls; when already bound, they
            // are refreshed now.
            if (!this.serviceBound) {
                this.bindPending = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else
                refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String strTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (this.currentTimeView != null)
            this.currentTimeView.setText(strTime);
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound types 1 ringtone, 2 notification and 4 alarm to names; 3 and any other value
     * throw IllegalArgumentException, so callers convert menu type 3 to 4 first.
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
                    throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        } else {
            id = R.string.alarm_sound;
        }
        return getString(id);
    }

    /**
     * The text goes into statusText before the view lookup, so it is kept even when the controls
     * are not inflated.
     */
    private void setTrackTitle(String strTitle) {
        this.statusText = strTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = ((TextView) findViewById(R.id.track_title));
        }
        if (this.trackTitleView != null)
            this.trackTitleView.setText(strTitle);
    }

    /**
     * Publishes an empty automatic playlist with the effective modes as the manager's current
     * playlist, then asks the manager to fill it from the four track resource arrays and save it
     * to the JSON file. The spinner stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev452380.app468571.Audio63178.PlaylistManager.action.EXPAND", null, getApplicationContext(), com.mivorio.dev452380.app468571.Audio63178_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio63178/playlist_9";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.id = getClass().getName();
        com.mivorio.dev452380.app468571.Audio63178_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63178_track_files);
        expandIntent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63178_track_titles);
        expandIntent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63178_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63178_track_types);

        expandIntent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME", "Audio63178_playlist.json");
        expandIntent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * Shows the current playlist, creating the adapter once and swapping its playlist afterwards,
     * scrolls to the saved position, then handles a pending autoplay.
     */
    private void refreshTrackList() {
        boolean samePlaylist;

        if (this.recyclerView == null)
            return;
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio63178));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();

        if ((this.playlist != null) && (this.audioService != null)) {
            if (this.autoPlayTrack >= 0) {
                samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on another list; a
                // playing service or a pause of this same list is left alone. Example: service
                // paused on this list with autoPlayTrack 2, nothing plays and the request is still
                // dropped.
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending)
                    return;
                samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
                    playTrack(0);
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Separate from getPreferences, which holds the list position; this file holds the shuffle and
     * repeat choices.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev452380.app468571.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadSavedRepeatMode falls back to OFF when nothing is saved, so the playlist and service
     * fallbacks below run only if getPrefs returns null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null)
                repeatMode = this.playlist.repeatMode;
            else if (this.audioService != null)
                repeatMode = this.audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * As for repeat: the saved value, defaulting to SEQUENTIAL, wins whenever preferences exist.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null)
                shuffleMode = this.playlist.shuffleMode;
            else if (this.audioService != null)
                shuffleMode = this.audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Enum.valueOf throws IllegalArgumentException for a stored name that is not a
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to the top when none
     * was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE); // Use default activity preferences
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Called from onPause and before a refresh; -1 means no row is fully visible and becomes 0.
     * The player state and current track are stored next to it.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE); // Use default activity preferences
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Finds the seek bar if needed, then zeroes it and the elapsed-time label.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Main guard of the class: only when the service's list isSameAs this one do controls drive
     * the service and service broadcasts update the UI.
     */
    private boolean isPlaybackOfThisPlaylist() {
        return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
    }

    /**
     * Before API 23 writing settings needs no runtime consent, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Any phone type other than NONE counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startTitleBlink() {
        if (this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present the action view is expanded now; otherwise refreshSpinning
     * remembers the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshSpinning = false;
        } else
            this.refreshSpinning = true;
    }

    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null)
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        this.refreshSpinning = false;
    }

    /**
     * Re-reads the seek bar each time, since onStop clears it. When the service plays this list,
     * the bar is enabled, scaled to the duration and given the position, the time labels and title
     * are set, and updates are scheduled while playing; otherwise every control is reset to the
     * idle state.
     */
    private void refreshPlaybackUi() {
        this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (this.seekBar != null) {
            if ((this.audioService != null) && (isPlaybackOfThisPlaylist())) {
                this.seekBar.setEnabled(true);

                // Without a loaded track the bar stays at 0 but enabled, and the labels keep their
                // previous text.
                if (this.audioService.isTrackLoaded()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title is taken from the service only when unknown or showing no_track,
                    // so text set by a broadcast, such as an error, is not overwritten.
                    if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    String strTime = "0:00";
                    int progress = this.audioService.getCurrentPosition();
                    if (progress != -1) {
                        this.seekBar.setProgress(progress);
                        strTime = TimeFormatter.format(progress);
                    } else {
                        this.seekBar.setProgress(0);
                    }

                    setCurrentTime(strTime);

                    strTime = "0:00";
                    progress = this.audioService.getDuration();
                    if (progress != -1)
                        strTime = TimeFormatter.format(progress);
                    setTotalTime(strTime);

                    // Starts the once-per-second progress updater.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Replaced on each refresh; a user drag seeks only when this list is the one
                // playing, while the elapsed label follows the thumb in any case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlaybackOfThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // Redraws the rows so none keeps showing a playing state.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the list to the manager through its static current playlist, then starts the SAVE
     * action that writes the JSON file.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.mivorio.dev452380.app468571.Audio63178.PlaylistManager.action.SAVE", null, this, com.mivorio.dev452380.app468571.Audio63178_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME", "Audio63178_playlist.json");
        com.mivorio.dev452380.app468571.Audio63178_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    private void updateModeIcons() {
        updateShuffleIcon(getEffectiveShuffleMode());
        updateRepeatIcon(getEffectiveRepeatMode());
    }

    /**
     * Needs the time view; after stopping, the label is forced visible so a blink cannot leave it
     * hidden.
     */
    private void stopTitleBlink() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the track index;
     * onContextItemSelected decodes both. The info entry needs a real item, the ringtone entry a
     * device with telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
        if ((this.playlist != null) && (this.playlist.isValidIndex(index))) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((this.ringtoneMenuEnabled) && (hasTelephony())) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled)
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio63178_activity_title);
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
        // Delegates to the shared helper with the material style name.
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen; if consent is now granted and a
     * request is pending, it continues with the storage step, otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((this.pendingRingtoneType != -1) && (this.pendingTrackIndex != -1))
                    ensureStoragePermissionThenSet(this.pendingRingtoneType, this.pendingTrackIndex);
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches every control button by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play hands this activity's list to the service and plays its current index, or 0 without
        // a playlist.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.retryCount = 0;

                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int index = 0;
                if (this.playlist != null) {
                    index = this.playlist.getCurrentIndex();
                }

                playIntent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);

                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When another list is playing, previous and next only move this list's index and
            // redraw the rows, leaving the service untouched.
            if (isPlaybackOfThisPlaylist()) {
                startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaybackOfThisPlaylist()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The effective mode decides the toggle, so a saved preference wins over the list's
            // own field.
            if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
            switch (getEffectiveRepeatMode()) {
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

    /**
     * Group id picks the action and item id is the track index; an item id of -1 and unknown
     * groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // Track info: storing the item and showing progress dialog 3 makes onPrepareDialog start
        // the fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // Ringtone, notification and alarm: write-settings consent first, then the storage
        // permission, then the set itself.
        switch (groupId) {
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = formatTrackText(audioItem);
                            // Falls back to a listening-to line naming the app when the item has
                            // neither title nor uri.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppNameResolver.getAppName(this, this.appNameResId))
                                    : text;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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
            // Download and then play: a play intent naming the track, the playlist id, the manager
            // prefix, the title and a pending reload of the saved playlist is wrapped in a
            // PendingIntent that the cache download receives as its autoplay intent. Live streams
            // and non-downloadable items are skipped.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code, so it does not match and
                        // replace another pending intent with the same target.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev452380.app468571.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_MANAGER_PREFIX", Audio63178_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev452380.app468571.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio63178_PlaylistManager.createLoadIntent(this, "Audio63178_playlist.json");
                        playIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // Without a bound cache service the same request goes out as a
                            // DOWNLOAD intent with AUTOPLAY true.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev452380.app468571.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY_INTENT", autoplayIntent);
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
            // Queues a download without autoplay, directly or through a DOWNLOAD intent when the
            // cache service is unbound.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev452380.app468571.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.audioCacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancel needs the bound cache service; otherwise nothing happens.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the track the service is playing from this list; other
            // rows do nothing.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Restart from the beginning: the playing track seeks to 0, and for any track the
            // cache entry's stored value is set to 0 when the cache service is bound; the rows are
            // then redrawn.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemValue(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemValue(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly or through a DELETE intent when the cache service
            // is unbound.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev452380.app468571.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every recognized group reports handled, even when its checks stopped it from acting.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio63178_activity_title);

        // The controls come from a stub; a failed inflate hides the stub. -1 is View.NO_ID, so the
        // inflated layout keeps the id from its own XML.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Play and pause are cached because updatePlayPauseButtons toggles them often; the other
        // buttons are only wired to onClick.
        if (this.playButton == null)
            this.playButton = ((ImageButton) findViewById(R.id.play));
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);
        if (this.pauseButton == null)
            this.pauseButton = ((ImageButton) findViewById(R.id.pause));
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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

        // The layout must contain the recycler; later code uses it without a null check.
        this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.appNameResId == -1) {
            this.appNameResId = AppNameResolver.resolve(this);
        }

        // true while the track info dialog is shown or its info is still being fetched
        boolean trackInfoPending;
        // Restores the dialog, status and refresh state written by onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null)
                trackInfoPending = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            if (savedInstanceState == null) {
                // Read only on a fresh start, so recreation does not replay the autoplay.
                this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is started; its
        // broadcast reaches the receiver registered in onStart.
        if (!Audio63178_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio63178_track_types, R.array.Audio63178_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is one day. With the info dialog showing or pending, 0 is passed as
                // the maximum age.
                loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built straight from the resource arrays with the
                // saved modes and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio63178/playlist_9";
                Playlist.PlaylistBuilder playlistBuilder = builder.fromResources(this, R.array.Audio63178_track_files, R.array.Audio63178_track_titles, R.array.Audio63178_track_descriptions, R.array.Audio63178_track_types);
                playlistBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                playlistBuilder.shuffleMode = getEffectiveShuffleMode();
                playlistBuilder.repeatMode = getEffectiveRepeatMode();
                playlistBuilder.id = getClass().getName();
                this.playlist = playlistBuilder.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the expandable flag and the refresh item follow the resources;
                // after recreation the restored values stay.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio63178_track_types, R.array.Audio63178_track_files);
            }
            if (Audio63178_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music.
        setVolumeControlStream(3);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.autoPlayLastRotation = display.getRotation();
        }
        // -1 derives the control colors from the theme until a swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info and stores its view for onPrepareDialog; dialog 3 is the
     * indeterminate progress shown while info is fetched. Both are managed dialogs, created once
     * and prepared on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress stops the fetch and removes the dialog so the next
                // request builds it anew; with no task running, cancel does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                // 2 is SHOW_AS_ACTION_ALWAYS, keeping share on the toolbar.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only while needRefreshAction is set; a spinner requested earlier
        // starts now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshSpinner();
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
     * Cancels the info fetch, drops the pending item and stops the blinker; unbinding is left to
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        if (this.titleBlinker != null) {
            this.titleBlinker.stop();
        }
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position, then re-expands the playlist from resources.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Without a playlist the repeat choices report unhandled, passing the item to super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else
                    handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else
                    handled = false;
                break;
            // Share text: the service's now-playing text plus the uri of a remote current item, or
            // the playlist's current item via formatTrackText, or a line naming the app. The
            // service branch applies whenever a track is loaded, whichever list it comes from.
            case R.id.share:
                String description = "";
                if ((audioService != null) && (audioService.isTrackLoaded())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        description = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isRemote())) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }
                        description = description + audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    description = formatTrackText(playlist.getCurrentItem());
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppNameResolver.getAppName(this, this.appNameResId));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", description);

                startActivity(intent);
                handled = true;
                break;
            // The shuffle items run setShuffleMode but leave handled false, so super still
            // receives them.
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
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on each pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.configChanging = false;
    }

    /**
     * Dialog 2: each section shows its heading, rule and text only when the value is non-empty.
     * Dialog 3: starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing title shows track_has_no_title.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is restored in a post so it runs after the description has
                        // been laid out; it happens only when a description exists.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Three fetch paths: live streams get stream metadata, asset items are read from a
            // file descriptor, other items are read from their uri. The task is stored in
            // trackInfoTask so cancel can stop it.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // A live stream's metadata is fetched only when its uri differs from
                    // lastBadUrl. A null uri also skips the fetch, and the dialog shows only the
                    // item's own fields.
                    if (isDifferentBadUrl(item.uri)) {
                        this.pendingItem = item;
                        MetadataFetchTask.LoadCallback metadataListener = new Audio63178_MetadataCallback(this, item);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    // Without a fetch, the info dialog shows the item's own fields with empty
                    // metadata.
                    showTrackInfoDialog(item, TrackMetadata.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoCallback infoListener = new Audio63178_TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder music and uri a.mp3 give music/a.mp3; a null or empty
                        // folder leaves a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio63178_TrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                this.trackInfoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item the progress dialog is removed and a toast tells why. The
            // removal is posted so it runs after onPrepareDialog returns.
            if (this.handler != null) {
                this.handler.post(new Audio63178_ErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries matching the effective shuffle and repeat modes, the same values
     * the toolbar icons use.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
                int checkedId = R.id.repeat_mode_off;
                switch (getEffectiveRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are ringtone types from ensureStoragePermissionThenSet; a grant sets
     * the sound, with 3 mapped to alarm type 4. A denial sets nothing, and the pending pair is
     * cleared for every code, even unknown ones.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Expandable playlists follow the manager's stored status: EXPANDED re-expands, SAVED reloads
     * with a one-day maximum age, other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio63178_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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
     * Marks the coming recreation; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it shows; otherwise it is not
     * saved and reads as 0 on restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Pairs with onStop: binds the player unless already bound or binding, binds the cache
     * service, registers each of the three local receivers once, and refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if ((!this.serviceBound) && (!this.bindPending)) {
            this.bindPending = true;
            // The START action binds with player type 0.
            Intent startIntent = new Intent("com.mivorio.dev452380.app468571.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        this.cacheBindRequested = true;
        this.bindService(new Intent("com.mivorio.dev452380.app468571.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
        // app reach them.
        if (this.audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev452380.app468571.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev452380.app468571.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev452380.app468571.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev452380.app468571.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev452380.app468571.broadcast.ERROR");
            serviceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, serviceFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev452380.app468571.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev452380.app468571.Audio63178.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev452380.app468571.Audio63178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev452380.app468571.Audio63178.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev452380.app468571.Audio63178.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev452380.app468571.Audio63178.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Brings the controls up to date before the connection callback arrives.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync task, unbinds both services, unregisters the receivers and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio63178_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.bindPending) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.cacheBound || this.cacheBindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached views are cleared so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A background of -1 keeps the controls' color; the icon color, -1 included, goes to
     * applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
        if (backgroundColor != -1) {
            this.themeColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.themeColor);
            }
        }
        applyToolbarColors(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Handles the manager's results. LOADED and EXPANDED replace the playlist with the manager's
     * current one, apply the saved modes, reconcile with the service and refresh the list;
     * NOT_LOADED starts an expansion; an ERROR with status ERROR_EXPANDING stops the spinner.
     * SAVED needs nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean syncService = true;
            if ("com.mivorio.dev452380.app468571.Audio63178.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided from the old playlist before it is replaced: the list is pushed to the
                // service only when the service is bound and holds no list or a list like the old
                // one.
                if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loaded = com.mivorio.dev452380.app468571.Audio63178_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // Modes come from preferences, overriding what the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    // A loaded list is saved again at once.
                    savePlaylistToFile();

                    // syncService is true only with a non-null service, so the dereference holds.
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    if ((audioService != null) && (isPlaybackOfThisPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startTitleBlink();
                    }
                }
            } else if ("com.mivorio.dev452380.app468571.Audio63178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev452380.app468571.Audio63178.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loaded = com.mivorio.dev452380.app468571.Audio63178_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops whether or not a playlist came back.
                stopRefreshSpinner();
            } else if (!"com.mivorio.dev452380.app468571.Audio63178.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev452380.app468571.Audio63178.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.STATUS");
                if (statusName != null)
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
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
     * Mirrors the service's broadcasts on the controls, ignoring all of them while the service
     * plays another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaybackOfThisPlaylist())
                return;

            if ("com.mivorio.dev452380.app468571.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.STATE");
                intent.getIntExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new track's text and the pause button right away, with
                    // the position at 0.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Stopped clears the title unless it already shows no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing goes through refreshPlaybackUi so the duration and the progress
                    // updater are set up.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows play and blinks the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after any state change so the playing marker follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev452380.app468571.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev452380.app468571.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(progress);
                    setCurrentTime(formatTime(progress));
                }
            } else if ("com.mivorio.dev452380.app468571.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. Non-empty text is blanked while stopped with a title
                // other than no_track showing, as in the Stopped case.
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        text = "";
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            } else if (!"com.mivorio.dev452380.app468571.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev452380.app468571.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast puts its message in the title; TRACK_CHANGED takes no action.
                String text = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.ERROR_MESSAGE");
                if (text != null)
                    setTrackTitle(text);
            }
        }
    }

    /**
     * Background pass over the playlist that brings cache entries in line with the files on disk
     * and the service's playback, returning whether any entry changed. It reads the activity's
     * fields from the worker thread through the activity reference.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio63178 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            // Nothing is checked without a playlist or a bound cache service; the result is then
            // false.
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                boolean cacheReadable = NetworkState.isMediaAvailable();
                boolean connected = NetworkState.isConnected();
                AudioService service = this.activity.audioService;
                if (service != null) {
                    boolean isServicePlaylist = currentPlaylist.isSameAs(service.getPlaylist());
                    // Off this list, the comparison uses AudioItem.empty() instead of the
                    // service's item.
                    AudioItem currentItem = isServicePlaylist ? service.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A flagged entry whose file is gone or whose storage is
                                // unreadable loses the flag. A downloaded but unflagged entry is
                                // flagged when its file exists, else reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheReadable && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheReadable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // While connected, queued downloadable entries are queued again;
                                // PLAYING or STREAMING marks on any entry that is not the current
                                // track are reset to STOPPED.
                                if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry takes the service's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service leaves
                            // it as is.
                            if (isServicePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!service.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the file reconciliation runs; playback marks
                    // are left unchanged.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheReadable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheReadable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
