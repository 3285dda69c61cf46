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
import android.text.format.DateUtils;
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
 * The activity is its own listener three times over. It handles clicks on the music control
 * buttons, and refreshList passes it to PlaylistAdapter as both the row click listener and the
 * context menu builder. Row taps arrive in onItemClick, and context menus are filled in
 * onCreateItemContextMenu and handled in onContextItemSelected.
 */
public class Audio272752 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    //**************************************************************************
    // Constants
    //**************************************************************************

    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. Any key renamed or
     * dropped on one side silently loses that value across rotation or process recreation.
     * STATE_GETTING_TRACK_INFO, declared just above, holds the parcelable item whose info was
     * being fetched.
     */
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Sent as the PLAYER_TYPE extra when binding in onStart, on the play button, and in the
     * cache-then-play intent, so each of those requests names the same player type.
     */
    private static final int PREF_PLAYER_TYPE_STREAM = 0;

    /**
     * Ids for the platform's managed dialogs. showDialog and removeDialog use them, onCreateDialog
     * builds each dialog once, and onPrepareDialog fills it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It is kept
     * apart from codes 1, 2 and 3, which serve as storage permission request codes and also as
     * context menu group ids for ringtone, notification and alarm.
     */
    private static final int REQUEST_CHECK_WRITE_SETTINGS = 50;

    //**************************************************************************
    // Members
    //**************************************************************************

    private static boolean sEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity. isParentReachable asks
     * it about this activity with a fixed key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Current color of the toolbar
     */
    private int toolbarColor;

    /**
     * Index of the item that will start playing when the activity starts
     */
    private int autoPlayTrack=-1;

    /**
     * The status text, set by the broadcast receiver.
     */
    private String statusText;

    /**
     * The audio service
     */
    private AudioService audioService;

    /**
     * The audio service receiver
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True if audio cache is bound
     */
    private boolean cacheBound;

    /**
     * The audio cache service
     */
    private AudioCacheService audioCacheService;

    /**
     * Ringtone set service receiver
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Playlist Manager broadcast receiver
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Local broadcast manager
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Background task to sync cache state to playlist
     */
    private CacheSyncTask cacheTask;

    /**
     * The track info dialog's view
     */
    private View trackInfoView;

    /**
     * Title of the track that is currently displayed
     */
    String trackInfoTitle;

    /**
     * Album of the track that is currently displayed
     */
    String trackInfoAlbum;

    /**
     * Artist of the track that is currently displayed
     */
    String trackInfoArtist;

    /**
     * Year of the track that is currently displayed
     */
    String trackInfoYear;

    /**
     * Shoutcast description of the track that is currently displayed
     */
    String trackInfoShoutcast;

    /**
     * Description of the track that is currently displayed
     */
    String trackInfoDescription;

    /**
     * Audio item that is currently being queried for track info, or null if not applicable
     */
    AudioItem pendingItem;

    /**
     * The currently running task to get metadata
     */
    InfoTask pendingTask;

    /**
     * Stream URI for which track info is not fetched again
     */
    volatile String lastBadHtml;

    /**
     * The scroll position of the track info item
     */
    int trackInfoScrollY;

    /**
     * Show the refresh progress as soon as the refresh action is available
     */
    private boolean progressWhenReady;

    /**
     * True if the playlist is built by the PlaylistManager
     */
    private boolean playlistExpandable;

    /**
     * Should the first track in the list automatically start playing once the playlist is ready?
     */
    private boolean playFirstPending;

    /**
     * The activity instance should be retained if it's destroyed because of a change in orientation
     */
    private boolean retainingInstance;

    /**
     * The track list
     */
    protected RecyclerView recyclerView;

    /**
     * The track List layout manager
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist to be viewed
     */
    private Playlist playlist;

    /**
     * Refresh action in the options menu
     */
    private MenuItem refreshMenuItem;

    /**
     * Use refresh options menu action icon
     */
    private boolean needRefreshAction;

    /**
     * If true then we're showing the track info popup
     */
    boolean showingTrackInfo;

    /**
     * Cleared when the cache service disconnects
     */
    private PlaylistLoader cacheBinding;

    /**
     * Seekbar showing the position of the current track.
     */
    private SeekBar seekBar;

    /**
     * Resource ID used to build the fallback share text
     */
    int fallbackIconRes = -1;

    /**
     * The request number for a permission request, or -1 if none.
     */
    private int pendingRequestCode = -1;

    /**
     * For ringtone permissions, the index of the selected track
     */
    private int pendingTrackIndex = -1;

    /**
     * This text view displays the track's current time.
     */
    private TextView currentTimeView;

    /**
     * This text view displays the track's total time.
     */
    private TextView totalTimeView;

    /**
     * This text view displays the track title or status phrase.
     */
    private TextView trackTitleView;

    /**
     * This image button starts playing
     */
    private ImageButton playButton;

    /**
     * This image button pauses playing
     */
    private ImageButton pauseButton;

    /**
     * The player type from the podcast preferences
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A toast for displaying status messages
     */
    private Toast toast = null;

    /**
     * The color that is applied to tinted things
     */
    private int accentColor = -536870913;

    /**
     * The color that is applied to icon tinted things
     */
    private int iconTint = -536870913;

    /**
     * True if service connection is active
     */
    private boolean serviceBound = false;

    /**
     * True if we tried to bind
     */
    private boolean bindPending = false;

    /**
     * True if context menu can set ringtones
     */
    private boolean ringtoneEnabled = true;

    /**
     * True if context menu can set notification sound
     */
    private boolean notificationEnabled = true;

    /**
     * True if context menu can set alarm sound
     */
    private boolean alarmEnabled = true;

    /**
     * True if context menu can share audio item
     */
    private boolean shareEnabled = true;

    /**
     * True if main menu can share currently playing audio
     */
    private boolean shareMenuEnabled = true;

    //**************************************************************************
    // Private Methods
    //**************************************************************************

    /**
     * Saves current playback state to shared preferences
     */
    private void savePlaybackState() {
        //Capture the current list view position in shared preferences
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully on screen,
            // for example with an empty list or a row taller than the viewport. -1 is stored as 0
            // so refreshList later scrolls to the top instead of to an invalid position.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            // This is the activity-private preferences file from getPreferences. It is separate
            // from the file returned by getPrefs, which holds the shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // refreshList reads listIndex back to restore the scroll position after the
                    // adapter is set or swapped.
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The playback state enum name and the current index are stored next to
                        // the scroll position. The refresh menu action calls this method before
                        // rebuilding the list, so these values describe the list as it was just
                        // before the rebuild.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns. This matters because the process may be killed at any point after
                    // the activity is paused.
                    editor.commit();
                }
            }
        }
    }

    /**
     * A no-argument Handler binds to the Looper of the constructing thread, which is the main
     * thread for an activity. Results from background info tasks are posted through it so that
     * dialogs and fields are touched only on the UI thread.
     */
    private final Handler handler = new Handler();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * True only when the service is bound and holds a playlist that Playlist.isSameAs accepts as
     * this screen's. Seek handling, the control buttons and every AudioServiceReceiver update are
     * gated on it, so playback of some other playlist never drives this screen's controls.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Shows the refresh progress spinner.
     */
    private void showRefreshProgress() {
        // refreshMenuItem is non-null only after onCreateOptionsMenu kept the refresh action.
        // Before that, the request is parked in progressWhenReady, and onCreateOptionsMenu calls
        // this method again once the item exists. This lets expandPlaylist ask for the spinner
        // during onCreate.
        if (refreshMenuItem != null) {
            //refresh action is showing
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        } else {
            //refresh action is not showing, save the progress spinner until it is shown
            progressWhenReady = true;
        }
    }

    /**
     * Hides the refresh progress spinner.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            //refresh item is showing
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        // Clearing the deferred flag here means a menu created after the refresh finished does not
        // show a stale spinner.
        progressWhenReady = false;
    }

    /**
     * Settings.System.canWrite exists only from API 23. Below that, WRITE_SETTINGS is granted at
     * install time, so the chain skips straight to the storage permission step.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A null TelephonyManager is treated as having phone service. Only PHONE_TYPE_NONE counts as
     * no phone, and on such devices the ringtone context entry is hidden and setAsSound refuses
     * the ringtone type.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * First step of the set-as-sound chain when the app cannot write system settings. The action
     * code and track index are stored before asking so that onActivityResult can carry on with
     * requestStoragePermissionThenSet after the user returns from the system screen.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the system settings screen open on this
                                // app's toggle instead of the general list.
                                permissionIntent.setData(Uri.parse("package:com.mivorio.dev341420.app748147"));
                                // The outcome is not delivered as a result code here.
                                // onActivityResult re-checks canWriteSettings when
                                // REQUEST_CHECK_WRITE_SETTINGS comes back.
                                startActivityForResult(permissionIntent, REQUEST_CHECK_WRITE_SETTINGS);
                                break;
                            // showConfirmDialog hands the same listener to both buttons, so the
                            // negative button and any other which value all abandon the chain by
                            // clearing the pending code and index.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back or an outside touch cancels the dialog without a button press.
                        // Clearing here too means a stale index is never reused by a later
                        // permission result.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Second step of the set-as-sound chain. Codes 1, 2 and 3 select ringtone, notification and
     * alarm. If storage permission is missing, the request goes out, after an optional rationale
     * dialog, and onRequestPermissionsResult finishes the job. If it is already granted,
     * setAsSound runs at once.
     */
    private void requestStoragePermissionThenSet(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // ContextCompat.checkSelfPermission returns PERMISSION_GRANTED on pre-API-23 devices when
        // the manifest declares the permission, so the immediate branch below is the usual path
        // there.
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode was set at the top of this method
                                        // from requestCode. The callback reads the field because
                                        // the anonymous listener cannot see the non-final
                                        // trackIndex, and onRequestPermissionsResult maps the same
                                        // 1, 2 or 3 back to a sound type.
                                        ActivityCompat.requestPermissions(Audio272752.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // The numbering matches the context menu groups in onCreateItemContextMenu and the
                // cases in onRequestPermissionsResult. All three places must change together.
                case 1:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after dispatch, as after every terminal outcome of the chain, so no later
            // callback can act on an old track index.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Determine an appropriate send/share title for the specified audio item.
     * @param item an AudioItem object
     * @return a send/share title
     */
    private String getNowPlayingText(AudioItem item) {
        // Builds share text from an item's tags. For example, title "Song", artist "A", no album
        // and year "1999" gives "Song (A, 1999)", with a space and the uri appended when the item
        // is remote. An untitled item uses its uri alone. A null item, or one with no title and no
        // uri, gives an empty string, and callers then fall back to the app name.
        String info = "";
        String trackTitle;
        if (item != null) {
            //get the name and reference of the item
            trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                //track has a title, get artist, album, and year if any
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesis is added only if at least one of artist, album or year is
                // non-empty. The parts appear in that fixed order, separated by ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            trackTitle += album;
                            if (hasYear) {
                                trackTitle += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                trackTitle += year;
                            }
                        }
                    }
                    trackTitle += ")";
                }
                info = trackTitle;
                // Only remote items get their uri appended, so a local or asset path is never put
                // into shared text when a title exists.
                if (item.isRemote()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += item.uri;
                }
            } else {
                //untitled item, use its reference
                String trackRef = item.uri;
                if (trackRef != null && trackRef.length() > 0) {
                    info = item.uri;
                }
            }
        }
        // A non-empty result is wrapped in the listening_to string; an empty one is returned as is.
        return info.length() > 0 ? getString(R.string.listening_to, info) : "";
    }

    /**
     * Fill in the track info fields from the stream metadata
     * @param item     the audio item
     * @param metadata the stream metadata, or null
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Fills the track info fields used by onPrepareDialog for a live stream. Title and a
        // five-line server statistics block come from the metadata. Artist, album and year are
        // blanked, and the description comes from the item.
        String shoutcast;
        // Compared by reference with the StreamMetadata.empty() instance, so only that exact
        // object, or null, counts as no data. Any other metadata object is rendered even if its
        // fields are blank.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With item title "Radio X" and song title "Tune", the title becomes "Radio X", two
            // platform line separators, then "Tune". With an empty song title it is just "Radio
            // X".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // These are cleared so values from a previously shown track do not leak into this dialog.
        // onPrepareDialog hides any section whose string is empty.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Show the track info dialog for the given item on the user interface thread
     * @param item     the audio item
     * @param metadata the stream metadata
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Clearing these before posting stops onSaveInstanceState from saving pendingItem. A
        // rotation after this point therefore restores the finished dialog instead of starting
        // another fetch.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // Posted because callers include background task result listeners. All dialog calls
            // and field writes then happen on the main thread, in the order written.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not dismissed, so the next showDialog for it
                    // goes back through onCreateDialog and onPrepareDialog, and onPrepareDialog
                    // starts a fresh fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A live stream that returned no metadata has its uri remembered in
                    // lastBadHtml. The next info request for the same uri then skips the network
                    // fetch in onPrepareDialog and shows empty metadata directly. A different uri
                    // is fetched again.
                    if ((metadata == null || metadata == StreamMetadata.empty()) && item.type.isLiveStream() && isHtmlChanged(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Update the indicator icon for the shuffle mode setting
     * @param mode the shuffle mode
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current drawable and tints it with the accent color. SEQUENTIAL resets
        // the drawable and tints it with iconTint. These calls override the neutral tint that
        // applyThemeColors gives the indicator.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set shuffle mode sequential or shuffle
     * @param mode       the playlist mode to set
     * @param feedback   a feedback string or null (or blank) for no feedback (such as when
     *                   initially launching the activity)
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String feedback) {
        // The local playlist is reordered first. The service's playlist is reordered only when
        // hasSameOrder says it differs from the local one, so a list already in matching order is
        // not shuffled a second time. Switching back to SEQUENTIAL changes only the mode field
        // here and does not reorder anything.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The icon and the stored preference are updated even when neither a playlist nor a
        // service exists. The chosen mode then applies to the next playlist built with
        // getShuffleMode.
        updateShuffleIcon(mode);
        //set the new playlist mode in preferences to save it
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE in the getPrefs file. getShuffleMode reads this key
                // first, so it overrides whatever mode a playlist or the service carries.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The options menu passes null, so a menu choice changes the mode silently. The indicator
        // button passes a message and shows a toast.
        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable, and ALL_TRACKS the plain repeat drawable, both in
     * the accent color. OFF and any other value use the plain drawable in iconTint, so an active
     * mode is told apart by color as well as by shape.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case ONE_TRACK:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service receives the mode through its setter, while the local playlist has its field set
     * directly. The mode is then stored under REPEAT_MODE so getRepeatMode reads it first from
     * then on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener covers dismissal by back or an outside touch, which fires neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when the caller says playback is
     * on and this screen's playlist is the one the service plays. The views are looked up lazily,
     * since onStop and playTrack do not clear these two references.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingCurrent = isPlaying && isPlayingCurrent();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Check to see if track info should be fetched for this stream.
     * @param html The stream reference
     * @return true if it differs from the last bad one, false otherwise
     */
    private boolean isHtmlChanged(String html) {
        // A null uri returns false. For a null uri, onPrepareDialog therefore shows empty metadata
        // instead of starting a stream fetch.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Sync the service's playlist with the new playlist, keeping the current track
     * @param newPlaylist the new playlist
     */
    private void restoreServicePlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded or expanded list to the service while keeping the service's
        // current track. If the service holds an unrelated list (not isSameAs), the method returns
        // early and the service is left alone. If it holds no list, the new one is handed over
        // without index or state changes.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // An identical list needs no index matching. Only the playback state copy and the
                // hand-over below apply to it.
                if (!servicePlaylist.isIdenticalTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentTrackNumber = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if the item at that index still
                    // matches what the service is playing. For example, if a refresh reordered the
                    // list so index 3 now holds a different track, the playing item is searched
                    // for in the new list, say at 5, and that index is used instead.
                    if (currentTrackNumber == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackNumber), audioService.getCurrentItem())) {
                        AudioItem playItem = audioService.getCurrentItem();
                        // Reset before the search so a failed lookup never leaves the old service
                        // index in currentTrackNumber.
                        currentTrackNumber = -1;
                        if (playItem != null) {
                            currentTrackNumber = newPlaylist.indexOf(playItem);
                            if (currentTrackNumber == -1) {
                                //try again by file reference only
                                currentTrackNumber = newPlaylist.indexOfUri(playItem.uri);
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrackNumber)) {
                        newPlaylist.setCurrentIndex(currentTrackNumber);
                    }
                }
                // The new list takes the service's current playback state, and startPosition is
                // reset to 0 after the hand-over below.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * show toast message
     * @param feedback   the message to display
     */
    private void showToast(String feedback) {
        // One Toast instance is created and reused. Each call replaces its text and shows it
        // again, so quick repeated presses of shuffle or repeat show the latest message. A null or
        // empty message does nothing.
        if (feedback != null && feedback.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(feedback);
                toast.show();
            }
        }
    }

    /**
     * Apply colors to items based on the given accent color
     * @param accentColor color to be applied, or -1 to derive it from the toolbar theme
     */
    private void applyThemeColors(int accentColor) {
        // -1 means derive the accent from the toolbar theme's primary color. When there is no
        // toolbar theme attribute, the previous accentColor is kept. Because -1 is also the ARGB
        // value of opaque white, a caller cannot pass that exact color as an explicit accent.
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = primaryColor;
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }
        // iconTint starts equal to the accent. It becomes the theme's secondary color when a
        // toolbar theme exists, and that secondary color is computed with the accent as its
        // fallback argument.
        iconTint = this.accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            iconTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
        }
        //apply themed color to play/pause button
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        //apply themed color to status text
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        //apply themed color to current time
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        //apply themed color to indicators
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * Set the selected track as the audio type indicated.
     * @param trackIndex index of the selected track
     * @param type       the audio type
     */
    private void setAsSound(int trackIndex, int type) {
        // Sets a playlist item as a system sound by starting SetRingtoneService. Each refusal
        // shows a long toast instead: storage not mounted, no playlist, invalid index or null
        // item, a live stream, or the ringtone type on a device with no phone service. Callers in
        // this class pass only the three RingtoneManager TYPE constants, which getSoundTypeName
        // can name.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem itemToSet = null;
                if (playlist.isValidIndex(trackIndex)) {
                    itemToSet = playlist.getItem(trackIndex);
                }
                if (itemToSet != null) {
                    // A live stream has no finite file to save, so it is refused for every sound
                    // type.
                    if (itemToSet.type.isLiveStream()) {
                        //can't save a live stream to storage
                        Toast.makeText(
                                Audio272752.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG
                        )
                                .show();
                    } else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(
                                Audio272752.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        )
                                .show();
                    } else {
                        // The item, the playlist folder and the sound type travel as extras. The
                        // service's outcome comes back through the RINGTONE_SET or ERROR
                        // broadcasts that SetRingtoneReceiver listens for.
                        Intent intent = new Intent(
                                Audio272752.this,
                                SetRingtoneService.class
                        );
                        intent.putExtra(
                                "com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_ITEM",
                                itemToSet
                        );
                        intent.putExtra(
                                "com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder
                        );
                        intent.putExtra(
                                "com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_TYPE",
                                type
                        );
                        startService(intent);
                    }
                } else {
                    //couldn't get current selection
                    Toast.makeText(
                            Audio272752.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    )
                            .show();
                }
            } else {
                //no playlist
                Toast.makeText(Audio272752.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            //cannot set ringtone because no external storage
            Toast.makeText(
                    Audio272752.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG
            )
                    .show();
        }
    }

    /**
     * Display the total time of the current track. Set to blank to clear the display.
     * @param time the time format to be displayed.
     */
    private void setTotalTimeText(String time) {
        // The label is looked up on first use and then cached. onStop does not clear this
        // reference.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Play the selected track
     * @param index index of the selected track
     */
    private void playTrack(int index) {
        // Plays a track: the current index moves, the playlist is handed to the service with
        // startPosition 0 and auto-resume off, and a play intent carrying the index is sent. The
        // item is read from the adapter, not the playlist, so both must hold the same list. With
        // no service yet, only the local current index changes.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            item = playlistAdapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                // The intent uses the service's own play action and class, so one intent serves
                // both startService and, if needed, bindService.
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio272752.this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", index);
                startService(serviceIntent);
                // Dropping the cached title view makes the next setTrackTitle look it up again, so
                // the title shows on the current layout.
                trackTitleView = null;
                // When not yet bound, the bind result leads to onServiceConnected, which refreshes
                // the UI. bindPending stops onStart from binding a second time, and onStop unbinds
                // when either flag is set.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    //set track title and time
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Display the current time of the current track. Set to blank to clear the display.
     * @param time the time format to be displayed.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Return a human-readable name for the given type
     * @param type a ringtone type
     * @return the type caption
     */
    private String getSoundTypeName(int type) {
        // Unknown types throw IllegalArgumentException, so any new sound type passed to setAsSound
        // needs a case here first, or the refusal toasts would crash.
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is stored before the view is touched so that it survives in the instance-state
     * bundle even while the view is missing. updatePlaybackUi and AudioServiceReceiver compare it
     * with the no_track string to decide whether to overwrite it.
     */
    private void setTrackTitle(String trackTitle) {
        //save the title in the private member variable
        statusText = trackTitle;
        if (trackTitleView == null) {
            //get the title view
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            //set the title text
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Builds the playlist with PlaylistManager
     */
    private void expandPlaylist() {
        // Rebuilds the playlist through the manager service. A seed playlist with the current
        // modes and owner class is published through the static setter, then the EXPAND action is
        // started with the four resource array ids. PlaylistManagerReceiver handles the
        // PLAYLIST_EXPANDED or ERROR broadcast, and both of those paths hide the spinner shown at
        // the end.
        Intent intent = new Intent(
                "com.mivorio.dev341420.app748147.Audio272752.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio272752_PlaylistManager.class
        );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio272752/playlist_748147_341420_272752";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // Published before startService, so the seed is in place when the service receives the
        // intent.
        Audio272752_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272752_track_files);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272752_track_titles);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272752_track_descriptions);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272752_track_types);
        // The same file name is used by loadPlaylist, savePlaylist and the cache-then-play reload
        // intent. All four must agree or a saved list will not be found again.
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272752_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Load the playlist with PlaylistManager.
     * @param maxAge maximum age in milliseconds for the cache before refreshing
     */
    private void loadPlaylist(long maxAge) {
        // Asks the manager service to read the saved playlist file, giving the maximum age the
        // file may have. PlaylistManagerReceiver then gets either PLAYLIST_LOADED, which installs
        // the list, or PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
        Intent intent = new Intent(
                "com.mivorio.dev341420.app748147.Audio272752.PlaylistManager.action.LOAD",
                null,
                this,
                Audio272752_PlaylistManager.class
        );
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272752_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Update the playlist recycler view.
     */
    private void refreshList() {
        // The adapter is created once with this activity as its three listeners and afterwards
        // only has its playlist swapped, so row views and listeners stay in place. The saved
        // scroll index is applied on every call, including after a playlist broadcast.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio272752
                    )
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        //restore the playlist scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        int listIndex = 0;
        if (prefs != null) {
            // The stored index can exceed the size of a playlist that shrank after a refresh.
            // scrollToPosition is handed the value as is.
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play needs both a playlist and a bound service. Without the service the flags are
        // left set so onServiceConnected can act on them once binding completes.
        if (playlist != null && audioService != null) {
            // An explicit AutoPlayTrack from the launching intent wins over play-first. Either one
            // starts only when the service is stopped, or paused on a different playlist, so a
            // paused track of this list is not restarted. For example, with AutoPlayTrack 2 while
            // this list is paused, nothing plays, yet the value is still reset to -1.
            if (autoPlayTrack >= 0) {
                boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentTrack)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstPending = false;
            } else if (playFirstPending) {
                boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentTrack)) {
                    playTrack(0);
                }
                playFirstPending = false;
            }
        }
    }

    /**
     * Get the audio activity preferences
     * @return Preferences object or null
     */
    private SharedPreferences getPrefs() {
        // A fixed, named preferences file shared through the Context, separate from the
        // activity-private file that getPreferences uses for the scroll position.
        return getSharedPreferences("com.mivorio.dev341420.app748147.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Get current repeat mode, from (higher to lower priority): preferences, playlist, service, default
     * @return the current repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Whenever getPrefs returns an object, getString yields the stored name or OFF. valueOf
        // then returns a constant or throws for an unknown stored name, so mode is not null after
        // it. The playlist, service and default branches run only if getPrefs returns null.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Get current shuffle (sequential vs. shuffle) mode, from (higher to lower priority):
     * preferences, playlist, service, default
     * @return the current shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // This follows the same priority as getRepeatMode. A preferences object always produces a
        // mode, either the stored name or SEQUENTIAL, so the later fallbacks run only without
        // preferences.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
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
     * Brings every control in line with the service. When this list is the one playing, it enables
     * seeking, sets the maximum, title and both times, and starts the per-second updates.
     * Otherwise it disables the seek bar, zeroes both times, shows the no-track title, stops
     * blinking and redraws the rows. It returns early in effect if the layout has no seek bar.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up again on each call, because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrent()) {
                //need to update play/pause button and trackTitle field if need be
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only if no title view is cached yet,
                    // no status was saved, or the title reads no_track. An error or status message
                    // set by a broadcast therefore stays until the state changes.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    String prog;
                    // A position of -1 from the service is shown as 0:00 with the bar at 0 instead
                    // of being formatted.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        prog = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        prog = "0:00";
                    }
                    setCurrentTimeText(prog);
                    String total;
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        total = TimeFormatter.format(duration);
                    } else {
                        total = "0:00";
                    }
                    setTotalTimeText(total);
                    //if we're playing, start the progress update counter
                    if (audioService.isPlaying()) {
                        // progressRunnable posts itself again every second for as long as the
                        // service reports playing, so one post here starts the loop.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. Programmatic setProgress calls from
                        // broadcasts and progressRunnable report fromUser false and so never send
                        // a seek back to the service. The current-list check is repeated at drag
                        // time because playback may have moved to another list since this listener
                        // was set.
                        if (fromUser && audioService != null) {
                            //user dragged the knob to a different seek position
                            if (isPlayingCurrent()) {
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
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // Rows are redrawn so any per-row playing indicator is cleared when this list is
                // no longer the one playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's entries for each playlist item with the
     * files on disk and with live playback state. It returns whether anything changed, and
     * onPostExecute redraws the rows. onStop cancels it, and the loops check isCancelled before
     * each item so a cancel stops the pass early.
     */
    final class CacheSyncTask extends AsyncTask
    {
        //**************************************************************************
        // Implemented Methods From AsyncTask
        //**************************************************************************

        /**
         * Background task
         * @param asyncTaskParams a given array of parameters
         * @return the result of the execution
         */
        @Override
        protected final Object doInBackground(Object[] asyncTaskParams) {
            boolean changed = false;
            // Both services and the playlist are read from activity fields on the worker thread.
            // If either the playlist or the cache service is missing, the task reports no change.
            if (playlist != null && audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isOfflineEnabled();
                boolean keepQueued = CachePrefs.isOfflineEnabled();
                boolean playingThisList;
                AudioItem currentItem;
                // With the playback service present, the first loop also corrects playing and
                // streaming states and marks the current item. Without it, the second loop only
                // checks the cached flags against the files.
                if (audioService != null) {
                    // When another playlist is playing, each item is compared with
                    // AudioItem.empty() instead of with the service's current item.
                    playingThisList = playlist.isSameAs(audioService.getPlaylist());
                    if (playingThisList) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    for (int i = 0, l = playlist.size(); (i < l) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String ref = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (audioCacheService.hasItem(ref)) {
                                CacheItem cacheItem = audioCacheService.getItem(ref);
                                if (cacheItem.cached) {
                                    // The cached flag stands only if offline mode is on, a file
                                    // name is recorded, and that file still exists at the
                                    // service's path. For example, with offline mode turned off
                                    // every flagged entry is unflagged on this pass, whatever is
                                    // on disk.
                                    boolean flagCorrect = (cacheEnabled && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getPath(cacheItem.fileName)).exists());
                                    if (!flagCorrect) {
                                        //flag is set but file does not exist
                                        audioCacheService.setItemFlag(ref, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    //maybe state needs to be changed to DOWNLOADED or NONE
                                    boolean noFlagCorrect = (cacheEnabled && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getPath(cacheItem.fileName)).exists());
                                    if (noFlagCorrect) {
                                        //flag is unset but file is downloaded and still exists
                                        audioCacheService.setItemFlag(ref, true);
                                    } else {
                                        //flag is unset and file does not exist
                                        audioCacheService.setItemStatus(ref, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // newState is read from the CacheItem fetched at the top of this
                                // iteration, before the flag or status updates above.
                                CacheItem.CacheState newState = cacheItem.state;
                                // Queued entries are passed to downloadFile again when the queue
                                // is kept. Non-cacheable items and live streams are skipped since
                                // they have no file to download.
                                if (keepQueued && newState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (newState == CacheItem.CacheState.PLAYING || newState == CacheItem.CacheState.STREAMING) {
                                    //check to see that this is not what we are still actually playing
                                    boolean changeState = !playingThisList || !isCurrentItem;
                                    if (changeState) {
                                        //no longer playing this item, set status to stopped
                                        audioCacheService.setItemStatus(ref, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // by isStreaming while playing, PAUSED while paused. A stopped service
                            // leaves the status as the earlier checks set it.
                            if (playingThisList && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemStatus(ref, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.setItemStatus(ref, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(ref, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    for (int i = 0, l = playlist.size(); (i < l) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String ref = item.uri;
                            if (audioCacheService.hasItem(ref)) {
                                CacheItem cacheItem = audioCacheService.getItem(ref);
                                if (cacheItem.cached) {
                                    //flag is set
                                    boolean flagCorrect = (cacheEnabled && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getPath(cacheItem.fileName)).exists());
                                    if (!flagCorrect) {
                                        //flag is set but file does not exist
                                        audioCacheService.setItemFlag(ref, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    //maybe state needs to be changed to DOWNLOADED or NONE
                                    boolean noFlagCorrect = (cacheEnabled && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getPath(cacheItem.fileName)).exists());
                                    if (noFlagCorrect) {
                                        //flag is unset but file is downloaded and still exists
                                        audioCacheService.setItemFlag(ref, true);
                                    } else {
                                        //flag is unset and file does not exist
                                        audioCacheService.setItemStatus(ref, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // The result is boxed because the raw AsyncTask signature returns Object, and
            // onPostExecute unboxes it.
            return new Boolean(changed);
        }

        /**
         * Background task canceled.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Background task finished execution.
         * @param o the result of the computations.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean)o;

            // AsyncTask calls onCancelled instead of onPostExecute once cancel has been requested,
            // so this check adds a second guard against redrawing after onStop.
            if (!isCancelled()) {
                if (changed && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            return;
        }

    } /* CacheSyncTask */

    /**
     * The ServiceConnection class is the interface to AudioService.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        /**
         * Called when a connection to the Service has been established,
         * with the IBinder of the communication channel to the Service.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            //Get the service and keep a reference
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // serviceBound is set before updatePlaybackUi, so that refresh and anything triggered
            // from it treat the service as bound. bindPending stays set until onStop clears both
            // flags.
            serviceBound = true;
            updatePlaybackUi();
            // If this list was left paused, the elapsed time starts blinking at once, matching
            // what a Paused broadcast would do.
            if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Reconciles the two playlists. If the service has a non-empty list matching this one,
            // the screen adopts the service's object, which keeps its order and current index, and
            // the adapter is pointed at it. If the service has no list or an empty one, this
            // screen's list is handed over. A different non-empty list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // Like refreshList, the requested track starts only if the service is stopped or
                // paused on another playlist. Play-first starts without that check.
                if (autoPlayTrack >= 0) {
                    //specific track is requested to start playing
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        // Reset even when the service was busy, so the launch request is acted on
                        // at most once per activity instance.
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    //track is requested to start playing
                    playTrack(0);
                    // Play-first starts track 0 without the stopped-or-paused check that
                    // refreshList applies.
                    playFirstPending = false;
                }
            }
            // Icons come from the preference-first getters, so they show the stored modes even
            // when the service's playlist carries different ones.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        /**
         * Called when a connection to the Service has been lost.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. A later playTrack sees it false, sets bindPending
            // and binds again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            //Get the service and keep a reference
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            // cacheBound records the connection for this activity. The two calls that follow pass
            // two different cache data file names to the service, switchFile first and preload
            // second.
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preload("Audio272752_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheBinding is dropped together with the flag, so nothing keeps pointing at a
            // loader tied to the lost connection.
            cacheBinding = null;
        }
    };

    /**
     * Stop the blinking animation on the elapsed time indicator
     */
    private void stopBlink() {
        // Leaves the time label visible, so stopping in the middle of a blink never leaves it
        // hidden. Nothing happens if the label has not been looked up yet.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick toggles the elapsed time label between visible and invisible. The timer is started
     * on pause and stopped by stopBlink and onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            //toggle the elapsed time indicator
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starting false means the first tick hides the label, and the flag flips after every tick.
     */
    private boolean blinkVisible = false;

    //**************************************************************************
    // Overridden PlaylistAdapter.ItemClickListener Methods
    //**************************************************************************

    /**
     * Play the selected item.
     * @param position position of the selected item
     */
    @Override
    public final void onItemClick(int position) {
        // A negative position, such as the -1 an adapter reports for a row that is no longer
        // bound, is ignored instead of being passed to playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    //**************************************************************************
    // Overridden PlaylistAdapter.ContextMenuListener Methods
    //**************************************************************************

    /**
     * Fill in the context menu for the selected item.
     * @param menu       the context menu to fill in
     * @param position     the context item selected
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry carries its action in the group id (6 info, 1 ringtone, 2 notification, 3
        // alarm, 4 share) and the track position as its item id. onContextItemSelected decodes
        // both. Invalid positions get no entries, and a null item gets a generic header and no
        // info entry.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also depends on phone service, matching the refusal in
                // setAsSound. Notification and alarm depend only on their enable flags.
                if (ringtoneEnabled && hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Called when the activity is starting.
     * @param state the saved instance state, or null
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Kept as a field because onStart registers three receivers with it and onStop unregisters
        // them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio272752_activity_title);

        // The controls are inflated into the stub at creation time. NO_ID makes the inflated root
        // keep the id from its own layout. If nothing was inflated, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control button gets this activity as its click listener. The play and pause
        // references stay cached for updatePlayPauseButtons.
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout manager is kept in a field so savePlaybackState and refreshList can read and
        // restore the first visible position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showTrackInfo = false;

        //get the resource ID used for the fallback share text
        if (fallbackIconRes == -1) {
            // Computed once per instance. The share paths pass it to AppInfo.getAppName for the
            // fallback message.
            fallbackIconRes = AppInfo.getThemeColor(this);
        }

        //get arguments from saved instance state
        if (state != null) {
            // Restores the track info state. A saved pendingItem means a fetch was still running,
            // so the dialog counts as wanted. The managed dialog the platform brings back then
            // runs through onPrepareDialog again, either redrawing these fields or restarting the
            // fetch.
            showTrackInfo = state.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = showTrackInfo;
            lastBadHtml = state.getString(STATE_LAST_BAD_7_HTML);
            pendingItem = (AudioItem) state.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = state.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = state.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = state.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = state.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = state.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = state.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = state.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = state.getString(STATE_STATUS_TEXT);
            // The title view is set from the saved status at once, before any service connection,
            // so the last message stays on screen across rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = state.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = state.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = state.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        //get the intent
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, meaning no track is requested. refreshList or
            // onServiceConnected acts on a value of 0 or more.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        playFirstPending = false;
        // If the manager is idle, an expandable playlist is loaded through it, and a resource
        // playlist is built here at once. While the manager is still working on a previous
        // request, no new request is sent, and the result arrives through PlaylistManagerReceiver.
        if (!Audio272752_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272752_track_types, R.array.Audio272752_track_files);
            if (playlistExpandable) {
                //initialize using PlaylistManager
                needRefreshAction = true;
                // When a track info dialog is being restored, the load passes a maximum age of 0.
                // Otherwise the saved list may be up to 24 hours old, which is 86,400,000 ms.
                boolean noRefresh = (showTrackInfo || showingTrackInfo);
                loadPlaylist(noRefresh ? 0 : 24 * DateUtils.HOUR_IN_MILLIS /*refresh is allowed after 24 hours*/);
            } else {
                // A non-expandable list is built synchronously from the track files, titles,
                // descriptions and types arrays, using the stored shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio272752/playlist_748147_341420_272752";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio272752_track_files,
                        R.array.Audio272752_track_titles,
                        R.array.Audio272752_track_descriptions,
                        R.array.Audio272752_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                // audioService is still null during onCreate of a new instance, so this call only
                // installs the adapter and scroll position. Auto-play waits for
                // onServiceConnected.
                refreshList();
            }
        } else {
            // A restored instance keeps the flags from its bundle. Only a fresh instance
            // recomputes them, and then both flags take the same value.
            if (state == null) {
                //fresh activity instance and PlaylistManager is working
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio272752_track_types, R.array.Audio272752_track_files);
            }
            // Shows the spinner, or defers it until the menu exists, while an expansion started
            // earlier is still running.
            if (Audio272752_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }

        }

        // Hardware volume keys then adjust the music stream while this screen is in front, even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //Start loading ads
        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ad);

        //remember the display's rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Only the rotation at creation time is stored.
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the accent from the toolbar theme.
        // onToolbarSwatchReady later applies the swatch's accent.
        applyThemeColors(-1 /*derive from the toolbar theme*/);
    }

    //stash the rotation during onCreate
    private int displayRotation = -1;

    /**
     * Called when the activity detects the end of the ad delay period
     */
    @Override
    public void onDelayedAdLoad() {
        // The content ad is requested again once the base class reports that the ad delay has
        // ended.
        super.onDelayedAdLoad();
        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ad);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and reused. Only onPrepareDialog fills them, so
        // creation here does no data work.
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = null;
                factory = LayoutInflater.from(Audio272752.this);
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(Audio272752.this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both OK and cancel clear the flag, so a later rotation does not
                                // bring the dialog back.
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

            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate because the fetch gives no progress. Cancelling it stops the
                // running info task, with interruption, and removes the dialog so the next request
                // builds and prepares a new one.
                ProgressDialog gettingDialog = new ProgressDialog(Audio272752.this);
                gettingDialog.setMessage(getString(R.string.getting_track_info));
                gettingDialog.setIndeterminate(true);
                gettingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return gettingDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action is pinned to the bar with its icon, or removed entirely. The refresh
        // action is kept only when the playlist can be rebuilt. A spinner requested before the
        // menu existed is applied here.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            //remove menu item Share
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            //set progress state
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            //remove menu item refresh
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument variant finishes the menu with this inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // cancel(true) may interrupt the info task's thread. pendingItem is cleared with it so
        // nothing tries to show a result on a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Cases that handle the item return true directly. Anything left unhandled, including both
        // shuffle entries, which never set handled, goes on to the base class.
        switch (item.getItemId()) {
            // This entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(Audio272752.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                //save playback position so it can be restored
                savePlaybackState();
                //rebuild the playlist
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                // The share text is chosen in order. First the service's now-playing text, unless
                // it is the no_track string, followed by the uri of a remote item. Next the local
                // current item formatted by getNowPlayingText. Last the app name.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        // The no_track placeholder is never shared as a title, but a remote uri
                        // can still be appended after it is skipped.
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = getNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackIconRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;

            // The repeat entries take effect only when a playlist exists. Without one they fall
            // through to the base class unhandled.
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The stop request is sent as an intent with the service's stop action.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio272752.this, audioService.getClass()));
                }
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback state are saved each time the activity pauses.
        // retainingInstance is cleared here and set again only if a configuration change retains
        // the instance afterwards.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For the track info dialog, each of the artist, album, year, stream statistics and
        // description sections hides its heading, divider line and text when its string is empty.
        // The title falls back to a fixed string. Nothing is refreshed unless showingTrackInfo is
        // set.
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView text = null;
                        //set title
                        text = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (text != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                text.setText(trackInfoTitle);
                            } else {
                                text.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        //set artist
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoArtist);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        //set album
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        text = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoAlbum);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        //set year
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        text = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear == null || trackInfoYear.length() == 0) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoYear);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        //set shoutcast
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoShoutcast);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        //set description
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        text = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoDescription);
                                text.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after the text has been laid
                                // out. Scrolling right away would be clamped to the old content
                                // height.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    //scroll the text view to the last known position
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                break;
            // For the getting-info dialog, a fetch is started for pendingItem. Live streams go
            // through StreamInfoTask2 unless the uri is the last one with no metadata. Assets go
            // through AssetInfoTask, and other items go through StreamInfoTask. Each path ends in
            // the track info dialog.
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        //online stream from Shoutcast or other SC-compatible source
                        if (isHtmlChanged(pendingItem.uri)) {
                            final AudioItem item = pendingItem;
                            StreamInfoTask2.ResultListener listener = new StreamInfoTask2.ResultListener() {
                                @Override
                                public void onResult(StreamMetadata stream) {
                                    showTrackInfo(item, stream);
                                }
                            };
                            // pendingItem stays set while the task runs, so a rotation saves it
                            // and the restored dialog restarts the fetch.
                            pendingItem = item;
                            StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            // A uri already known to return nothing skips the network and shows
                            // the dialog at once with empty metadata.
                            showTrackInfo(pendingItem, StreamMetadata.empty());
                        }
                    } else {
                        //audio tag data from an asset or a file on the network
                        final AudioItem item = pendingItem;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo streamInfo) {
                                //return results to user interface thread
                                pendingItem = null;
                                // Cleared on the worker thread before posting, so a rotation from
                                // here on does not restart the fetch.
                                pendingTask = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            // Tags from the file fill title, artist, album and
                                            // year. A null result falls back to the item's own
                                            // title with the other three blank. The stream
                                            // statistics are always empty for these items.
                                            if (streamInfo != null) {
                                                trackInfoTitle = streamInfo.title;
                                                trackInfoArtist = streamInfo.artist;
                                                trackInfoAlbum = streamInfo.album;
                                                trackInfoYear = streamInfo.year;
                                            } else {
                                                trackInfoTitle = item.title;
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                            }
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset paths are relative to the playlist folder. For example, folder
                        // "audio" and uri "a.mp3" open "audio/a.mp3", and an empty or missing
                        // folder uses the uri as is.
                        if (pendingItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            pendingTask = assetTask;
                            try {
                                String path = pendingItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                //return results to user interface thread
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask infoTask = new StreamInfoTask(listener);
                            pendingTask = infoTask;
                            infoTask.execute(new String[]{pendingItem.uri});
                        }
                    }
                } else {
                    //return results to user interface thread
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }

        return;
    }

    /**
     * Prepare the options menu to be shown. The submenu options corresponding to the active
     * shuffle and repeat modes are checked.
     * @return true, which means that the menu should be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //initialize the playlist mode menu
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        // The submenu entry matching the stored shuffle mode is checked. Any mode other than
        // SEQUENTIAL counts as shuffle on.
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                int shuffleItemID = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                //enable selected shuffle mode
                MenuItem shuffleItem = shuffleMenu.findItem(shuffleItemID);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        //initialize the repeat mode menu
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                int repeatItemID;
                // Repeat mode maps to its entry. OFF and any unlisted value check the off entry.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatItemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemID = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        repeatItemID = R.id.repeat_mode_off;
                        break;
                }
                //enable selected repeat mode
                MenuItem repeatItem = repeatMenu.findItem(repeatItemID);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Codes 1, 2 and 3 resume setAsSound with the stored track index for ringtone,
        // notification and alarm. A denial or an empty result array, which the platform sends when
        // the request is interrupted, ends the chain silently. Other codes go to the base class.
        switch (requestCode) {
            case 1:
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
        // The pending state is cleared after every result, including codes passed to the base
        // class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-built lists are checked on return to the screen. An EXPANDED status means
        // the expansion finished but was not saved, so it is run again. A SAVED status reloads the
        // file, allowing it to be up to 24 hours old. Any other status leaves the current list.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio272752_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                //the playlist was expanded but not saved, build it again
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                //the playlist was saved, load it and refresh it if it is too old
                long maxAge = 24 * DateUtils.HOUR_IN_MILLIS;
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Receives the manager service's results. Loaded and expanded lists replace the playlist and
     * are reconciled with the service. Not-loaded triggers an expansion. Saved needs no action. An
     * expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app748147.Audio272752.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced. It is true when the service
                // has no list or holds one isSameAs the old local list, and in that case the new
                // list is handed to the service further down.
                boolean isCurrentTrack = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                //save repeat mode if changed
                Playlist.RepeatMode repeatMode = getRepeatMode();
                //save shuffle state if changed
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The new list comes from the manager's static holder, not from the intent. The
                // modes computed above are copied onto it so the stored settings win over the
                // modes saved in the file.
                Playlist newPlaylist = Audio272752_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    //restore the playlist's current track
                    restoreServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    //persist the refresh
                    savePlaylist();
                    // This hand-over also covers a service that had no playlist at all, which
                    // restoreServicePlaylist otherwise skips.
                    if (isCurrentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // The blink is restarted because the list object changed while playback on it
                    // stayed paused.
                    if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev341420.app748147.Audio272752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                //expand the playlist
                expandPlaylist();
            } else if ("com.mivorio.dev341420.app748147.Audio272752.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded lists follow the same steps as loaded ones, without the save call and
                // the UI refresh.
                boolean isCurrentTrack = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                //save repeat mode if changed
                Playlist.RepeatMode repeatMode = getRepeatMode();
                //save shuffle state if changed
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio272752_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    //restore the playlist's current track
                    restoreServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isCurrentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            } else if ("com.mivorio.dev341420.app748147.Audio272752.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev341420.app748147.Audio272752.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is sent as an enum name. valueOf throws for a name this build does
                // not know. Only ERROR_EXPANDING needs action, because it is the only error that
                // leaves a spinner running.
                String statusName = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            //no playlist could be expanded
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Save expanded or refreshed playlist to internal storage
     */
    private void savePlaylist() {
        // The current list is published to the manager's static holder before the SAVE intent
        // starts, so the service writes this activity's list.
        Intent intent = new Intent(
                "com.mivorio.dev341420.app748147.Audio272752.PlaylistManager.action.SAVE",
                null,
                this,
                Audio272752_PlaylistManager.class
        );
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272752_playlist.json");
        Audio272752_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is torn down for a configuration change. onPause clears it again
        // for the next cycle.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // pendingItem is saved only when a fetch is in progress. onCreate treats its presence as a
        // request to reopen the info dialog.
        super.onSaveInstanceState(state);
        //save the info that should be retained when switching from portrait to landscape and vice-versa
        if (pendingItem != null) {
            state.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        state.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
        state.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it shows. Otherwise no
        // value is saved, and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        state.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        state.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on every start, so changes made on another
        // screen apply here.
        playerType = PodcastPreferences.getPlayerType(this);

        // A bind is started only when neither bound nor already requested. Together with
        // playTrack's own bind, this stops a double bind, and onStop clears both flags so the next
        // start binds afresh.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent(
                    "com.mivorio.dev341420.app748147.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", PREF_PLAYER_TYPE_STREAM);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and sets
        // the field back to null, so every start registers exactly once.
        if (audioServiceReceiver == null) {
            //register intent filter for AudioServiceReceiver broadcasts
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
            //register intent filter for SetRingtoneReceiver broadcasts
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev341420.app748147.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            //register intent filter for PlaylistManagerReceiver broadcasts
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app748147.Audio272752.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272752.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272752.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272752.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        //set elements for the current playlist and playing track, if any
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving, which avoids two
        // SAVE requests running at once.
        if (playlistExpandable && !Audio272752_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // Cancelling with interruption stops the cache pass, which otherwise keeps reading
        // activity fields after the screen is gone.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whenever a bind was requested. bindPending is reset so the next onStart binds
        // again.
        if (serviceBound || bindPending) {
            // Unbinding with a bind still pending also cancels that connection request. Both flags
            // are reset so onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }

        //unregister broadcast receivers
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

        // These are set to null so the next updatePlaybackUi and setTrackTitle look the views up
        // again. The POSITION_CHANGED handler skips updates while seekBar is null.
        trackTitleView = null;
        seekBar = null;

        // The spinner is dropped and the deferred flag cleared when the screen stops. onCreate
        // shows it again if an expansion is still running.
        hideRefreshProgress();
    }

    /**
     * Called when the toolbar colors are ready
     * @param primary The primary color chosen for the toolbar
     * @param accent The accent color in the toolbar
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        // A primary of -1 leaves the control bar's background unchanged. The accent is always
        // applied, and -1 there means derive it from the theme.
        if (primary != -1) {
            toolbarColor = primary;
            //color the music controls the same as the toolbar
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Set the content view
     */
    @Override
    protected void setContentView() {
        // The base class calls this to install the main layout. onCreate then expects the music
        // controls stub and the recycler inside it.
        setContentView(R.layout.audio_main);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names of possible parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return Audio272752.parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The write-settings screen gives no useful result code, so the permission is checked
        // again. If it is granted and the pending action is known, the chain continues at the
        // storage step. Otherwise it is abandoned.
        if (requestCode == REQUEST_CHECK_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    //write settings granted, continue with the storage permission
                    requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Return the activity title used for analytics.
     * @return the activity title
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Audio272752_activity_title));
    }

    /**
     * Return the activity type used for analytics.
     * @return the activity type
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Audio");
    }

    /**
     * The BroadcastReceiver class listens to broadcasts sent by AudioService in response to user
     * commands.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Respond to a broadcast intent
         * @param context BroadcastReceiver context
         * @param intent  incoming intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing this screen's list, so
            // events from another playlist never touch these controls.
            String action = intent.getAction();
            if (!isPlayingCurrent()) {
                return;
            }
            if ("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
                // The state extra is converted with valueOf, which throws on a missing or unknown
                // name. Preparing and Playing show the pause button and stop blinking. Stopped
                // resets the bar and time. Paused shows play and starts blinking. Rows are redrawn
                // after every state change.
                switch (AudioService.PlaybackState.valueOf(playerState)) {
                    case Preparing:
                        if (audioService != null) {
                            //check to see which track we're playing
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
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
                        stopBlink();
                        // Stopping clears a real title to an empty string but leaves the no_track
                        // placeholder as it is. For example, "Song" becomes "" while no_track
                        // stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                if (adapter1 != null) {
                    adapter1.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED".equals(action)) {
                //update seekbar
                if (seekBar != null) {
                    int milliseconds = intent.getIntExtra("com.mivorio.dev341420.app748147.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(milliseconds);
                    setCurrentTimeText(TimeFormatter.format(milliseconds));
                }
            } else if ("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                //set the alternative text to display in play state
                String text = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text arriving while the
                // service is stopped blanks the title instead, unless the title already reads
                // no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev341420.app748147.broadcast.ERROR".equals(action)) {
                //error message sent from the service
                String error = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.ERROR_MESSAGE");
                // A service error replaces the title, and the next state change or playback
                // refresh replaces it again.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
            return;
        }
    } /* AudioServiceReceiver */

    //updates the seekbar and current time while playing
    final private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs once a second while playing. The loop ends by itself on the first tick after
            // the service stops reporting playing, and updatePlaybackUi starts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    String prog;
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        prog = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(progress);
                        prog = "0:00";
                    }
                    setCurrentTimeText(prog);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        //**************************************************************************
        // Implemented BroadcastReceiver Methods
        //**************************************************************************

        /**
         * Respond to a broadcast intent
         * @param context BroadcastReceiver context
         * @param intent  incoming intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            return;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both outcomes of setting a sound are recognised, and neither changes the screen.
            if ("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev341420.app748147.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Play hands this screen's playlist to the service and starts the list's current index, or
        // 0 when there is no list. Prev and next act through the service only if this list is
        // playing, and otherwise just move the local current index and redraw. Shuffle toggles and
        // repeat cycles.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio272752.this, audioService.getClass());
                    int currentItemIndex = 0;
                    if (playlist != null) {
                        currentItemIndex = playlist.getCurrentIndex();
                    }
                    serviceIntent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", currentItemIndex);
                    serviceIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", PREF_PLAYER_TYPE_STREAM);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio272752.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio272752.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When not playing, previous only moves the cursor, so the next play starts from
                // the newly selected track.
                if (isPlayingCurrent()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio272752.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio272752.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrent()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio272752.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio272752.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggling goes through the preference-first getter, so the stored mode decides
                // the next state even if the playlist or service disagrees.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming each new mode.
                Playlist.RepeatMode current = getRepeatMode();
                switch (current) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position and the group id selects the action, as set up in
        // onCreateItemContextMenu. An id of -1 is left to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 6: {
                    //track information
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            boolean useServer = (selectedItem.type.isLiveStream());
                            // Only pendingItem is set. showDialog then runs onPrepareDialog, which
                            // starts the fetch for it.
                            pendingItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                }
                case 1: {
                    //set as ringtone
                    if (ringtoneEnabled) {
                        // Each set-as-sound entry first needs write-settings access, then storage
                        // permission. The request code passed in is also the menu group, and it
                        // decides the sound type at the end of the chain.
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    return true;
                }
                case 2: {
                    //set as notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    return true;
                }
                case 3: {
                    //set as alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    return true;
                }
                case 4: {
                    //share the selected track
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                String message = getNowPlayingText(selectedItem);
                                // A selected item with no title and no uri falls back to the app
                                // name, the same way the share menu action does.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackIconRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(Audio272752.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio272752.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                }
                // Cache-then-play for a cacheable, non-live item. A PLAY PendingIntent for
                // AudioService is built, carrying the index, player type, playlist id, manager
                // action prefix, optional title and a reload PendingIntent. The cache service
                // fires it once the download is done. The download is queued directly when the
                // cache service is bound, and by a DOWNLOAD intent otherwise.
                case 11: {
                    //cache networked audio, then stream it using service action PLAY
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isCacheable()) {
                            if (!selectedItem.type.isLiveStream()) {
                                //static file on the network
                                int requestCode = IdGenerator.nextId();
                                Playlist currentPlaylist = playlist;
                                String trackTitle = selectedItem.title;
                                Intent playIntent = new Intent(
                                        "com.mivorio.dev341420.app748147.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class
                                );
                                playIntent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", PREF_PLAYER_TYPE_STREAM);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_MANAGER_PREFIX", Audio272752_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev341420.app748147.extra.TITLE", trackTitle);
                                }
                                // The reload intent names the same playlist file as the other
                                // playlist operations, so the list can be reloaded when the
                                // autoplay PendingIntent fires.
                                Intent loadIntent = Audio272752_PlaylistManager.createLoadIntent(this, "Audio272752_playlist.json");
                                playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                PendingIntent autoPlayIntent = PendingIntent.getService(
                                        this,
                                        requestCode,
                                        playIntent,
                                        0
                                );
                                if (autoPlayIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(selectedItem.uri, false, true, autoPlayIntent);
                                    } else {
                                        Intent intent = new Intent(
                                                "com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                        );
                                        intent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", selectedItem.uri);
                                        intent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(intent);
                                    }
                                } else {
                                    Toast.makeText(
                                            Audio272752.this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG
                                    ).show();
                                    return true;
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    return true;
                }
                // Download only, with AUTOPLAY false on the intent path. Live streams and
                // non-cacheable items are ignored.
                case 12: {
                    //cache networked audio
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isCacheable()) {
                            if (!selectedItem.type.isLiveStream()) {
                                //static file on the network
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(selectedItem.uri);
                                } else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    return true;
                }
                // Cancelling works only through a bound cache service. Without one, this entry
                // does nothing.
                case 13: {
                    //cancel download of networked audio
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    return true;
                }
                // Both groups start the selected track the same way a row tap does.
                case 14:
                case 15:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause and stop act only when the selected row is the current track of the list
                // the service is playing. Any other row is ignored without feedback.
                case 16:
                    //pause the selected track if it is playing
                    if (audioService != null) {
                        if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio272752.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                case 17:
                    //stop the selected track if it is playing
                    if (audioService != null) {
                        if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, Audio272752.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                // Resetting the current playing track seeks the service to 0 and clears the stored
                // progress. For any other track only the stored progress is cleared, which needs
                // the cache service. Rows are redrawn whenever something was reset.
                case 18: {
                    //reset the playback position of the selected track
                    if (audioService != null && playlist != null) {
                        boolean refreshList = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            refreshList = true;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            }
                        } else if (audioCacheService != null) {
                            refreshList = true;
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }
                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                // The cached copy is deleted through the bound cache service if there is one, and
                // otherwise by a DELETE intent to it.
                case 19: {
                    //delete any cached copy and reset status to NONE
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(trackIndex);
                        if (deleteItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(deleteItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev341420.app748147.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", deleteItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }
            }
            // Groups this switch does not know fall through to the base class.
            return super.onContextItemSelected(item);
        } else {
            return super.onContextItemSelected(item);
        }
    }
} /* class Audio272752 */
