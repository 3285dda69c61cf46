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
import android.support.v4.content.ContextCompat;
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
 * The activity registers itself as the click listener of the control buttons in onCreate, and
 * passes itself to the PlaylistAdapter in refreshPlaylistView, so row taps arrive in onItemClick
 * and row context menus in onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio272758 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Managed dialog ids: showDialog, removeDialog, onCreateDialog and onPrepareDialog all switch
     * on these two values, so a new dialog needs a distinct id here and a case in both callbacks.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_RETRIEVING_TRACK_INFO = 3;

    /**
     * Each of these three values is used both as the kind of sound to set and as the runtime
     * permission request code, which lets onRequestPermissionsResult map the returned code
     * straight back to a RingtoneManager type.
     */
    private static final int PERM_WRITE_STORAGE_SETRINGTONE = 1;
    private static final int PERM_WRITE_STORAGE_SETNOTIFICATION = 2;
    private static final int PERM_WRITE_STORAGE_SETALARM = 3;
    /**
     * Request code for the system write-settings screen opened by b; onActivityResult matches it
     * to resume the pending ringtone request.
     */
    private static final int RESULT_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * 86,400,000 ms is 24 × 60 × 60 × 1000, one day; loadPlaylist passes it as the greatest age of
     * a saved playlist that the manager may accept, and onCreate passes 0 instead while track info
     * is being shown or restored.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

    private static boolean firstLaunch = true;
    /**
     * Static, so one instance serves every Audio272758 activity; isParentReachable asks it whether
     * the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Set only by onToolbarSwatchReady when it gets a color other than -1, and then applied as the
     * background of the controls bar.
     */
    private int toolbarColor;
    /**
     * Mirrors the last text given to setTrackTitle, so it survives a missing title view, is
     * written to the saved instance state, and is compared against the no_track string to decide
     * whether a title may be replaced.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set back to null in onDestroy;
     * onServiceDisconnected and onStop leave it in place, so most code checks it for null and
     * isPlayingThisPlaylist before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /** Whether the service to download and cache files is bound */
    private boolean cacheBound;
    /**
     * Filled from the binder by cacheServiceConnection; context menu cache actions and
     * CacheSyncTask call it directly when present and fall back to intents to AudioCacheService
     * when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Used to send/receive local broadcasts from/to the service
    private LocalBroadcastManager broadcastManager;
    /**
     * Reconciles cache flags on a background thread; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    // track info dialog related
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info scroll view; showTrackInfo resets it to 0 for a new
     * track, onSaveInstanceState captures it, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * These six texts are filled by setTrackInfo and saved across recreation; onPrepareDialog
     * hides the heading, divider and text of any section whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched: set by the track-info context action, read by
     * onPrepareDialog to start the lookup, cleared when a result is shown or the lookup fails, and
     * saved as a parcelable so a recreated activity starts the lookup again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo once a result arrives.
     */
    InfoTask metadataTask;
    /**
     * Uri of the last live stream whose lookup returned no stream metadata; isNewMetadata compares
     * against it so the same stream is not queried again. Declared volatile, so a read on any
     * thread sees the latest write.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that needs expanding; then the playlist
     * comes from the manager service, is written back in onStop and reloaded or re-expanded in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshPlaylistView and onServiceConnected start track 0 once both the playlist
     * and the service are present, then clear it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and reset in
     * onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item of the options menu, or null when the playlist cannot be expanded;
     * showRefreshAction swaps its action view for an indeterminate progress layout.
     */
    private MenuItem refreshMenuItem;
    // "Refresh" action should start progress when it is ready
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable and restored from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfo opens the info dialog until its OK button or cancel;
     * onCreate uses it to pick a playlist age of 0 and onSaveInstanceState stores it.
     */
    boolean showingTrackInfo;

    // The current playlist
    private Playlist playlist;
    private PlaylistLoader playlistLoader;

    /**
     * These views are looked up lazily and re-looked up whenever the field is null; onStop clears
     * seekBar and trackTitleView, and playTrackAt clears trackTitleView, so the next use fetches
     * them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate fills it from AppInfo.getThemeColor; it is passed to AppInfo.getAppName to
     * build the fallback share text.
     */
    int listeningIdentity = -1;
    /**
     * Both fields keep a ringtone request alive across the asynchronous dialog, settings and
     * permission steps: the first holds one of the PERM_WRITE_STORAGE values and the second the
     * track index, and -1 in either means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Both start as white with alpha 0xDF and are replaced by applyThemeColors; the shuffle and
     * repeat indicators use the inactive color when their mode is off.
     */
    private int controlColor = 0xDFFFFFFF;
    private int inactiveControlColor = 0xDFFFFFFF;

    /** Whether the AudioService is bound */
    private boolean serviceBound = false;

    /** Whether binding was requested */
    private boolean bindRequested = false;

    // Set to false to prevent the setting of ringtones
    private boolean allowRingtone = true;
    // Set to false to prevent the setting of notifications
    private boolean allowNotificationSound = true;
    // Set to false to prevent the setting of alarm sounds
    private boolean allowAlarmSound = true;
    // Set to false so player doesn't allow sharing via context menu
    private boolean allowContextShare = true;
    // Set to false to remove the share action from the options menu
    private boolean showShareAction = true;

    /**
     * Toggled on each blink callback; it is the visibility the current time view gets on the next
     * one.
     */
    boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; lookup callbacks post their dialog changes
     * through it so they run in order on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display at the time onCreate ran.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it is consumed,
     * and reset to -1, by whichever of onServiceConnected and refreshPlaylistView first finds both
     * the playlist and the service.
     */
    private int autoPlayTrack = -1;

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Adopts the service's playlist when it describes the same list, hands this playlist to a
        // service that has none, then carries out any pending auto-play and redraws the mode
        // indicators.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // A paused session of this playlist is shown by blinking the current time.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes the activity's playlist in
                // the else branch; a service playing some other non-empty list is left untouched.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        // Replacing the local field with the service's object makes both share one
                        // instance, so the adapter shows the service's current index and playback
                        // state.
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // A requested track starts only when the service is stopped, or is paused on a
                // different list, so a paused session of this same list is not restarted; the
                // request is consumed either way.
                if (autoPlayTrack >= 0) {
                    // Play track now
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // First track
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators come from the persisted modes, not from whichever playlist was just
            // adopted.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service is told which data file to use and to preload the activity's own
            // cache file before anything else reaches it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preload("Audio272758_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The loader reference is dropped together with the cache connection.
            playlistLoader = null;
        }
    };

    /**
     * Each time BlinkTimer runs this runnable it flips the current time view between visible and
     * invisible, giving the paused blink; stopBlinking restores visibility.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Blink the current time while playback is paused
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second: it copies the position to the seek bar and time text and
     * posts itself again only while the service is playing, so the loop ends by itself on pause or
     * stop, or when the service or seek bar is gone.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none; the seek bar clamps the value to
                // its minimum and the text shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text. For example, title "Song", album "A" and year "1999" give "Song (A,
     * 1999)". Without a title, the uri is used alone. A non-empty result is passed as the argument
     * of listening_to, and an empty one is returned as is.
     */
    private String describeTrack(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String info = audioItem.title;
            // Only a non-empty title leads to the detailed form; otherwise the uri alone is used,
            // as handled in the else branch.
            if (info != null && info.length() > 0) {
                String albumName = audioItem.album;
                String artistName = audioItem.artist;
                String yearText = audioItem.year;
                boolean hasAlbumName = (albumName != null && albumName.length() > 0);
                boolean hasArtistName = (artistName != null && artistName.length() > 0);
                boolean hasYearText = (yearText != null && yearText.length() > 0);
                // The parenthesis is added only when at least one of album, artist or year is
                // present, so a bare title such as "Song" stays "Song".
                if (hasAlbumName || hasArtistName || hasYearText) {
                    info += " (";
                    if (hasAlbumName) {
                        info += albumName;
                        if (hasArtistName) {
                            info += ", " + artistName;
                        }
                        if (hasYearText) {
                            info += ", " + yearText;
                        }
                    } else if (hasArtistName) {
                        info += artistName;
                        if (hasYearText) {
                            info += ", " + yearText;
                        }
                    } else if (hasYearText) {
                        info += yearText;
                    }
                    info += ")";
                }

                description = info;
                // Remote items get their uri appended after a space, as in "Song (A) " followed by
                // the uri.
                if (audioItem.isRemote()) {
                    description = (description.length() > 0 ? description + " " : description) + audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Stores the request kind and track index first, because the dialog callbacks and
     * onRequestPermissionsResult read them later; then either explains and asks, asks directly,
     * or, when the permission is already granted, sets the sound at once and clears the pending
     * state.
     */
    private void handleStoragePermission(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingRingtoneType = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both buttons share this listener, so which tells the positive
                                // button from the negative one.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // The request code is the stored request kind, which
                                    // onRequestPermissionsResult maps back to a ringtone type.
                                    ActivityCompat.requestPermissions(Audio272758.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionRequest);
                                } else {
                                    pendingPermissionRequest = -1;
                                    pendingRingtoneType = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
                // Returning here keeps the pending values until the dialog or the permission
                // result clears them.
                return;
            }
            // No explanation needed; request the permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        // Permission has already been granted
        switch (type) {
            case PERM_WRITE_STORAGE_SETRINGTONE:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERM_WRITE_STORAGE_SETNOTIFICATION:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERM_WRITE_STORAGE_SETALARM:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting it only if it
     * is no older than maxAge; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent(
                "com.mivorio.dev341420.app748147.Audio272758.PlaylistManager.action.LOAD",
                null, this,
                Audio272758_PlaylistManager.class);
        loadIntent.putExtra(
                "com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME",
                "Audio272758_playlist.json");
        loadIntent.putExtra(
                "com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Fills the track-info fields. Stream metadata, when present and not the empty() instance
     * (compared by reference), extends the title with the current song and builds a block of
     * listener and bitrate lines; e.g. item title "Radio" and song "Tune" give "Radio", a blank
     * line and "Tune".
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata, TrackInfo tags) {
        String shoutcast;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A nonzero status picks the online text; each following fact sits on its own line
            // using the platform line separator.
            shoutcast = getString(metadata.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    newline + getString(R.string.metadata_current_listeners, metadata.currentListeners,
                    metadata.uniqueListeners) +
                    newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                    newline + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                    newline + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Without a file's tags these are left empty, so onPrepareDialog hides the artist, album
        // and year rows.
        trackInfoArtist = tags != null ? tags.artist : "";
        trackInfoAlbum = tags != null ? tags.album : "";
        trackInfoYear = tags != null ? tags.year : "";
        // The description always comes from the item, whether or not tags or metadata were found.
        trackInfoDescription = item.description;
    }

    /**
     * Called from lookup results: it drops the task references at once, then posts the dialog
     * switch through the handler so removing the progress dialog, filling the fields and showing
     * the info dialog happen in that order on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata, final TrackInfo tags) {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                    setTrackInfo(item, metadata, tags);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A live stream that produced no metadata has its uri remembered, so the next
                    // info request for the same stream shows the empty result without another
                    // lookup.
                    if ((metadata == null || metadata == StreamMetadata.empty()) && item.type.isLiveStream() && isNewMetadata(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive color, SHUFFLE keeps the current icon with
     * the full control color, and any other value resets icon and tint and returns before the
     * shared tint at the end.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveControlColor;
                    break;
                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, reshuffling each when
     * shuffle is chosen, then updates the indicator, persists the mode name under PLAYLIST_MODE
     * and shows the label when one is given; the options menu passes null to skip the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String label) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when there is no local list or its order
                // differs from the just-shuffled local one, which avoids a second shuffle of a
                // list already in that order.
                if (playlist == null || !pl.hasSameOrder(playlist)) {
                    pl.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode sees the new value straight away.
                editor.commit();
            }
        }

        if (label != null && label.length() > 0) {
            showToast(label);
        }
    }

    /**
     * OFF shows the plain repeat icon with the inactive color, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both with the full control color; other values reset the icon and
     * tint and return early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveControlColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first, then on the local playlist, updates the indicator and
     * persists the name under REPEAT_MODE; the toast is shown only for a non-empty label.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String label) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (label != null && label.length() > 0) {
            showToast(label);
        }
    }

    /**
     * Both buttons call the same listener with BUTTON_POSITIVE or BUTTON_NEGATIVE, while
     * dismissing the dialog by back or outside touch calls cancelListener instead, so callers must
     * clear their state in both.
     */
    private void showConfirmDialog(String question,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The pause button is shown only when asked and the service is playing this activity's
     * playlist; in every other case the play button is shown, so a session of another list never
     * shows pause here.
     */
    private void updatePlayPauseButtons(boolean showPauseButton) {
        if (showPauseButton && isPlayingThisPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without the cache service or for a null or empty name; otherwise maps the cache file
     * name through the service and checks that the file exists. CacheSyncTask calls it from its
     * background thread.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * True for any non-null uri other than the last one that gave no metadata; a null uri counts
     * as not new.
     */
    private boolean isNewMetadata(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Stores the request kind and track index, then asks whether to open the system screen for the
     * write-settings permission; OK launches it for result with RESULT_WRITE_SETTINGS_PERMISSION,
     * and onActivityResult continues with handleStoragePermission, while cancel or dismissal drops
     * the request.
     */
    private void b(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingRingtoneType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Request the permission through the system settings screen
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package uri selects this app's entry on the settings screen.
                            intent.setData(Uri.parse("package:com.mivorio.dev341420.app748147"));
                            startActivityForResult(intent, RESULT_WRITE_SETTINGS_PERMISSION);
                        } else {
                            pendingPermissionRequest = -1;
                            pendingRingtoneType = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing happens; with a service that has no list, the
        // new list is handed over directly at the end.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Callers assign the new list to the playlist field before calling, so this
                // compares the service's list with the new one; an identical list needs no index
                // mapping.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    // A service playing a different list is left alone, so loading this playlist
                    // never interrupts another one.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when it still points at the item being
                    // played; otherwise the playing item is looked up in the new list, first as an
                    // item and then by uri alone.
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Try to find the equivalent of the service's current track
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, when no match was found, leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so the rows show the same
                // state after the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Empty or null text is ignored; otherwise the single Toast is created once and its text
     * replaced before showing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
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
     * A color of -1 means take the primary color of the toolbar theme; when no such theme exists,
     * controlColor keeps its earlier value. The inactive color is derived from the control color
     * through that theme, else equals it, and both are applied to every control, with the mode
     * indicators getting the inactive tint.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }
        inactiveControlColor = controlColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveControlColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, themeId), controlColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(controlColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(controlColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and, for a ringtone, that the device has telephony; each failed
     * check shows a long toast and stops, and success hands the item, folder and type to
     * SetRingtoneService.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up on first use and silently skips the update when the layout has no total
     * time view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the local current index, then plays through the service: the item comes from the
     * adapter, and nothing is sent unless it and the service exist. The play intent carries the
     * index, and trackTitleView is cleared so the next title update fetches the view again.
     */
    void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", position);
            // startService keeps the service running beyond the lifetime of the binding.
            startService(intent);

            trackTitleView = null;
            // After onStop the reference survives but the binding does not, so the binding is
            // requested again and the UI refresh waits for onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event", built by lowercasing "Audio" and appending "_event".
     */
    private static String logAnalyticsEvent() {
        StringBuilder sb = new StringBuilder();
        String type = "Audio";
        String lowerCase = type.toLowerCase();
        sb.append(lowerCase).append("_event");
        return sb.toString();
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, and the shown callers pass only those three.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * statusText is updated even when the view is missing, so the text can still be saved and
     * compared later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Places an empty playlist description, with name, source, modes and owner, as the manager's
     * current playlist before starting the EXPAND action, so the service finds it; the resource
     * array ids tell it what to expand, and it saves the result afterwards. The refresh spinner
     * runs until PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {
        Intent manageIntent = new Intent(
                "com.mivorio.dev341420.app748147.Audio272758.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio272758_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio272758/playlist_748147_341420_272758";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio272758_PlaylistManager.setCurrentPlaylist(expander.build());
        manageIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio272758_track_files);
        manageIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio272758_track_titles);
        manageIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio272758_track_descriptions);
        manageIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio272758_track_types);
        manageIntent
                .putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME",
                        "Audio272758_playlist.json");
        manageIntent
                .putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(manageIntent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and swaps its playlist afterwards, scrolls to the
     * saved row, and then performs any pending auto-play once the service is present.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio272758));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore an older position of the list (if any)
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int savedIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Perform automatic playback when the list is ready, if requested
            if (autoPlayTrack >= 0) {
                boolean equal = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !equal)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // With nothing pending the method ends here, leaving autoPlayPending
                    // untouched.
                    return;
                }
                boolean equal = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !equal)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preference file holding the repeat and shuffle modes, shared by every activity that
     * opens it under the same name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev341420.app748147.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default; valueOf throws IllegalArgumentException for a stored
     * name that matches no constant. Whenever the preferences exist the result is non-null, so the
     * fallback chain applies only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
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
     * Same pattern as getRepeatMode for PLAYLIST_MODE with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;   // default
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION), plus the
     * playlist's playback state name and current index, so refreshPlaylistView can scroll back
     * later.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPos == RecyclerView.NO_POSITION) {
                listPos = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPos);

                    // Keep track also of the playlist state for next time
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
     * True only when the service and the local playlist both exist and describe the same list; the
     * playback controls and broadcasts depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 the write-settings permission must be granted by the user on the settings
     * screen; before that it is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as a
     * device without a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item ready the spinner starts now and no later start is needed; without it,
     * the request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean progressShouldBeShown;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressShouldBeShown = false;
        } else {
            // Progress is started once the menu item is ready
            progressShouldBeShown = true;
        }
        startProgressWhenReady = progressShouldBeShown;
    }

    /**
     * Clears both the spinner and any remembered request to start it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call. While the service plays this playlist it enables
     * the bar, sets range, time texts and title, starts the one-second poll and installs the seek
     * listener; otherwise it disables and zeroes the controls, shows the no_track title and stops
     * blinking.
     */
    void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // A title already set, such as one from a now-playing broadcast, is kept
                    // unless it is the no_track placeholder.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timestamp;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timestamp = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timestamp = "0:00";
                    }
                    setCurrentTimeText(timestamp);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // fromUser filters out the programmatic setProgress calls of the poll; the
                        // seek goes to the service only for this playlist, but the time text
                        // follows the thumb regardless.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // The rows are rebound so they reflect that nothing of this list is playing.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is handed to the manager as its current playlist before the SAVE action starts,
     * and the PLAYLIST_SAVED reply needs no action.
     */
    private void savePlaylist() {
        // Save the playlist asynchronously
        Intent manageIntent = new Intent(
                "com.mivorio.dev341420.app748147.Audio272758.PlaylistManager.action.SAVE", null, this,
                Audio272758_PlaylistManager.class);
        manageIntent
                .putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME",
                        "Audio272758_playlist.json");
        Audio272758_PlaylistManager.setCurrentPlaylist(playlist);
        startService(manageIntent);
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Visibility is forced back to visible because the timer may have stopped on an invisible
     * phase.
     */
    private void stopBlinking() {
        // Stop blinking the current playback position and make it visible again
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions, such as the -1 reported for a row no longer bound, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        logAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry encodes its action in the group id and the row position in the item id, which
     * onContextItemSelected decodes; the info entry appears only for a non-null item and the
     * ringtone entry only on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowContextShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272758_activity_title);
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
     * Parent activity class names come from the activity_000_classes array resource.
     */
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
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The result code is not consulted; permission is checked again, a pending request continues
     * with the storage permission step, and a refusal discards it. Every code, including this one,
     * is still passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent imageReturnedIntent) {
        if (requestCode == RESULT_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    handleStoragePermission(pendingPermissionRequest, pendingRingtoneType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play gives the service this playlist and starts at its current index, or 0
                // without a playlist; PLAYER_TYPE is sent as 0.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio272758.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
                startService(intent);

                logAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                        Audio272758.this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        Audio272758.this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service plays this list the previous action goes to the service; otherwise
            // only the local current index moves back and the rows are redrawn, so a later play
            // starts there.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                        Audio272758.this, audioService.getClass()));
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
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                        Audio272758.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle is based on the persisted mode, so it stays correct even after the
            // playlist is replaced.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Each click cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
            // naming the new mode.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position; an id of -1 names no row and is passed to super.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6:  // track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        pendingTrackItem = trackItem;
                        // Showing the progress dialog makes onPrepareDialog start the lookup for
                        // pendingTrackItem.
                        showDialog(DIALOG_RETRIEVING_TRACK_INFO);
                    }
                }
                return true;
            case 1:  // set ringtone
                if (allowRingtone) {
                    // The write-settings check comes first, then the storage permission; b obtains
                    // the former through the settings screen, after which onActivityResult resumes
                    // the same request.
                    if (canWriteSettings()) {
                        handleStoragePermission(PERM_WRITE_STORAGE_SETRINGTONE, position);
                    } else {
                        // Show confirm dialog to obtain permission
                        b(PERM_WRITE_STORAGE_SETRINGTONE, position);
                    }
                }
                return true;
            case 2:  // set notification sound
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        handleStoragePermission(PERM_WRITE_STORAGE_SETNOTIFICATION, position);
                    } else {
                        b(PERM_WRITE_STORAGE_SETNOTIFICATION, position);
                    }
                }
                return true;
            case 3:  // set alarm sound
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        handleStoragePermission(PERM_WRITE_STORAGE_SETALARM, position);
                    } else {
                        b(PERM_WRITE_STORAGE_SETALARM, position);
                    }
                }
                return true;
            case 4:  // share
                if (allowContextShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            String text = describeTrack(trackItem);
                            // An item that yields no description falls back to the app name, just
                            // like the options menu share.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, listeningIdentity));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
                return true;
            case 11:  // download and play
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    // Only cacheable items that are not live streams are downloaded; other rows do
                    // nothing yet still report the item as handled.
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        // Separate ids from IdGenerator keep the two PendingIntents apart, since
                        // PendingIntents with the same request code and an equal intent are
                        // shared.
                        int requestCode = IdGenerator.nextId();
                        Playlist pl = playlist;
                        String title = trackItem.title;
                        Intent startIntent = new Intent("com.mivorio.dev341420.app748147.audio.action.PLAY",
                                null, this, AudioService.class);
                        startIntent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", position);
                        startIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            startIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_ID", pl.id);
                        }
                        startIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio272758_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            startIntent.putExtra("com.mivorio.dev341420.app748147.extra.TITLE", title);
                        }
                        // A nested PendingIntent that reloads the saved playlist rides along with
                        // the play request, together with the playlist id and manager prefix.
                        Intent loadIntent = Audio272758_PlaylistManager.createLoadIntent(this,
                                "Audio272758_playlist.json");
                        startIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, startIntent, 0);

                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With a bound cache service the download is queued directly with the
                        // autoplay PendingIntent; otherwise the same request is sent as a DOWNLOAD
                        // intent.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(trackItem.uri, false, true, autoplayIntent);
                        } else {
                            // Start downloading the file
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI",
                                    trackItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                            startService(downloadIntent);
                        }
                        logAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:  // download
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        // A bound cache service is used directly; otherwise a DOWNLOAD intent with
                        // AUTOPLAY false starts the download.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(trackItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent(
                                "com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI",
                                trackItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            case 13:  // cancel download
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                // Groups 14 and 15 both play the row.
                playTrackAt(position);
                logAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            case 16:  // pause
                // Pause and stop act only on the row that is the current track of the list the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
                return true;
            case 17:  // stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                return true;
            case 18:  // rewind to the beginning
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    // The current row of the playing list is sought back to 0 and its stored
                    // progress reset; any other row only gets its stored progress reset, which
                    // needs the cache service, and the rows are redrawn only when something
                    // changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:  // delete cached file
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        // A bound cache service deletes the file directly; otherwise a DELETE
                        // intent carries the uri.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(trackItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent(
                                "com.mivorio.dev341420.app748147.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI",
                                trackItem.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the controls and list, restores saved dialog and title state, reads the auto-play
     * request, then picks the playlist source: an expandable playlist is loaded asynchronously, a
     * plain one is built at once, and a load still running from an earlier instance is left to
     * report back through the receiver registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio272758_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id its own root declares.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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

        ImageButton btnprev = (ImageButton) findViewById(R.id.prev);
        if (btnprev != null) {
            btnprev.setOnClickListener(this);
        }
        ImageButton btnnext = (ImageButton) findViewById(R.id.next);
        if (btnnext != null) {
            btnnext.setOnClickListener(this);
        }

        // Shuffle & repeat indicators
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The identity is filled once and then reused for share fallbacks.
        if (listeningIdentity == -1) {
            listeningIdentity = AppInfo.getThemeColor(this);
        }

        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was still running also counts as restoring track info, which makes the
            // playlist load with a maximum age of 0.
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState
                    .getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown before the service connects, so the previous text stays
            // visible.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;
        if (!Audio272758_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio272758_track_types,
                    R.array.Audio272758_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start accepts a saved playlist up to one day old; while track info is
                // shown or restored, 0 is passed.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? MAX_PLAYLIST_AGE_MILLISECS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio272758/playlist_748147_341420_272758";
                // The four resource arrays are read as parallel lists of files, titles,
                // descriptions and types.
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Audio272758_track_files,
                        R.array.Audio272758_track_titles,
                        R.array.Audio272758_track_descriptions,
                        R.array.Audio272758_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes the expandable flag here, since a recreated activity
            // has it from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio272758_track_types,
                        R.array.Audio272758_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already under way shows the refresh spinner at once, or as soon as the
            // menu exists.
            if (Audio272758_PlaylistManager.isExpanding(this)) {
                // Playlist manager is expanding the playlist
                showRefreshAction();
            }
        }

        // Use the volume buttons to adjust the volume of the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyThemeColors to take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog
     * refills them on each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear the flag so the dialog is not restored
                                // after recreation.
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
            case DIALOG_RETRIEVING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops a running lookup and removes the
                        // dialog, so a later request builds a fresh one and onPrepareDialog starts
                        // a new lookup.
                        if (metadataTask != null) {
                            // Stop the retrieval in progress
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Shows share as an action or removes it, keeps the refresh item only when the playlist can be
     * refreshed and starts its spinner if that was requested before the menu existed, then hands
     * the menu to the base class.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            // Share action
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                MenuItem item = shareMenuItem;
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // After the base class handles the delayed load, the content ad is loaded again into its
        // layout.
        super.onDelayedAdLoad();

        // Banner ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any lookup, drops the service reference and stops the blink timer so it no longer
     * touches the current time view.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        if (blinkTask != null) {
            blinkTask.stop();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only shows a message that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so the refreshed list can return to
                // it.
                savePlaylistState();
                expandPlaylist();
                logAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat items need a playlist; without one they are passed to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                // The share text comes from the service's now-playing text when the service has a
                // track, with the uri appended for remote items; otherwise from the playlist's
                // current item, and finally from the app name.
                String playing = "";
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0
                            && !text.equals(getString(R.string.no_track))) {
                        playing = getString(R.string.listening_to, text);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (playing.length() > 0) {
                            playing += " ";
                        }
                        playing += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    playing = describeTrack(playlist.getCurrentItem());
                }
                if (playing.length() == 0) {
                    playing = getString(R.string.listening_to, AppInfo.getAppName(this, listeningIdentity));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, playing);

                startActivity(share);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // The shuffle items set the mode but still report unhandled, so super receives
                // them as well.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio272758.this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The list position and playback state are saved each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * For the info dialog it fills five sections from the saved fields, hiding any empty one. For
     * the progress dialog it starts a lookup by kind: stream metadata for live streams unless the
     * uri already failed, tags from an asset file descriptor for assets, and tags from the uri
     * otherwise; without a pending item the dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or missing title is replaced by the track_has_no_title text.
                        String trackInfoTitleUsed = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        tv.setText(trackInfoTitleUsed);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the dialog has laid out its
                            // content; it is done only when a description section is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_RETRIEVING_TRACK_INFO:
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose uri already gave no metadata is shown at once with empty
                        // metadata, skipping the network lookup.
                        if (isNewMetadata(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask2 streamTask = new StreamInfoTask2(new StreamInfoTask2.ResultListener() {
                                @Override
                                public void onResult(StreamMetadata metadata) {
                                    // showTrackInfo records the uri as failed when this result is
                                    // null or empty.
                                    showTrackInfo(item, metadata, null);
                                }
                            });
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty(), null);
                        }
                        break;
                    }

                    pendingTrackItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo resultItem) {
                            showTrackInfo(item, StreamMetadata.empty(), resultItem);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        metadataTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets live under the playlist folder when one is set: folder
                            // "tracks" and uri "a" give "tracks/a", while a null or empty folder
                            // leaves the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws an IOException when the asset cannot be opened as a
                            // file descriptor, for example when it is missing; the catch then
                            // clears the lookup state and closes the progress dialog.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                // Removal is posted so it runs after the current prepare-and-show
                                // step has finished.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                        break;
                    }

                    StreamInfoTask task = new StreamInfoTask(listener);
                    metadataTask = task;
                    task.execute(new String[]{item.uri});
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each time the menu opens, the submenu entries matching the persisted shuffle and repeat
     * modes are checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Toggle the checked state of the Shuffle mode menu items
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                int idToCheck = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(idToCheck);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Toggle the checked state of the Repeat mode menu items
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                int idToCheck = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        idToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idToCheck = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(idToCheck);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is one of the PERM values and pendingRingtoneType holds the track index
     * stored before the request; grantResults is empty when the request was interrupted. The
     * pending state is cleared for every code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERM_WRITE_STORAGE_SETRINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERM_WRITE_STORAGE_SETNOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERM_WRITE_STORAGE_SETALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: EXPANDED triggers a new expansion,
        // SAVED a load accepting a playlist up to one day old, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio272758_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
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
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the pending lookup item, the failed stream uri, the dialog texts and flags, the
     * spinner flags and the title, under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",
                    pendingTrackItem);
        }
        savedInstanceState
                .putString("LastBad7Html", lastBadHtml);
        savedInstanceState
                .putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Save scroll position
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                // The scroll offset is read from the live view, and only while the info dialog is
                // showing.
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                savedInstanceState
                        .putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState
                .putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState
                .putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState
                .putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState
                .putString("TrackInfoYear", trackInfoYear);
        savedInstanceState
                .putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState
                .putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState
                .putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState
                .putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState
                .putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState
                .putString("StatusText", statusText);
    }

    /**
     * Binds to the service unless bound or a binding is pending, registers the three local
     * receivers once each (onStop unregisters and nulls them, so they register again on the next
     * start), then refreshes the playback controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService if it is not bound already
        if (!serviceBound && !bindRequested) {
            bindRequested = true;  // avoid double binding
            Intent i = new Intent("com.mivorio.dev341420.app748147.audio.action.START", null, Audio272758.this,
                    AudioService.class);
            // PLAYER_TYPE 0 matches the value the play intents send.
            i.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receiver to update the UI when the playback state, text or position changes
        if (audioServiceReceiver == null) {
            // These five service broadcasts drive AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev341420.app748147.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // ...and another one to track the progress of the setRingtone service
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev341420.app748147.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // ...and another one for the playlist manager
        if (playlistReceiver == null) {
            // These manager broadcasts report the outcome of load, expand and save requests made
            // by this activity.
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app748147.Audio272758.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272758.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272758.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272758.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless a save is already running, cancels the cache sync,
        // unbinds, unregisters the receivers, drops cached views and hides the spinner; onStart
        // reverses these steps.
        super.onStop();

        if (playlistExpandable && !Audio272758_PlaylistManager.isSaving(this)) {
            // Write a copy of the playlist back to disk again
            savePlaylist();
        }

        // Cancel periodic task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if (serviceBound || bindRequested) {
            // Unbinding is allowed even when the connection has not arrived yet; the flags are
            // cleared here because an explicit unbind does not call onServiceDisconnected.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister the BroadcastReceivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // A toolbar color of -1 leaves the controls background unchanged, while the text color is
        // always passed on, where -1 means derive from the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            // Apply the new toolbar color to the music_controls bar
            LinearLayout root = (LinearLayout) findViewById(R.id.music_controls);
            if (root != null) {
                root.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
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

            if ("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev341420.app748147.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to update
            }
        }
    }

    // Notified when the playlist manager loads, expands or saves the playlist
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev341420.app748147.Audio272758.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, since it compares the service's list with
                // the old local one; a service with no list counts as matching.
                boolean serviceHasSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // Read the repeat/shuffle mode before the playlist is replaced
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio272758_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    // Write the playlist back out to disk
                    savePlaylist();

                    if (serviceHasSamePlaylist) {
                        // A service that followed the old list receives the new one here even when
                        // syncServicePlaylist returned early for a differing list.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev341420.app748147.Audio272758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved playlist is not accepted, the playlist is built anew by
                // expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev341420.app748147.Audio272758.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceHasSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // Read the repeat/shuffle mode before the playlist is replaced
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio272758_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (serviceHasSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev341420.app748147.Audio272758.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev341420.app748147.Audio272758.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Used while the activity is running to follow the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or names no constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Preparing:
                        // Preparing shows the new title and the pause button and resets progress
                        // and time.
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
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is cleared, unless it already shows no_track, which
                        // then stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes the whole bar, which sets the duration and restarts
                        // the one-second poll.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so they show the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev341420.app748147.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; while the service is stopped and a real title is
                // shown, the text is blanked instead, so a late update cannot bring back a stale
                // title.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev341420.app748147.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.ERROR_MESSAGE");
                if (msg != null) {
                    // An error message replaces the title only when one is present.
                    setTrackTitle(msg);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the playback state
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        @Override
        protected final Boolean doInBackground(Object... params) {
            // Runs on a background thread, reading the activity's playlist and services, and
            // returns whether any cache entry changed so onPostExecute knows to redraw.
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                boolean storageAvailable = CachePrefs.isAvailable();
                boolean downloadAllowed = CachePrefs.isAvailable();
                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // For another playlist the empty item stands in for the current item, so no
                    // row counts as current.
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem == null) {
                            continue;
                        }
                        String uri = trackItem.uri;
                        boolean isCurrent = trackItem.matches(currentItem);
                        if (audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                // An entry flagged as cached loses the flag when storage is
                                // unavailable or its file is gone.
                                if (!(storageAvailable && cachedFileExists(cacheItem.fileName))) {
                                    audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                    audioCacheService.setItemFlag(uri, true);
                                } else {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState status = cacheItem.state;
                            // Queued downloads start again when allowed, for cacheable items that
                            // are not live streams.
                            if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                    audioCacheService.downloadFile(trackItem.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!playingThisPlaylist || !isCurrent)) {
                                audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current row takes its state from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and no change when stopped.
                        if (playingThisPlaylist && isCurrent) {
                            CacheItem.CacheState newStatus;
                            if (audioService.isPlaying()) {
                                newStatus = audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!audioService.isPaused()) {
                                    continue;
                                }
                                newStatus = CacheItem.CacheState.PAUSED;
                            }
                            audioCacheService.setItemStatus(uri, newStatus);
                            changed = true;
                        }
                    }
                } else {
                    // Without the audio service only the cached flags are checked against the
                    // files.
                    int count = playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem == null) {
                            continue;
                        }
                        String uri = trackItem.uri;
                        if (audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                audioCacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                    audioCacheService.setItemFlag(uri, true);
                                } else {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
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
        protected final void onPostExecute(Boolean changed) {
            // Rows are redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
