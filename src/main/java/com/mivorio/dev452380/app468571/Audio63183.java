/*
 * Runs one audio playlist screen. It builds the track list from resource arrays, or, when
 * Playlist.isExpandable says so, loads or expands it through Audio63183_PlaylistManager and takes
 * the result from a local broadcast. It then binds to AudioService for playback and to
 * AudioCacheService for downloads. onStart binds both services and registers three receivers, and
 * onStop saves an expandable playlist, cancels the cache sync task, unbinds and unregisters. When
 * the audio service connects, a matching service playlist is adopted so both sides share one
 * instance, and playback broadcasts are acted on only while the service holds that playlist.
 * Per-track context menu actions set ringtones through a settings-then-storage permission chain,
 * share a description, fetch track info into managed dialogs and drive the cache service, while
 * shuffle and repeat modes are read from shared preferences before the playlist's or service's
 * own.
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

public class Audio63183 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Context menu entries are told apart by group id and carry the track index as their item id;
     * this group opens track info, and onCreateTrackContextMenu uses groups 1 to 4 for ringtone,
     * notification sound, alarm sound and share.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Ids for the managed dialogs: onCreateDialog builds each once, and onPrepareDialog runs on
     * every showDialog call, which is where the track info fetch starts and where the result view
     * is filled.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Progress dialog shown while a fetch runs; cancelling it cancels trackInfoTask and clears the
     * pending item, and removeDialog discards it so the next request builds a new one.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    static private boolean initialized = true;
    /**
     * Static, so one helper serves every instance of this activity; isParentReachable asks it with
     * the "material" argument.
     */
    static private MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();

    /**
     * -1 until onCreate resolves it through AppNameResolver.resolve; the share actions pass it to
     * getAppName for the fallback text when a track yields no description.
     */
    int iconRes = -1;

    /**
     * Set by onToolbarSwatchReady when it receives a colour other than -1, and painted onto the
     * music controls background.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent; it is saved in
     * instance state, and several paths compare it with the no_track string to decide whether a
     * new title may overwrite it.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so after onStop it can still point
     * at the service while serviceBound is false; callers test it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache connection is made; several context menu actions call it directly when
     * set and fall back to starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * onStop unbinds the cache connection when either this flag or cacheBindRequested is set, then
     * clears both; onStart binds again on every start.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * The receivers are created and registered in onStart only while null, and unregistered and
     * nulled in onStop, so null means not registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created in the constructor, so it posts to the thread that built the activity; showTrackInfo
     * and the track info error paths use it to run dialog work there.
     */
    private final Handler handler;

    /**
     * The running cache reconciliation, replaced on each cache connection and cancelled and nulled
     * in onStop.
     */
    private CacheSyncTask cacheTask;

    /** Holds the track info box layout */
    private View trackInfoView;

    /** Set to manipulate the ScrollView of the track info box */
    int trackInfoScrollY;

    /** Text shown in the track info box */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /** Holds the item being retrieved for the ProgressDialog */
    AudioItem gettingTrackInfoItem;

    /** Task that retrieves track info */
    MetadataTask trackInfoTask;

    /** This is the last shoutcast URL that had an error retrieving info */
    volatile String lastBadUrl;

    /**
     * Result of Playlist.isExpandable for this activity's track type and file arrays, also
     * restored from instance state; when true the playlist comes from Audio63183_PlaylistManager,
     * is saved in onStop and is reloaded or expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is started once both the playlist and the service are available, in
     * setupTrackList or onServiceConnected; autoPlayTrack is tried before it.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private ImageButton pauseButton;
    /**
     * Ringtone request code 1, 2 or 3 and the track index, kept across the settings screen and the
     * permission dialogs; -1 in either means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private ImageButton playButton;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so each new message replaces the text of the last one instead
     * of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Defaults until applyThemeColors sets them; accentColor paints the main controls and the
     * active mode icons, mutedColor the inactive shuffle and repeat icons.
     */
    private int accentColor = 0xdfffffff;
    private int mutedColor = 0xdfffffff;
    /**
     * bindRequested stops onStart from binding twice while a connection is pending, and onStop
     * unbinds when either flag is set; playTrack also binds when the service is not yet bound.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * All four are true here; each one gates both the context menu entry and the matching branch
     * in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The refresh action item, kept only when refreshNeeded was true as the options menu was
     * built; startRefreshAnimation and stopRefreshAnimation expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    private boolean shareActionVisible = true;
    /**
     * Remembers a refresh animation requested before the options menu exists; onCreateOptionsMenu
     * replays it, and it is saved in instance state so a recreation keeps the request.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists in onCreate
     * and saved in instance state.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be shown; its OK button and cancel clear it,
     * and onPrepareDialog fills that dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The text views, seek bar and buttons are looked up lazily and cached; onStop nulls
     * trackTitleView and seekBar so they are found again after a restart.
     */
    private TextView currentTimeView;
    private Playlist playlist;
    private PendingLoader pendingTask;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Next visibility for the current time view; the blink runnable applies it and flips it, so
     * each tick shows or hides the time while playback is paused.
     */
    private boolean blinkVisible = false;
    private final TitleBlinker blinkTimer;
    /**
     * Reads the service position once and reposts itself after 1000 ms only while the service is
     * playing, so it ends by itself on pause and is started again from updatePlaybackUi.
     */
    private Runnable progressUpdater;
    private int lastRotation = -1;
    /**
     * Track index from the starting intent's AutoPlayTrack extra, read only on a fresh create; -1
     * means none, and it is reset once setupTrackList or onServiceConnected has used it.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Every later step tests audioService for null, so a binder whose serviceRef gives
            // null leaves the controls in their idle no_track state.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes the controls now that the service can be asked for position, duration and
            // state.
            updatePlaybackUi();
            // A playlist shared with a service that is already paused starts the blinking time, as
            // a Paused broadcast would.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciles playlists: a non-empty service playlist that isSameAs the local one
            // replaces it, so both sides share one instance and its current index; a missing or
            // empty service playlist receives the local one; a different non-empty playlist keeps
            // playing untouched.
            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                if (playingPlaylist != null && playingPlaylist.size() != 0) {
                    if (playlist.isSameAs(playingPlaylist)) {
                        playlist = playingPlaylist;
                        // The retry count and auto-resume are reset whenever a playlist is adopted
                        // or handed over here.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // An AutoPlayTrack index wins over pendingAutoPlay, and both are cleared; unlike
                // setupTrackList, this path starts the track without checking whether the service
                // is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The mode icons follow the saved preferences, which can differ from the adopted
            // service playlist's modes.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The cache file is switched and the per-activity file merged and deleted on every
            // connection, before the sync task is started to read the service's records.
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio63183_cache.dat");
            // A new task per connection, because an AsyncTask instance can be executed only once;
            // activity is assigned before execute as the task requires.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio63183.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Builds the handler and both runnables here because handler and blinkTimer are final and both
     * runnables reach back into this activity's fields.
     */
    public Audio63183() {
        handler = new Handler();
        progressUpdater = new Runnable() {
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int pos = audioService.getCurrentPosition();
                        // getCurrentPosition gives -1 when no position is known; the time text
                        // then shows 0:00.
                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            setCurrentTimeText(TimeFormatter.format(pos));
                        } else {
                            seekBar.setProgress(pos);
                            setCurrentTimeText("0:00");
                        }
                        // Reposting only while playing lets the loop end by itself on pause or
                        // stop.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                        return;
                    }
                }
            }
        };
        // Each tick flips the current time view between visible and invisible; stopBlinking stops
        // the timer and makes the view visible again.
        blinkTimer = new TitleBlinker(new Runnable() {
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Builds the share text for a track. Title "Intro", album "Live" and artist "Band" give "Intro
     * (Live, Band)"; title "Intro" alone gives "Intro"; with no title the URI alone is used. Web
     * links get a space and the URI appended, but only when a title exists. A non-empty text is
     * wrapped in the listening_to string; an empty text gives an empty result.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parts are joined with ", " in album, artist, year order: artist "Band" and year
                // "1999" give "Intro (Band, 1999)", and year alone gives "Intro (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) text += ", " + artist;
                        if (hasYear) text += ", " + year;
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (item.isRemote()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * First leg of the ringtone chain on newer systems: the pending code and track are stored
     * first, OK opens the system write-settings screen for this package with request code 50, and
     * onActivityResult carries the request on to requestStoragePermission; Cancel or back clears
     * the pending pair.
     */
    private void requestSettingsPermission(int code, int trackIndex) {
        pendingRequestCode = code;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI names this app, so the system screen shows this app's own
                    // write-settings toggle.
                    intent.setData(Uri.parse("package:com.mivorio.dev452380.app468571"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Starts an expansion of the resource track arrays in Audio63183_PlaylistManager with
     * SAVE_AFTER_EXPANDING set; the result comes back to PlaylistManagerReceiver as
     * PLAYLIST_EXPANDED or as an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev452380.app468571.Audio63183.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio63183_PlaylistManager.class);
        // The builder carries only name, type, modes and id here; the tracks reach the manager as
        // resource array ids in the extras.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio63183/playlist_13";
        playlistBuilder.type = Playlist.PlaylistType.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Playlist playlist = playlistBuilder.build();
        // The playlist goes through the manager's static setter, not through the intent, and is
        // set before startService.
        Audio63183_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63183_track_files);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63183_track_titles);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63183_track_descriptions);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63183_track_types);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME", "Audio63183_playlist.json");
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh animation runs until PLAYLIST_EXPANDED arrives or an ERROR broadcast reports
        // ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /**
     * Mode preferences live in this named file, apart from getPreferences, which holds this
     * activity's list position and player state.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.mivorio.dev452380.app468571.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saved preference first, then the local playlist, then the service, then OFF; since
     * loadSavedRepeatMode defaults to OFF whenever the preferences exist, the later fallbacks
     * apply only when getSharedPreferences gives null.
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
     * Same order as getRepeatMode with SEQUENTIAL as the last default: with no saved PLAYLIST_MODE
     * the default string gives SEQUENTIAL, not the playlist's own mode.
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

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences preferences = getPlayerPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null) {
            // Enum.valueOf throws IllegalArgumentException when the stored name is not a
            // RepeatMode constant; setRepeatMode writes name(), so values written by this class
            // parse.
            String modeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences preferences = getPlayerPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null) {
            // As for the repeat mode, a stored name that is not a ShuffleMode constant makes
            // valueOf throw.
            String modeString = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the first fully visible index stored by saveListPosition, or to 0 when none is
     * stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, as with an empty list or no row fully on screen, is stored as 0.
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == RecyclerView.NO_POSITION) firstPos = 0;
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPos);
                    // The player state and current index are stored beside the list index when a
                    // playlist exists; commit writes synchronously.
                    if (playlist != null) {
                        String playerState = playlist.playerState.name();
                        editor.putString("playerState", playerState);
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistPlaying() {
        // True when the service holds a playlist that isSameAs this one, whether or not audio is
        // actually playing; controls and broadcasts use it to leave playback of another playlist
        // alone.
        return ((audioService != null) && (playlist != null)) && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean can;
        // Below API 23 there is no runtime write-settings grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        } else {
            can = true;
        }
        return can;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        String name = "Audio";
        name = name.toLowerCase();
        return name + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws, and the
     * callers in this class pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * Asks the manager to load Audio63183_playlist.json with maxAge as MAX_AGE_MILLISECS; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
     * PlaylistManagerReceiver expand the resources instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev452380.app468571.Audio63183.PlaylistManager.action.LOAD", null, this,
                Audio63183_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME", "Audio63183_playlist.json");
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Storage leg of the ringtone chain, where code 1, 2 or 3 means ringtone, notification or
     * alarm. Without the permission, a rationale dialog or the system request runs with code as
     * request code and the pending pair stays set for onRequestPermissionsResult; with the
     * permission, setAsRingtone runs at once and the pair is cleared.
     */
    private void requestStoragePermission(int code, int trackIndex) {
        pendingRequestCode = code;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio63183.this,
                                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        code);
            }
            // Returns with the pending pair still set, because the permission result is handled
            // later.
            return;
        }
        switch (code) {
        case 1:
            setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * False for a null URL or for the URL remembered as failing, which makes onPrepareDialog show
     * the item without a fetch.
     */
    private boolean isNotLastBad(String url) {
        return (url != null)  &&  !url.equals(lastBadUrl);
    }

    // Checks that the cached file for an item exists on disk
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and telephony for the ringtone type only, each failure with its own long toast; on success
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem track = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }
                if (track != null) {
                    if (track.trackType.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony()  &&  (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String time) {
        // Looks the view up once and caches it; if the view is not found the text is simply not
        // set.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored before the view lookup, so the title survives in instance state
        // even when the view is absent.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void showToast(String message) {
        // Null or empty messages are dropped.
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

    private void applyThemeColors(int color) {
        // -1 means no colour was supplied: the toolbar theme's text colour becomes the accent, and
        // if the theme attribute does not resolve, accentColor keeps its previous value.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context themeColor = ThemeUtils.createThemedContext(this, themeResId);
                color = ThemeUtils.getTextColor(themeColor);
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        // The muted colour starts equal to the accent and becomes the theme's secondary text
        // colour for that accent when the toolbar theme resolves.
        mutedColor = accentColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context themeColor = ThemeUtils.createThemedContext(this, themeResId);
            mutedColor = ThemeUtils.getSecondaryTextColor(themeColor, accentColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start muted here; updateShuffleIcon and updateRepeatIcon recolour
        // them by mode.
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL resets the shuffle drawable and mutes it, SHUFFLE keeps the drawable and
        // takes the accent colour, and any other value is muted and returns early.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = mutedColor;
                break;
            case SHUFFLE:
                color = accentColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF shows the plain repeat drawable muted, ONE_TRACK the repeat-one drawable and
        // ALL_TRACKS the plain drawable, and the filter after the switch gives both active modes
        // the accent colour.
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = mutedColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIcons() {
        // Reads the modes through the getters, so saved preferences decide the icons.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * The local playlist is reshuffled when shuffle turns on. The service's playlist is reshuffled
     * too, but only when it does not carry the same tracks as the local one, so an instance shared
     * since onServiceConnected is not shuffled twice; a separate copy of the same playlist is then
     * taken over, so both keep one order. The mode is saved under PLAYLIST_MODE, which
     * getShuffleMode reads first. A null or empty message shows no toast, as for the options menu.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playingPlaylist;
        if (audioService != null) {
            playingPlaylist = audioService.getPlaylist();
        } else {
            playingPlaylist = null;
        }
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !playingPlaylist.hasSameOrder(playlist))) {
                playingPlaylist.shuffle();
                if (playlist != null && playlist.isSameAs(playingPlaylist)) {
                    playlist = playingPlaylist;
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playingPlaylist);
                    }
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Unlike setShuffleMode, the service receives the mode through its setRepeatMode instead of
     * through its playlist; then the local playlist, the icon and the REPEAT_MODE preference
     * follow, and a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports no
        // telephony, which hides and blocks the ringtone action.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null)  ||  (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void playTrack(int index) {
        // The index is set on the local playlist even when nothing can start; the track is read
        // from the adapter, and with no adapter, no item or no service the method stops there.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem track = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if ((track != null)  &&  (audioService != null)) {
            // The whole local playlist goes to the service before the PLAY intent, whose
            // TRACK_INDEX names the track: tapping row 4 sets index 4 locally and sends
            // TRACK_INDEX 4.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", index);
            startService(intent);
            // Forgetting the cached title view lets updatePlaybackUi replace the title, since it
            // overwrites only when the view is unset or the status is null or no_track.
            trackTitleView = null;
            // When not bound yet the same intent is used to bind, and onServiceConnected refreshes
            // the controls.
            if (serviceBound) {
                updatePlaybackUi();
            } else {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Stores the current local playlist as Audio63183_playlist.json, handing it over through the
     * manager's static setter before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev452380.app468571.Audio63183.PlaylistManager.action.SAVE", null, this,
                Audio63183_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME", "Audio63183_playlist.json");
        Audio63183_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the new playlist to the service, keeping the track that is currently playing selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                // If the service already holds a playlist equal to the local one, the index step
                // is skipped; otherwise only a service playlist that isSameAs the new one is
                // replaced, and any other keeps playing.
                if (!playingPlaylist.isEqualTo(playlist)) {
                    if (!playingPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The stored index is trusted only when its item matches the service's current
                    // item; otherwise that item is searched in the new playlist by item, then by
                    // URI. Example: index 2 holds X while Y plays, and Y sits at 5 in the new
                    // list, so the new playlist's index becomes 5.
                    int playingIndex = playingPlaylist.getCurrentIndex();
                    if (playingIndex == -1 || !AudioItem.areSame(playingPlaylist.getItem(playingIndex),
                            audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            playingIndex = newPlaylist.indexOf(playingItem);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // The service's playback state is copied so the new playlist reports the same
                // state as the old one.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist,
     * restores the scroll position, then tries auto-play.
     */
    private void setupTrackList() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    (R.layout.audio_list_row_audio63183)));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Without a service, auto-play waits for onServiceConnected, which checks autoPlayTrack
        // and pendingAutoPlay again.
        if ((playlist != null)  &&  (audioService != null)) {
            // Auto-play starts only when the service is stopped, or paused on another playlist, so
            // a running track or this playlist's paused track is not replaced; autoPlayTrack is
            // consumed either way.
            if (autoPlayTrack  >=  0) {
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrack(0);
                }
            } else {
                // Nothing was requested, so pendingAutoPlay is left as it is.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back or
     * a touch outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Ends the pending track info request, as showTrackInfo does, for the callback classes.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /**
     * A new track info dialog opens at the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Works in two halves: the pending task and item are cleared at once on the calling thread,
     * and the dialog work is posted through the handler, where the progress dialog is removed, the
     * fields read by onPrepareDialog are set and DIALOG_TRACK_INFO is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast;
                    // No metadata, or the shared empty instance, shows only the item's title with
                    // no stream section.
                    if (metadata == null  ||  metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // A song title goes under a blank line: title "Radio One" and song
                            // "Tune" give "Radio One", an empty line, then "Tune".
                            trackInfoTitle = (item.title + nl)
                                    + (nl + metadata.getSongTitle());
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero streamStatus reads as online; listener counts, peak, maximum
                        // and bitrate follow on separate lines.
                        shoutcast = ((getString((metadata.streamStatus != 0) ? R.string.metadata_status_online :
                                                                         R.string.metadata_status_offline)
                                + nl + getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners))
                                + nl + getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                                + nl + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + nl + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so sections from an earlier track do not
                    // reappear; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastBad(item.uri);
                }
            });
        }
    }

    private void startRefreshAnimation() {
        // The flag is set first and cleared only when the menu item exists, so a request made
        // before the menu is built is replayed by onCreateOptionsMenu.
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Needs a known current time view; visibility is restored so a blink cut off midway does
        // not leave the time hidden.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call; controls are live only while the service
        // holds this playlist, otherwise everything resets to the no_track state.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null)  &&  isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // Before a track is loaded only the progress is cleared; maximum, times and title
                // wait for a later call.
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached or the status is null or no_track, so an error text or a Preparing
                    // title stays.
                    if ((trackTitleView == null)  ||
                            (statusText == null)  ||
                            statusText.equals(getString(R.string.no_track))) {
                        String nowPlaying = audioService.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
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
                    // Starts the progress loop, which reposts itself while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is in the service;
                        // progress set by progressUpdater or broadcasts is not fed back.
                        if (fromUser  &&  (audioService != null)) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
                });
                // Play or pause visibility follows isPlaying.
                updatePlayPauseButtons(audioService.isPlaying());
            } else if (seekBar != null) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                String status = getString(R.string.no_track);
                setTrackTitle(status);
                stopBlinking();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean active) {
        // Pause shows only when the caller says active and the service holds this playlist;
        // afterwards one of the two buttons is visible, provided both are found.
        active = active  &&  isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio63183_activity_title);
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
        // Possible parent activities come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write-settings screen opened by requestSettingsPermission;
        // the result code is not consulted, canWriteSettings is checked again, and on success the
        // storage leg runs with the pending pair, otherwise the pair is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1)  &&  (pendingTrackIndex != -1)) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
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
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands the local playlist to the service and asks for the local current index, or 0
        // with no playlist; nothing happens before the service is known.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int ptIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", ptIndex);
                intent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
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
            // Previous and next go to the service when it holds this playlist; otherwise they only
            // move the local selection and redraw the list, without starting playback.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle icon toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
            // state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (repeatMode) {
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // Item ids carry the track index set by onCreateTrackContextMenu; -1 goes to the
        // superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        switch (item.getGroupId()) {
        case 1:
            // Ringtone, notification and alarm use codes 1 to 3 through both permission legs: with
            // write-settings access already granted the storage leg runs directly, otherwise the
            // settings screen comes first; the item counts as handled even when its flag is off.
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(1, trackIndex);
                } else {
                    requestSettingsPermission(1, trackIndex);
                }
            }
            handled = true;
            break;
        case 2:
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(2, trackIndex);
                } else {
                    requestSettingsPermission(2, trackIndex);
                }
            }
            handled = true;
            break;
        case 3:
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(3, trackIndex);
                } else {
                    requestSettingsPermission(3, trackIndex);
                }
            }
            handled = true;
            break;
        case MENU_GROUP_TRACK_INFO:
            if (playlist != null) {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null) {
                    // The item must be set before showDialog, because onPrepareDialog reads
                    // gettingTrackInfoItem to start the fetch.
                    gettingTrackInfoItem = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            handled = true;
            break;
        case 4:
            if (shareMenuEnabled) {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // An empty description, from a track with neither title nor URI, falls
                        // back to listening_to with the app name.
                        String title = describeTrack(track);
                        if (title.length() == 0) {
                            String app = AppNameResolver.getAppName(this, iconRes);
                            title = getString(R.string.listening_to, app);
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, title);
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
            handled = true;
            break;
        // Download, then play. The play request is wrapped in a PendingIntent that the cache
        // service receives along with the download. Fresh RequestCodes request codes keep this
        // PendingIntent and the playlist load PendingIntent distinct from earlier ones, since with
        // flags 0 an existing matching PendingIntent is reused.
        case 11:
            if (playlist != null) {
                AudioItem track = playlist.getItem(trackIndex);
                // Only downloadable tracks that are not live streams are downloaded.
                if ((track != null)
                      &&  track.isDownloadable()
                      &&  !track.trackType.isLiveStream()) {
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String trackTitle = track.title;

                    Intent playIntent = new Intent("com.mivorio.dev452380.app468571.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio63183_PlaylistManager.getPrefix());
                    if ((trackTitle != null)  &&  !trackTitle.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev452380.app468571.extra.TITLE", trackTitle);
                    }
                    Intent loadIntent = Audio63183_PlaylistManager.createLoadIntent(this, "Audio63183_playlist.json");
                    PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                    playIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                    PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (pendingPlayIntent != null) {
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY true and the pending play intent starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri, false, true, pendingPlayIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev452380.app468571.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            handled = true;
            break;
        case 12:
            if (playlist != null) {
                AudioItem track = playlist.getItem(trackIndex);
                if ((track != null)
                      &&  track.isDownloadable()
                      &&  !track.trackType.isLiveStream()) {
                    // Queues a download with no play request, through the bound service or a
                    // DOWNLOAD intent with AUTOPLAY false.
                    if (audioCacheService != null) {
                        audioCacheService.queueDownload(track.uri);
                    } else {
                        intent = new Intent("com.mivorio.dev452380.app468571.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI", track.uri);
                        intent.putExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            handled = true;
            break;
        case 13:
            if (playlist != null) {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (audioCacheService != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
            }
            handled = true;
            break;
        case 14:
        // Both groups play the chosen track.
        case 15:
            playTrack(trackIndex);
            handled = true;
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case 16:
            if ((audioService != null)  &&  (playlist != null)) {
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                // Pause and stop act only on the current track of the playlist the service holds.
                if (playlistIsPlaying  &&  playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            handled = true;
            break;
        case 17:
            if ((audioService != null)  &&  (playlist != null)) {
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (playlistIsPlaying  &&  playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            handled = true;
            break;
        case 18:
            if ((audioService != null)  &&  (playlist != null)) {
                boolean updateAdapter = false;
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                // Restart rewinds the playing track to 0 and resets its stored value in the cache
                // service; for any other track only the stored value is reset, which needs the
                // bound cache service.
                if (playlistIsPlaying  &&  playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        String itemId = playlist.getUri(trackIndex);
                        audioCacheService.setItemValue(itemId, 0);
                    }
                    updateAdapter = true;
                } else if (audioCacheService != null) {
                    String itemId = playlist.getUri(trackIndex);
                    audioCacheService.setItemValue(itemId, 0);
                    updateAdapter = true;
                }
                if (updateAdapter) {
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            handled = true;
            break;
        case 19:
            if (playlist != null) {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null) {
                    // Deletes the cached copy through the bound service or a DELETE intent.
                    if (audioCacheService != null) {
                        audioCacheService.deleteItem(track.uri);
                    } else {
                        intent = new Intent("com.mivorio.dev452380.app468571.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI", track.uri);
                        startService(intent);
                    }
                }
            }
            handled = true;
            break;
        }
        if (handled) {
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The controls, click listeners and list are set up before saved state and the playlist
        // are restored, because setupTrackList needs trackList and layoutManager.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        int titleResId = R.string.Audio63183_activity_title;
        setToolbarTitle(titleResId);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id of its own root view.
            viewStub.setInflatedId(View.NO_ID);
            View audioControls = viewStub.inflate();
            if (audioControls == null) {
                viewStub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (iconRes == -1) {
            iconRes = AppNameResolver.resolve(this);
        }

        boolean needTrackInfo = false;
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState.
            boolean showingTracInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTracInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            AudioItem gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfoItem = gettingTrackInfo;
            // A track info request in progress at recreation makes the playlist load below use a
            // max age of 0.
            needTrackInfo = gettingTrackInfo != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            String savedTitle = savedInstanceState.getString("StatusText");
            statusText = savedTitle;
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            boolean isExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            playlistExpandable = isExpandable;
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // The AutoPlayTrack extra is read only on a fresh start, so a rotation does not start
            // the track again.
            if (savedInstanceState == null) {
                int startIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
                autoPlayTrack = startIndex;
            }
            startIntent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // With the manager idle, an expandable playlist is loaded from its file with a one-day
        // limit (24 × 60 × 60 × 1000 = 86,400,000 ms), or 0 while track info is pending; any other
        // playlist is built from the resource arrays at once and shown.
        if (!Audio63183_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean isExpandable = Playlist.isExpandable(this, R.array.Audio63183_track_types, R.array.Audio63183_track_files);
            playlistExpandable = isExpandable;
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = 24 * 60 * 60 * 1000L;
                if (showingTrackInfo || needTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio63183/playlist_13";
                builder = builder.fromResources(
                        this,
                        R.array.Audio63183_track_files,
                        R.array.Audio63183_track_titles,
                        R.array.Audio63183_track_descriptions,
                        R.array.Audio63183_track_types);
                builder.type = Playlist.PlaylistType.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                setupTrackList();
            }
        } else {
            // While the manager is busy the playlist is left to PlaylistManagerReceiver; on a
            // fresh start only the flags are set, and an expansion in progress shows the refresh
            // animation.
            if (savedInstanceState == null) {
                boolean isExpandable = Playlist.isExpandable(this, R.array.Audio63183_track_types, R.array.Audio63183_track_files);
                playlistExpandable = isExpandable;
                refreshNeeded = playlistExpandable;
            }
            if (Audio63183_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyThemeColors take colours from the toolbar theme until onToolbarSwatchReady
        // supplies a text colour.
        applyThemeColors(-1);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and cached until removeDialog; onPrepareDialog
        // runs before each show.
        Dialog dialog;
        switch (id) {
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            String message = getString(R.string.getting_track_info);
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(true);
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog cancels the running fetch and clears the
                    // pending item.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            };
            progressDialog.setOnCancelListener(cancelListener);
            return dialog;
        case DIALOG_TRACK_INFO:
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            };
            DialogInterface.OnCancelListener cancelListener2 = new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            };
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            int titleResId = R.string.track_info_dialog_title;
            alert.setTitle(titleResId)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, clickListener)
                    .setOnCancelListener(cancelListener2);
            dialog = alert.create();
            return dialog;
        default:
            dialog = super.onCreateDialog(id);
            return dialog;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is shown as an action with its icon while shareActionVisible is set,
        // otherwise removed.
        if (shareActionVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when refreshNeeded; a pending animation request is replayed
        // now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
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
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // Cancels the pending info fetch, stops the blink timer and drops the service reference
        // before the superclass finishes.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
        // Shows the no_current_track toast without consulting the playlist.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.share:
            Intent intent;
            String nowPlaying = "";
            // Sharing prefers the service's now-playing text when a track is loaded, even from
            // another playlist, and adds the URI of a remote item; otherwise the local current
            // track is described, and the app name is the last fallback.
            if ((audioService != null)  &&  audioService.isTrackLoaded()) {
                String text = audioService.getNowPlayingText();
                if ((text != null)  &&  (text.length() > 0)
                        &&  !text.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, text);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null)  &&  currentItem.isRemote()) {
                    if (nowPlaying.length() > 0) nowPlaying += " ";
                    nowPlaying += currentItem.uri;
                }
            } else if (playlist != null  &&  playlist.getCurrentIndex() != -1) {
                AudioItem track = playlist.getCurrentItem();
                nowPlaying = describeTrack(track);
            }
            if (nowPlaying.length() == 0) {
                String app = AppNameResolver.getAppName(this, iconRes);
                nowPlaying = getString(R.string.listening_to, app);
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            handled = true;
            break;
        case R.id.refresh:
            // The list position is saved before expansion so setupTrackList can scroll back to it
            // when the new playlist arrives.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        // The shuffle items leave handled false, so the superclass also receives them.
        case R.id.shuffle_mode_on:
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            break;
        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            break;
        // Repeat choices need a local playlist; without one they fall through to the superclass.
        case R.id.repeat_mode_all:
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent2);
            }
            handled = true;
            break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and current track whenever the screen leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_GETTING_TRACK_INFO:
            final AudioItem item = gettingTrackInfoItem;
            // Live streams get stream metadata by URL; other items get their tags, from an asset
            // file descriptor for assets or by URI otherwise.
            if (item != null) {
                boolean isStream = item.trackType.isLiveStream();
                if (isStream) {
                    String url = item.uri;
                    if (isNotLastBad(url)) {
                        gettingTrackInfoItem = item;
                        // A failed URL is remembered by the callback so the next request skips
                        // the fetch, and it is saved across recreation.
                        MetadataFetchTask.LoadCallback listener = new Audio63183TrackLoadCallback(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    // For files and assets the tags are shown with the item's own title and
                    // description.
                    TrackInfoCallback audioInfoListener = new Audio63183TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(audioInfoListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String tUri = item.uri;
                            String tFolder = (playlist != null) ? playlist.folder : null;
                            String assetName = tUri;
                            // A playlist folder prefixes the asset name: folder "tracks" and URI
                            // "a.mp3" open "tracks/a.mp3", while a null or empty folder opens
                            // "a.mp3".
                            if ((tFolder != null)  &&  !"".equals(tFolder)) {
                                assetName = tFolder + "/" + tUri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio63183TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(audioInfoListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to fetch, the failure runnable is posted instead.
                if (handler != null) {
                    handler.post(new Audio63183TrackInfoFailedRunnable(this));
                }
                return;
            }
            return;
        case DIALOG_TRACK_INFO:
            // The result view is filled only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo) {
                if (trackInfoView == null) {
                    return;
                }
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = trackInfoTitle;
                    // A null or empty title shows track_has_no_title.
                    title = (title != null && title.length() > 0) ?
                            title :
                            getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section shows its heading, divider and text only when its value is
                // non-empty; otherwise all three are hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out,
                            // since before layout there is no content height to scroll through;
                            // only the description section restores the offset.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
                return;
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item matching the saved shuffle mode.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int modeItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(modeItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat defaults to the OFF item, and ONE_TRACK and ALL_TRACKS pick their own.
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
                MenuItem modeItem = subMenu.findItem(modeItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from requestStoragePermission. An empty grantResults array counts as
        // denied. The pending state is cleared in every case.
        switch (requestCode) {
        case 1:
            if ((grantResults.length > 0)  &&  (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if ((grantResults.length > 0)  &&  (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if ((grantResults.length > 0)  &&  (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: EXPANDED status expands again, SAVED
        // reloads with a one-day limit, and other states do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio63183_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000L;
                loadPlaylist(maxAge);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a pending item is stored; onCreate treats its presence as a fetch to redo.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset key is written and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound once per start, guarded by both flags; onServiceConnected
        // then fills audioService.
        if (!serviceBound  &&  !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev452380.app468571.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, and onStop unbinds it.
        cacheBindRequested = true;
        bindService(new Intent("com.mivorio.dev452380.app468571.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // The receivers are registered with LocalBroadcastManager, so only broadcasts sent through
        // it inside this app arrive.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app468571.Audio63183.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev452380.app468571.Audio63183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev452380.app468571.Audio63183.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev452380.app468571.Audio63183.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev452380.app468571.Audio63183.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the current state now; before the service connects, the idle state appears until
        // onServiceConnected refreshes it.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable  &&  !Audio63183_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling lets the sync loop stop at its next isCancelled check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding depends on either flag, so a bind still pending from onStart or playTrack is
        // undone too.
        if (serviceBound  ||  bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound  ||  cacheBindRequested) {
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
        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // -1 means no toolbar colour; the text colour is passed on even then, where -1 again means
        // use the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onItemClick(final int trackIndex) {
        // Negative indices from the adapter are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // No entries are added for a missing playlist or an invalid index.
        if ((playlist == null)  ||  !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem track = playlist.getItem(trackIndex);
        if (track != null) {
            String title = track.title;
            menu.setHeaderTitle(title);
            // Track info is offered only when the item exists; otherwise the header uses the
            // generic menu title.
            menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, matching the check in setAsRingtone.
        if (ringtoneMenuEnabled && hasTelephony()) {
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

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every action is ignored unless the service holds this screen's playlist.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev452380.app468571.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.STATE");
                intent.getIntExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the STATE extra is null or not a PlaybackState constant
                // name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                // Paused keeps the position and blinks the time; Playing refreshes everything,
                // which restarts the progress loop; Preparing shows the service's title and a
                // zeroed time; Stopped resets the seek bar and blanks the title unless it already
                // reads no_track.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Preparing:
                    if (audioService != null) {
                        String nowPlaying = audioService.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if ((statusText != null)  &&  !statusText.equals(getString(R.string.no_track))) {
                        String nowPlaying = "";
                        setTrackTitle(nowPlaying);
                    }
                    break;
                default:
                    break;
                }
                // After any state change the list is redrawn so the rows show the new state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev452380.app468571.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The SEEK_POSITION extra, 0 when absent, moves the seek bar and the time
                    // text.
                    int time = intent.getIntExtra("com.mivorio.dev452380.app468571.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setCurrentTimeText(TimeFormatter.format(time));
                }
            } else if ("com.mivorio.dev452380.app468571.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped, a non-empty text blanks the title
                // instead unless it already reads no_track: stopped with title "Song A" and
                // incoming "Song B" gives an empty title.
                if ((nowPlaying == null)  ||  (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            &&  (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null)  &&  !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev452380.app468571.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev452380.app468571.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; without one the title stays.
                String errorText = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev452380.app468571.Audio63183.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the old local one; a service with no playlist counts as playing this one.
                boolean playlistIsPlaying = (audioService != null)  &&
                        ((audioService.getPlaylist() == null)  ||  audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio63183_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The loaded playlist takes the saved modes in place of its own.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs first; the later setPlaylist hands the playlist
                    // over even where sync returned early, as long as playlistIsPlaying was true.
                    syncServicePlaylist(playlist);
                    setupTrackList();
                    updateModeIcons();
                    // The loaded playlist is written back at once with the current modes.
                    savePlaylist();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null
                            &&  isPlaylistPlaying()
                            &&  (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev452380.app468571.Audio63183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev452380.app468571.Audio63183.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED without the save and the controls refresh; the
                // refresh animation stops whether or not a playlist came back.
                boolean playlistIsPlaying = (audioService != null)  &&
                        ((audioService.getPlaylist() == null)  ||  audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio63183_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupTrackList();
                    updateModeIcons();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev452380.app468571.Audio63183.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev452380.app468571.Audio63183.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusStringValue = intent.getStringExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.STATUS");
                    if (statusStringValue != null) {
                        // Only ERROR_EXPANDING has an effect, stopping the refresh animation;
                        // valueOf throws on a status name that is not a PlaylistStatus constant.
                        PlaylistStatus statusValue = PlaylistStatus.valueOf(statusStringValue);
                        switch (statusValue) {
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
            } else if ("com.mivorio.dev452380.app468571.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk, the network state and the
     * current playback, and returns true when any record changed. activity must be set before
     * execute, because doInBackground reads its playlist and services off the main thread, once,
     * into locals.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        /**
         * Set by cacheConnection before execute.
         */
        Audio63183 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean itemsChanged = false;
            // Playlist and service are read once into locals, so a change on the main thread
            // during the run does not switch them mid-loop; audioCacheService is read through
            // activity at each use.
            Playlist localPlaylist = activity.playlist;
            AudioService localAudioService = activity.audioService;

            if ((localPlaylist != null)  &&  (activity.audioCacheService != null)) {
                // networkAvailable decides whether a cached file still counts, downloadAllowed
                // whether queued downloads are pushed again.
                boolean networkAvailable = NetworkState.isMediaAvailable();
                boolean downloadAllowed = NetworkState.isConnected();

                if (localAudioService != null) {
                    boolean playlistIsPlaying = localPlaylist.isSameAs(localAudioService.getPlaylist());
                    // When another playlist is in the service, AudioItem.empty() takes the place
                    // of the service's current item in the comparison below.
                    AudioItem playingTrack = playlistIsPlaying ? localAudioService.getCurrentItem()
                            : AudioItem.empty();
                    int trackCount = localPlaylist.size();
                    for (int trackIndex = 0;
                         trackIndex < trackCount;
                         trackIndex++) {
                        // Each pass checks isCancelled, so the cancel in onStop ends the loop at
                        // the next track.
                        if (isCancelled()) break;

                        AudioItem track = localPlaylist.getItem(trackIndex);
                        if (track != null) {
                            String itemUri = track.uri;
                            boolean trackIsPlaying = track.isSameTrack(playingTrack);
                            if (activity.audioCacheService.containsItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                // A cached record loses its flag when the file is gone or media is
                                // unavailable; a DOWNLOADED record without the flag gets it when
                                // the file is present and otherwise falls back to NONE, both
                                // counting as a change. Example: DOWNLOADED, unflagged, file
                                // present and media available sets the flag and makes the result
                                // true.
                                if (cacheItem.cached) {
                                    if (!(networkAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (networkAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED records are queued again only while connected and only
                                // for downloadable, non-live tracks; this does not count as a
                                // change.
                                if ((downloadAllowed)  &&  (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (track.isDownloadable()
                                            &&  !track.trackType.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(track.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING)
                                        ||  (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!playlistIsPlaying || !trackIsPlaying) {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        itemsChanged = true;
                                    }
                                }
                            }

                            // The playing track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if (playlistIsPlaying && trackIsPlaying) {
                                CacheItem.CacheState newState = null;
                                if (localAudioService.isPlaying()) {
                                    if (localAudioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (localAudioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                if (newState != null) {
                                    activity.audioCacheService.setItemStatus(itemUri, newState);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached-flag checks run.
                    int trackCount = localPlaylist.size();
                    for (int trackIndex = 0;
                         trackIndex < trackCount;
                         trackIndex++) {
                        if (isCancelled()) break;

                        AudioItem track = localPlaylist.getItem(trackIndex);
                        if (track != null) {
                            String itemUri = track.uri;
                            if (activity.audioCacheService.containsItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.cached) {
                                    if (!(networkAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (networkAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return itemsChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            if (isCancelled()) return;
            // The list is redrawn only when some record changed and the list exists.
            if (changed  &&  (activity.trackList != null)) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
