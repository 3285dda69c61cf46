/*
 * Shows one fixed audio playlist as a list under a transport bar and drives playback through a
 * bound AudioService, while keeping its own Playlist copy. The list is built from resource arrays
 * or delivered by Audio272828_PlaylistManager, which loads a saved file or expands the resources
 * and answers by local broadcast to PlaylistManagerReceiver. isPlaylistActive, true when the
 * service holds this same list, gates most UI updates and the AudioServiceReceiver that mirrors
 * playback state. onStart binds the service and registers receivers; onStop saves, unbinds and
 * unregisters. Row context menus add ringtone, share, track-info and cache actions with permission
 * flows.
 */
package com.mivorio.dev341420.app748147;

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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the playlist adapter, so button taps and row presses all come back to
 * onClick, onItemClick, onCreateItemContextMenu and onContextItemSelected here.
 */
@SuppressWarnings("deprecation")
public class Audio272828 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Ids for the managed dialogs: onCreateDialog builds them, and onPrepareDialog fills the info
     * dialog or, for DIALOG_CALCULATING_INFO, starts the metadata fetch each time the progress
     * dialog is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_CALCULATING_INFO = 3;

    /**
     * The suffix is joined to the class name, giving "Audio272828_playlist.json", the file name
     * sent with every load, save and expand request to the playlist manager.
     */
    private static final String PLAYLIST_FILENAME_SUFFIX = "_playlist.json";
    private static final String PLAYLIST_FILENAME = "Audio272828" + PLAYLIST_FILENAME_SUFFIX;

    /**
     * Read from the launch intent in onCreate into autoPlayTrackIndex; -1 when the extra is
     * absent.
     */
    private static final String INTENT_EXTRA_PLAY_TRACK_KEY = "AutoPlayTrack";
    private static final String INTENT_EXTRA_PLAY_FROM_NOTIFICATION = "fromNotification";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; GETTING_TRACK_INFO
     * holds pendingItem and START_PROGRESS_WHEN_ACTION_READY holds refreshAnimating.
     */
    private static final String INSTANCE_STATE_KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String INSTANCE_STATE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String INSTANCE_STATE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String INSTANCE_STATE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String INSTANCE_STATE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String INSTANCE_STATE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String INSTANCE_STATE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INSTANCE_STATE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String INSTANCE_STATE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String INSTANCE_STATE_KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String INSTANCE_STATE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String INSTANCE_STATE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String INSTANCE_STATE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String INSTANCE_STATE_KEY_STATUS_TEXT = "StatusText";

    /**
     * Background colour reported by onToolbarSwatchReady and applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * Mirrors the text last put in the track title view by setTrackTitle, even when the view was
     * not found; several paths compare it with the no_track string, and it survives recreation
     * through the saved state.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected; null before the first connection and after
     * onDestroy, so every use is null-checked.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop; its result only redraws the rows.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description area, saved while the info dialog is open and reapplied
     * after layout in onPrepareDialog; showTrackInfo resets it to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by setTrackInfo, rendered by onPrepareDialog and saved
     * across recreation; an empty or null field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose info is being fetched: set by the context menu, consumed by onPrepareDialog,
     * cleared by showTrackInfo, the cancel listener or a failed asset open.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    InfoTask metadataTask;
    /**
     * Compared with a live stream's uri by isNewHtml; when they match, no fetch is started and
     * empty metadata is shown at once. Volatile, so a write made on another thread is seen by the
     * UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources can be expanded by the playlist manager; decides whether
     * onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item; null when the menu has not been built or needRefreshAction removed
     * it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set only when a spinner was asked for before the refresh item existed; onCreateOptionsMenu
     * then starts the spinner, and the flag is saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh action in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the info dialog is dismissed or cancelled; onPrepareDialog
     * only fills the dialog while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The activity's copy of the playlist; after the service connects it may be replaced by the
     * service's own instance when both describe the same list.
     */
    private Playlist playlist;
    private PlaylistLoader playbackHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet known; onCreate fills it from AppInfo, and it is passed to
     * AppInfo.getAppName for share text.
     */
    int themeColor = -1;
    /**
     * A ringtone request waiting on a permission dialog, the system permission prompt or the
     * write-settings screen; -1 in both fields means none is pending. The type here is the 1/2/3
     * menu code, not a RingtoneManager constant.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast kept and reused by showToast, which only changes its text before showing it again.
     */
    private Toast toast = null;
    /**
     * Starting tint for controls and indicators; applyThemeColors replaces both from the toolbar
     * theme or the swatch colour.
     */
    private int primaryIconColor = -536870913;
    private int secondaryIconColor = -536870913;
    /**
     * Together these make onStart bind at most once per start; onStop unbinds when either is set,
     * since a bind already requested must be released even before it connects.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Toggled on each blinkTimer tick to flash the current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity; showTrackInfo
     * and the fetch error paths post through it to touch dialogs on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track to start once both playlist and service are ready; whichever of onServiceConnected or
     * refreshList sees both first consumes it and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Reconciles the two playlists when the service connects: if the service already holds a
     * non-empty copy of the same list, the activity adopts that instance; if it holds nothing, the
     * activity's list is pushed to it; a different list is left alone.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder exposes the service through serviceRef; the result can be null, which is
            // why the code below checks audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();

            // A paused track on this list shows a steady time label, so the blink started by an
            // inactive updateControls is stopped.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist aplaylist = audioService.getPlaylist();

                if (aplaylist != null && aplaylist.size() != 0) {
                    // Same list: both sides now share one Playlist object, so later index and
                    // shuffle changes made here are seen by the service without another
                    // setPlaylist.
                    if (playlist.isSameAs(aplaylist)) {
                        playlist = aplaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(aplaylist);
                        }
                    }
                }
                else {
                    // The service has no list or an empty one, so it is given this activity's list
                    // with start position 0 and auto-resume off.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                if (autoPlayTrackIndex >= 0) {
                    // && binds tighter than ||, so the track starts when the service is stopped,
                    // or when it is paused on a different list; a pause on this same list is not
                    // interrupted.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    // The launch index is used once; clearing it stops a later reconnect from
                    // restarting the track.
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Keeps the cache service once bound; onServiceConnected selects "audio_cache.dat" before
     * preloading this screen's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            AudioCacheService service = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            audioCacheService = service;
            cacheServiceBound = true;
            service.switchFile("audio_cache.dat");
            audioCacheService.preload("Audio272828_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Losing the cache service also drops playbackHelper.
            cacheServiceBound = false;
            playbackHelper = null;
        }
    };

    /**
     * Each tick flips the current-time label: blinkVisible starts false, so the first tick hides
     * the label and the second shows it again.
     */
    BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, then reposts itself one second
     * later only while the service reports playing, so the chain ends by itself after pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();

                // -1 from getPosition means no position is known, so the label is reset to "0:00"
                // instead of formatting it.
                if (position != -1) {
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);

                    setCurrentTimeText(time);
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the text for sharing one track. With a title it forms "title (artist, album, year)"
     * from the non-empty parts and, for a remote item, appends a space and the uri; without a
     * title it uses the uri alone. For title "T", artist "A", empty album and year "Y" the text is
     * "T (A, Y)". A non-empty result is wrapped in the listening_to string; otherwise "" comes
     * back and callers fall back to the app name.
     */
    private String buildShareText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parentheses appear only when at least one of artist, album or year is
                // non-empty, so a bare title stays "T".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                text = title;
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // A non-empty text is wrapped in the listening_to format; an empty one is returned as is.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Sets a ringtone, notification or alarm sound (codes 1, 2, 3) for a row, asking first for
     * external storage write permission when it is missing. The code doubles as the permission
     * request code so onRequestPermissionsResult knows which sound type to set; the row is kept in
     * pendingTrackIndex.
     */
    private void setRingtoneWithPermission(final int ringtoneType, final int position) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = position;

        boolean needRequest = false;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;

            // When the system says a rationale is due, the request waits behind this app's dialog:
            // OK asks for the permission, Cancel or dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingRingtoneType when the
                                // button is pressed, which still holds the type stored at the top
                                // of this method.
                                ActivityCompat.requestPermissions(Audio272828.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(message, listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }

            // Either way the sound is set later, from onRequestPermissionsResult, so the direct
            // path below is skipped.
            needRequest = true;
        }

        if (!needRequest) {
            // Maps the menu code to the RingtoneManager type: 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION, 3 to TYPE_ALARM; any other code does nothing.
            switch (ringtoneType) {
                case 1:
                    setRingtoneForItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing the age limit in
     * milliseconds; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev341420.app748147.Audio272828.PlaylistManager.action.LOAD", null, this, Audio272828_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Fills the trackInfo fields for the info dialog. With real stream metadata the title gains
     * the current song after a blank line, and the stats text lists status, listeners, peak, max
     * and bitrate one per line; otherwise the title is the item title and the stats text is empty.
     * Artist, album and year are cleared, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata tempData) {
        String shoutcast = "";
        // Reference comparison: metadata is treated as missing only when it is null or the very
        // StreamMetadata.empty() object.
        boolean empty = tempData == null || tempData == StreamMetadata.empty();

        if (!empty) {
            String n = System.getProperty("line.separator");

            // With song title "S" and item title "R" the dialog title becomes "R", a blank line,
            // then "S"; an empty song title leaves just "R".
            trackInfoTitle = tempData.getSongTitle().length() > 0 ? item.title + n + n + tempData.getSongTitle() : item.title;

            // A non-zero status picks the online string, zero the offline one.
            shoutcast = getString(tempData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + n + getString(R.string.metadata_current_listeners, tempData.currentListeners, tempData.uniqueListeners) + n + getString(R.string.metadata_peak_listeners, tempData.peakListeners) + n + getString(R.string.metadata_max_listeners, tempData.maxListeners) + n + getString(R.string.metadata_bitrate, tempData.bitrate);
        }
        else {
            trackInfoTitle = item.title;
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a fetch finishes or is skipped. The task and pending item are cleared first, so
     * a later cancel does nothing and no pending fetch is saved; the dialog swap is posted to the
     * handler. Removing the progress dialog, filling the fields, resetting scroll to the top and
     * setting showingTrackInfo all happen before showDialog, because onPrepareDialog reads them to
     * fill the view.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata tempData) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_CALCULATING_INFO);
                    setTrackInfo(item, tempData);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: SHUFFLE keeps the current drawable in the primary colour, while
     * SEQUENTIAL and any other mode reset the shuffle drawable in the secondary colour.
     */
    private void setShuffleIconFor(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this activity's list and the service's list, updates the icon,
     * stores the mode under PLAYLIST_MODE and shows the message when it is non-empty. Choosing
     * SHUFFLE reorders the local list right away.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svlist = audioService != null ? audioService.getPlaylist() : null;

        if (svlist != null) {
            svlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When both sides share one Playlist object, or the service list already has this
                // order, hasSameOrder keeps it from being shuffled a second time; a service list
                // of a different order is shuffled on its own.
                if (playlist == null || !svlist.hasSameOrder(playlist)) {
                    svlist.shuffle();
                }
            }
        }
        setShuffleIconFor(mode);
        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // commit writes synchronously, so getShuffleModePref, which the UI reads straight
                // after, sees the new value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Repeat button: ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain repeat
     * drawable, both in the primary colour; OFF and any other mode show the plain drawable in the
     * secondary colour.
     */
    private void setRepeatIconFor(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service, then to this activity's list, updates the icon and
     * stores it under REPEAT_MODE, where getRepeatModePref reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        setRepeatIconFor(mode);
        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant;
     * dismissing the dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play or pause: pause only when the service is playing and its list is
     * this activity's list, so playback of another screen's list leaves this screen's play button
     * visible.
     */
    private void updatePlayControls(boolean playing) {
        boolean activePlaying = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (activePlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (activePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the name
     * is turned into a path by the cache service and checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * A null uri counts as not new; any other uri is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Explains why writing system settings is needed and, on OK, opens the system screen that
     * grants it to this package. The chosen sound and row wait in the pending fields;
     * onActivityResult with request code 50 resumes or clears them. Cancel or dismissal clears
     * them at once.
     */
    private void requestWriteSettings(final int ringtoneType, final int position) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        // ACTION_MANAGE_WRITE_SETTINGS takes a "package:" uri so the system screen
                        // opens on this app's own entry.
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev341420.app748147"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(message, listener, cancelListener);
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers in PlaylistManagerReceiver assign the new list to the playlist field before
        // calling, so here the field and the argument are the same list.
        if (audioService != null && newPlaylist != null) {
            Playlist appPlaylist = audioService.getPlaylist();

            if (appPlaylist != null) {
                // With a service list present, the new list inherits the service's playback state,
                // and, when the lists differ in identity, its current track.
                Playlist.checkState();

                if (!appPlaylist.isIdenticalTo(playlist)) {
                    // A different list in the service is left playing and nothing is handed over.
                    if (!appPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = appPlaylist.getCurrentIndex();

                    // The service list's index is trusted only when it points at the item the
                    // service is really playing; otherwise the playing item is looked up in the
                    // new list, first as an item, then by uri. For example, a track at index 3 in
                    // the old list that sits at index 5 in the new one makes the new list's
                    // current index 5.
                    if (currentIndex == -1 || !AudioItem.areSame(appPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem apItem = audioService.getCurrentItem();

                        if (apItem != null) {
                            currentIndex = newPlaylist.indexOf(apItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(apItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An item not found gives -1, which is not a valid index, so the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            // Start position 0 makes the service begin any next play from the start of the track
            // rather than a stored offset.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Empty or null messages are ignored; otherwise one Toast is created lazily and reused.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Works out the icon colours and tints the controls. With -1 the primary colour comes from the
     * toolbar theme, and if the theme gives none the previous primary colour stays; any other
     * value is taken as the primary colour. The secondary colour is derived from the primary
     * through the toolbar theme, or equals it. Play, pause, prev, next and the time and title
     * texts get the primary colour; the shuffle and repeat buttons get the secondary one until
     * their mode setters retint them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarStyleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarStyleId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarStyleId));
                primaryIconColor = color;
            }
        }
        else {
            primaryIconColor = color;
        }

        secondaryIconColor = primaryIconColor;

        int toolbarStyleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarStyleId != 0) {

            secondaryIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarStyleId), primaryIconColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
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
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
    }

    /**
     * Starts SetRingtoneService for a row after a chain of checks, each failure shown as a long
     * toast: storage mounted, a playlist present, a valid row, not a live stream, and a
     * telephony-capable device when the type is a ringtone. Here ringtoneType is a RingtoneManager
     * constant, not the 1/2/3 menu code.
     */
    private void setRingtoneForItem(final int position, final int ringtoneType) {
        String storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null) {
                    String msg;

                    if (item.type.isLiveStream()) {
                        msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else if (isPhoneSupported() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                        ringtoneIntent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                    else {
                        msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    String msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            }
            else {
                String msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String txt) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(txt);
        }
    }

    /**
     * Starts playback of a row: sets it as current, pushes the whole list to the service and sends
     * the service's play action with the index. Nothing happens without a bound service or an item
     * at that row. Dropping trackTitleView makes the next updateControls find the view again and
     * write the new title.
     */
    private void playTrackAt(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem current = adapter != null ? adapter.getItem(pos) : null;

        if (current != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            playIntent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", pos);
            startService(playIntent);
            trackTitleView = null;
            // When the connection was lost, the play intent is also used to bind, and controls
            // refresh in onServiceConnected; otherwise they refresh at once.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
            }
            else {
                updateControls();
            }
        }
    }

    private void setCurrentTimeText(String txt) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(txt);
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM have a name; any other value throws
     * IllegalArgumentException, so callers must pass RingtoneManager constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    /**
     * statusText is updated even when the title view is missing, so saved state and the no_track
     * comparisons always see the last title set.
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
     * Requests a fresh expansion of the track resources. A playlist carrying only the name,
     * source, saved shuffle and repeat modes and owner class is placed in the manager's
     * current-playlist slot before the intent goes out, with the four resource array ids and the
     * file name as extras and saving after expansion on. The refresh spinner runs until
     * PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev341420.app748147.Audio272828.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272828_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Audio272828/playlist_748147_341420_272828";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleModePref();
        expander.repeatMode = getRepeatModePref();
        expander.ownerClassName = getClass().getName();
        Audio272828_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272828_track_files);
        expandIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272828_track_titles);
        expandIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272828_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272828_track_types);
        expandIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: the first call creates the adapter with this activity as its
     * listeners, later calls only swap the list. The list scrolls to the row saved by
     * saveListState. When both playlist and service exist, a launch index is started if the
     * service is stopped or paused on another list, and the launch index is cleared either way.
     */
    void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272828));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Activity-private preferences hold the scroll row, separate from the shared file of
        // getAppPreferences.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean sameAs = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !sameAs) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else {
                // With no launch index and nothing pending there is nothing to start.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameAs = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !sameAs) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences shared under one fixed name, holding the shuffle and repeat modes.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev341420.app748147.AudioActivity", 0);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when none is stored. valueOf throws on a
     * stored name that is not a RepeatMode and never returns null, so the fallback chain below
     * runs only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatModePref() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same pattern as getRepeatModePref for PLAYLIST_MODE, defaulting to SEQUENTIAL; an unknown
     * stored name throws.
     */
    private Playlist.ShuffleMode getShuffleModePref() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible, -1 from the layout
     * manager), and with a playlist also its playback state name and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds a list isSameAs this activity's list; the
     * transport bar, seek bar and service broadcasts are applied only in that case.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * API 23 and later need the user's explicit grant to write system settings; older versions
     * allow it without asking.
     */
    private boolean canWriteSettings() {
        boolean permitted;

        if (Build.VERSION.SDK_INT >= 23) {
            permitted = Settings.System.canWrite(this);
        }
        else {
            permitted = true;
        }

        return permitted;
    }

    /**
     * A null telephony service counts as supported; only a reported phone type of none hides the
     * ringtone entry and blocks setting a ringtone.
     */
    private boolean isPhoneSupported() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts the indeterminate progress view in the refresh item. Without the item yet,
     * refreshAnimating stays true so onCreateOptionsMenu starts the spinner once the menu exists.
     */
    void startRefreshAnimation() {
        boolean postpone;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            postpone = false;
        }
        else {
            postpone = true;
        }
        refreshAnimating = postpone;
    }

    /**
     * Clears the progress view and any spinner still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshAnimating = false;
    }

    /**
     * Rebuilds the transport bar. The seek bar is looked up each time because onStop drops it.
     * When this list is active and has a track, the bar gets the duration as its maximum and the
     * current position, the times are formatted, and the progress updater starts if playing; a
     * drag seeks the service only while the list is still active. When inactive, the bar is
     * disabled and zeroed, the title shows no_track, the time label blinks and the rows are
     * redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                int position;

                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when none is shown or it still says no_track, so
                    // text already set by a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);

                        setCurrentTimeText(time);
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    position = audioService.getDuration();
                    // getDuration returns -1 when no duration is known; the total then shows
                    // "0:00".
                    if (position != -1) {
                        setTotalTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }

                            String time = TimeFormatter.format(progress);

                            setCurrentTimeText(time);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayControls(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayControls(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist is handed to the manager through its static current-playlist slot, not the
     * intent, so it is set before the SAVE request is started.
     */
    private void requestSavePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev341420.app748147.Audio272828.PlaylistManager.action.SAVE", null, this, Audio272828_PlaylistManager.class);

        saveIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio272828_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Blinking needs the time label, so nothing starts before setCurrentTimeText has found it; the
     * label is made visible at once so it begins shown.
     */
    private void startBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Icons follow the stored preferences, not the live playlist, so they match what the menus
     * show as checked.
     */
    private void updateModeIndicators() {
        setShuffleIconFor(getShuffleModePref());
        setRepeatIconFor(getRepeatModePref());
    }

    @Override
    public void onItemClick(int pos) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (pos < 0) {
            return;
        }

        playTrackAt(pos);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's menu: the group id encodes the action and the item id carries the row
     * position, which onContextItemSelected reads back. Track info is offered only for a real
     * item, and the ringtone entry only on telephony-capable devices.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneSupported()) {
                contextMenu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272828_activity_title);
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

    /**
     * Uses the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettings. If the
        // grant now holds, the pending request resumes through setRingtoneWithPermission, which
        // may still ask for storage permission; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport bar. Play hands this list to the service and plays its current track,
     * or track 0 with no list, whether or not the list was active. Prev and next go to the service
     * when the list is active; otherwise they only move the list's cursor and redraw the rows
     * without playing. Shuffle toggles between two modes and repeat cycles through three, each
     * with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    playIntent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(prevIntent);
                }
                else {
                    // Moving the cursor of an inactive list changes which row is marked current,
                    // so the next play starts there.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        String error = getString(R.string.error_no_playlist);
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        String error = getString(R.string.error_no_playlist);
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleModePref();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatModePref();

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
                // stored mode.
                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                }
            }
        }
    }

    /**
     * Runs a row action chosen in the context menu; the item id is the row position and the group
     * id the action. Groups 1 to 3 set sounds, checking write-settings first and storage
     * permission second. 4 shares, 6 opens track info, 11 to 13 and 19 manage cached downloads, 14
     * and 15 play, 16 and 17 pause or stop the row if it is the playing one, 18 rewinds it.
     * Unknown groups and position -1 go to the super method; handled actions return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = item.getItemId();

        if (pos != -1) {
            boolean logEvent = false;

            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, pos);
                        }
                        else {
                            requestWriteSettings(1, pos);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, pos);
                        }
                        else {
                            requestWriteSettings(2, pos);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, pos);
                        }
                        else {
                            requestWriteSettings(3, pos);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(pos);

                            if (trackItem != null) {
                                String text = buildShareText(trackItem);

                                // An item without title or uri gives empty text, so the app name
                                // is shared instead.
                                if (text.length() == 0) {
                                    String serviceName = AppInfo.getAppName(this, themeColor);

                                    text = getString(R.string.listening_to, serviceName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                String msg = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            String msg = getString(R.string.error_no_playlist);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);

                        if (audioItem != null) {
                            // The fetch is not started here: showing the progress dialog triggers
                            // onPrepareDialog, which reads pendingItem and starts the task.
                            pendingItem = audioItem;
                            showDialog(DIALOG_CALCULATING_INFO);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(pos);

                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator;
                            // PendingIntents for the same component and action with the same code
                            // would otherwise be treated as one and share extras.
                            int requestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = trackItem.title;
                            // The play intent carries the row, the playlist id, the manager's
                            // action prefix, the title and a PendingIntent that reloads the saved
                            // playlist, so the download can start playback once it completes.
                            Intent playIntent = new Intent("com.mivorio.dev341420.app748147.audio.action.PLAY", null, this, AudioService.class);

                            playIntent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", pos);
                            playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_MANAGER_PREFIX", Audio272828_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev341420.app748147.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio272828_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                            playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            // With the cache service bound the download is queued directly;
                            // otherwise the same request goes as a DOWNLOAD intent to the cache
                            // service.
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(trackItem.uri, false, true, autoPlayIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", trackItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }
                                logEvent = true;
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(pos);

                        // Plain download without autoplay, for cacheable, non-live items only.
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(trackItem.uri);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it the request is dropped.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(pos);

                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(pos);
                    logEvent = true;
                    break;
                case 16:
                    // Pause applies only when this list is active and the row is its current
                    // track; pausing another row would stop something else.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(stopIntent);
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;

                        // On the playing row the service seeks to 0 and the stored progress is
                        // reset; on any other row only the stored progress is reset, which needs
                        // the cache service.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(pos), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(pos), 0);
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
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(pos);

                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(trackItem.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", trackItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            if (logEvent) {
                getEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen and picks where the playlist comes from. After inflating the controls,
     * wiring buttons and restoring dialog state, it checks the playlist manager: if idle and the
     * tracks are expandable it requests the saved file, otherwise it builds the list from
     * resources and shows it. If the manager is already loading or expanding, the result arrives
     * through the receiver registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio272828_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated layout keep its own root id rather than taking the stub's.
            stub.setInflatedId(View.NO_ID);

            View inflatedView = stub.inflate();

            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getThemeColor(this);
        }

        boolean loadFallback = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(INSTANCE_STATE_KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(INSTANCE_STATE_KEY_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(INSTANCE_STATE_KEY_GETTING_TRACK_INFO);
            // A fetch pending when the state was saved means the info should be reloaded without
            // delay.
            loadFallback = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString(INSTANCE_STATE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(INSTANCE_STATE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(INSTANCE_STATE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(INSTANCE_STATE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(INSTANCE_STATE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(INSTANCE_STATE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(INSTANCE_STATE_KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(INSTANCE_STATE_KEY_STATUS_TEXT);
            // Restores the title text shown before recreation, so a restarted screen does not
            // flash no_track.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean(INSTANCE_STATE_KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(INSTANCE_STATE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(INSTANCE_STATE_KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent activityIntent = getIntent();

        if (activityIntent != null) {
            autoPlayTrackIndex = activityIntent.getIntExtra(INTENT_EXTRA_PLAY_TRACK_KEY, -1);
            activityIntent.getBooleanExtra(INTENT_EXTRA_PLAY_FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;
        // Starting a second load while the manager is mid-load or mid-expand is avoided; in that
        // case the pending broadcast will deliver the list.
        if (!Audio272828_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272828_track_types, R.array.Audio272828_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is 0 when an info dialog was open or pending, otherwise 86400000
                // ms, one day; the manager applies it to the saved file.
                long interval = showingTrackInfo || loadFallback ? 0L : 86400000L;

                loadPlaylistFile(interval);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = "Audio272828/playlist_748147_341420_272828";
                // fromResources returns the expander to use, so the assignment must be kept before
                // the remaining fields are set.
                expander = expander.fromResources(this, R.array.Audio272828_track_files, R.array.Audio272828_track_titles, R.array.Audio272828_track_descriptions, R.array.Audio272828_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleModePref();
                expander.repeatMode = getRepeatModePref();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these flags; a restored start already has them
                // from the bundle.
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio272828_track_types, R.array.Audio272828_track_files);
            }
            if (Audio272828_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adParent = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adParent);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the icon colours from the toolbar theme until onToolbarSwatchReady reports
        // real colours.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once and reused, with onPrepareDialog refreshing them on each
     * show. Both OK and cancel on the info dialog clear showingTrackInfo, so a saved state will
     * not reopen it. The progress dialog's cancel only acts while a task runs: it stops the task,
     * clears the pending item and removes the dialog so the next show builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_CALCULATING_INFO:
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_CALCULATING_INFO);
                        }
                    }
                });
                return dialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * The share item is pinned as an action with its icon, or removed when sharing is off. The
     * refresh item is kept only when needRefreshAction, and a spinner requested before the menu
     * existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);

            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // This calls the three-argument overload from MivorioActivity, not the framework method.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adParent = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adParent);
    }

    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Handles options items. Refresh saves the scroll row before expanding the resources again.
     * Repeat choices apply only with a playlist. Share prefers the service's now-playing text plus
     * a remote uri, then the list's current item, then the app name. Unhandled items go to the
     * super method.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;

        switch (itemId) {
            case R.id.goto_current_track:
                String msg = getString(R.string.no_current_track);

                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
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
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    // The now-playing text is skipped when it is the no_track placeholder, so
                    // "listening to" never names it.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildShareText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    String serviceName = AppInfo.getAppName(this, themeColor);
                    text = getString(R.string.listening_to, serviceName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll row and playback state are written each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListState();
        configChanging = false;
    }

    /**
     * For the info dialog, fills the title or a no-title fallback and shows each of the artist,
     * album, year, stream stats and description sections with heading and divider only when its
     * text is non-empty. For the progress dialog, this is where the metadata fetch starts, chosen
     * by item kind; without a pending item an error runnable is posted instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View heading;
                View line;
                boolean visible;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                visible = trackInfoArtist != null && trackInfoArtist.length() > 0;
                if (visible) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                visible = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                if (visible) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                visible = trackInfoYear != null && trackInfoYear.length() > 0;
                if (visible) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                visible = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                if (visible) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                visible = trackInfoDescription != null && trackInfoDescription.length() > 0;
                if (visible) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // Posting the scroll waits until the new text is laid out, so the
                            // saved offset can be reached.
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                }
            }
        }
        else if (id == DIALOG_CALCULATING_INFO) {
            if (pendingItem != null) {
                final AudioItem item = pendingItem;

                // A live stream whose uri equals lastBadHtml gets empty metadata at once instead
                // of another fetch.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        AudioItemLoadListener callbacks = new AudioItemLoadListener(this, item);
                        StreamInfoTask2 newTask = new StreamInfoTask2(callbacks);

                        metadataTask = newTask;
                        newTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    pendingItem = item;
                    AudioTrackInfoCallback callback = new AudioTrackInfoCallback(this, item);

                    // Assets are opened from the playlist folder when one is set: folder "music"
                    // and uri "a.mp3" give "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask newAssetTask = new AssetInfoTask(callback);

                        metadataTask = newAssetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            newAssetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        }
                        catch (IOException e) {
                            // A missing asset clears the task and pending item and posts a reset
                            // runnable to the handler.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new AudioTrackResetRunnable(this, item));
                            }
                        }
                    }
                    else {
                        StreamInfoTask newTask = new StreamInfoTask(callback);

                        metadataTask = newTask;
                        newTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat radio items that match the stored preferences; any repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mode = menu.findItem(R.id.shuffle_mode);

        if (mode != null) {
            SubMenu subMenu = mode.getSubMenu();
            if (subMenu != null) {
                mode = subMenu.findItem(getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }

        mode = menu.findItem(R.id.repeat_mode);
        if (mode != null) {
            SubMenu subMenu = mode.getSubMenu();

            if (subMenu != null) {
                int idToCheck = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatModePref();

                switch (repeatMode) {
                    case ONE_TRACK:
                        idToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idToCheck = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                mode = subMenu.findItem(idToCheck);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound codes from setRingtoneWithPermission; a grant sets
     * that sound for pendingTrackIndex. The pending request is cleared afterwards whatever the
     * code or result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only an expandable list is refreshed on return: an EXPANDED status expands the resources
     * again and a SAVED status reloads the file with a one-day age limit; other statuses change
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio272828_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog scroll offset is read from the live view only while the info dialog shows;
     * otherwise the stored value is used as is.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable(INSTANCE_STATE_KEY_GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(INSTANCE_STATE_KEY_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(INSTANCE_STATE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(INSTANCE_STATE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(INSTANCE_STATE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(INSTANCE_STATE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(INSTANCE_STATE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(INSTANCE_STATE_KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(INSTANCE_STATE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(INSTANCE_STATE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(INSTANCE_STATE_KEY_START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
        savedInstanceState.putBoolean(INSTANCE_STATE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(INSTANCE_STATE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(INSTANCE_STATE_KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the playback service once per start with its START action and registers the three
     * local receivers. Receivers are created only when null, and onStop nulls them, so each start
     * registers one fresh set. updateControls runs before the connection completes, so the bar
     * begins in its inactive state.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;

            Intent startIntent = new Intent("com.mivorio.dev341420.app748147.audio.action.START", null, this, AudioService.class);

            startIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev341420.app748147.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev341420.app748147.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app748147.Audio272828.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev341420.app748147.Audio272828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272828.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272828.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272828.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * Undoes onStart. An expandable list is saved unless the manager is already saving or
     * expanding; the sync task is cancelled, the service is unbound, receivers are unregistered
     * and cached views are dropped so the next start looks them up again. The spinner is stopped,
     * so refreshAnimating is false afterwards.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio272828_PlaylistManager.isSavingOrExpanding(this)) {
            requestSavePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbindService is called only for a bind this activity requested, since unbinding a
        // connection that was never bound throws.
        if (serviceBound || serviceStartRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStartRequested = false;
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the controls bar unchanged; the icon colour is passed on, where -1
     * again means derive it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Layout that the base activity inflates when it builds the screen.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();

            if (!"com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET".equals(actionName)) {
                "com.mivorio.dev341420.app748147.SetRingtoneService.ERROR".equals(actionName);
            }
        }
    }

    /**
     * Turns playlist manager broadcasts into the shown list. LOADED and EXPANDED take the
     * manager's current playlist, force the stored repeat and shuffle modes onto it, sync it to
     * the service and redraw the list; LOADED also saves it and refreshes the controls. NOT_LOADED
     * falls back to expanding the resources, and an ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev341420.app748147.Audio272828.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isActive = true;

                // Computed before the list is replaced. && binds tighter than ||, so it is true
                // when the service exists and either holds no list or holds one isSameAs the
                // current list; a service playing another list stays untouched.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isActive = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                Playlist savedPlaylist = Audio272828_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    requestSavePlaylist();

                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev341420.app748147.Audio272828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev341420.app748147.Audio272828.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isActive = true;

                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isActive = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                Playlist savedPlaylist = Audio272828_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev341420.app748147.Audio272828.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev341420.app748147.Audio272828.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS");

                if (stateName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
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
        }
    }

    /**
     * Mirrors the playback service's broadcasts on the transport bar, ignoring every broadcast
     * while isPlaylistActive is false, so another list's playback does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED".equals(actionName)) {
                String state = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws on null or an
                // unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    // Preparing shows pause and a blinking zero time until Playing arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        startBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayControls(false);
                        startBlink();

                        // A stopped track clears a real title; the no_track placeholder is left as
                        // it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing rebuilds the whole bar, which also restarts the one-second
                        // progress updater.
                        updateControls();
                        updatePlayControls(true);
                        startBlink();
                        break;
                    case Paused:
                        // Paused stops the blink so the stopped time stays shown.
                        updatePlayControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so their per-track state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED".equals(actionName)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev341420.app748147.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track placeholder; non-empty text while stopped is
                // shown as "" when a real title is already up.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            }
            else if (!"com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED".equals(actionName)
                    && "com.mivorio.dev341420.app748147.broadcast.ERROR".equals(actionName)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player's state.
    final class CacheSyncTask extends AsyncTask {
        Audio272828 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            Playlist playlist = activity.playlist;

            if (playlist != null && activity.audioCacheService != null) {
                boolean keepDownloads = CachePrefs.isOfflineEnabled();
                final boolean autoDownload = CachePrefs.isOfflineEnabled();

                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Off this list, a placeholder item stands in for the current one; the
                    // current-row updates below also require playing, so no row is marked.
                    final AudioItem current = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();

                    for (int n = 0; n < count && !isCancelled(); ++n) {
                        AudioItem item = activity.playlist.getItem(n);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(current);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    boolean found = keepDownloads && activity.cachedFileExists(cacheItem.fileName);

                                    if (!found) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean found = keepDownloads && activity.cachedFileExists(cacheItem.fileName);

                                        if (found) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        }
                                        else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playing || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (playing && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;

                                    activity.audioCacheService.setItemStatus(uri, state);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    CacheItem.CacheState state = CacheItem.CacheState.PAUSED;

                                    activity.audioCacheService.setItemStatus(uri, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    final int count = activity.playlist.size();

                    for (int n = 0; n < count && !isCancelled(); ++n) {
                        AudioItem item = activity.playlist.getItem(n);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    boolean found = keepDownloads && activity.cachedFileExists(cacheItem.fileName);

                                    if (!found) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean found = keepDownloads && activity.cachedFileExists(cacheItem.fileName);

                                        if (found) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        }
                                        else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The boxed flag tells onPostExecute whether any cache entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            boolean changed = (Boolean) o;

            // The redraw runs on the UI thread and only when something changed and the task was
            // not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
