/*
 * Shows an audio playlist, drives a bound playback service and a bound cache service, and mirrors
 * playback in a control bar with seek, transport, shuffle and repeat controls. The list is either
 * built directly from resource arrays or, when expandable, loaded or expanded by a playlist
 * manager service whose broadcasts replace the playlist field and hand it to the playback service.
 * Shuffle and repeat choices persist in shared preferences and win over a playlist's own values.
 * onStart binds both services and registers three local receivers, and onStop saves the playlist
 * and undoes both. Context menu rows set system sounds after permission steps, share, show track
 * info and manage downloads.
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
 * As View.OnClickListener it handles the control bar buttons wired in onCreate. As the adapter's
 * item click and track menu listener it is passed to the PlaylistAdapter constructor in
 * refreshPlaylistAdapter, so row taps reach onItemClick and long presses build menus through
 * onCreateTrackContextMenu.
 */
public class Audio63186 extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean initialized = true;
    /**
     * One helper shared by every instance; isParentReachable asks it with the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Set only by onToolbarSwatchReady when the swatch is not -1, and then painted as the
     * background of the music_controls layout.
     */
    private int toolbarSwatchColor;
    /**
     * Mirrors the last text given to setTrackTitle, even when the title view is missing. Code
     * compares it with the no_track string to decide whether a new now-playing text may replace
     * what is shown, and it is saved under "StatusText" so a recreated activity can put the title
     * back.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so after onStop
     * unbinds it may still refer to the last bound service; each use tests it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound turns true only when the connection callback runs, while cacheBindRequested is
     * set as soon as bindService is called, so onStop unbinds a request that has not connected yet
     * as well as an established connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started afresh on every cache connection and cancelled in onStop; a cancelled task skips its
     * list refresh in onPostExecute.
     */
    private Audio63186.CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for dialog 2 and kept so onPrepareDialog can fill its rows and
     * onSaveInstanceState can read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the track info ScrollView: captured in onSaveInstanceState, restored in
     * onCreate, reset to 0 by showTrackInfo and applied by a post in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are the text of dialog 2: showTrackInfo fills them,
     * onPrepareDialog hides any row whose string is null or empty, and all six round-trip through
     * the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched behind progress dialog 3. The track info menu action
     * sets it; it is cleared when the result arrives, when the fetch fails and when the dialog is
     * cancelled, and it is saved as "GettingTrackInfo".
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it with interruption.
     */
    MetadataTask infoTask;
    /**
     * Compared by hasNewBadUrl against a stream uri before a metadata fetch starts.
     */
    volatile String lastBadUrl;
    /**
     * True when Playlist.isExpandable reports so for the track type and file arrays; it gates
     * saving in onStop and reloading in onRestart, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction is called before the refresh menu item exists;
     * onCreateOptionsMenu then expands the item once it finds it. Saved under
     * "StartProgressWhenActionReady".
     */
    private boolean progressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; onCreate sets it
     * from playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. Both dialog buttons clear it, and
     * onPrepareDialog fills the rows only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PendingLoader cacheLoader;
    /**
     * The seek bar and the text and button views below are looked up on first use and reused;
     * onStop drops seekBar and trackTitleView so that they are looked up again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet. onCreate replaces it with AppNameResolver.resolve, and both share
     * actions pass it to AppNameResolver.getAppName.
     */
    int themeColor = -1;
    /**
     * -1 in both fields means no ringtone request is waiting. While the user answers a permission
     * prompt, pendingKind holds the menu kind 1 to 3, which also serves as the permission request
     * code, and pendingTrackIndex holds the row position.
     */
    private int pendingKind = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Replaced by applyThemeColors when a toolbar theme is found or a swatch colour is given;
     * otherwise these initial values are what the controls are tinted with.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBinding marks a bindService call whose callback has not run yet, and serviceBound
     * marks a live connection. onStop unbinds when either is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context menu entries offered and the matching handlers in
     * onContextItemSelected. shareInActionBar decides whether the share action is pinned to the
     * action bar or removed.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * Visibility the blinker applies on its next tick: true shows the time label and false hides
     * it.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created on the thread that builds the activity, the main thread, so track info results
     * posted here touch views on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation read from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" start extra, read only on a fresh start. Whichever of
     * refreshPlaylistAdapter and onServiceConnected first acts on it consumes it and resets it to
     * -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the playback service and reconciles this activity's list with the one the service
     * holds. The controls are refreshed first, then a playlist is adopted or handed over, then any
     * pending autoplay starts, and finally the shuffle and repeat indicators are repainted.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // Reattaching while this list is paused starts the blinking time label, as a Paused
            // broadcast does.
            if(audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinker != null) {
                blinker.start();
            }

            if(playlist != null && audioService != null) {
                Playlist boundPlaylist = audioService.getPlaylist();
                if(boundPlaylist != null && boundPlaylist.size() != 0) {
                    // When the service already plays an equivalent list, this activity adopts the
                    // service's instance. Later index and shuffle changes made through either
                    // reference then act on the same object, and the adapter is pointed at it.
                    if(playlist.isSameAs(boundPlaylist)) {
                        playlist = boundPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(boundPlaylist);
                        }
                    }
                } else {
                    // An absent or empty service list is replaced by this activity's list, so the
                    // service has something to play before any user action.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // A start-intent track takes precedence over refreshPending, and each is reset
                // after one use so a later reconnect does not restart playback.
                if(autoPlayTrack >= 0) {
                    Audio63186.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if(refreshPending) {
                    Audio63186.this.playTrack(0);
                    refreshPending = false;
                }
            }

            // The indicators are repainted after the list swap because getPlaybackOrder and
            // getRepeatMode fall back to the list and the service when no saved value is
            // available.
            Audio63186.this.updateShuffleIndicator(Audio63186.this.getPlaybackOrder());
            Audio63186.this.updateRepeatIndicator(Audio63186.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Receives the cache service and starts a CacheSyncTask that reconciles cache entries with
     * this playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // The cache file is switched first and the per-activity file merged second, and only
            // after both calls is the sync task started.
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio63186_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // owner must be set before execute, because doInBackground reads the playlist and both
            // services through it.
            cacheSyncTask.owner = Audio63186.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheLoader is dropped together with the connection.
            cacheLoader = null;
        }
    };
    /**
     * Each tick swaps the current-time view between VISIBLE and INVISIBLE. INVISIBLE keeps
     * the view's layout space, so the controls do not shift while it blinks.
     */
    private TitleBlinker blinker = new TitleBlinker(new Runnable() {
        @Override
        public final void run() {
            if(timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkVisible?View.VISIBLE:View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Repaints the bar and the elapsed time, then reposts itself every 1000 ms while the service
     * reports playing, so the loop ends by itself at pause or stop. updatePlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 is shown as "0:00"; ProgressBar clamps the negative
                    // progress to its minimum, so the bar sits at the start.
                    if(position != -1) {
                        seekBar.setProgress(position);
                        Audio63186.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        Audio63186.this.setCurrentTime("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }

            }
        }
    };

    /**
     * Builds the share text. Example: title Song, artist Band, album Live gives "Song (Band,
     * Live)". A shareable uri is appended after a space. Without a title only the uri is used, and
     * the result is wrapped in the listening_to string; with neither, the result is empty.
     */
    private String describeItem(AudioItem item) {
        String trackDescription = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artistName = item.artist;
                String albumName = item.album;
                String yearName = item.year;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasYear = yearName != null && yearName.length() > 0;
                // A bare title with no artist, album or year gets no parentheses; for example,
                // title Song with only the year 1999 gives "Song (1999)".
                if(hasArtist || hasAlbum || hasYear) {
                    String info = title + " (";
                    if(hasArtist) {
                        info = info + artistName;
                        if(hasAlbum) {
                            info = info + ", " + albumName;
                        }

                        if(hasYear) {
                            info = info + ", " + yearName;
                        }
                    } else if(hasAlbum) {
                        info = info + albumName;
                        if(hasYear) {
                            info = info + ", " + yearName;
                        }
                    } else if(hasYear) {
                        info = info + yearName;
                    }

                    title = info + ")";
                }

                // A remote item appends its uri so the shared text points at the source; a local
                // item adds nothing here.
                if(item.isRemote()) {
                    if(title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                trackDescription = title;
            } else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }

        // An empty result is returned unwrapped, which lets both share actions detect it and fall
        // back to the app name.
        return trackDescription.length() > 0 ? this.getString(R.string.listening_to, new Object[]{trackDescription}) : "";
    }

    /**
     * kind is the menu code: 1 sets a ringtone, 2 a notification sound, 3 an alarm sound. It maps
     * to the RingtoneManager types TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. The pending
     * fields are kept until a permission answer arrives and are reset to -1 on every other outcome.
     */
    private void setRingtoneWithPermission(int kind, int trackIndex) {
        this.pendingKind = kind;
        this.pendingTrackIndex = trackIndex;
        // Writing the sound needs external storage, so without the grant the request goes through
        // the system dialog first.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            final Audio63186 self = this;
            // When the user declined before, an explanation dialog comes first, and only its OK
            // button leads to the system request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 and -1 are DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE; any
                        // other value also clears the pending request.
                        switch(which) {
                        case -2:
                            self.pendingKind = -1;
                            self.pendingTrackIndex = -1;
                            return;
                        case -1:
                            // The request code is the pending menu kind 1 to 3, which
                            // onRequestPermissionsResult maps back to a RingtoneManager type.
                            ActivityCompat.requestPermissions(self, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingKind);
                            break;
                        default:
                            pendingKind = -1;
                            pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingKind = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, kind);
            }
        } else {
            // With the grant already held, the kind is turned into a RingtoneManager type at once;
            // a kind outside 1 to 3 sets nothing but still clears the pending fields.
            switch(kind) {
            case 1:
                this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            this.pendingKind = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the playlist manager to load Audio63186_playlist.json, passing the allowed age of the
     * saved file in milliseconds: onCreate passes one day (86400000) or 0, and onRestart one day.
     * The receiver registered in onStart handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
     * broadcasts.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev452380.app468571.Audio63186.PlaylistManager.action.LOAD", null, this, Audio63186_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME", "Audio63186_playlist.json");
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Ends a metadata fetch. The task and pending item are cleared at once, then on the handler's
     * thread progress dialog 3 is removed, the trackInfo fields are filled and dialog 2 is shown.
     * metadata may be null or the TrackMetadata.empty() instance, compared by reference; in both
     * cases only the item's own title and description are shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.infoTask = null;
        this.pendingTrackItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio63186.this.removeDialog(3);
                    String shoutcastText = "";
                    if(metadata != null && metadata != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if(metadata.getSongTitle().length() > 0) {
                            // A stream song title goes two line breaks below the item title; for
                            // example "Radio" and "Tune" give "Radio", a blank line, then "Tune".
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline depending on whether streamStatus is
                        // non-zero, then current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, each formatted through its string resource.
                        shoutcastText = getString(metadata.streamStatus != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + newLine + getString(R.string.metadata_current_listeners, new Object[]{metadata.currentListeners, metadata.uniqueListeners}) + newLine + getString(R.string.metadata_peak_listeners, new Object[]{metadata.peakListeners}) + newLine + getString(R.string.metadata_max_listeners, new Object[]{metadata.maxListeners}) + newLine + getString(R.string.metadata_bitrate, new Object[]{metadata.bitrate});
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are cleared so onPrepareDialog hides those rows for
                    // this item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE tints the icon with primaryColor and SEQUENTIAL with secondaryColor; any other mode
     * resets the icon and uses secondaryColor as well. The null check allows a layout without the
     * indicator.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            int shuffleColor;
            switch(mode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleColor = this.secondaryColor;
                break;
            case SHUFFLE:
                shuffleColor = this.primaryColor;
                break;
            default:
                shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            shuffleIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on both this activity's list and the service's list. The service list is
     * shuffled only when hasSameOrder reports that it does not share its order with this
     * activity's list.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode mode, String toastString) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                // Choosing SHUFFLE reshuffles this list each time, even when it was already
                // shuffled.
                this.playlist.shuffle();
            }
        }

        Playlist serviceList = this.audioService != null?this.audioService.getPlaylist():null;
        if(serviceList != null) {
            serviceList.shuffleMode = mode;
            // A null activity list counts as a different order, so the service list is shuffled on
            // its own.
            if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null?!serviceList.hasSameOrder(this.playlist):true)) {
                serviceList.shuffle();
                // After the service list is reshuffled, an equivalent activity list is replaced by
                // the service's instance so the rows show the order that will play.
                if(this.playlist != null && this.playlist.isSameAs(serviceList)) {
                    this.playlist = serviceList;
                    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences settings = this.getPrefs();
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                // Stored under PLAYLIST_MODE in the file from getPrefs, where getPlaybackOrder
                // reads it before the list's own mode; commit writes synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastString != null && toastString.length() > 0) {
            this.showToast(toastString);
        }

    }

    /**
     * OFF tints the repeat icon with secondaryColor, while ALL_TRACKS and ONE_TRACK use
     * primaryColor, and ONE_TRACK swaps in the repeat-one drawable. For the three known modes the
     * final filter is set after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatIndicator == null) {
            return;
        }

        int repeatColor;
        switch(mode) {
        case OFF:
            repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatColor = this.secondaryColor;
            break;
        case ALL_TRACKS:
            repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            repeatColor = this.primaryColor;
            break;
        case ONE_TRACK:
            repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeatColor = this.primaryColor;
            break;
        default:
            repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            return;
        }

        repeatIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Updates the service, this list, the indicator and the REPEAT_MODE preference in that order,
     * then shows the toast when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences settings = this.getPrefs();
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastString != null && toastString.length() > 0) {
            this.showToast(toastString);
        }

    }

    /**
     * One click listener serves both OK and Cancel and tells them apart by the which argument; the
     * cancel listener covers the back key and other cancels of the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener doYesNo, DialogInterface.OnCancelListener doCancel) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, doYesNo).setNegativeButton(android.R.string.cancel, doYesNo).setOnCancelListener(doCancel).create().show();
    }

    /**
     * The pause button shows only when playback is active and the service plays this playlist. In
     * every other case the play button shows, even while another list is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Being in the playing state is not enough; this list must also be the service's list.
        boolean playingPlaylist = isPlaying && this.isPlayingPlaylist();
        // The button views are looked up on first use and then reused.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(playingPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(playingPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True for a non-null uri that differs from lastBadUrl. A null uri gives false, and while
     * lastBadUrl is null every non-null uri counts as new.
     */
    private boolean hasNewBadUrl(String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * Stores the pending request, then asks the user. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(int kind, int trackIndex) {
        this.pendingKind = kind;
        this.pendingTrackIndex = trackIndex;
        final Audio63186 self = this;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case -2:
                    self.pendingKind = -1;
                    self.pendingTrackIndex = -1;
                    return;
                case -1:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The package: uri opens the settings screen on this app's own entry.
                    intent.setData(Uri.parse("package:com.mivorio.dev452380.app468571"));
                    self.startActivityForResult(intent, 50);
                    break;
                default:
                    self.pendingKind = -1;
                    self.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                self.pendingKind = -1;
                self.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded list to the service while keeping the service's current track. If the
     * service list is neither equal to this activity's list nor the same list as the loaded one,
     * nothing is handed over. Otherwise, when they differ, the loaded list's cursor is set to the
     * service's track. The playback state is copied, and the list goes to the service with the
     * retry count reset.
     */
    private void syncLoadedPlaylist(Playlist loaded) {
        if(this.audioService != null && loaded != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                if(!servicePlaylist.isEqualTo(this.playlist)) {
                    if(!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }

                    // Carry the service's current track over into the loaded playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only when it points at the item the service is
                    // playing. For example, index 4 naming some other item makes the code look up
                    // the current item in the loaded list, first as an item and then by uri,
                    // ending at -1 when nothing matches.
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if(current != null) {
                            index = loaded.indexOf(current);
                            if(index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the loaded list's cursor as it was
                    // loaded.
                    if(loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }

                // The state is copied only when the service has a list; with no service list the
                // loaded list goes to the service unchanged.
                loaded.playerState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(loaded);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * One Toast is reused, so fast repeated taps replace the text instead of stacking messages.
     */
    private void showToast(String toastString) {
        if(toastString != null && toastString.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(toastString);
                this.toast.show();
            }
        }

    }

    /**
     * -1 means use the text colour of the toolbar theme; any other value is the colour itself. The
     * secondary colour is derived from the theme and the primary colour and equals the primary
     * when no theme is found. Transport buttons, title and times get the primary colour, and the
     * shuffle and repeat icons the secondary.
     */
    private void applyThemeColors(int swatchColor) {
        if(swatchColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(theme != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
                this.primaryColor = swatchColor;
            }
        } else {
            this.primaryColor = swatchColor;
        }

        this.secondaryColor = this.primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(theme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), this.primaryColor);
        }

        ImageView v = (ImageView)this.findViewById(R.id.play);
        if(v != null) {
            v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView)this.findViewById(R.id.pause);
        if(v != null) {
            v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView t = (TextView)this.findViewById(R.id.track_title);
        if(t != null) {
            t.setTextColor(this.primaryColor);
        }

        t = (TextView)this.findViewById(R.id.time_current);
        if(t != null) {
            t.setTextColor(this.primaryColor);
        }

        v = (ImageView)this.findViewById(R.id.prev);
        if(v != null) {
            v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView)this.findViewById(R.id.next);
        if(v != null) {
            v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(v != null) {
            v.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(v != null) {
            v.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        t = (TextView)this.findViewById(R.id.time_total);
        if(t != null) {
            t.setTextColor(this.primaryColor);
        }

    }

    /**
     * ringtoneType here is a RingtoneManager type, not the menu kind. Live streams, a
     * missing playlist, an invalid position and, on a device without a phone, the ringtone type
     * each end in a toast instead of a service call.
     */
    private void setRingtone(int position, int ringtoneType) {
        if(!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
        } else if(this.playlist != null) {
            AudioItem item = this.playlist.isValidIndex(position)?this.playlist.getItem(position):null;
            if(item != null) {
                if(item.trackType.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
                } else if(!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The service receives the item, the playlist folder and the type;
                    // SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR broadcasts.
                    Intent service = new Intent(this, SetRingtoneService.class);
                    service.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.AUDIO_ITEM", item);
                    service.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    service.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(service);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    private void setTotalTime(String totalTime) {
        if(this.timeTotalView == null) {
            this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.timeTotalView != null) {
            this.timeTotalView.setText(totalTime);
        }

    }

    /**
     * Moves this list's cursor first so the service receives a list already on the track, then
     * starts the service's play action with TRACK_INDEX. The item is read from the adapter, so
     * without an adapter, an item at that position or a service reference nothing starts.
     */
    private void playTrack(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = adapter != null?(AudioItem)adapter.getItem(trackIndex):null;
        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Dropping the cached title view makes updatePlaybackUi replace the title with the
            // service's now-playing text.
            this.trackTitleView = null;
            // serviceBinding keeps onStart from issuing a second bind while this one is still
            // pending.
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }

    }

    private void setCurrentTime(String currentTime) {
        if(this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(currentTime);
        }

    }

    /**
     * Returns "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted, and any other value throws.
     * Callers convert menu kind 3 to TYPE_ALARM before calling.
     */
    private String getRingtoneTypeLabel(int type) {
        int res;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                res = (R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = (R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                res = (R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(res);
    }

    /**
     * statusText is updated even when no title view exists, so the text is still saved and can be
     * shown later.
     */
    private void setTrackTitle(String titleText) {
        this.statusText = titleText;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(titleText);
        }

    }

    /**
     * Gives the manager an empty automatic playlist shell carrying this activity's name, modes and
     * class-name id, then asks it to expand the four resource arrays into it and save the result
     * to Audio63186_playlist.json. The refresh spinner runs until the PLAYLIST_EXPANDED broadcast
     * or an ERROR_EXPANDING status collapses it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev452380.app468571.Audio63186.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio63186_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio63186/playlist_16";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = this.getPlaybackOrder();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        // The shell is handed over through the static setter before startService, so it is in
        // place when the intent is sent.
        Audio63186_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63186_track_files);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63186_track_titles);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63186_track_descriptions);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63186_track_types);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME", "Audio63186_playlist.json");
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Binds this.playlist to the list and restores the saved scroll. Once both a playlist and the
     * service exist, it consumes a pending autoplay track or refresh.
     */
    private void refreshPlaylistAdapter() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                // The activity serves as the context, the item click listener and the track menu
                // listener.
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio63186));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreScrollPosition();
            if(this.playlist != null && this.audioService != null) {
                if(this.autoPlayTrack >= 0) {
                    // Playback starts only when the service is stopped, or paused on a different
                    // playlist, so a paused track of this list is never restarted from here.
                    boolean sameAsServicePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !sameAsServicePlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    // autoPlayTrack is reset even when playback was skipped, so the start extra
                    // acts at most once.
                    this.autoPlayTrack = -1;
                } else {
                    // Without a pending refresh there is nothing to play, and refreshPending is
                    // left as it is.
                    if(!this.refreshPending) {
                        return;
                    }

                    boolean sameAsServicePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !sameAsServicePlaylist) {
                        this.playTrack(0);
                    }
                }

                this.refreshPending = false;
            }
        }

    }

    /**
     * Shuffle and repeat live in this named file, apart from the activity's own preferences, which
     * hold the scroll position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev452380.app468571.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved value takes precedence. Because getSavedRepeatMode fills in OFF when nothing was
     * stored, the list, service and OFF fallbacks are reached only when getPrefs gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
        if(repeatMode == null) {
            if(this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode: saved preference, then list, then service, then
     * SEQUENTIAL; the saved lookup already supplies SEQUENTIAL when nothing was stored.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode order = this.getSavedPlaybackOrder();
        if(order == null) {
            if(this.playlist != null) {
                order = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                order = this.audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return order;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences settings = this.getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if(settings != null) {
            // valueOf throws IllegalArgumentException for a name that is not a constant;
            // setRepeatMode stores name() of a constant.
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedPlaybackOrder() {
        SharedPreferences settings = this.getPrefs();
        Playlist.ShuffleMode order = null;
        if(settings != null) {
            order = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return order;
    }

    private void restoreScrollPosition() {
        // getPreferences is private to this activity class, so the list index stays apart from the
        // shared mode file.
        SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
        if(settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    private void saveScrollPosition() {
        if(this.layoutManager != null) {
            // -1, returned when no row is completely visible, for example on an empty list, is
            // saved as 0.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
            if(settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The player state name and the current index are written along with the
                    // scroll position whenever a list exists.
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Uses isSameAs rather than identity, so a reloaded copy of the list still counts as the list
     * being played.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before VERSION_CODES.M there is no runtime check, and writing system settings counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?Settings.System.canWrite(this):true;
    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE returns false, which
     * hides the ringtone entry and blocks TYPE_RINGTONE in setRingtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager phoneManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, so read-only or absent storage counts
     * as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise progressWhenReady
     * records the request so onCreateOptionsMenu expands it once the menu is built.
     */
    private void showRefreshAction() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }

    }

    /**
     * Also clears progressWhenReady, so a menu built later does not start the spinner.
     */
    private void hideRefreshAction() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressWhenReady = false;
    }

    /**
     * Resyncs the controls with the service. While the service plays this list, the seek bar is
     * enabled with the track duration as maximum, position and total time are shown, and the
     * one-second updater starts if playing. Otherwise every control is reset to "0:00" and the
     * no_track title. The seek bar is looked up again on each call because onStop drops it.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.isTrackLoaded()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when its view had to be looked up again, no
                    // status is known, or the no_track placeholder is showing, so other text
                    // already displayed is kept.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    String time = "0:00";
                    int position = this.audioService.getCurrentPosition();
                    // A position or duration of -1 from the service shows as "0:00".
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                    }

                    this.setCurrentTime(time);
                    time = "0:00";
                    int totalTime = this.audioService.getDuration();
                    if(totalTime != -1) {
                        time = TimeFormatter.format(totalTime);
                    }

                    this.setTotalTime(time);
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every call. Only user drags count, the
                // service is asked to seek only while it plays this list, and the time label
                // follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            if(isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                // The rows are redrawn as well once playback no longer belongs to this list.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * The list is placed through the static setter before the SAVE intent starts, so it is
     * available when the manager handles the request for Audio63186_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev452380.app468571.Audio63186.PlaylistManager.action.SAVE", null, this, Audio63186_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME", "Audio63186_playlist.json");
        Audio63186_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The label is forced back to VISIBLE because the blinker may have stopped on its hidden
     * phase.
     */
    private void stopBlinking() {
        if(this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions from the adapter are ignored.
        if(position >= 0) {
            this.playTrack(position);
            Audio63186.buildEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Each entry carries the row position as its item id and the action as its group: 6 for track
     * info, 1 ringtone, 2 notification sound, 3 alarm sound and 4 share; onContextItemSelected
     * decodes the pair. The ringtone entry also requires a phone.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneMenuEnabled && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio63186_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. If writing is now allowed, the
     * stored menu kind and row rerun setRingtoneWithPermission, which may still ask for storage
     * access; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingKind != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingKind, this.pendingTrackIndex);
                }
            } else {
                this.pendingKind = -1;
                this.pendingTrackIndex = -1;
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
        if(view != null) {
            int id = view.getId();
            // Play hands this list to the service and starts it at the list's current index, or at
            // 0 without a list.
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    intent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio63186.buildEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                // Previous and next go to the service when it plays this list; otherwise only this
                // list's cursor moves and the rows are redrawn, with a toast when there is no
                // list.
                if(this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // The toggle reads the effective order, so it flips what the indicator shows.
                if(this.getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch(this.getRepeatMode()) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set when the menu was built. -1 and unknown groups go to
        // the superclass, and every group handled here returns true even when its conditions stop
        // it from acting.
        int position = item.getItemId();
        AudioItem audioItem;
        if(position != -1) {
            switch(item.getGroupId()) {
            case 1:
                if(this.ringtoneMenuEnabled) {
                    // Write-settings access is checked here first; storage access is checked
                    // inside setRingtoneWithPermission.
                    if(this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, position);
                    } else {
                        this.requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if(this.notificationMenuEnabled) {
                    if(this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, position);
                    } else {
                        this.requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if(this.alarmMenuEnabled) {
                    if(this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, position);
                    } else {
                        this.requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if(this.shareMenuEnabled) {
                    Intent intent = null;
                    if(this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if(audioItem != null) {
                            String shareText = this.describeItem(audioItem);
                            // An item with neither title nor uri falls back to the listening_to
                            // text naming the app.
                            if(shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, new Object[]{AppNameResolver.getAppName(this, this.themeColor)});
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            case 6:
                if(this.playlist != null) {
                    audioItem = this.playlist.getItem(position);
                    if(audioItem != null) {
                        // The item is stored before dialog 3 is shown because onPrepareDialog
                        // reads it to start the fetch.
                        this.pendingTrackItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            // Group 11 downloads a remote, non-live track and plays it when ready. It builds a
            // PLAY intent for AudioService carrying the row, player type, playlist id, manager
            // action prefix, title and a PendingIntent that loads the playlist file, wraps that
            // intent in a PendingIntent and gives it to the cache service.
            case 11:
                if(this.playlist != null) {
                    audioItem = this.playlist.getItem(position);
                    if(audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets its own RequestCodes request code. Intents that
                        // differ only in their extras would otherwise match and overwrite each
                        // other's extras.
                        int requestCode = RequestCodes.next();
                        Playlist serviceList = this.playlist;
                        String title = audioItem.title;

                        Intent service;
                        Intent loader;
                        PendingIntent pi;
                        service = new Intent("com.mivorio.dev452380.app468571.audio.action.PLAY", null, this, AudioService.class);
                        service.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", position);
                        service.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
                        if(serviceList != null) {
                            service.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_ID", serviceList.id);
                        }

                        service.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_MANAGER_PREFIX", Audio63186_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            service.putExtra("com.mivorio.dev452380.app468571.extra.TITLE", title);
                        }

                        loader = Audio63186_PlaylistManager.createLoadIntent(this, "Audio63186_playlist.json");
                        // The nested PendingIntent starts the manager's load of
                        // Audio63186_playlist.json and takes its own request code.
                        service.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loader, 0));
                        pi = PendingIntent.getService(this, requestCode, service, 0);
                        if(pi != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true starts the service with the same
                            // PendingIntent.
                            if(this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, pi);
                            } else {
                                service = new Intent("com.mivorio.dev452380.app468571.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI", audioItem.uri);
                                service.putExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY", true);
                                service.putExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY_INTENT", pi);
                                this.startService(service);
                            }

                            Audio63186.buildEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 queues a download of a remote, non-live track without autoplay, through the
            // bound service or a DOWNLOAD intent.
            case 12:
                if(this.playlist != null) {
                    audioItem = this.playlist.getItem(position);
                    if(audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev452380.app468571.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            // Group 13 cancels a download and needs the bound cache service; without it nothing
            // happens.
            case 13:
                if(this.playlist != null && this.audioCacheService != null) {
                    audioItem = this.playlist.getItem(position);
                    if(audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                this.playTrack(position);
                Audio63186.buildEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Groups 16 and 17 pause or stop only when the row is the service's current track in
            // this list, and they reset the retry count and auto-resume first.
            case 16:
                if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Group 18 sets the cache service's stored value for the row's uri to 0, and also
            // seeks to 0 when the row is the current track of this list in the service. The rows
            // are redrawn only after a change.
            case 18:
                if(this.audioService != null && this.playlist != null) {
                    boolean needsRefresh = false;
                    if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if(this.audioCacheService != null) {
                            this.audioCacheService.setItemValue(this.playlist.getUri(position), 0);
                        }

                        needsRefresh = true;
                    } else if(this.audioCacheService != null) {
                        this.audioCacheService.setItemValue(this.playlist.getUri(position), 0);
                        needsRefresh = true;
                    }

                    if(needsRefresh) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached copy through the bound service, or with a DELETE intent
            // when unbound.
            case 19:
                if(this.playlist != null) {
                    audioItem = this.playlist.getItem(position);
                    if(audioItem != null) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev452380.app468571.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up in this order: music controls stub, button listeners, list and layout manager, saved
     * state, autoplay extra, playlist source, volume stream, ad and theme colours. The playlist
     * either comes straight from resources or is requested from the manager, whose broadcast fills
     * it in later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio63186_activity_title);
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id it declares.
            stub.setInflatedId(-1);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton ib = (ImageButton)this.findViewById(R.id.prev);
        if(ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton)this.findViewById(R.id.next);
        if(ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(ib != null) {
            ib.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The theme colour is resolved once per instance.
        if(this.themeColor == -1) {
            this.themeColor = AppNameResolver.resolve(this);
        }

        boolean showTrackInfo = false;
        if(savedInstanceState != null) {
            // showTrackInfo becomes true when dialog 2 was showing or a fetch was pending; here it
            // only selects the load age passed below. The trackInfo fields and the status text are
            // put back for onPrepareDialog and the title.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTrackInfo = this.showingTrackInfo;
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackItem != null || showTrackInfo) {
                showTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = this.getIntent();
        if(startIntent != null) {
            // Only a fresh start reads the autoplay extra, so recreation after rotation does not
            // replay the track.
            if(savedInstanceState == null) {
                this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            }
            startIntent.getBooleanExtra("fromNotification", false);
        }

        this.refreshPending = false;
        // When the manager is not already loading or expanding, an expandable list is requested
        // from it, and a fixed list is built here from the four resource arrays and bound at once.
        if(!Audio63186_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio63186_track_types, R.array.Audio63186_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // A maximum age of 0 is passed when track info was showing or being fetched, and
                // 86400000 ms, one day, otherwise.
                this.requestPlaylistLoad(!this.showingTrackInfo && !showTrackInfo?86400000L:0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio63186/playlist_16";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio63186_track_files, R.array.Audio63186_track_titles, R.array.Audio63186_track_descriptions, R.array.Audio63186_track_types);
                trackBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                trackBuilder.shuffleMode = this.getPlaybackOrder();
                trackBuilder.repeatMode = this.getRepeatMode();
                trackBuilder.id = this.getClass().getName();
                this.playlist = trackBuilder.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // With the manager busy no new request starts. Expandability is recomputed only on a
            // fresh start, since recreation restored it from the saved state, and the spinner is
            // shown when an expansion is running.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio63186_track_types, R.array.Audio63186_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Audio63186_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text colour until onToolbarSwatchReady supplies one.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the track info layout kept in trackInfoView; dialog 3 is the indeterminate
     * progress shown while a fetch runs. Closing dialog 2 with OK or by cancelling clears
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        case 3:
            final ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running task, forgets the item and
            // removes the dialog so the next request builds a fresh one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if(infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingTrackItem = null;
                        Audio63186.this.removeDialog(3);
                    }

                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which pins share to the action bar with its own
        // icon.
        if(this.shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept and remembered only when a refresh action is needed, and a
        // spinner requested before the menu existed starts now.
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops work tied to this instance: the metadata task is cancelled, the pending item cleared,
     * the blinker stopped and the service reference dropped.
     */
    @Override
    public void onDestroy() {
        if(this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingTrackItem = null;
        if(this.blinker != null) {
            this.blinker.stop();
        }
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        switch(itemId) {
        case R.id.refresh:
            // The scroll position is saved before expanding, so refreshPlaylistAdapter can restore
            // it when the expanded list arrives.
            this.saveScrollPosition();
            this.expandPlaylist();
            Audio63186.buildEventName();
            this.getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.share:
            String shareText = "";
            String nowPlayingText;
            // When the service has a loaded track, its now-playing text is shared, plus the uri of
            // a remote current item, whichever list that item comes from. Otherwise the current
            // row of this list is described.
            if(this.audioService != null && this.audioService.isTrackLoaded()) {
                nowPlayingText = this.audioService.getNowPlayingText();
                if(nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                    shareText = this.getString(R.string.listening_to, new Object[]{nowPlayingText});
                }

                AudioItem currentItem = this.audioService.getCurrentItem();
                if(currentItem != null && currentItem.isRemote()) {
                    if(shareText.length() > 0) {
                        shareText = shareText + " ";
                    }

                    shareText = shareText + currentItem.uri;
                }
            } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                shareText = this.describeItem(this.playlist.getCurrentItem());
            }

            // With nothing to describe, the text names the app instead. The share case returns
            // true directly.
            if(shareText.length() == 0) {
                shareText = this.getString(R.string.listening_to, new Object[]{AppNameResolver.getAppName(this, this.themeColor)});
            }

            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            this.startActivity(shareIntent);
            return true;
        case R.id.shuffle_mode_off:
            this.setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            this.setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        // This action only shows the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // The repeat menu actions count as handled only when a list exists.
        case R.id.repeat_mode_all:
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.stop:
            if(this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }

            handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here keeps the stored scroll position current whenever the screen is left.
        this.saveScrollPosition();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it shows. The title falls back to
     * track_has_no_title, and each of the artist, album, year, stream and description rows, with
     * its heading and divider, shows only when its text is non-empty. For dialog 3 the fetch for
     * pendingTrackItem is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView header = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(header != null) {
                    String title = this.getString(R.string.track_has_no_title);
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    }

                    header.setText(title);
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio63186.this.trackInfoScrollY);
                                }
                            });
                        }
                        // Returns after scheduling the scroll, since the description row is the
                        // last one.
                        return;
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                return;
            }
        } else if(id == 3) {
            final AudioItem item = this.pendingTrackItem;
            if(item != null) {
                if(item.trackType.isLiveStream()) {
                    // A uri recorded in lastBadUrl is not fetched again and shows the dialog
                    // without stream metadata. The record survives restarts under the key
                    // LastBad7Html.
                    if(this.hasNewBadUrl(item.uri)){
                        pendingTrackItem = item;
                        MetadataFetchTask.LoadCallback callback = new Audio63186TrackLoadCallback(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // Non-live items use an asset task for packaged files and a stream task for
                    // everything else; both report through TrackInfoCallbackImpl.
                    this.pendingTrackItem = item;
                    TrackInfoCallback callback = new TrackInfoCallbackImpl(this, item);
                    if(item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        this.infoTask = task;

                        try {
                            String fileName = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // For example, folder "music" and uri "a.mp3" open "music/a.mp3"; a
                            // null or empty folder opens "a.mp3".
                            String file = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            AssetFileDescriptor afd = this.getAssets().openFd(file);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio63186TrackInfoRunnable(this, item));
                            }
                        }

                    } else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        this.infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if(this.handler != null) {
                // With no pending item, the failure runnable is posted instead.
                this.handler.post(new Audio63186TrackInfoFailedRunnable(this));
            }
        }

    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes each time the
     * menu is shown; any mode other than ONE_TRACK and ALL_TRACKS checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        MenuItem repeatMode;
        if(shuffleMode != null) {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if(subMenu != null) {
                repeatMode = subMenu.findItem(this.getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(repeatMode != null) {
                    repeatMode.setChecked(true);
                }
            }
        }

        repeatMode = menu.findItem(R.id.repeat_mode);
        if(repeatMode != null) {
            SubMenu subMenu = repeatMode.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode rm = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch(rm) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu kinds passed by setRingtoneWithPermission, and a grant
     * runs setRingtone with the matching type and the stored row. The pending fields are cleared
     * after every result, unrelated codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingKind = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable lists react: ads are refreshed, an EXPANDED status starts a new expansion,
     * and a SAVED status starts a load with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio63186_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(86400000L);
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
        // Marks that the instance is being retained for a configuration change; onPause resets the
        // flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info and refresh state that onCreate restores. The scroll offset is read
     * from the live view and written only while dialog 2 is showing; otherwise no offset is saved
     * and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scroller = this.trackInfoView.findViewById(R.id.scrollview);
            if(scroller != null) {
                this.trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service unless a bind is live or pending, binds the cache service,
     * registers the three local receivers when they are not registered, and refreshes the controls
     * with whatever service reference is held; onServiceConnected refreshes them again once bound.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev452380.app468571.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        this.cacheBindRequested = true;
        // The cache service is bound on every start, and onStop unbinds it and resets both flags,
        // so starts and stops pair up.
        this.bindService(new Intent("com.mivorio.dev452380.app468571.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        if(this.audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev452380.app468571.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev452380.app468571.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev452380.app468571.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev452380.app468571.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev452380.app468571.broadcast.ERROR");
            serviceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio63186.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, serviceFilter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev452380.app468571.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Audio63186.SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev452380.app468571.Audio63186.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev452380.app468571.Audio63186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev452380.app468571.Audio63186.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev452380.app468571.Audio63186.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev452380.app468571.Audio63186.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Audio63186.PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }

        this.updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is saved unless the manager is already saving or expanding.
        if(this.playlistExpandable && !Audio63186_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if(this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if(this.cacheBound || this.cacheBindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The cached views are dropped so the next calls look them up again, and the spinner is
        // collapsed.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * A swatch of -1 leaves the control bar background unchanged; the text colour goes to
     * applyThemeColors, where -1 again means the toolbar theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if(swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;
            LinearLayout cl = (LinearLayout)this.findViewById(R.id.music_controls);
            if(cl != null) {
                cl.setBackgroundColor(this.toolbarSwatchColor);
            }
        }

        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Background pass over the playlist that reconciles each cache entry with the files on storage
     * and with the playback state, and reports whether anything changed so onPostExecute can
     * redraw the list. It reads the owner's fields from the worker thread and stops looping once
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio63186 owner;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            Playlist playlist = this.owner.playlist;
            AudioService audioService = this.owner.audioService;
            if(playlist != null && this.owner.audioCacheService != null) {
                // When keepExternal is false, every cached entry of this list loses its flag and
                // downloaded ones are reset to NONE.
                boolean keepExternal = NetworkState.isMediaAvailable();
                boolean downloadingAllowed = NetworkState.isConnected();
                if(audioService != null) {
                    // When the service plays another list, the comparison item is
                    // AudioItem.empty(), and the block that writes the current track's state is
                    // skipped because itemExists is false.
                    boolean itemExists = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = itemExists ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if(playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.isSameTrack(currentItem);
                            if(this.owner.audioCacheService.containsItem(uri)) {
                                CacheItem cacheEntry = this.owner.audioCacheService.getCacheItem(uri);
                                // A cached entry keeps its flag only when media is available and
                                // its named file exists; otherwise the flag is cleared.
                                if(cacheEntry.cached) {
                                    if(!(keepExternal && this.owner.audioCacheService != null && cacheEntry.fileName != null && cacheEntry.fileName.length() > 0 && (new File(this.owner.audioCacheService.getItemPath(cacheEntry.fileName))).exists())) {
                                        this.owner.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(keepExternal && this.owner.audioCacheService != null && cacheEntry.fileName != null && cacheEntry.fileName.length() > 0 && (new File(this.owner.audioCacheService.getItemPath(cacheEntry.fileName))).exists()) {
                                        this.owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheEntry.state;
                                // Queued entries are queued again only while connected, and only
                                // for remote, non-live tracks.
                                if(downloadingAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if(playlistItem.isRemote() && !playlistItem.trackType.isLiveStream()) {
                                        this.owner.audioCacheService.queueDownload(playlistItem.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!itemExists || !isCurrentItem)) {
                                    // A PLAYING or STREAMING state on any item that is not the
                                    // service's current track of this list becomes STOPPED.
                                    this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; any other service state leaves the
                            // entry alone.
                            if(itemExists && isCurrentItem) {
                                if(audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if(audioService.isPaused()) {
                                    this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                    return Boolean.valueOf(changed);
                } else {
                    // Without the service only the file checks run, and no playback state is
                    // written.
                    int count = playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            String trackUri = item.uri;
                            if(this.owner.audioCacheService.containsItem(trackUri)) {
                                CacheItem cacheEntry = this.owner.audioCacheService.getCacheItem(trackUri);
                                if(cacheEntry.cached) {
                                    if(!(keepExternal && this.owner.audioCacheService != null && cacheEntry.fileName != null && cacheEntry.fileName.length() > 0 && (new File(this.owner.audioCacheService.getItemPath(cacheEntry.fileName))).exists())) {
                                        this.owner.audioCacheService.setItemFlag(trackUri, false);
                                        changed = true;
                                    }
                                } else if(cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(keepExternal && this.owner.audioCacheService != null && cacheEntry.fileName != null && cacheEntry.fileName.length() > 0 && (new File(this.owner.audioCacheService.getItemPath(cacheEntry.fileName))).exists()) {
                                        this.owner.audioCacheService.setItemFlag(trackUri, true);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }

                    return Boolean.valueOf(changed);
                }
            } else {
                if(playlist != null) {
                    AudioCacheService service = this.owner.audioCacheService;
                }

                return Boolean.valueOf(changed);
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean)result;
            // Nothing is redrawn after cancellation or when nothing changed.
            if(!this.isCancelled() && cacheChanged.booleanValue() && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Updates the controls from the playback service's broadcasts, ignoring all of them while the
     * service plays another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Audio63186.this.isPlayingPlaylist()) {
                if("com.mivorio.dev452380.app468571.broadcast.STATE_CHANGED".equals(action)) {
                    String newState = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
                    // The state name is turned back into the enum; a name that is not a constant
                    // would throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
                    switch(state) {
                    // Stopped resets the bar, time and buttons, stops blinking and blanks the
                    // title unless it is the no_track placeholder.
                    case Stopped:
                        if(Audio63186.this.seekBar == null) {
                            Audio63186.this.seekBar = (SeekBar)Audio63186.this.findViewById(R.id.seekbar);
                        }

                        if(Audio63186.this.seekBar != null) {
                            Audio63186.this.seekBar.setProgress(0);
                        }

                        Audio63186.this.setCurrentTime("0:00");
                        Audio63186.this.updatePlayPauseButtons(false);
                        Audio63186.this.stopBlinking();
                        if(Audio63186.this.statusText != null && !Audio63186.this.statusText.equals(Audio63186.this.getString(R.string.no_track))) {
                            Audio63186.this.setTrackTitle("");
                        }
                        break;
                    // Preparing shows the pause button before sound starts and resets the
                    // position.
                    case Preparing:
                        if(Audio63186.this.audioService != null) {
                            Audio63186.this.setTrackTitle(Audio63186.this.audioService.getNowPlayingText());
                        }

                        Audio63186.this.updatePlayPauseButtons(true);
                        Audio63186.this.stopBlinking();
                        if(Audio63186.this.seekBar != null) {
                            Audio63186.this.seekBar.setProgress(0);
                        }

                        Audio63186.this.setCurrentTime("0:00");
                        break;
                    // Paused starts the blinking time label, which Playing, Preparing and Stopped
                    // stop.
                    case Paused:
                        Audio63186.this.updatePlayPauseButtons(false);
                        if(Audio63186.this.blinker != null) {
                            Audio63186.this.blinker.start();
                        }
                        break;
                    case Playing:
                        Audio63186.this.updatePlaybackUi();
                        Audio63186.this.updatePlayPauseButtons(true);
                        Audio63186.this.stopBlinking();
                    }

                    // Every state change also redraws the rows.
                    RecyclerView.Adapter adapter = Audio63186.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.mivorio.dev452380.app468571.broadcast.POSITION_CHANGED".equals(action)) {
                    // A seek result moves the bar and the time label to the broadcast position, or
                    // to 0 when the extra is absent.
                    if(Audio63186.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev452380.app468571.extra.SEEK_POSITION", 0);
                        Audio63186.this.seekBar.setProgress(seekPosition);
                        Audio63186.this.setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if("com.mivorio.dev452380.app468571.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text becomes no_track; a non-empty text arriving while
                    // the service is stopped and a title other than no_track is shown becomes an
                    // empty title.
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.NOW_PLAYING_TEXT");
                    if(nowPlayingText != null && nowPlayingText.length() != 0) {
                        if(Audio63186.this.audioService != null && Audio63186.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio63186.this.statusText != null && !Audio63186.this.statusText.equals(Audio63186.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Audio63186.this.getString(R.string.no_track);
                    }

                    Audio63186.this.setTrackTitle(nowPlayingText);
                } else if(!"com.mivorio.dev452380.app468571.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev452380.app468571.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; TRACK_CHANGED passes without action.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Audio63186.this.setTrackTitle(errorMessage);
                    }
                }

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded list replaces the activity's list and
     * is synced to the service, a failed load starts an expansion, and an ERROR_EXPANDING status
     * collapses the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev452380.app468571.Audio63186.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, since afterwards the comparison would use
                // the new list: true when the service has no list or one equivalent to the old
                // one.
                boolean updatePending = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode currentRepeatMode = Audio63186.this.getRepeatMode();
                Playlist.ShuffleMode currentPlaybackOrder = Audio63186.this.getPlaybackOrder();
                Playlist loaded = Audio63186_PlaylistManager.getLoadedPlaylist();
                if(loaded != null) {
                    Audio63186.this.playlist = loaded;
                    // The loaded list takes the effective repeat and shuffle modes, so saved
                    // preferences override the modes stored in the file.
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentPlaybackOrder;
                    Audio63186.this.syncLoadedPlaylist(Audio63186.this.playlist);
                    Audio63186.this.refreshPlaylistAdapter();
                    Audio63186.this.updateShuffleIndicator(Audio63186.this.getPlaybackOrder());
                    Audio63186.this.updateRepeatIndicator(Audio63186.this.getRepeatMode());
                    // The list is saved back after each load.
                    Audio63186.this.savePlaylist();
                    // After syncLoadedPlaylist, the list is handed over once more when the service
                    // had no list or the old equivalent one.
                    if(updatePending) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    Audio63186.this.updatePlaybackUi();
                    if(audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinker != null) {
                        blinker.start();
                    }
                }

            } else if("com.mivorio.dev452380.app468571.Audio63186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio63186.this.expandPlaylist();
            } else if("com.mivorio.dev452380.app468571.Audio63186.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except that the list is not saved here, since
                // expandPlaylist already asked for SAVE_AFTER_EXPANDING, the controls are not
                // refreshed, and the spinner is collapsed whether or not a list arrived.
                boolean updatePending = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode currentRepeatMode = Audio63186.this.getRepeatMode();
                Playlist.ShuffleMode currentPlaybackOrder = Audio63186.this.getPlaybackOrder();
                Playlist expanded = Audio63186_PlaylistManager.getLoadedPlaylist();
                if(expanded != null) {
                    Audio63186.this.playlist = expanded;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentPlaybackOrder;
                    Audio63186.this.syncLoadedPlaylist(Audio63186.this.playlist);
                    Audio63186.this.refreshPlaylistAdapter();
                    Audio63186.this.updateShuffleIndicator(Audio63186.this.getPlaybackOrder());
                    Audio63186.this.updateRepeatIndicator(Audio63186.this.getRepeatMode());
                    if(updatePending) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                Audio63186.this.hideRefreshAction();
            } else if(!"com.mivorio.dev452380.app468571.Audio63186.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // PLAYLIST_SAVED passes without action; for ERROR only the ERROR_EXPANDING status
                // has an effect.
                if("com.mivorio.dev452380.app468571.Audio63186.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusText = intent.getStringExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.STATUS");
                    if(statusText != null) {
                        // valueOf throws for a status name that is not a PlaylistStatus constant.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                        switch(status) {
                        case ERROR_EXPANDING:
                            Audio63186.this.hideRefreshAction();
                        }
                    }
                }
            }

        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev452380.app468571.SetRingtoneService.ERROR".equals(action);
            }

        }
    }
}
