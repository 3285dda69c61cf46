/*
 * Shows a list of audio tracks with play, pause, previous, next, seek, shuffle and repeat
 * controls, and drives a bound AudioService by sending it start intents while showing its state
 * from local broadcasts. The playlist is either built straight from resource arrays or loaded and
 * expanded by the Audio272850_PlaylistManager service, which hands the result back through a
 * static holder plus a broadcast. onStart binds the service and registers the receivers, and
 * onStop unbinds and unregisters them, so service-driven UI updates arrive only between those two
 * calls. A long press on a row offers track info, sharing, cache actions and setting the track as
 * ringtone, notification or alarm sound after WRITE_SETTINGS and storage permission checks.
 * Shuffle and repeat modes are kept in shared preferences and pushed to both the local and the
 * service playlist.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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

public class Audio272850 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sharedFlag = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Set by onToolbarSwatchReady whenever it gets a colour other than -1, and painted onto the
	 * music_controls layout there.
	 */
	private int toolbarColor;
	/**
	 * -1 means not filled yet; onCreate fills it from AppInfo.getThemeColor, and the share code
	 * passes it to AppInfo.getAppName when no track text is available.
	 */
	int appLabelId = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is compared
     * with the no_track string to decide whether a title may be replaced or blanked, and it is
     * saved and restored with the instance state.
     */
    private String statusText;
    /*package*/ boolean showingTrackInfo;
    /*package*/ String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /*package*/ int trackInfoScrollY;
    /**
     * Refresh menu item, or null when the menu has not been created or has no refresh action;
     * expandRefreshAction and collapseRefreshAction swap a progress spinner in and out of its
     * action view.
     */
    private MenuItem refreshItem;
    /*package*/ AudioItem gettingTrackInfo;
    /**
     * Holds the sound type (1 ringtone, 2 notification, 3 alarm) across a permission round trip;
     * -1 means no request is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist row position of that pending request, not a sound type, despite the name;
     * -1 means nothing is pending.
     */
    private int pendingSoundType = -1;
    /*package*/ InfoTask pendingTask;
    /*package*/ volatile String lastBadHtml;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The playlist this screen shows; when the service already holds a matching playlist, this
     * field is pointed at the service's object so both sides share one instance.
     */
    private Playlist playlist;
    /**
     * Created once by showToast and then reused with setText, so a new message replaces the text
     * of the toast already on screen.
     */
    private Toast toast = null;
    /**
     * True when the resource arrays say the playlist needs expanding by the playlist manager; it
     * decides whether onStop saves and whether onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;
    /**
     * Set when expandRefreshAction runs before the menu exists, so onCreateOptionsMenu can start
     * the spinner once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set in onCreate for expandable playlists
     * and saved with the instance state.
     */
    private boolean needRefreshAction;
    private ImageButton playButton, pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private PlaylistLoader pendingCallback;
    /**
     * Tint for active controls; overwritten by applyThemeColors before it matters on screen.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Tint for shuffle and repeat indicators in their off state; applyThemeColors derives it from
     * the accent colour.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * bindRequested is set as soon as bindService is called and serviceBound only when the
     * connection arrives; onStop unbinds if either is set, so a bind still in flight is released
     * too.
     */
    private boolean serviceBound = false, bindRequested = false;
    private boolean showRingtoneMenu = true, showNotificationMenu = true, showAlarmMenu = true, showPlayShareMenu = true, showShareMenu = true;
    private SetRingtoneReceiver setRingtoneReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Visibility the blinker applies on its next tick; each tick flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * background metadata tasks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row index from the "AutoPlayTrack" intent extra, -1 for none; it is consumed once, when both
     * the service and the playlist are available, in onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played once the service and playlist are both ready; onCreate always
     * starts it as false.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retained;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Track info layout inflated by onCreateDialog(2); onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Stays null until the service connects and is cleared in onDestroy, so callers check it
     * before each use.
     */
    private AudioService audioService;
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs once the bind succeeds: it stores the service, refreshes the controls, starts the
        // pause blink if the service is paused on this playlist, reconciles the two playlists,
        // performs any pending auto-play and finally redraws the shuffle and repeat icons.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and the service is taken from its serviceRef;
            // the null checks that follow cover the case where no service comes back.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerControls();
            if (audioService != null && isPlayingPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                // If the service has no tracks yet, it is given this screen's playlist with
                // startPosition reset to 0 and auto-resume off, the same three steps used wherever
                // this activity hands a playlist over.
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    // Set the service's playlist to the one currently being used here.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(activePlaylist)) {
                    playlist = activePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(activePlaylist);
                }

                // Example: with autoPlayTrack 2 and the service paused on this playlist, nothing
                // restarts; if it is paused on a different playlist or stopped, track 2 plays. The
                // index is cleared either way so it fires at most once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow the stored preference modes, which getShuffleMode and getRepeatMode
            // read before any playlist value.
            refreshShuffleIcon(getShuffleMode());
            refreshRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // ---------------------------------------------------------------------------------------------------------------
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Turns service broadcasts into control updates: state changes swap play and pause buttons
         * and blinking, position updates move the seek bar, text updates set the title and errors
         * replace the title with the message.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // playback of another playlist never moves these controls.
            if (!isPlayingPlaylist())
                return;
            if ("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
                // The state extra must hold a PlaybackState name; Enum.valueOf throws on an
                // unknown name and on a missing (null) extra.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    case Playing: {
                        updatePlayerControls();
                        updatePlayButtons(true);
                        stopBlinking();
                    }
                    break;
                    // seekBar may have been cleared by onStop, so it is looked up again before the
                    // reset to 0:00.
                    case Stopped: {
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        // A shown "no track" message is kept, while any real title is blanked on
                        // stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                    }
                    break;

                    // Preparing already shows the pause button and resets position, with the title
                    // taken from the service.
                    case Preparing: {
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    break;
                    default:
                        break;
                }
                // Every state change redraws all rows so they re-read the playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra uses the same units as the seek bar maximum, which
                // updatePlayerControls sets from the service duration.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev341420.app748147.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; a real title that arrives while the
                // service is stopped and a title is already showing is blanked, matching the
                // Stopped branch.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev341420.app748147.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title as it is.
                String message = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev341420.app748147.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Connection to the cache service: on connect it stores the service, marks it bound, switches
     * to one data file and then preloads another.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName n, IBinder b) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) b).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preload("Audio272850_cache.dat");
        }
        // On disconnect the bound flag and pendingCallback are cleared.
        @Override
        public void onServiceDisconnected(ComponentName n) {
            cacheBound = false;
            pendingCallback = null;
        }
    };

    // ---------------------------------------------------------------------------------------------------------------
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    // Toggles the current time display while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                // blinkOn picks this tick's visibility; stopBlinking forces the view back to
                // VISIBLE afterwards so the time is never left hidden.
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }

    });

    // ---------------------------------------------------------------------------------------------------------------
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles playlist manager results: a loaded or expanded playlist replaces the local one
         * and is pushed to the service, a failed load falls back to expansion, and an expansion
         * error stops the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app748147.Audio272850.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, because it compares the service's
                // playlist with the old local one; true when the service has no playlist or holds
                // this one.
                boolean needUpdate = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Modes are read from preferences first and written onto the loaded playlist, so
                // it takes the user's current choices rather than whatever it arrived with.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // The manager passes the playlist object through a static holder, not through the
                // broadcast intent.
                Playlist loaded = Audio272850_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // syncServicePlaylist carries the playing index across; when needUpdate is
                    // set, the service gets the playlist again below with startPosition 0.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    shuffle = getShuffleMode();
                    refreshShuffleIcon(shuffle);
                    repeat = getRepeatMode();
                    refreshRepeatIcon(repeat);
                    // The freshly loaded playlist is written back through the manager.
                    savePlaylist();
                    if (needUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                     }
                    updatePlayerControls();
                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev341420.app748147.Audio272850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that found nothing falls back to a full expansion, which also saves the
                // result.
                expandPlaylist();
            }
            else if ("com.mivorio.dev341420.app748147.Audio272850.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except that no save is started here (the expand intent
                // already asks for a save) and the refresh spinner is collapsed even when no
                // playlist came back.
                boolean needUpdate = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loaded = Audio272850_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    shuffle = getShuffleMode();
                    refreshShuffleIcon(shuffle);
                    repeat = getRepeatMode();
                    refreshRepeatIcon(repeat);
                    if (needUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                collapseRefreshAction();
            }
            else if ("com.mivorio.dev341420.app748147.Audio272850.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has a visible effect, stopping the spinner;
                // PlaylistStatus.valueOf throws on an unknown status name.
                String statusString = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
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

    /*package*/ final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground and onPostExecute reach the activity only through this field, so it must
         * be assigned before execute is called.
         */
        Audio272850 activity;

        /**
         * Runs on a background thread and checks each playlist item's cache entry against the
         * offline setting, the file on disk and, when the service plays this playlist, the player
         * state; the result tells whether any entry changed.
         */
        @Override
        protected Object doInBackground(Object[] p1) {
            Playlist playlist = activity.playlist;
            boolean doSync = false;
            // Nothing is checked unless both the playlist and the cache service are present; the
            // result is then false.
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheOn = CachePrefs.isOfflineEnabled();
                boolean downloadOn = CachePrefs.isOfflineEnabled();

                if (activity.audioService != null) {
                    // playing is true only when the service holds this playlist; otherwise
                    // currentTrack is AudioItem.empty().
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    boolean isCurrent;
                    int count = activity.playlist.size();

                    for (int trackNum = 0; trackNum < count; trackNum++) {
                        // Checked per item so cancel(true) from onStop ends the loop between
                        // items.
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(trackNum);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        isCurrent = item.matches(currentTrack);
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                boolean cacheOK = cacheOn;
                                if (cacheOK) {
                                    // A kept file counts as present only with a non-empty file
                                    // name that resolves through getPath to an existing file.
                                    cacheOK = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getPath(cacheItem.fileName))).exists();
                                }
                                if (!cacheOK) {
                                    // Flagged as Keep, but the cache is turned off or the file doesn't exist, so clear the flag.
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    doSync = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheOK = cacheOn;
                                if (cacheOK) {
                                    cacheOK = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getPath(cacheItem.fileName))).exists();
                                }
                                if (cacheOK) {
                                    // Cache is on and the file exists, so flag it as Keep.
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else {
                                    // Downloaded, but the cache is turned off or the file doesn't exist, so set the status to NONE.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                doSync = true;
                            }

                            // Queued items are downloaded only when cacheable and not live
                            // streams; an entry still marked PLAYING or STREAMING that is not the
                            // current track of the service's playlist is set to STOPPED.
                            CacheItem.CacheState state = cacheItem.state;

                            if (downloadOn && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable()) {
                                    if (!item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    (!playing || !isCurrent)) {
                                // Set the item's state to STOPPED.
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                doSync = true;
                            }
                        }
                        // The current track's entry mirrors the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused; a stopped player sets nothing.
                        if (playing && isCurrent) {
                            // Set the current item's state to what the player is doing.
                            CacheItem.CacheState nextState = null;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    nextState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    nextState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                nextState = CacheItem.CacheState.PAUSED;
                            }
                            if (nextState != null) {
                                activity.audioCacheService.setItemStatus(uri, nextState);
                                doSync = true;
                            }
                        }
                    }

                }
                else {
                    // Without a bound audio service only the Keep and DOWNLOADED checks run;
                    // queued downloads and play states are left alone.
                    int count = activity.playlist.size();
                    for (int trackNum = 0; trackNum < count; trackNum++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(trackNum);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                boolean cacheOK = cacheOn;
                                if (cacheOK) {
                                    cacheOK = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getPath(cacheItem.fileName))).exists();
                                }
                                if (!cacheOK) {
                                    // Flagged as Keep, but the cache is turned off or the file doesn't exist, so clear the flag.
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    doSync = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheOK = cacheOn;
                                if (cacheOK) {
                                    cacheOK = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getPath(cacheItem.fileName))).exists();
                                }
                                if (cacheOK) {
                                    // Cache is on and the file exists, so flag it as Keep.
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    // Downloaded, but the cache is turned off or the file doesn't exist, so set the status to NONE.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                doSync = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed so it fits AsyncTask's raw Object result type.
            return new Boolean(doSync);
        }

        /**
         * Redraws the list only when the task was not cancelled, something changed and the list
         * still exists.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean needUpdate = (Boolean)result;
            if (!isCancelled() && needUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
			/**
			 * Polls the service once a second and reposts itself only while the service is
			 * playing, so the loop ends by itself on pause or stop.
			 */
			private Runnable progressUpdater = new Runnable() {
				@Override
				public void run() {
					AudioService service = audioService;
					if (service == null)
						return;
					if (seekBar != null) {
						int audioPosition = service.getPosition();
						// A position of -1 shows 0:00; setProgress clamps the negative value to 0.
						if (audioPosition != -1) {
							seekBar.setProgress(audioPosition);
							setCurrentTime(TimeFormatter.format(audioPosition));
						}
						else {
							seekBar.setProgress(audioPosition);
							setCurrentTime("0:00");
						}

						if (service.isPlaying())
							seekBar.postDelayed(progressUpdater, 1000);
					}
				}

			};

    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean processed = false;
        // Shuffle items leave processed false, so the base class also sees them; repeat items
        // count as handled only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                else
                    processed = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                else
                    processed = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                else
                    processed = false;
                break;
            // Stop goes to the service as a start intent with its stop action; without a service
            // nothing is sent but the item still counts as handled.
            case R.id.stop:
                AudioService service = audioService;
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            // Saves the scroll and playback state first, then asks the manager to expand the
            // playlist again with the spinner showing.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.share: {
                String shareText = "";
                // 1. If playing something, show what it is, if possible.
                if (audioService != null && audioService.hasTrack()) {
                    // Step 1 uses whatever the service is playing, even a track from another
                    // playlist; a remote item's URI is appended after the title.
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, currentTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                }
                // 2. Else, if at least one item can be played, show what you would play if you pressed Play.
                else if (playlist != null) {
                    // Step 2 requires a current index; describeItem already wraps its text in
                    // listening_to.
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        AudioItem current = playlist.getCurrentItem();
                        shareText = describeItem(current);
                    }
                }

                if (shareText.length() == 0) {
                    // 3. Otherwise use the app name.
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
                }

                // The text goes out through a plain-text ACTION_SEND intent.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                processed = true;
            } break;
            // This item only ever shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
        }

        // Unhandled items go to the base class, and its true wins; otherwise the local result is
        // returned.
        if (!processed)
            if (super.onOptionsItemSelected(item))
                return true;

        return processed;
    }

    /**
     * Pins share to the action bar or removes it, keeps the refresh item only when
     * needRefreshAction is set and starts the spinner if an expansion began before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showPlayShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                expandRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The inflater is passed on to the base class overload together with false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes, with any repeat mode other than
     * ONE_TRACK or ALL_TRACKS shown as off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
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
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Tears down in order: save an expandable playlist unless the manager is already saving or
     * expanding, cancel the cache task, unbind the service even if the bind is still pending,
     * unregister all receivers, then drop cached views and stop the spinner and blinking.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio272850_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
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

        // Both views are looked up again later by setTrackTitle and updatePlayerControls.
        trackTitleView = null;
        seekBar = null;
        collapseRefreshAction();
        stopBlinking();
    }

    /**
     * Stores the first fully visible row, the playback state name and the current index in the
     * activity's private preferences; refreshPlaylistView reads listIndex back to scroll.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, so the list top is stored instead.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values exist before the manager or a new
                    // instance reads them.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist object travels to the manager through the static holder, set before
     * startService; the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272850.PlaylistManager.action.SAVE", null,
                this, Audio272850_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272850_playlist.json");
        Audio272850_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Brings the service's playlist in line with a newly loaded or expanded one.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens; without an active service playlist
        // the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.checkState();
                // If the playlist item lists differ, use the one that is currently playing.
                if (!activePlaylist.isIdenticalTo((Object) playlist)) {
                    // A different playlist is playing, so the service keeps it and newPlaylist is
                    // not handed over.
                    if (!activePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the playing item;
                    // otherwise the item is found in the new list by identity, then by URI.
                    // Example: playing item moved from row 3 to row 5, so indexOf returns 5.
                    int activeIndex = activePlaylist.getCurrentIndex();
                    if (activeIndex == -1 || !AudioItem.areSame(activePlaylist.getItem(activeIndex), audioService.getCurrentItem())) {
                        AudioItem activeItem = audioService.getCurrentItem();
                        if (activeItem != null) {
                            activeIndex = newPlaylist.indexOf(activeItem);
                            if (activeIndex == -1) {
                                activeIndex = newPlaylist.indexOfUri(activeItem.uri);
                            }
                        }
                        else {
                            activeIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index in
                    // place.
                    if (newPlaylist.isValidIndex(activeIndex)) {
                        newPlaylist.setCurrentIndex(activeIndex);
                    }
                }
                // The service's playback state is copied onto the new playlist even when the lists
                // are identical.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Routes button taps by view id; play, pause and stop always go to the service as start
     * intents, while prev and next move only the local selection when the service is not playing
     * this playlist.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();
        if (id == R.id.play) {
            AudioService service = audioService;

            if (service != null) {
                service.setPlaylist(playlist);
                service.startPosition = 0;

                Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                // The current index is sent as TRACK_INDEX, or 0 when there is no playlist.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
                startService(intent);

                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            AudioService service = audioService;
            if (service != null) {
                Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            AudioService service = audioService;
            if (service != null) {
                Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // Without service playback of this playlist, previous moves just the local current
            // index and redraws; no playback starts.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE with a confirming
            // toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                }
                    break;
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                }
                    break;
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Rebuilds the seek bar, time labels, title and play buttons from the service when it plays
     * this playlist, otherwise resets everything to an idle "no track" display.
     */
    private void updatePlayerControls() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                // The service title is used only when nothing else is showing, so a title or
                // message already on screen survives.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // The duration is read again for the total-time label, where -1 shows 0:00.
                duration = audioService.getDuration();
                String duString = null;
                if (duration != -1)
                    duString = TimeFormatter.format(duration);
                else
                    duString = "0:00";
                setTotalTime(duString);

                // Starts the once-a-second progress loop while playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else {
                seekBar.setProgress(0);
            }

            // A fresh listener is installed on every call.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek; progress set by code is ignored, so position updates
                    // never seek the player back.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                }
            });
            updatePlayButtons(audioService.isPlaying());
        }
        else {
            // Idle display: bar disabled at 0, play button shown, 0:00 times, no_track title and
            // all rows redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Exactly one of play and pause is visible; buttons are found lazily and skipped if absent.
     */
    private void updatePlayButtons(boolean playing) {
        // Example: the service playing another playlist gives active false, so the play button
        // shows.
        boolean active = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(active ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(active ? View.VISIBLE : View.GONE);
    }

		/**
		 * Stops the pause blink and forces the current time back to VISIBLE.
		 */
		private void stopBlinking(){
			if (blinker == null)
				return;
			blinker.stop();
			if (currentTimeView != null)
				currentTimeView.setVisibility(View.VISIBLE);
		}

    /**
     * True only when a service is bound, this screen has a playlist and the service holds a
     * matching one; most updates are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Selects the row, hands the playlist to the service and sends a play intent for that index;
     * nothing is sent if the adapter has no item at that position or no service is present.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        // The item is read through the adapter, so this needs the adapter created by
        // refreshPlaylistView.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // When not yet bound, the same intent is used to bind and the controls are refreshed
            // later by onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerControls();
        }
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        String eventName = getEventName();
        String activityName = getActivityTitleForAnalytics();
    }

    /**
     * Builds the row's long-press menu; each entry's item id is the row position and its group id
     * the action, which onContextItemSelected reads back. An invalid position leaves the menu
     * empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Group 6 (track info) is offered only when the row has an item; the ringtone
                    // group also needs telephony.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);

                if (showRingtoneMenu) {
                    if (hasTelephony())
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (showNotificationMenu)
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                if (showAlarmMenu)
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                if (showShareMenu) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers back and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Request code 50 matches the write-settings request; the outcome is judged by re-checking
     * canWriteSettings, not by resultCode, then the pending sound request is retried or dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSoundType != -1)
                    setSoundWithPermission(pendingRequestCode, pendingSoundType);
            }
            else {
                // Clear them so we don't try again
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row position set in onCreateItemContextMenu; -1 goes to the base
        // class.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        boolean usable = false;
        switch (item.getGroupId()) {
            // Groups 1 to 3 set the row as ringtone, notification or alarm sound, asking for the
            // write-settings permission first when it is missing.
            case 1:
                if (showRingtoneMenu) {
                    if (canWriteSettings())
                        setSoundWithPermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                break;
            case 2:
                if (showNotificationMenu) {
                    if (canWriteSettings())
                        setSoundWithPermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                break;
            case 3:
                if (showAlarmMenu) {
                    if (canWriteSettings())
                        setSoundWithPermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                break;
            // Share uses describeItem, falling back to the app name; errors name a missing
            // playlist or item.
            case 4:
                if (showShareMenu) {
                    Intent intent = null;
                    int errorMessageId = 0;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            String shareText = describeItem(item2);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            errorMessageId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        errorMessageId = R.string.error_no_playlist;
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                    else {
                        Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Group 6 stores the row and opens dialog 3, whose onPrepareDialog starts the metadata
            // fetch.
            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        gettingTrackInfo = item2;
                        showDialog(3);
                    }
                }
                break;
            // Queues a download of a cacheable, non-live item and attaches a PendingIntent for the
            // PLAY action with index, playlist id, manager prefix, title and a PendingIntent that
            // reloads the saved playlist file.
            case 11:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from matching an earlier
                        // equal one, whose old extras would otherwise be kept under flag 0.
                        int requestCode = IdGenerator.nextId();
                        Playlist playlist = this.playlist;
                        String title = item2.title;
                        Intent startAudioIntent = new Intent("com.mivorio.dev341420.app748147.audio.action.PLAY", null,
                                Audio272850.this, AudioService.class);
                        startAudioIntent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", position);
                        startAudioIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            startAudioIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_ID", playlist.id);
                        startAudioIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_MANAGER_PREFIX", Audio272850_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            startAudioIntent.putExtra("com.mivorio.dev341420.app748147.extra.TITLE", title);
                        Intent loadIntent = Audio272850_PlaylistManager.createLoadIntent(Audio272850.this, "Audio272850_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(Audio272850.this,
                                IdGenerator.nextId(), loadIntent, 0);
                        startAudioIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                        PendingIntent startAudioPendingIntent = PendingIntent.getService(Audio272850.this,
                                requestCode, startAudioIntent, 0);
                        if (startAudioPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the DOWNLOAD
                            // action is sent with autoplay on.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item2.uri, false, true, startAudioPendingIntent);
                            }
                            else {
                                Intent audioCacheIntent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD",
                                        null, Audio272850.this.getApplicationContext(), AudioCacheService.class);
                                audioCacheIntent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", item2.uri);
                                audioCacheIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", true);
                                audioCacheIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY_INTENT", startAudioPendingIntent);
                                startService(audioCacheIntent);
                            }
                            usable = true;
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Group 12 downloads without autoplay under the same cacheable and non-live rules.
            case 12:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        if (item2.isCacheable()) {
                            if (!item2.type.isLiveStream()) {
                                if (audioCacheService != null)
                                    audioCacheService.downloadFile(item2.uri);
                                else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD",
                                            null, Audio272850.this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", item2.uri);
                                    downloadIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                }
                break;
            // Cancelling a download needs a bound cache service; without one nothing happens.
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                }
                break;
            // Groups 14 and 15 both just play the row.
            case 14:
            case 15:
                playTrack(position);
                usable = true;
                break;
            // Pause (16) and stop (17) act only when the row is the current track of the playlist
            // the service is playing.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio272850.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio272850.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Resets saved progress to 0: the current playing track also seeks to 0, and the list
            // is redrawn when anything was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean refreshCaches = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        refreshCaches = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                            refreshCaches = true;
                        }
                    }

                    if (refreshCaches) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cache entry directly or through the DELETE action when the cache service
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item2.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DELETE",
                                    null, Audio272850.this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", item2.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (usable) {
            String eventName = getEventName();
            String activityName = getActivityTitleForAnalytics();
        }
        // Every handled group returns true, even when its checks led to no action.
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports its
     * absence.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean supportsTelephony = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return supportsTelephony;
    }

    /**
     * Builds the share text for one item. For example, title "Song", artist "A", album "B" gives
     * "Song (A, B)", followed by the URI when it is shareable. An item with no title uses its URI
     * alone. Only a non-empty result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                trackTitle += title;
                String part1 = item.artist;
                String part2 = item.album;
                String part3 = item.year;
                boolean hasPart1 = part1 != null && part1.length() > 0;
                boolean hasPart2 = part2 != null && part2.length() > 0;
                boolean hasPart3 = part3 != null && part3.length() > 0;

                // Artist, album and year are joined by ", " in that order, skipping empty parts;
                // example: artist "A" and year "1999" only give " (A, 1999)".
                if (hasPart1 || hasPart2 || hasPart3) {
                    String infoString = " (";
                    if (hasPart1) {
                        infoString += part1;
                        if (hasPart2) {
                            infoString += ", " + part2;
                            if (hasPart3)
                                infoString += ", " + part3;
                        }
                        else if (hasPart3)
                            infoString += ", " + part3;
                    }
                    else if (hasPart2) {
                        infoString += part2;
                        if (hasPart3)
                            infoString += ", " + part3;
                    }
                    else if (hasPart3)
                        infoString += part3;
                    infoString += ")";
                    trackTitle += infoString;
                }

                if (item.isRemote()) {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * Scroll and playback state are saved on every pause, and retained is cleared.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retained = false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * With the refresh item present the spinner layout goes in at once; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void expandRefreshAction() {
        boolean autoAnimate = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            autoAnimate = false;
        }
        startProgressWhenReady = autoAnimate;
    }

    /**
     * Removes the spinner and forgets any remembered request.
     */
    private void collapseRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Inflates the controls, wires buttons and list, restores saved fields and the auto-play
     * index, then either requests a playlist from the manager, builds one directly from resources
     * or, when the manager is busy, just reflects the spinner; the result arrives through the
     * receivers registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio272850_activity_title);

        ViewStub placeholder = (ViewStub) findViewById(R.id.music_controls);
        if (placeholder != null) {
            placeholder.setLayoutResource(R.layout.music_controls);
            // With -1 (View.NO_ID) the inflated root keeps the id from its own layout.
            placeholder.setInflatedId(-1);
            View infl = placeholder.inflate();
            if (infl == null)
                placeholder.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1)
            appLabelId = AppInfo.getThemeColor(this);

        boolean gettingMetadata = false;

        // Keys here must match those written in onSaveInstanceState, including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null)
                gettingMetadata = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once, before the service connects.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The auto-play index is taken from the launching intent on every creation, restores
        // included.
        Intent intent = getIntent();
        if (intent != null) {
            int trackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            autoPlayTrack = trackIndex;
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // A manager already loading or expanding means a result broadcast is on its way, so no new
        // request is sent.
        if (!Audio272850_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272850_track_types, R.array.Audio272850_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // When restoring a track info dialog or fetch, the saved file is accepted at any
                // age (0) instead of 86400000 ms, that is 24 hours.
                boolean fast = showingTrackInfo || gettingMetadata;
                long maxAge = fast ? 0 : 86400000L;
                loadPlaylist(maxAge);
            }
            else {
                // A non-expandable playlist is built in memory from the four resource arrays, with
                // modes from preferences.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio272850/playlist_748147_341420_272850";
                expander = expander.fromResources(this, R.array.Audio272850_track_files,
                        R.array.Audio272850_track_titles,
                        R.array.Audio272850_track_descriptions,
                        R.array.Audio272850_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // Only a fresh launch recomputes the flags; a restore keeps the saved ones.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio272850_track_types, R.array.Audio272850_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the spinner.
            if (Audio272850_PlaylistManager.isExpanding(this))
                expandRefreshAction();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyThemeColors fall back to the toolbar theme until onToolbarSwatchReady
        // supplies a colour.
        applyThemeColors(-1);
    }

    /**
     * Builds the name "audio_event" by lowercasing the type.
     */
    private static String getEventName() {
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String type = "Audio";
        return type;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String name =  getString(R.string.Audio272850_activity_title);
        return name;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Cancels any metadata fetch and drops the pending item and service reference before the base
     * class tears down.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        gettingTrackInfo = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every track info field plus menu and title state; keys must match the reads in
     * onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is saved only while it shows and its view exists; otherwise
        // onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View contentView = trackInfoView.findViewById(R.id.scrollview);
                if (contentView != null) {
                    trackInfoScrollY = contentView.getScrollY();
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

    @Override
    protected void onRestoreInstanceState(Bundle in) {
        super.onRestoreInstanceState(in);
    }

    /**
     * Dialog 2 fills the track info view from the trackInfo fields; dialog 3 starts the background
     * fetch that later replaces it with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2 /* TrackInfo */) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider line and text are shown or hidden together,
                    // depending on whether its field is non-empty.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (tv != null)
                                tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog has been laid out.
                                scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                                );

                            }
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3 /* GetTrackInfo */) {
            // Live streams use StreamInfoTask2, assets AssetInfoTask and other files
            // StreamInfoTask; every path ends by removing dialog 3 on the handler.
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                if (item.type.isLiveStream()) {

                    // A URL that earlier gave no metadata skips the fetch and shows the dialog
                    // with empty metadata at once.
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfo = item;
                        StreamInfoTask2.ResultListener listener = new StreamInfoTask2.ResultListener() {
                            @Override
                            public void onResult(StreamMetadata result) {
                                showTrackInfo(item, result);
                            }
                        };

                        StreamInfoTask2 task = new StreamInfoTask2(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    gettingTrackInfo = item;
                    TrackInfoListener metadataCallback =
                            new TrackInfoListener() {

                                @Override
                                public void onTrackInfo(final TrackInfo result) {
                                    // Called from the fetch task, so the fields are cleared here
                                    // and the UI work is posted to the handler.
                                    pendingTask = null;
                                    gettingTrackInfo = null;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            // A null result shows an error toast and no dialog.
                                            if (result == null) { Toast.makeText(Audio272850.this, R.string.error_getting_file_metadata, Toast.LENGTH_SHORT).show(); return; }
                                            trackInfoTitle = result.title;
                                            trackInfoArtist = result.artist;
                                            trackInfoAlbum = result.album;
                                            trackInfoYear = result.year;
                                            // Files have no stream data, so that section is
                                            // hidden.
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = result.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            };

                    if (item.isAsset()) {
                        // Check the playlist's folder, but if no folder is given, get the file directly.
                        AssetInfoTask task = new AssetInfoTask(metadataCallback);
                        pendingTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" open the asset
                            // "music/a.mp3".
                            if (folder != null && !"".equals(folder))
                                fileName = folder + "/" + fileName;
                            AssetFileDescriptor desc = getAssets().openFd(fileName);
                            task.execute(desc);
                        }
                        catch (IOException ex) {
                            // A failed openFd clears the pending state and posts removal of the
                            // progress dialog with an error toast.
                            ex.printStackTrace();
                            pendingTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio272850.this, R.string.error_getting_file_metadata, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Get the file or URL directly.
                        StreamInfoTask task = new StreamInfoTask(metadataCallback);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }

            }
            else if (handler != null) {
                // Without an item only the error toast is shown.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Audio272850.this, R.string.error_getting_file_metadata, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * False for null and for the URL stored as lastBadHtml.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Turns stream metadata into track info fields on the UI thread, shows dialog 2 and records
     * the URL as bad when no metadata came back.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        pendingTask = null;
        gettingTrackInfo = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String title, shoutcast;
                    removeDialog(3);
                    // StreamMetadata.empty() is compared by identity, so only that exact instance
                    // counts as no data.
                    if (result != null && result != StreamMetadata.empty()) {
                        String newline = java.lang.System.getProperty("line.separator");

                        String track = result.getSongTitle();
                        // Example: item title "Radio" and song "Tune" give "Radio", two line
                        // separators, then "Tune".
                        if (track.length() > 0)
                            title = item.title + newline + newline + result.getSongTitle();
                        else
                            title = item.title;

                        // Any non-zero status reads as online; status, listeners, peak, maximum
                        // and bitrate follow one per line.
                        String status = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast = status + newline +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        title = item.title;
                        shoutcast = "";
                    }

                    trackInfoTitle = title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    // A failed lookup marks the URL so isNewHtml skips it next time.
                    if (result == null || result == StreamMetadata.empty())
                        lastBadHtml = item.uri;
                }
            });
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so this is always true
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the request, then asks to open the system write-settings screen for this package;
     * onActivityResult picks up the result under code 50.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestCode = type;
        pendingSoundType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            // Any button other than OK clears the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev341420.app748147"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    /**
     * Sets the sound once external storage write permission exists; without it, asks (with a
     * rationale dialog when Android suggests one) and returns with the pending values kept for
     * onRequestPermissionsResult.
     */
    private void setSoundWithPermission(int type, int position) {

        pendingRequestCode = type;
        pendingSoundType = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale path uses pendingRequestCode, which equals type, as the request code,
            // like the direct request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio272850.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
            return;
        }

        // Types 1, 2 and 3 map to ringtone, notification and alarm; any other type sets nothing.
        switch (type) {
            case 1:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared only after a direct attempt; the permission path returns before this.
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Request codes 1 to 3 are sound types, and the row comes from pendingSoundType; an empty or
     * denied result does nothing, and the pending values are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other type.
     */
    private String getRingtoneTypeName(int type) {
        int messageId = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            default:
                String errorMessage = "Invalid type: " + type;
                throw new IllegalArgumentException(errorMessage);
        }
        return getString(messageId);
    }

    /**
     * Checks mounted external storage, a playlist, a valid row and a non-live item, and needs
     * telephony only for ringtones, then starts SetRingtoneService with the item, folder and type;
     * each failed check shows its own toast.
     */
    private void setAsRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Playlist _playlist = playlist;
            if (_playlist != null) {
                AudioItem metaDataItem = null;
                if (_playlist.isValidIndex(position))
                    metaDataItem = _playlist.getItem(position);
                if (metaDataItem != null) {
                    if (metaDataItem.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent setRingtoneIntent = new Intent(Audio272850.this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_ITEM", metaDataItem);
                        setRingtoneIntent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_FOLDER", _playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                    else
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means no swatch colour, so only the text colour is applied.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Loads the content ad again once the delayed load is signalled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void refreshShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton == null)
            return;
        // SHUFFLE only changes the tint to accent and keeps the current drawable; every other mode
        // resets the drawable and uses the inactive tint.
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicatorButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end with the accent
     * tint, the other modes with the inactive tint.
     */
    private void refreshRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicatorImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorImage == null)
            return;
        switch (repeatMode) {
            case OFF:
                repeatIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicatorImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicatorImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicatorImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatIndicatorImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicatorImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Only expandable playlists react: EXPANDED status expands again, SAVED reloads with a 24-hour
     * maximum age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio272850_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272850.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272850_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio272850/playlist_748147_341420_272850";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // This local playlist goes only to the manager; the field is replaced later by the
        // EXPANDED broadcast.
        Playlist playlist = expander.build();

        // Use a global, static object to move the Playlist instance via memory reference.
        Audio272850_PlaylistManager.setCurrentPlaylist(playlist);

        // The manager receives resource ids, not their contents, plus the file name and a request
        // to save after expanding.
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272850_track_files);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272850_track_titles);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272850_track_descriptions);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272850_track_types);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272850_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        expandRefreshAction();
    }

    /**
     * Creates the adapter on first use with this activity as click and context-menu listener,
     * later just swaps its playlist; then scrolls to the saved row and runs any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272850));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The row stored by savePlaybackState is restored here, 0 when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Without a service the auto-play values are kept for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistSame = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this matches the condition in onServiceConnected:
                // play when stopped, or paused on another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !playlistSame)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (!autoPlayPending) {
                return;
            }
            else {
                boolean playlistSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistSame))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Labels are looked up lazily and skipped when absent from the layout.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * statusText is recorded even when the view is missing, so later comparisons and saved state
     * still see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Picks the accent colour from the given text colour or, for -1, from the toolbar theme's
     * primary colour; derives the inactive colour from the theme and tints every control.
     */
    private void applyThemeColors(int textColor) {
        int id;

        // Fail safe
        if (textColor == -1) {
            // A theme id of 0 means the attribute did not resolve, and accentColor then keeps its
            // previous value.
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                int safeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                textColor = safeColor;
                accentColor = safeColor;
            }
        }
        else
            accentColor = textColor;

        // Without a toolbar theme the inactive colour equals the accent.
        inactiveColor = accentColor;
        id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, id), accentColor);
        }

        // Play, pause, previous, next, title and times get the accent; shuffle and repeat get the
        // inactive tint until their refresh methods recolour them.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(accentColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        timeText = (TextView) findViewById(R.id.time_total);
        if (timeText != null) {
            timeText.setTextColor(accentColor);
        }
    }

    /**
     * Stored preference first, defaulting to SEQUENTIAL; the fallback chain below runs only when
     * getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Enum.valueOf throws if the stored text is not a ShuffleMode name.
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; // Fallback value
        }
        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF; // Fallback value
        }
        return repeatMode;
    }

    /**
     * This named file holds the modes, separate from the activity-private preferences used for
     * scroll and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev341420.app748147.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the local and service playlists, redraws the icon, stores it and
     * optionally toasts.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        AudioService service = audioService;
        Playlist servicePlaylist = service != null ? service.getPlaylist() : null;
        if (servicePlaylist != null) {
            // The service playlist is shuffled separately only when its order does not already
            // match the local one.
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
        }
        refreshShuffleIcon(shuffleMode);
        // commit writes synchronously, so getShuffleMode sees the new value right away.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Pushes the mode to the service and the local playlist, redraws the icon, stores it and
     * optionally toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        AudioService service = audioService;
        if (service != null)
            service.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        refreshRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Asks the manager to load the saved playlist file, accepted up to the given age; the
     * receiver's LOADED and NOT_LOADED branches handle the outcome.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272850.PlaylistManager.action.LOAD", null, this, Audio272850_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272850_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Id 2 is the track info dialog and id 3 the progress dialog shown during a fetch; other ids
     * go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dlg = null;
        switch (id) {
            // Both OK and cancel clear showingTrackInfo, the flag saved with the instance state.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dlg = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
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

            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dia) {
                        // Cancelling the progress dialog cancels the running fetch and removes the
                        // dialog, but only when a task is pending.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                dlg = dialog;
                break;
        }
        if (dlg == null)
            dlg = super.onCreateDialog(id);
        return dlg;
    }

    /**
     * Binds the audio service unless a bind exists or is pending, registers the three local
     * receivers, then draws the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Refreshed here on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The pair of flags keeps repeated onStart calls from binding twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev341420.app748147.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if onStop has cleared it, so it is never registered
        // twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev341420.app748147.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev341420.app748147.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app748147.Audio272850.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272850.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272850.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272850.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the controls from the current service reference; onServiceConnected draws them
        // again once the bind completes.
        updatePlayerControls();
    }

}
