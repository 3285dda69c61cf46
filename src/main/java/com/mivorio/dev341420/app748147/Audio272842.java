/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound AudioService through intents while reading its state directly. Service
 * broadcasts, received between onStart and onStop, update the title, seek bar, time labels and
 * play/pause buttons, and a one-second Runnable polls the position during playback. Loading,
 * expanding and saving the playlist go through Audio272842_PlaylistManager, whose broadcasts swap
 * in the new list and pass it to the service. Context-menu entries start track-info fetches,
 * shares, cache downloads and ringtone setting; ringtone setting waits on permissions held in
 * pendingRequestCode and pendingTypeCode.
 */
package com.mivorio.dev341420.app748147;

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
import android.graphics.drawable.Drawable;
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
 * Implements the playlist adapter's row-click and context-menu callbacks and View.OnClickListener,
 * so list rows and every transport button route their events back into this activity.
 */
public class Audio272842 extends MivorioActivity
        implements
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        View.OnClickListener
{
    // Array of parent class names for Up Button navigation
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Reports false to the base class; the control colours here are set by applyThemeColors
        // and onToolbarSwatchReady instead.
        return false;
    }

    // Object used to check if parent class(es) exist
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // request string used when requesting permission to access storage
    final static private String FILE_SAVE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";

    // request code used when requesting permission to set ringtone
    final static private int PERMISSION_SET_RINGTONE = 1;

    // request code used when requesting permission to set notification sound
    final static private int PERMISSION_SET_NOTIFICATION = 2;

    // request code used when requesting permission to set alarm sound
    final static private int PERMISSION_SET_ALARM = 3;

    // request code used when requesting permission to write settings
    final static private int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Request code of a ringtone action that is waiting on a permission (PERMISSION_SET_RINGTONE,
     * _NOTIFICATION or _ALARM), or -1 when none is pending; always reset together with
     * pendingTypeCode.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position of the track that the pending ringtone action applies to, or -1;
     * onActivityResult resumes the action only when both pending values are not -1.
     */
    private int pendingTypeCode = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on the first showToast call and reused for every later message.
     */
    private Toast toast = null;

    /**
     * Colour for the play, pause, prev and next buttons, the title and both time labels;
     * applyThemeColors overwrites it, and onCreate calls that before any control is shown.
     */
    private int activeColor = -1 & ~0x20000000;

    /**
     * Tint for the shuffle and repeat indicators in their off state; applyThemeColors derives it
     * from activeColor.
     */
    private int inactiveColor = -1 & ~0x20000000;

    /**
     * Last title colour from onToolbarSwatchReady, painted as the music-controls background.
     */
    private int toolbarColor;

    static private boolean initialized = true;

    // broadcast receiver used for messages from audio service
    private AudioServiceReceiver audioReceiver;

    // broadcast receiver used for messages from set ringtone service
    private SetRingtoneReceiver ringtoneReceiver;

    // broadcast receiver used for messages from playlist manager service
    private PlaylistManagerReceiver playlistReceiver;

    // broadcast manager
    private LocalBroadcastManager broadcastManager;

    // bound audio service
    private AudioService audioService;

    // bound cache service
    private AudioCacheService cacheService;

    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects; playTrack
     * binds again while it is false.
     */
    private boolean serviceBound = false;

    /**
     * Set and cleared only by cacheConnection's callbacks.
     */
    private boolean cacheBound;

    /**
     * Set as soon as bindService is called, so onStart does not bind a second time before the
     * connection arrives; onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindRequested = false;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader cacheHelper;

    /**
     * These four flags each gate one context-menu entry and the matching case in
     * onContextItemSelected; the ringtone entry additionally requires a device with telephony.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    // true if share item should be in action bar, false to put it in overflow menu
    private boolean shareInActionBar = true;

    /**
     * Passed to AppInfo.getAppName to build the fallback share text; -1 until onCreate fills it.
     */
    int appNameResId = -1;

    // image buttons used for play and pause
    private ImageButton playButton;
    /**
     * updatePlayPauseButtons swaps these two, so only one of play and pause is visible at a time.
     */
    private ImageButton pauseButton;

    // recycler view to hold audio playlist
    protected RecyclerView recyclerView;

    // layout manager used for recycler view
    protected LinearLayoutManager layoutManager;

    // data structure used for RecyclerView
    private Playlist playlist;

    // seekbar item
    private SeekBar seekBar;

    // text view items
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Looked up lazily by setTrackTitle; onStop and playTrack set it back to null so the next call
     * finds the view again.
     */
    private TextView titleView;

    // blink timer used to blink paused timer
    private boolean blinkVisible = false;
    /**
     * Each tick flips the elapsed-time label between visible and invisible, so the time blinks
     * while playback is paused; stopBlinking stops the timer and forces the label visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The label is found lazily by setCurrentTime, so a tick before that finds nothing to
            // toggle.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // text that is shown in the track title view
    private String statusText;

    // refresh animation
    private boolean retainingInstance;
    /**
     * Menu item whose action view is replaced by a progress spinner while the playlist expands;
     * null when onCreateOptionsMenu removed the refresh entry.
     */
    private MenuItem refreshItem;

    // set to true when playlist is loaded and playlist manager indicates it can be expanded
    private boolean playlistExpandable;

    // index of track that will auto-play
    private int autoPlayIndex = -1;

    // set to true to start playing first track automatically when service is connected
    private boolean autoPlayFirst;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Background task fetching info for the progress dialog; cancelled when that dialog is
     * cancelled or the activity is destroyed, and cleared by showTrackInfo when a result arrives.
     */
    InfoTask metadataTask;

    /**
     * Uri of the last live stream whose metadata fetch returned nothing; isNewHtml compares
     * against it so a second request for that stream shows base info without fetching again. Saved
     * across recreation.
     */
    volatile String lastHtml;

    /**
     * Item whose info progress dialog 3 is fetching; saved in the bundle so a recreated activity
     * restarts the fetch, and cleared when the result arrives or the fetch is cancelled.
     */
    AudioItem pendingItem;

    /**
     * Built with the looper of the thread creating the activity, the UI thread, so posted
     * runnables run there even when posted from a worker thread.
     */
    private final Handler handler = new Handler();

    /**
     * True while the track-info dialog (id 2) is open; its OK button and its cancel listener clear
     * it, and onCreate uses it to force a playlist reload.
     */
    boolean showingTrackInfo;

    /**
     * Content view inflated for dialog 2; onPrepareDialog fills its rows and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the info dialog's ScrollView, saved in onSaveInstanceState and applied by a
     * posted scroll after the description is set.
     */
    int trackInfoScrollY;

    /**
     * Whether the options menu keeps the refresh item; set when the playlist can be expanded.
     */
    private boolean refreshNeeded;

    /**
     * Set when the spinner was requested before refreshItem existed, so onCreateOptionsMenu starts
     * it once the menu item is found.
     */
    private boolean refreshSpinning;

    /**
     * Rotation of the default display read during onCreate; -1 if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Text of the track-info dialog rows, filled by showTrackInfo, saved across recreation, and
     * shown or hidden row by row in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // analytics configuration for activity names
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272842_activity_title);
    }


    /**
     * Only the write-settings screen's result is handled: if the grant is now present, the pending
     * ringtone action resumes with its saved request code and track position; otherwise both
     * pending values are reset. Every result still reaches the base class afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    // A -1 here means the request was backed out of in the explanation dialog, so
                    // there is nothing to resume.
                    if (pendingRequestCode != -1 && pendingTypeCode != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTypeCode);
                    }
                }
                else {
                    // permission not given, just clear saved data for further attempts
                    pendingRequestCode = -1;
                    pendingTypeCode = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * A row tap plays the tapped track; negative indexes such as RecyclerView.NO_POSITION are
     * ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        // start playing selected track
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id selects the action in
     * onContextItemSelected and its item id carries the row position: group 6 is track info, 1
     * ringtone, 2 notification sound, 3 alarm sound and 4 share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position gets an empty menu.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        final AudioItem item = playlist.getItem(position);

        // Track info needs the item itself, so it is offered only when the row has one; otherwise
        // a generic header is used.
        if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both the flag and a device with telephony; notification and
        // alarm sounds need only their flags.
        if (ringtoneEnabled && hasTelephony()) {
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

    /**
     * Dispatches on the group id set when the menu was built, with the item id as the row
     * position; an id of -1 goes to the base class. Groups 11 to 19 drive cache downloads,
     * playback, pause, stop, rewind and cache deletion. A case that breaks out still returns true
     * at the end; only unknown groups reach the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent shareIntent = null;

            switch (item.getGroupId()) {
                // From Android 6 on, setting a system sound needs the write-settings grant;
                // without it the user is sent to the system screen first and onActivityResult
                // resumes with the same request code and position.
                case 1: {
                    if (ringtoneEnabled == true) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, position);
                        }
                        return true;
                    }
                    break;
                }

                case 2:
                    if (notificationEnabled == true) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION, position);
                        }
                        return true;
                    }
                    break;

                case 3:
                    if (alarmEnabled == true) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_SET_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_SET_ALARM, position);
                        }
	                    return true;
                    }
                    break;

                // Shares the item's now-playing text, or the listening_to text with the app name
                // when that is empty, as plain text through ACTION_SEND.
                case 4:
                    if (shareEnabled == true) {
                        int errorId;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String message = buildNowPlayingText(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                errorId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            errorId = R.string.error_no_playlist;
                            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                        }

                        // An intent exists only when an item was found; otherwise a toast was
                        // shown and the method ends by returning true.
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;

                // Stores the item and shows progress dialog 3; its onPrepareDialog starts the
                // metadata fetch, and showTrackInfo later swaps the progress dialog for dialog 2.
                case 6: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            boolean isStream;
                            if (audioItem.type.isLiveStream()) {
                                isStream = true;
                            }
                            else {
                                isStream = false;
                            }

                            // save value that is used later to get track info for the alert dialog box
                            pendingItem = audioItem;

                            // show the progress dialog, which starts getting the track info
                            showDialog(3);
                        }
                    }
                    return true;
                }

                // Queues a download of a cacheable, non-stream item and has the cache service
                // start playback when it completes. The PendingIntent wraps a PLAY intent for
                // AudioService carrying the track index, player type 0, playlist id, manager
                // prefix and title, plus a second PendingIntent that first loads the saved
                // playlist file.
                case 11: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Distinct request codes keep each PendingIntent separate, so an
                            // earlier download request keeps its own track index and extras.
                            final int requestCode = IdGenerator.nextId();

                            final Playlist currentList = playlist;

                            String title = audioItem.title;
                            int playerType = 0;
                            Intent playIntent = new Intent("com.mivorio.dev341420.app748147.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", playerType);
                            if (currentList != null) {
                                playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_ID", currentList.id);
                            }

                            playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio272842_PlaylistManager.getPrefix());
                            if(title != null && !title.isEmpty())
                                playIntent.putExtra("com.mivorio.dev341420.app748147.extra.TITLE", title);

                            // intent used to load the playlist when playback starts
                            Intent listIntent = Audio272842_PlaylistManager.createLoadIntent(this, "Audio272842_playlist.json");
                            // autoPlayIntent is the same object as playIntent, so the load-intent
                            // extra ends up inside the PLAY intent wrapped below.
                            Intent autoPlayIntent = playIntent;
                            autoPlayIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), listIntent, 0));

                            // intent used to play downloaded file when download completes
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            String fromUri = audioItem.uri;
                            if (pendingIntent != null) {
                                // enqueue an auto-play download request
                                if(cacheService != null) {
                                    final boolean autoPlay = true;
                                    cacheService.enqueueDownload(fromUri, false, autoPlay, pendingIntent);
                                }
                                else {
                                    boolean autoPlay = true;
                                    Intent enqueueIntent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    enqueueIntent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", fromUri);
                                    enqueueIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", autoPlay);

                                    // set intent that will be started when download is complete
                                    enqueueIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY_INTENT", pendingIntent);

                                    // queue the download request
                                    startService(enqueueIntent);
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                }

                // Downloads a cacheable, non-stream item without auto-play, either through the
                // bound cache service or a DOWNLOAD intent; streams and non-cacheable items are
                // silently skipped.
                case 12: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if(cacheService != null) {
                                String fileName = audioItem.uri;
                                cacheService.downloadFile(fileName);
                                return true;
                            }
                            else {
                                Intent startIntent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", audioItem.uri);
                                boolean autoPlay = false;
                                startIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", autoPlay);
                                startService(startIntent);
                                return true;
                            }
                        }
                    }
                    return true;
                }

                // Cancelling needs the bound cache service; with none bound nothing happens, but
                // the event is still consumed.
                case 13: {
                    if (playlist != null) {
                        if(cacheService != null) {
                            final AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String fileName = audioItem.uri;
                                cacheService.cancelDownload(fileName);
                                return true;
                            }
                        }
                    }
                    return true;
                }

                // Groups 14 and 15 both simply play the track at the position.
                case 14:
                case 15: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }

                // Pauses only when the service holds this playlist and the row is its current
                // track; for any other row the case breaks out and the method returns true without
                // action.
                case 16: {
                    boolean stopping = false;
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            stopping = true;
                        }
                    }

                    if(stopping) {
                        // tell service to pause playback
                        // reset start on next to prevent playing next track
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        final Intent startIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(startIntent);
                        return true;
                    }
                    break;
                }

                // Same guard as the pause case, but sends the service's stop action.
                case 17:{
                    boolean stopping = false;
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            stopping = true;
                        }
                    }

                    if(stopping) {
                        // tell service to stop playback
                        // reset start on next to prevent playing next track
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        final Intent startIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(startIntent);
                        return true;
                    }
                    break;
                }

                // Rewinds a track to its start. For the service's current track it seeks to 0 and
                // also clears the cached progress; for any other row only the cache service's
                // stored progress is zeroed, which needs the cache service bound. The list is
                // redrawn only when something changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            // reset start on next to prevent playing next track
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            // start at beginning
                            audioService.seekTo(0);
                            if(cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(position), 0);
                            }
                            updated = true;
                        }
                        else if(cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                            updated = true;
                        }

                        if(updated) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached copy of the row's track, directly or through a DELETE intent
                // to AudioCacheService when the cache service is not bound.
                case 19: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                String fileName = audioItem.uri;
                                cacheService.deleteCache(fileName);
                                return true;
                            }
                            else {
                                Intent startIntent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                startIntent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", audioItem.uri);

                                startService(startIntent);
                                return true;
                            }
                        }
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }

        return true;
    }

	/**
	 * Sets up the controls and list, restores track-info and refresh state from the bundle and
	 * reads an auto-play track from the launch intent. When the playlist manager is idle, an
	 * expandable playlist is loaded from its saved file and a fixed one is built from resources at
	 * once; when busy, the spinner starts if it is expanding. Theme colours are applied last,
	 * after every control view exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the local broadcast receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio272842_activity_title);

        // The stub is inflated with NO_ID so the inflated root keeps the id from its own layout;
        // if inflation returns nothing the stub is hidden.
        final ViewStub vsTarget = (ViewStub) findViewById(R.id.music_controls);
        if (vsTarget != null) {
            vsTarget.setLayoutResource(R.layout.music_controls);
            vsTarget.setInflatedId(View.NO_ID);
            final View vMusicControls = vsTarget.inflate();
            if (vMusicControls == null) {
                vsTarget.setVisibility(View.GONE);
            }
        }

        // Each control is looked up and wired to onClick, which dispatches on the view id; views
        // missing from the layout are skipped.
        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if(imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.next);
        if(imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(imageButton != null)
            imageButton.setOnClickListener(this);

	 	// set up recycler view with layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Using this setting improves performance if the layout size of
        // the RecyclerView does not change.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getThemeColor(this);
        }

        // true if track info was showing or being fetched in the last instance
        boolean restoringTrackInfo;
        // A bundle means the activity is being recreated, so track-info state, the shown title and
        // the refresh flags come back from it.
        if(savedInstanceState != null) {
            // restore playlist view state
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still in progress also counts as restoring, so the playlist below is
            // reloaded without an age limit.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Re-shows the last title at once instead of waiting for the next service broadcast.
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        final Intent startIntent = getIntent();
        if(startIntent != null) {
            // An AutoPlayTrack extra names a track to play once both the playlist and the service
            // are ready; -1 means none.
            autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            final boolean fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // Acts only while the playlist manager is neither loading nor expanding, since a running
        // job will deliver the playlist by broadcast.
        if(!Audio272842_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272842_track_types,
                    R.array.Audio272842_track_files);

	        if(playlistExpandable) {
		        refreshNeeded = true;
		        // load saved playlist; force a reload while track info is being shown
		        long expirationTime = (showingTrackInfo || restoringTrackInfo) ? 0L : 24 * 60 * 60 * 1000L;
		        loadPlaylist(expirationTime);
	        }
	        else {
		        // always create playlist
		        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		        // The name joins the class name with a playlist id; expandPlaylist builds the same
		        // name, so both count as the same playlist.
		        builder.name = "Audio272842" + "/playlist_748147_341420_272842";
                // Tracks come from four parallel string arrays: files, titles, descriptions and
                // types, matched by index.
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio272842_track_files,
                        R.array.Audio272842_track_titles, R.array.Audio272842_track_descriptions,
                    R.array.Audio272842_track_types);

		        trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;

                // use shuffle and repeat options from last instance
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = this.getClass().getName();

		        playlist = trackBuilder.build();
		        refreshPlaylistView();
			}

        }
        else {
            // After recreation playlistExpandable and refreshNeeded were already restored from the
            // bundle, so they are computed only for a fresh start.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio272842_track_types,
                        R.array.Audio272842_track_files);
                refreshNeeded = playlistExpandable;
            }

            // action item for expanding or refreshing playlist should spin if playlist will be expanded
            if(Audio272842_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take the colour from the toolbar theme.
        applyThemeColors(-1);
	}

    /**
     * Builds the two managed dialogs: id 2 shows track info in a view that onPrepareDialog fills,
     * and id 3 is an indeterminate progress dialog shown while info is fetched. Other ids go to
     * the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2: {
                final LayoutInflater inflater =
                        LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its rows
                // and ScrollView.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                            return;
                        }
                    })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                            return;
                        }
                    })
                    .create();
            }

            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait stops the running fetch and removes the dialog, so the next
                // showDialog(3) builds and prepares a fresh one; with no task running nothing is
                // cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if(metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * The share item is forced into the action bar or removed; the refresh item is kept only when
     * refreshNeeded is set, and a spinner requested before the item existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        // Inflate a menu to be displayed in the toolbar
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareInActionBar) {
            // show the share item in the action bar
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // remove the share item from the menu
            menu.removeItem(R.id.share);
        }

        // configure refresh button if it is needed
        if(refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            // if we're expanding playlist, start spinning the refresh button
            if(refreshSpinning) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into its layout after the base class handles the delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the metadata fetch and the blink timer and drops the service reference before the base
     * class tears down.
     */
    @Override
    protected void onDestroy() {
        if(metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;

        if(blinkTimer != null) {
            blinkTimer.stop();
        }

        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar actions. The shuffle items set the mode but leave handled false, so the base
     * class also sees them; repeat items do the same only when there is no playlist. Unhandled
     * items return whatever the base class returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // Saves the scroll position first, then asks the playlist manager to rebuild the
            // playlist and starts the spinner.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.shuffle_mode_off: {
                final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    final Intent startIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;

            // While the service has a track, the text is its now-playing text plus the uri for
            // remote items; otherwise it is built from the playlist's current item. An empty
            // result falls back to the app name.
            case R.id.share: {
                String message = "";

                boolean isStream = false;
                if (audioService != null && audioService.hasTrack()) {
                    // try to get now playing text directly
                    final String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null) {
                        // The no_track placeholder is not worth sharing, so it leaves the message
                        // empty.
                        if (nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, nowPlayingText);
                        }
                    }

                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            isStream = true;
                        }
                        if (isStream) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += audioItem.uri;
                        }
                    }
                }
                else {
                    // get now playing text using current playlist
                    if (playlist != null) {
                        // -1 means the playlist has no current track, so the message stays empty.
                        final int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            final AudioItem audioItem = playlist.getCurrentItem();
                            message = buildNowPlayingText(audioItem);
                        }
                    }
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(sendIntent);
                break;
            }

            default:
                handled = false;
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item) ? true : false;
    }

    /**
     * Checks the submenu items matching the stored shuffle and repeat modes each time the menu
     * opens, so they follow changes made with the control buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mode = menu.findItem(R.id.shuffle_mode);
        if (mode != null) {
            SubMenu subMenu = mode.getSubMenu();
            if(subMenu != null) {
                MenuItem item;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        mode = menu.findItem(R.id.repeat_mode);
        if (mode != null) {
            SubMenu subMenu = mode.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int id;
                switch (repeatMode) {
                    // default shares the OFF branch, so any other mode checks the off item.
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                final MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stores the list scroll position and playback state in the activity's preferences, and clears
     * retainingInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Called each time a managed dialog is shown. For id 2 it copies the trackInfo fields into the
     * view, hiding every row whose value is empty. For id 3 it starts the matching fetch:
     * StreamInfoTask2 for live streams, AssetInfoTask for bundled assets and StreamInfoTask for
     * other uris; each ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if(id == 2) {
            if(showingTrackInfo) {
                if(trackInfoView != null) {
                    TextView tv;

                    tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(tv != null) {
                        // A missing title shows track_has_no_title, so the title row is never
                        // hidden.
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                    }

                    {
                        // Heading, separator line and text are hidden or shown together; an empty
                        // artist hides all three.
                        final View heading = trackInfoView.findViewById(R.id.artist_heading);
                        final View line = trackInfoView.findViewById(R.id.artist_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    {
                        final View heading = trackInfoView.findViewById(R.id.album_heading);
                        final View line = trackInfoView.findViewById(R.id.album_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    {
                        final View heading = trackInfoView.findViewById(R.id.year_heading);
                        final View line = trackInfoView.findViewById(R.id.year_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    {
                        // The Shoutcast row holds the stream status, listener and bitrate lines
                        // built by showTrackInfo; for files it is empty and hidden.
                        final View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        final View line = trackInfoView.findViewById(R.id.shoutcast_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    {
                        final View heading = trackInfoView.findViewById(R.id.description_heading);
                        final View line = trackInfoView.findViewById(R.id.description_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoDescription);
                                tv.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after the view has been laid out
                                // with the new description.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if(scrollView != null) {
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
            }
        }
        else if(id == 3) {
            // without a pending item there is nothing to get info for, so close the progress dialog
            if(pendingItem == null) {
                // Removal is posted because the dialog is still being prepared when this runs.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }

            final AudioItem audioItem = pendingItem;
            final boolean isStream;
            if (audioItem.type.isLiveStream()) {
                isStream = true;
            }
            else {
                isStream = false;
            }

            // A stream whose last fetch came back empty, so its uri equals lastHtml, skips the
            // network fetch and shows base info.
            if(isStream) {
                // if the stream was already parsed, show base metadata
                if(!isNewHtml(audioItem.uri)) {
                    showTrackInfo(audioItem, StreamMetadata.empty(), null);
                    return;
                }

                // remember what stream we requested metadata for
                pendingItem = audioItem;

                final StreamInfoTask2.ResultListener callback =
                        new StreamInfoTask2.ResultListener() {
                    @Override
                    public void onResult(StreamMetadata metadata) {
                        showTrackInfo(audioItem, metadata, null);
                        return;
                    }
                };

                // get the stream metadata on a background thread
                String bad7Html = audioItem.uri;
                final StreamInfoTask2 task = new StreamInfoTask2(callback);
                metadataTask = task;
                // metadataTask is set before execute so the progress dialog's cancel listener can
                // stop it.
                task.execute(new String[] {bad7Html});
            }
            else {
                // save item that will have metadata extracted
                pendingItem = audioItem;

                final TrackInfoListener callback =
                        new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo metadata) {
                        showTrackInfo(audioItem, StreamMetadata.empty(), metadata);
                        return;
                    }
                };

                final boolean isAsset = audioItem.isAsset();
                if(isAsset) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    metadataTask = task;

                    try {
                        // prepend asset folder to path
                        String fileName = audioItem.uri;
                        // Asset paths are relative to the playlist folder, so "a.mp3" in folder
                        // "tracks" opens "tracks/a.mp3"; an empty or null folder leaves the name
                        // unchanged.
                        String assetPrefix = playlist != null ? playlist.folder : null;
                        if(assetPrefix != null && !"".equals(assetPrefix)) {
                            fileName = assetPrefix + "/" + fileName;
                        }

                        task.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(fileName)
                        });
                    }
                    catch (IOException ex) {
                        // If the asset cannot be opened, the info dialog still opens without tags;
                        // the post lets the progress dialog finish preparing first.
                        ex.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if(handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(audioItem, StreamMetadata.empty(), null);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    StreamInfoTask task = new StreamInfoTask(callback);
                    metadataTask = task;
                    task.execute(new String[] {audioItem.uri});
                }
            }
        }
    }

    /**
     * Completes a storage permission request: the request code chooses the RingtoneManager type
     * and pendingTypeCode supplies the track position. A denied or cancelled request does nothing,
     * and the pending values are reset in every case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_SET_RINGTONE: {
                // if request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTypeCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_SET_NOTIFICATION: {
                // if request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTypeCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_SET_ALARM: {
                // if request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTypeCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // reset for the next request code
        pendingRequestCode = -1;
        pendingTypeCode = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on return: an EXPANDED status triggers a new
        // expansion and SAVED reloads the file if it is under a day old.
        if(playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Audio272842_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // expand
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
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
		// Records that the system is keeping state across a configuration change; onPause resets
		// it.
		retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Saves what onCreate reads back: the in-flight item, lastHtml, the info dialog's state and
     * text, the refresh flags and the shown title.
     */
    @Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view, so it is stored only while the dialog is
        // showing; otherwise onCreate falls back to 0.
        if(showingTrackInfo) {
            if(trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if(view != null) {
                    trackInfoScrollY = view.getScrollY();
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);

        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
	}

    /**
     * Binds the audio service unless bound or already asked, registers the three local receivers
     * if absent, and refreshes the controls. The START intent doubles as the bind intent, and
     * BIND_AUTO_CREATE creates the service if it is not running.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent startIntent = new Intent("com.mivorio.dev341420.app748147.audio.action.START", null,
                    this, AudioService.class);
            int playerType = 0;
            startIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", playerType);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created once per onStart/onStop cycle; onStop unregisters it and sets
        // its field back to null.
        if(audioReceiver == null){
            final IntentFilter audioFilter =
                    new IntentFilter("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev341420.app748147.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if(ringtoneReceiver == null){
            final IntentFilter ringtoneFilter =
                    new IntentFilter("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev341420.app748147.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if(playlistReceiver == null){
            final IntentFilter filter =
                    new IntentFilter("com.mivorio.dev341420.app748147.Audio272842.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272842.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272842.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272842.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // With no service reference this shows the idle state; onServiceConnected calls it again
        // once the service arrives.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds and unregisters everything set up in onStart, drops the cached title and
     * seek bar views, and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if(!Audio272842_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding when only bindRequested is set covers a bind whose connection has not arrived
        // yet.
        if(serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if(audioReceiver != null){
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null){
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null){
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Handles the audio service's broadcasts, ignoring all of them unless the service holds the
     * playlist shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // get action from intent
            final String intentAction = intent.getAction();
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED".equals(intentAction)) {
                final String stateName =
                        intent.getStringExtra("com.mivorio.dev341420.app748147.extra.STATE");
                final int playerType =
                        intent.getIntExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState name; Enum.valueOf throws for any
                // other value.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(stateName);

                switch (playbackState) {
                    // Preparing shows the new track's title, the pause button and a time of 0:00
                    // while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused keeps the position on screen but blinks the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    // Stopped resets bar and time and clears the title unless it already reads
                    // no_track; the seek bar is looked up again because onStop may have cleared
                    // it.
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so rows can reflect the current
                // track's state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // The position arrives in seconds, the same unit as the duration updatePlaybackUi
                // sets as the seek bar maximum.
                if(seekBar != null) {
                    // get playback position
                    final int seconds = intent.getIntExtra("com.mivorio.dev341420.app748147.extra.SEEK_POSITION", 0);

                    // update seekbar
                    seekBar.setProgress(seconds);
                    setCurrentTime(TimeFormatter.format(seconds));
                }
            } else if("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev341420.app748147.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. When the service is stopped and the title shows
                // anything but no_track, the new text is replaced by an empty title.
                if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if(audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if("com.mivorio.dev341420.app748147.broadcast.ERROR".equals(intentAction)) {
                final String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev341420.app748147.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Registered for the ringtone service's success and error broadcasts; both are consumed
     * without changing anything here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // get action from intent
            final String intentAction = intent.getAction();

            if ("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                // nothing to do
            }
            else if ("com.mivorio.dev341420.app748147.SetRingtoneService.ERROR".equals(intentAction)) {
                // nothing to do
            }
        }
    }

    /**
     * Reacts to playlist manager broadcasts: a loaded or expanded playlist replaces the shown one,
     * NOT_LOADED starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        // handles playlist loaded, expanded, saved and error broadcasts from the playlist manager
        @Override
        public void onReceive(Context context, Intent intent) {
            // get action from intent
            final String intentAction = intent.getAction();

            if ("com.mivorio.dev341420.app748147.Audio272842.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // determine if we need to update audio service
                boolean updateService;
                // The service is updated only when it exists and holds either no playlist or one
                // the same as the shown playlist; this is decided before playlist is replaced.
                if(audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    // either there is no service, or the service is playing another playlist
                    updateService = false;
                }
                else {
                    updateService = true;
                }

                // remember shuffle and repeat settings
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // load
                final Playlist loadedList = Audio272842_PlaylistManager.getLoadedPlaylist();
                if(loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist carries the service's current track into the new list
                    // where it can; the later setPlaylist runs only when updateService was decided
                    // true.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // save playlist with current shuffle and repeat options
                    savePlaylist();

                    // give audio service the newly loaded playlist
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        // reset start on next to prevent playing next track
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // resume blinking when current track is paused
                    if(audioService != null && isPlayingThisPlaylist() == true) {
                        if(audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            }

            else if ("com.mivorio.dev341420.app748147.Audio272842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // No usable saved file was found, so the playlist is rebuilt from resources.
                expandPlaylist();
            }

            else if ("com.mivorio.dev341420.app748147.Audio272842.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // determine if we need to update audio service
                boolean updateService;
                if(audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    // either there is no service, or the service is playing another playlist
                    updateService = false;
                }
                else {
                    updateService = true;
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist expandedList = Audio272842_PlaylistManager.getLoadedPlaylist();
                if(expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // give audio service the newly expanded playlist
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        // reset start on next to prevent playing next track
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when no expanded playlist was delivered.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev341420.app748147.Audio272842.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            }
            else if ("com.mivorio.dev341420.app748147.Audio272842.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                final String statusString = intent.getStringExtra(
                        "com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus; only ERROR_EXPANDING has an
                    // effect, stopping the spinner.
                    final PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Shows an indeterminate progress view in place of the refresh item; without the item yet,
     * refreshSpinning defers the start to onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            refreshSpinning = false;
        } else {
            // no refresh item yet; start the animation when the menu is created
            refreshSpinning = true;
        }
    }

    /**
     * Clears the progress view and any deferred start; harmless when nothing is spinning.
     */
    private void stopRefreshAnimation() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshSpinning = false;
        return;
    }

    /**
     * Checks each playlist item's cache record against storage and the service's playback in the
     * background, then redraws the list if a record changed. It reads the activity through its
     * activity field, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio272842 activity;

        // runs on the UI thread
        @Override
        final protected void onCancelled() {
        }

        // runs on the UI thread
        @Override
        final protected void onPostExecute(Object result) {
            // A cancelled task returns here without touching the list.
            if(isCancelled()) {
                return;
            }

            // doInBackground always returns a Boolean, so the cast holds.
            final Boolean didSomething = (Boolean) result;
            if(!didSomething) {
                return;
            }

            if(activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // runs on a background thread
        @Override
        final protected Object doInBackground(Object[] params) {
            boolean didSomething = false;

            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if(activity.playlist == null || activity.cacheService == null) {
                if(activity.playlist != null) {
                    final AudioCacheService cacheService = activity.cacheService;
                }

                return new Boolean(didSomething);
            }

            // storageAvailable gates the file checks and canDownload gates restarting queued
            // downloads.
            final boolean storageAvailable = CachePrefs.isAvailable();
            final boolean canDownload = CachePrefs.isAvailable();
            // With no audio service, only the cached flags are reconciled with the files on
            // storage.
            if(activity.audioService == null) {
                final int size = activity.playlist.size();
                for(int i = 0;i < size && !isCancelled();++i) {
                    String path;
                    final AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        path = item.uri;

                        if (activity.cacheService.hasItem(path)) {
                            final CacheItem status = activity.cacheService.getItem(path);
                            // A record flagged cached whose file is gone loses the flag; a
                            // DOWNLOADED record without the flag gains it if the file exists, or
                            // falls back to NONE.
                            if(status.cached) {
                                if(!(storageAvailable && activity.cachedFileExists(status.fileName))) {
                                    // file for cached item doesn't exist, remove "downloaded" flag
                                    activity.cacheService.setItemFlag(path, false);
                                    didSomething = true;
                                }
                            }
                            else if(status.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && activity.cachedFileExists(status.fileName)) {
                                    // file for cached item exists, so add the flag
                                    activity.cacheService.setItemFlag(path, true);
                                } else {
                                    activity.cacheService.setItemStatus(path,
                                            CacheItem.CacheState.NONE);
                                }
                                didSomething = true;
                            }
                        }
                    }
                }
            }
            else {
                // With a service, the row matching its current item is found when it holds this
                // playlist; an empty item is used otherwise.
                final boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                final AudioItem selectedItem;
                if(sameList) {
                    selectedItem = activity.audioService.getCurrentItem();
                }
                else {
                    selectedItem = AudioItem.empty();
                }
                final int size = activity.playlist.size();
                for(int i = 0;i < size && !isCancelled();++i) {
                    String path;
                    boolean matchesCurrent;
                    final AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        path = item.uri;

                        matchesCurrent = item.matches(selectedItem);

                        if (activity.cacheService.hasItem(path)) {
                            final CacheItem status = activity.cacheService.getItem(path);
                            if(status.cached) {
                                if (!(storageAvailable && activity.cachedFileExists(status.fileName))) {
                                    // file for cached item doesn't exist, remove "downloaded" flag
                                    activity.cacheService.setItemFlag(path, false);
                                    didSomething = true;
                                }
                            }
                            else if(status.state == CacheItem.CacheState.DOWNLOADED) {
                                if(storageAvailable && activity.cachedFileExists(status.fileName)) {
                                    // file for cached item exists, so add the flag
                                    activity.cacheService.setItemFlag(path, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                }
                                didSomething = true;
                            }

                            // restart queued downloads, and mark items that are no longer playing as stopped
                            final CacheItem.CacheState itemState = status.state;
                            // QUEUED records restart their download when storage allows; PLAYING
                            // or STREAMING records for any track other than the service's current
                            // one become STOPPED.
                            if (canDownload && itemState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                    && (!sameList || !matchesCurrent)) {
                                activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                didSomething = true;
                            }
                        }

                        // The current track's record then follows the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                        if(sameList && matchesCurrent) {
                            if(activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                }
                                didSomething = true;
                            }
                            else if(activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                didSomething = true;
                            }
                        }
                    }
                }
            }

            // done
            return new Boolean(didSomething);
        }
    }

    /**
     * Refreshes the seek bar, times, title and play/pause buttons from the service. With no
     * service, or one holding another playlist, the controls show an idle no_track state;
     * otherwise range, position and duration come from the service, a seek listener is attached,
     * and the one-second poll starts if playing.
     */
    private void updatePlaybackUi() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if (audioService == null || isPlayingThisPlaylist() == false) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    final int max = audioService.getDuration();
                    seekBar.setMax(max);

                    // set title text
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        // The service title is used only when the view has not been found, no text
                        // is shown, or it reads no_track, so a message already on screen is kept.
                        setTrackTitle(audioService.getNowPlayingText())
                        ;
                    }

                    int seconds = audioService.getPosition();
                    // -1 from getPosition means no position is known, shown as 0:00.
                    if(seconds != -1) {
                        seekBar.setProgress(seconds);
                        setCurrentTime(TimeFormatter.format(seconds));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    seconds = audioService.getDuration();
                    if(seconds != -1) {
                        setTotalTime(TimeFormatter.format(seconds));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // start progress timer
                    if(audioService.isPlaying()) {
                        // While playing, the poll reposts itself every 1000 ms from here.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service holds this playlist, so
                        // setProgress calls from the poll never seek. The time label follows the
                        // drag even when no seek is sent.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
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
            }
        }
    }

    /**
     * Polls the service position once a second while it plays, and stops reposting once playback
     * stops or the service or seek bar is gone.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // if player exists, update progress; otherwise, we're done
            if (audioService != null) {
                if(seekBar != null) {
                    int seconds = audioService.getPosition();
                    if(seconds != -1) {
                        seekBar.setProgress(seconds);
                        setCurrentTime(TimeFormatter.format(seconds));
                    }
                    else {
                        seekBar.setProgress(seconds);
                        setCurrentTime("0:00");
                    }

                    // start progress timer again with 1 second delay if still playing
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * On connect, takes the service instance, refreshes the controls and resumes blinking for a
     * paused track. It then reconciles playlists: an empty service gets this playlist, a service
     * holding the same playlist replaces ours since it knows the current track, and a different
     * one is left alone. A pending auto-play runs last.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        /** Called when a connection to the Service has been established, with
         * the IBinder of the communication channel to the Service. */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // initialize bound audio service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // resume blinking if the current track is paused
            if (audioService != null) {
                if(isPlayingThisPlaylist() == true) {
                    if(audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // the service has no current playlist, so give it ours
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    }
                    else {
                        // the service has a current playlist; check if it is the same as ours
                        if (playlist.isSameAs(servicePlaylist)) {
                            // use the service playlist because it has the current position
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // now, if there is an auto-play track, we're ready
                    if(autoPlayIndex >= 0) {
                        // Auto-play starts only when the service is stopped, or paused on another
                        // playlist, so it never interrupts playback of this list.
                        if(audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                            playTrack(autoPlayIndex);
                        }
                        autoPlayIndex = -1;
                        autoPlayFirst = false;
                    }
                    else if(autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }

            // set the playlist mode button icon
            updateShuffleIcon(getShuffleMode());

            // set the repeat mode button icon
            updateRepeatIcon(getRepeatMode());
        }

        /** Called when a connection to the Service has been lost. */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService keeps its last value; serviceBound going false makes playTrack bind
            // again.
            serviceBound = false;
        }
    };

    /**
     * On connect, stores the cache service and points it at its data files.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        /** Called when a connection to the Service has been established, with
         * the IBinder of the communication channel to the Service. */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // initialize bound cache service
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.preload("Audio272842_cache.dat");
        }

        /** Called when a connection to the Service has been lost. */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };


    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Writes the first fully visible row, the playlist's playback state name and its current index
     * into this activity's private preferences; refreshPlaylistView scrolls back to listIndex.
     * With no fully visible row, 0 is stored.
     */
    private void savePlaylistState() {
        // remember which item was top or near the top of the list
        if(layoutManager != null) {
            int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topPosition == RecyclerView.NO_POSITION) {
                topPosition = 0;
            }

            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topPosition);

                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());

                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit changes
                    editor.commit();
                }
            }
        }
    }

    /**
     * Puts the shown playlist in the manager's static loaded-playlist slot and then starts a SAVE
     * to the JSON file; the slot is set first because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent startIntent = new Intent("com.mivorio.dev341420.app748147.Audio272842.PlaylistManager.action.SAVE",
                null, this, Audio272842_PlaylistManager.class)
                .putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272842_playlist.json");

        Audio272842_PlaylistManager.setLoadedPlaylist(playlist);

        startService(startIntent);
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }

            default: {
                // unsupported type
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(stringId);
    }

    /**
     * True when the service is bound and holds a playlist the same as the shown one; it says
     * nothing about whether audio is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    // true if the cached file exists on storage
    private boolean cachedFileExists(String fileName) {
        // A null or empty name or an unbound cache service gives false; the full path comes from
        // the cache service.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    // hand the given playlist to the audio service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless both a service and a new playlist exist.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // If the service holds the exact object shown now, the index sync is skipped; a
                // different object that is not the same playlist makes the method return without
                // giving the service anything.
                if (!servicePlaylist.isIdenticalTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if its item matches the service's
                    // current item; otherwise the item is looked up in the new list by equality,
                    // then by uri. An item missing from the list gives -1 and leaves the new
                    // list's index as it was.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so the UI reflects whether it
                // is playing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Shows pause only when asked for the playing look and the service holds this playlist; in
     * every other case play is shown. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean usePlayPause;
        if(isPlaying && isPlayingThisPlaylist()) {
            usePlayPause = true;
        }
        else {
            usePlayPause = false;
        }
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (usePlayPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (usePlayPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in
     * activeColor and ALL_TRACKS the plain icon in activeColor; the last filter set is an SRC_IN
     * tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv == null) {
            return;
        }
        Drawable drawable;
        int color;
        switch (repeatMode) {
            case OFF:
                drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                iv.setImageDrawable(drawable);
                color = inactiveColor;
                break;
            case ONE_TRACK:
                drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                iv.setImageDrawable(drawable);
                color = activeColor;
                break;
            case ALL_TRACKS:
                drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                iv.setImageDrawable(drawable);
                iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                iv.setImageDrawable(drawable);
                color = inactiveColor;
                iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
        }
        iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the service and the shown playlist, updates the icon and stores the mode
     * name under REPEAT_MODE, which getRepeatMode reads first. A non-empty message is shown as a
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String repeatModeMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        final SharedPreferences preferences = getAppPreferences();
        if(preferences != null) {
            // get preference editor
            final SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit changes
                editor.commit();
            }
        }

        if (repeatModeMessage != null && repeatModeMessage.length() > 0) {
            showToast(repeatModeMessage);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon tinted inactiveColor; SHUFFLE only changes the tint to
     * activeColor and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
        ImageButton iv = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(iv == null) {
            return;
        }

        Drawable drawable;
        int color;
        switch (playlistMode) {
            case SEQUENTIAL: {
            drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
            iv.setImageDrawable(drawable);
                color = inactiveColor;
            break;
        }
        case SHUFFLE: {
            color = activeColor;
            break;
        }
        default:
            drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
            iv.setImageDrawable(drawable);
            color = inactiveColor;
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            return;
        }
        iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the shuffle mode on the shown playlist and on the service's, reshuffling each when
     * turning shuffle on, then updates the icon and stores the mode name under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode,
                                 String playlistModeMessage) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if(playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist;
        if(audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        else {
            audioPlaylist = null;
        }
        if(audioPlaylist != null) {
            audioPlaylist.shuffleMode = playlistMode;
            if(playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                // shuffle the service playlist unless it already has the same shuffle as ours
                if(playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(playlistMode);

        final SharedPreferences preferences = getAppPreferences();
        if(preferences != null) {
            // get preference editor
            final SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                // commit changes
                editor.commit();
            }
        }

        if (playlistModeMessage != null && playlistModeMessage.length() > 0) {
            showToast(playlistModeMessage);
        }
    }

    /**
     * The stored REPEAT_MODE preference wins, defaulting to OFF; valueOf throws if the stored name
     * is not a RepeatMode. The playlist and service fallbacks are reached only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences preferences = getAppPreferences();
        if(preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }

        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences preferences = getAppPreferences();
        if(preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private SharedPreferences getAppPreferences() {
        // A fixed shared name, unlike the per-activity getPreferences file used for scroll state,
        // so the shuffle and repeat choices are read back by every instance.
        return getSharedPreferences("com.mivorio.dev341420.app748147.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. A playlist from a builder carrying only name, source, modes and owner goes into
     * the manager's slot first; the later EXPANDED broadcast delivers the result.
     */
    private void expandPlaylist() {
        Intent startIntent = new Intent("com.mivorio.dev341420.app748147.Audio272842.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio272842_PlaylistManager.class);

        // build new playlist data
        final Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);
        builder.name = "Audio272842" + "/playlist_748147_341420_272842";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;

        // use shuffle and repeat options from last instance
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio272842_PlaylistManager.setLoadedPlaylist(builder.build());

        // include arrays of file names, titles, descriptions and track types
        startIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio272842_track_files);
        startIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio272842_track_titles);
        startIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio272842_track_descriptions);
        startIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio272842_track_types);

        // include filename for saving playlist
        startIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272842_playlist.json");

        // telling playlist manager to save playlist after expanding
        startIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(startIntent);

        // start refresh action spinning
        startRefreshAnimation();
    }

    /**
     * Starts a LOAD of the saved JSON file; saveDurationMillis is the maximum accepted file age,
     * for example onCreate passes 0 when track info is involved and one day otherwise.
     */
    private void loadPlaylist(long saveDurationMillis) {
        Intent startIntent = new Intent("com.mivorio.dev341420.app748147.Audio272842.PlaylistManager.action.LOAD",
                null, this, Audio272842_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272842_playlist.json");
        startIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS", saveDurationMillis);
        startService(startIntent);
    }

    /**
     * Creates the adapter on first use or gives it the new playlist, scrolls back to the saved top
     * row, then runs any pending auto-play once the service is bound.
     */
    private void refreshPlaylistView() {
        if(recyclerView == null)
            return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio272842));
        }
        else {
            PlaylistAdapter listAdapter = (PlaylistAdapter)adapter;
            if(listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        {
            // restore previous list item visibility
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // get top index
                final int topIndex =
                        preferences.getInt("listIndex", 0);

                // scroll to that index
                if(layoutManager != null) {
                    layoutManager.scrollToPosition(topIndex);
                }
            }
        }

        if(playlist != null && audioService != null) {
            if(autoPlayIndex >= 0) {
                // switch only if service isn't already playing this playlist
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // Same rule as in onServiceConnected: start only if the service is stopped, or
                // paused on a different playlist.
                if(audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayFirst = false;
            }
            else if(autoPlayFirst) {
                // switch only if service isn't already playing this playlist
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Makes index current in the shown playlist, gives that list to the service and sends a PLAY
     * intent with the index. The item is read from the adapter, so nothing is sent without one;
     * when the service is unbound the PLAY intent is reused to bind.
     */
    private void playTrack(final int index) {
        Playlist indexList = playlist;

        if(indexList != null) {
            // set index of requested track
            indexList.setCurrentIndex(index);
        }

        // read playlist track at selected index
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if(audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(indexList);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                final Intent startIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", index);
                startService(startIntent);

                // Forces a fresh lookup of the title view on the next setTrackTitle.
                titleView = null;

                // if service is not bound, bind it with the same intent
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    // display track metadata retrieved on background thread
    private void showTrackInfo(final AudioItem audioItem,
                               final StreamMetadata metadata, final TrackInfo tags) {
        // Clearing these marks the fetch as finished, so a state save from now on does not restart
        // it.
        metadataTask = null;
        pendingItem = null;

        if(handler != null) {
            // post to UI thread because this method may run on a background thread
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // StreamMetadata.empty() is compared by identity as the no-data marker.
                    if(metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        if(metadata.getSongTitle().length() > 0) {
                            // With a song title, the title field holds the item title, a blank
                            // line and the song, for example "Radio", an empty line, then "Song".
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // A status of 0 reads as offline and any other value as online; listener
                        // counts, peak, maximum and bitrate follow on separate lines.
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + lineSeparator + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)
                                + lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        // no metadata, use audio item title
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year come from a file's tags; without tags they are
                    // cleared, so their rows are hidden by onPrepareDialog.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // onPrepareDialog fills dialog 2 from the fields just set.
                    showDialog(2);

                    // Remembering an empty stream result makes the next request for this uri skip
                    // the fetch.
                    if((metadata == null || metadata == StreamMetadata.empty()) && audioItem.type.isLiveStream() && isNewHtml(audioItem.uri)) {
                        lastHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // Settings.System.canWrite exists from API 23; older versions are treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Saves the request, then explains the need; OK opens the system write-settings screen for
     * this package with REQUEST_CODE_WRITE_SETTINGS so onActivityResult can resume. Cancel, back
     * or any other button clear the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // describe why we need to write settings in order to set ringtone
        pendingRequestCode = requestCode;
        pendingTypeCode = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // they backed out
                        pendingRequestCode = -1;
                        pendingTypeCode = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // open the system settings screen to request permission
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev341420.app748147"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                        default: {
                        pendingRequestCode = -1;
                        pendingTypeCode = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTypeCode = -1;
            }
        });
    }

    /**
     * Second gate after write settings: WRITE_EXTERNAL_STORAGE. When granted, the request code
     * picks the RingtoneManager type and setRingtone runs at once; otherwise the permission is
     * requested, after an explanation dialog when the system suggests one, and
     * onRequestPermissionsResult finishes the action.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTypeCode = position;
        int permissionStatus = ContextCompat.checkSelfPermission(this,
                FILE_SAVE_PERMISSION);

        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            // permission not granted

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    FILE_SAVE_PERMISSION)) {
                // describe why we need to access external storage in order to set ringtone
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // they backed out
                                        pendingRequestCode = -1;
                                        pendingTypeCode = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // request permission
                                        ActivityCompat.requestPermissions(Audio272842.this,
                                                new String[]{FILE_SAVE_PERMISSION},
                                                pendingRequestCode);
                                        break;

                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTypeCode = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTypeCode = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{FILE_SAVE_PERMISSION},
                        requestCode);
            }
        } else {
            // permission granted
            switch (requestCode) {
                case PERMISSION_SET_RINGTONE: {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case PERMISSION_SET_NOTIFICATION: {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case PERMISSION_SET_ALARM: {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // reset for the next request code
            pendingRequestCode = -1;
            pendingTypeCode = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which value; dismissing
     * with back goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void setTrackTitle(String nowPlayingText) {
        // statusText keeps the text even when no view is found, so it is saved and compared by the
        // receivers.
        statusText = nowPlayingText;
        if(titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(nowPlayingText);
        }
    }

    private void setCurrentTime(String nowPlayingText) {
        // The label found here is also the one the blink timer toggles.
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(nowPlayingText);
        }
    }

    private void setTotalTime(String totalText) {
        // Looked up lazily like the other labels.
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalText);
        }
    }

    /**
     * Does nothing until the time label has been found; then it stops the timer and sets the label
     * visible, so a stop during the hidden phase does not leave it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if(currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts. For example, "Song" with
     * artist "A" and year "1999" gives "Song (A, 1999)". URL items get the uri appended, items
     * without a title use the uri, and a non-empty result is wrapped in the listening_to text.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                nowPlayingText = title;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                final String path = audioItem.uri;
                if (path != null && path.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        // An empty text is not wrapped, so the callers fall back to the app name.
        nowPlayingText = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
        return nowPlayingText;
    }

    /**
     * Dispatches the transport buttons by view id. Play, pause and stop go to the service as
     * intents; prev and next go to the service only while it holds this playlist, otherwise they
     * only move the shown playlist's current index. Shuffle toggles SEQUENTIAL and SHUFFLE; repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View v) {
        if(v == null)
            return;

        int id = v.getId();

        if (id == R.id.play) {
            // start playing now
            if (audioService != null) {
                // The shown playlist replaces the service's, and playback starts at its current
                // index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                int index;
                if(playlist != null) {
                    index = playlist.getCurrentIndex();
                } else {
                    index = 0;
                }

                {
                    // start playback in audio service
                    final Intent startIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", index);
                    int playerType = 0;
                    startIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", playerType);
                    startService(startIntent);
                }

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent startIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(startIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent startIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(startIntent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                final Intent startIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(startIntent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    // no playlist: cannot go back
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent startIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(startIntent);
            }
            else {
                if (playlist != null) {
                    // advance to next track
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    // no playlist: cannot advance
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The stored mode decides the toggle, so a SHUFFLE stored earlier turns shuffle off on
            // the next press.
            if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
            }
            else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Each press moves one step, for example OFF becomes ONE_TRACK with the
            // repeating_current_song toast.
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }

                default:
                    break;
            }
        }
	}

    /**
     * Checks each precondition with its own toast: mounted external storage, a playlist, a valid
     * index, a non-stream item, and a phone for the ringtone type. Passing all, it sends the item,
     * playlist folder and type to SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {

        boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if(!externalStorageMounted) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if(playlist == null) {
            // if there is no playlist, we'll have nothing to set
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem;
        if (playlist.isValidIndex(trackIndex)) {
            audioItem = playlist.getItem(trackIndex);
        } else {
            audioItem = null;
        }

        if (audioItem == null) {
            // we have a playlist, but no selected track
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if(audioItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
        }

        if (!hasTelephony()) {
            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }
        }

        Intent startIntent = new Intent(this, SetRingtoneService.class);

        startIntent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_ITEM", audioItem);
        startIntent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        startIntent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        // set selected sound
        startService(startIntent);
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private boolean isNewHtml(String bad7HtmlUrl) {
        // False for null or for the uri held in lastHtml; any other uri counts as new.
        boolean isNew = false;
        if (bad7HtmlUrl != null) {
            if (bad7HtmlUrl.equals(lastHtml)) {
                isNew = false;
            } else {
                isNew = true;
            }
        }

        return isNew;
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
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

    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        // A title colour of -1 leaves the controls background alone; the body colour always goes
        // to applyThemeColors, where -1 means use the toolbar theme.
        if (titleColor != -1) {
            toolbarColor = titleColor;
            final LinearLayout musicLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if(musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(bodyColor);
    }

    /**
     * activeColor is the given body colour, or with -1 the toolbar theme's primary colour, keeping
     * its old value when there is no toolbar theme. inactiveColor is the theme's secondary colour
     * for activeColor, or equal to activeColor without a theme. Buttons, title and times take
     * activeColor; shuffle and repeat take inactiveColor.
     */
    private void applyThemeColors(int bodyColor) {
        if (bodyColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(
                    this, R.attr.toolbar_theme);
            if (theme != 0) {
                bodyColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                activeColor = bodyColor;
            }
        } else {
            activeColor = bodyColor;
        }
        inactiveColor = activeColor;

        int theme = ThemeUtils.getAttrResourceId(
                this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        ImageView imageView;

        imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(activeColor);
        }
    }
}
