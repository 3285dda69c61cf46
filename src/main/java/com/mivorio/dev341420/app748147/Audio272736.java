/*
 * Shows a playlist of tracks in a RecyclerView with a player bar, and drives playback by sending
 * action intents to a bound AudioService. Local broadcasts from that service keep the state,
 * position and title up to date. The playlist is either built straight from resource arrays in
 * onCreate or, when it is expandable, loaded, expanded and saved through
 * Audio272736_PlaylistManager. That manager passes the result back in a static slot and announces
 * it by broadcast, and each broadcast replaces the shared playlist field, resyncs the service and
 * refreshes the adapter. Binding and the three receivers exist only between onStart and onStop, so
 * service-driven UI updates happen only in that window. Context menu entries lead to ringtone
 * setting behind permission steps, sharing, track-info dialogs filled by background metadata
 * tasks, and cache downloads.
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

public class Audio272736 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Managed dialog ids used by showDialog, onCreateDialog and onPrepareDialog. Id 2 is the
     * finished track-info dialog and id 3 is the indeterminate progress dialog whose preparation
     * starts the metadata fetch, so the two must stay distinct.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int DIALOG_DOWNLOADING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches it to continue a pending ringtone change.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;
    /**
     * Keys in the activity's own preferences, getPreferences(0), which saveListState writes on
     * every pause. updateAdapter reads only the list index back, to restore the scroll position.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    @Override
    public String[] getParentClassNamesArray() {
        // Read from a string-array resource on each call instead of being cached.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Every receiver in this class is registered through this manager, so only broadcasts sent
     * locally inside the app reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set by onRetainCustomNonConfigurationInstance just before a configuration-change teardown
     * and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * Background colour for the control bar, taken from the toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * -1 means not resolved yet; onCreate asks AppInfo only while it is still -1, and the value is
     * passed to AppInfo.getAppName when building fallback share text.
     */
    int themeColor = -1;
    /**
     * ARGB white with alpha 0xDF, used until applyIconColors resolves the toolbar theme. The
     * primary colour tints the play, pause, previous and next buttons and the time texts; the
     * secondary colour tints the shuffle and repeat indicators when they are inactive.
     */
    private int primaryIconColor = 0xDFFFFFFF;
    private int secondaryIconColor = 0xDFFFFFFF;

    /**
     * Each receiver is non-null only while registered: onStart creates and registers it when null,
     * and onStop unregisters it and sets it back to null, so repeated onStart calls never register
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Last text passed to setStatusText. It is kept even when the title view is missing, so it can
     * be saved in the instance state and compared with the no_track string by the broadcast
     * handlers.
     */
    private String statusText;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Track-info dialog state, saved and restored with the instance so the dialog text can be
     * rebuilt after recreation. trackInfoScrollY is 0 for a freshly opened dialog.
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
     * pendingItem is the item whose info is being fetched and metadataTask is the task doing it.
     * Both are cleared by showTrackInfo, by cancelling the progress dialog, by a failed asset
     * open, and by onDestroy.
     */
    AudioItem pendingItem;
    InfoTask metadataTask;
    /**
     * URL that shouldFetchTrackInfo compares against: a live stream whose uri equals it skips the
     * network fetch and gets empty metadata. It is volatile so a write from another thread is
     * visible to reads on the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Track position from the "AutoPlayTrack" intent extra; -1 means none. Whichever of
     * onServiceConnected or updateAdapter first finds both the playlist and the service present
     * resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    private boolean autoPlayPending;

    /**
     * List shown by the adapter. When the service already holds a list that isSameAs this one,
     * onServiceConnected swaps in the service's instance so both sides share the current index and
     * playback state.
     */
    private Playlist playlist;
    /**
     * True when the track resources need expanding by the playlist manager; it selects the load,
     * expand and save paths in onCreate, onRestart and onStop, and it survives recreation through
     * the saved state.
     */
    private boolean playlistExpandable;
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only in onServiceConnected and cleared only in onDestroy, so it can still reference the
     * service between onStop's unbind and the next connection.
     */
    private AudioService audioService;
    /**
     * serviceStartRequested marks a bindService call already made whose connection callback has
     * not yet arrived, which stops onStart and playTrack from binding twice; onStop unbinds when
     * either flag is set.
     */
    private boolean serviceBound;
    private ServiceConnection playbackConnection;
    private boolean serviceStartRequested;
    /**
     * Set only by cacheConnection's callback. Whenever it is null, the download and delete actions
     * send intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private ServiceConnection cacheConnection;
    private PlaylistLoader cacheServiceHelper;

    /**
     * refreshMenuItem is null until the options menu is built, and also when the refresh action
     * was removed. refreshAnimating records a spinner request made while no item existed, and
     * onCreateOptionsMenu replays it.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    private boolean refreshAnimating;

    /**
     * A single Toast is reused so rapid mode changes replace the visible text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    private boolean ringtoneMenuEnabled = true;
    /**
     * Ringtone request carried across the permission dialogs; -1 means none. Type codes are 1
     * ringtone, 2 notification, 3 alarm, and the same numbers serve as the storage permission
     * request codes that onRequestPermissionsResult maps back.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Flashes the current-time text while paused; blinkVisible holds the visibility the next tick
     * will apply.
     */
    private BlinkTimer blinker;
    private boolean blinkVisible;
    /**
     * Created during construction, which the framework runs on the main thread, so runnables
     * posted here run on the UI thread where dialogs may be touched.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Cancelled and cleared in onStop.
     */
    private PlaylistCacheTask cacheSyncTask;

    public Audio272736() {
        serviceBound = false;
        serviceStartRequested = false;
        cacheServiceBound = false;

        // Each tick applies blinkVisible and then flips it, so two ticks make one on/off cycle.
        // Because blinkVisible starts false, the first tick hides the time.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        blinkVisible = false;

        playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                // The binder is cast to ServiceBinder and its service reference dereferenced; the
                // result can be null, which is why every following use checks audioService.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                updatePlayerControls();
                // Restarts the blinker that onStop stopped when the service is paused on this
                // playlist.
                if (audioService != null && isServicePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    startBlinking();
                if (playlist != null && audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    // A service with no list or an empty list gets this activity's playlist,
                    // starting at position 0 without auto-resume.
                    if (currentPlaylist == null || currentPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    }
                    else {
                        // When both lists describe the same content, the activity adopts the
                        // service's instance and hands it to the adapter, so the highlighted row
                        // and playback state follow the service.
                        if (playlist.isSameAs(currentPlaylist)) {
                            playlist = currentPlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(currentPlaylist);
                        }
                    }
                    // Auto-play runs only when the service is stopped, or paused on a different
                    // list, so a track already held for this list is not restarted. Example:
                    // AutoPlayTrack=3 while the service is paused on this list plays nothing, but
                    // the index is still reset to -1.
                    if (autoPlayTrackIndex >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                            playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
                // Refreshes the shuffle and repeat icons once the connection is in place.
                updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy.
                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheServiceBound = true;
                // Switches the cache service to the shared cache file and then preloads the
                // per-screen file; the order of these two calls is kept as written.
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.preload("Audio272736_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                cacheServiceBound = false;
                // The helper depends on the bound cache service, so it is dropped when the
                // connection goes away.
                cacheServiceHelper = null;
            }
        };
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to a checker shared by all instances of this activity through the static field
        // below.
        return reachabilityChecker.isReachable(this, "material");
    }
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272736_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //
    //--- Action Handlers (shared by main menu options and view click listeners)
    //

    private void playTrack(int index) {
        // The current index is moved before the guard, so the list highlight changes even when
        // nothing can be played yet. The method then returns early if the adapter has no item at
        // the index or the service is not connected. Otherwise it installs the playlist on the
        // service with start position 0 and no auto-resume, and sends the service's play action
        // with the track index.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ((adapter == null ? null : adapter.getItem(index)) == null || audioService == null) return;
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        final Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        i.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", index);
        startService(i);

        // Clearing the cached title view makes the next updatePlayerControls treat the title as
        // unshown and write the service's now-playing text.
        trackTitleView = null;

        // If the bind from onStart has not connected yet, binding with the same intent lets
        // onServiceConnected refresh the controls; otherwise they are refreshed at once.
        if (!serviceBound) {
            serviceStartRequested = true;
            bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
            // And later the OS will call onServiceConnected
        }
        else
            updatePlayerControls();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio272736_activity_title);

        // The control bar is inflated from its ViewStub. NO_ID leaves the inflated root with the
        // id from its own layout, which is the id onToolbarSwatchReady later looks up.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        // Buttons are looked up once and cached, and this activity is their click listener;
        // onClick dispatches on the view id.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain R.id.recycler, because the next lines use the view without a
        // null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1)
            themeColor = AppInfo.getThemeColor(this);
        // The keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored status text back into the title view right away.
            if (statusText != null)
                setStatusText(statusText);
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A negative or missing extra leaves auto-play off.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // If the manager is not already loading, an expandable playlist is requested from the
        // manager and arrives later through PlaylistManagerReceiver. A non-expandable one is built
        // here from the four resource arrays with the saved shuffle and repeat modes and shown at
        // once.
        if (!Audio272736_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272736_track_types, R.array.Audio272736_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours: a saved playlist file younger than that may be reused.
                long maxAge = 86400000;
                // Force a reload while track info is shown or being fetched
                if (showingTrackInfo || pendingItem != null)
                    maxAge = 0;
                loadPlaylist(maxAge);
            }
            else {
                // Builds the fixed playlist directly; the name and owner class identify it to the
                // service and the manager.
                Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
                expander.name = "Audio272736/playlist_748147_341420_272736";
                expander = expander.fromResources(this, R.array.Audio272736_track_files, R.array.Audio272736_track_titles, R.array.Audio272736_track_descriptions, R.array.Audio272736_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                updateAdapter();
            }
        }
        else {
            // A load is already running, for example across a recreation. The flags are recomputed
            // only on a first creation, because otherwise the saved state has already restored
            // them; the spinner is shown while the manager is expanding.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio272736_track_types, R.array.Audio272736_track_files);
            if (Audio272736_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyIconColors to derive the icon colour from the toolbar theme.
        applyIconColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on every start so a change made in another screen takes effect.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and player type 0; serviceStartRequested blocks a second
        // bind until onServiceConnected or onStop resets the state.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            final Intent i = new Intent("com.mivorio.dev341420.app748147.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
            bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
            // And later the OS will call onServiceConnected
        }

        // Service broadcasts: state, now-playing text, position, track change and error.
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app748147.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Results of SetRingtoneService.
        if (setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev341420.app748147.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev341420.app748147.Audio272736.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev341420.app748147.Audio272736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev341420.app748147.Audio272736.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev341420.app748147.Audio272736.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev341420.app748147.Audio272736.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Refreshes the controls with whatever is known now; they are refreshed again once the
        // connection callback arrives.
        updatePlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Persists an expandable playlist unless a save is already running, so stopping repeatedly
        // does not stack saves.
        if (playlistExpandable && !Audio272736_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when only the request is outstanding, because the bind was already made.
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

        // Dropping the cached views makes the next update re-find them. With seekBar null,
        // progressUpdater stops re-posting itself, and with trackTitleView null, the title is
        // rewritten after restart.
        trackTitleView = null;
        seekBar = null;
        // Also clears refreshAnimating, so the spinner is not replayed when the menu is rebuilt.
        stopRefreshAnimation();
        // Blinking resumes from onServiceConnected after the next onStart rebinds.
        if (blinker != null)
            blinker.stop();
        // Leaves the time visible in case the blinker stopped in its hidden phase.
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // Cancels an unfinished metadata fetch so its result is not shown for a destroyed
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and playback state on every pause.
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After returning from the background, an expandable playlist is refreshed according to
        // the manager's stored status: EXPANDED asks for a fresh expansion, and SAVED reloads the
        // file if it is under 24 hours old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio272736_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
        // -1 means the swatch has no background colour, in which case the bar keeps its current
        // colour while the icons are still re-tinted.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyIconColors(iconColor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a granted permission moves on to the storage
        // permission step for the pending type and track. A refusal drops the pending request.
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the pendingRingtoneType values that setRingtoneWithPermission
        // passes to requestPermissions, and each is mapped to its RingtoneManager type. The
        // pending request is cleared after every result, including codes handled by the base
        // class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            // Both OK and cancel clear showingTrackInfo, so a recreated activity does not reopen a
            // dismissed dialog.
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_DOWNLOADING_TRACK_INFO:
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog builds a new one and onPrepareDialog starts a new fetch.
                ProgressDialog d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);
                        }
                    }
                });
                return d;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View view;
        TextView text;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Each section below is filled the same way. A non-empty value shows its heading,
                // divider line and text; a null or empty value hides all three with GONE, so no
                // empty section takes up space.
                if (showingTrackInfo && trackInfoView != null) {
                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null)
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    View line2 = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (line2 != null)
                            line2.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (line2 != null)
                            line2.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    line2 = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (line2 != null)
                            line2.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (line2 != null)
                            line2.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (line2 != null)
                            line2.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (line2 != null)
                            line2.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    View line3 = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (line3 != null)
                            line3.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the text has a
                            // height to scroll through; trackInfoScrollY is 0 for a new dialog and
                            // the saved offset after recreation.
                            ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            final ScrollView scrollView = sv;
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                    else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (line3 != null)
                            line3.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }
                break;
            // Preparing the progress dialog is what starts the fetch, so every showDialog of this
            // id begins a new lookup for pendingItem.
            case DIALOG_DOWNLOADING_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams are queried for stream metadata unless their uri equals
                    // lastBadHtml, in which case the info dialog opens at once with empty
                    // metadata.
                    if (item.type.isLiveStream()) {
                        if (shouldFetchTrackInfo(item.uri)) {
                            pendingItem = item;
                            final Audio272736$16 task = new Audio272736$16(this, item);
                            metadataTask = new StreamInfoTask2(task);
                            ((StreamInfoTask2)metadataTask).execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        final Audio272736$17 task = new Audio272736$17(this, item);
                        // Asset tracks are opened from the APK. The path is the playlist folder
                        // joined with the uri when the folder is non-empty: folder "audio" and uri
                        // "a.mp3" give "audio/a.mp3", while an empty folder leaves "a.mp3".
                        if (item.isAsset()) {
                            metadataTask = new AssetInfoTask(task);
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String path = (folder != null && !"".equals(folder) ? folder + "/" + filename: filename);
                                ((AssetInfoTask) metadataTask).execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // An unopenable asset clears the task and pending item before
                                // posting a runnable built with the item, so no stale fetch state
                                // is left behind.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    final Audio272736$18 r = new Audio272736$18(this, item);
                                    handler.post(r);
                                }
                            }
                        } else {
                            // Any other non-stream track is read from its uri by StreamInfoTask.
                            metadataTask = new StreamInfoTask(task);
                            ((StreamInfoTask) metadataTask).execute(new String[]{item.uri});
                        }
                    }
                }
                else if (handler != null) {
                    // With no pending item, no task is started and only this runnable is posted.
                    final Audio272736$19 r = new Audio272736$19(this);
                    handler.post(r);
                }
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, share is pinned to the action bar with its icon; otherwise it is removed
        // from the menu.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed is applied now that the item is there.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The menu is finished by the base class overload that also receives the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // The submenu check follows the stored shuffle mode: SEQUENTIAL checks "off" and
                // any other mode checks "on".
                MenuItem item2 = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null)
                    item2.setChecked(true);
            }
        }
        MenuItem item2 = menu.findItem(R.id.repeat_mode);
        if (item2 != null) {
            SubMenu subMenu = item2.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                MenuItem item3 = null;
                // Defaults to "off"; ONE_TRACK checks "single" and ALL_TRACKS checks "all".
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item3 = subMenu.findItem(id);
                if (item3 != null)
                    item3.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean processed = false;
        switch (menuItem.getItemId()) {
            case R.id.refresh: {
                // Saves the scroll position, then asks the manager for a fresh expansion, which
                // also starts the spinner.
                saveListState();
                expandPlaylist();
                processed = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                // The shuffle cases leave processed false, so after the mode change the item is
                // also passed to the base class.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_single: {
                // Repeat changes need a playlist and are otherwise passed to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }
            case R.id.share: {
                // Share text comes from the service while it has a track: the now-playing name
                // goes into listening_to unless it is the no_track text, and a remote item's uri
                // is appended after a space. Without a track it comes from the playlist's current
                // item. If both give nothing, it falls back to the app name.
                String insertText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track)))
                        insertText = getString(R.string.listening_to, name);
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (insertText.length() > 0)
                            insertText += " ";
                        insertText += item.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    insertText = getShareText(playlist.getCurrentItem());
                }
                if (insertText.length() == 0)
                    insertText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));

                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", insertText);
                startActivity(sendIntent);
                processed = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // Sends the service its own stop action; without a connected service the item
                    // is still reported as handled.
                    final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                processed = true;
                break;
            }
        }
        if (!processed)
            return super.onOptionsItemSelected(menuItem);
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean processed = false;
        // Menu entries are added with a group id naming the action and an item id carrying the
        // playlist position; -1 is passed to the base class.
        int menuGroup = menuItem.getGroupId();
        int menuItemIndex = menuItem.getItemId();
        if (menuItemIndex == -1)
            return super.onContextItemSelected(menuItem);
        switch (menuGroup) {
            case 1: // Ringtone
                // Ringtone, notification and alarm share the same flow: the write-settings
                // permission first, then storage permission inside setRingtoneWithPermission. The
                // item is reported as handled even while the action is disabled.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, menuItemIndex);
                    else
                        requestWriteSettings(1, menuItemIndex);
                }
                processed = true;
                break;
            case 2: // Notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, menuItemIndex);
                    else
                        requestWriteSettings(2, menuItemIndex);
                }
                processed = true;
                break;
            case 3: // Alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, menuItemIndex);
                    else
                        requestWriteSettings(3, menuItemIndex);
                }
                processed = true;
                break;
            case 4: // Share
                // Shares the chosen item's text, with the app name as fallback, and shows a toast
                // when the item or the playlist is missing.
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuItemIndex);
                        if (item != null) {
                            String insertText = getShareText(item);
                            if (insertText.length() == 0)
                                insertText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));

                            Intent send = new Intent("android.intent.action.SEND");
                            send.setType("text/plain");
                            send.putExtra("android.intent.extra.TEXT", insertText);
                            sendIntent = send;
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                processed = true;
                break;
            case 6: // Track info
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null) {
                        // The progress dialog's onPrepareDialog reads pendingItem and starts the
                        // fetch, so the item must be set before showDialog.
                        pendingItem = item;
                        showDialog(DIALOG_DOWNLOADING_TRACK_INFO);
                    }
                }
                processed = true;
                break;
            case 11: // Download and play
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(menuItemIndex);
                    // Only cacheable tracks that are not live streams can be downloaded.
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // The play intent is wrapped in a PendingIntent that the cache service
                        // fires after the download. It carries the index, player type 0, the
                        // playlist id, the manager prefix, the title, and a second PendingIntent
                        // that reloads the playlist file. Fresh request codes from IdGenerator
                        // keep each PendingIntent separate from earlier ones.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        final Intent playIntent = new Intent("com.mivorio.dev341420.app748147.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", menuItemIndex);
                        playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_MANAGER_PREFIX", Audio272736_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev341420.app748147.extra.TITLE", title);
                        final Intent loadIntent = Audio272736_PlaylistManager.createLoadIntent(this, "Audio272736_playlist.json");
                        playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // If the PendingIntent cannot be created, the user is told and the
                        // download is not queued.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service takes the download directly; otherwise the same
                        // request goes out as a DOWNLOAD intent with the autoplay flag and the
                        // PendingIntent.
                        if (audioCacheService != null)
                            audioCacheService.enqueueDownload(item.uri, false, true, autoplayIntent);
                        else {
                            final Intent i = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", item.uri);
                            i.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", true);
                            i.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(i);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                processed = true;
                break;
            case 12: // Download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Plain download without autoplay, going straight to the bound service or
                        // as an intent otherwise.
                        if (audioCacheService != null)
                            audioCacheService.downloadFile(item.uri);
                        else {
                            final Intent i;
                            i = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", item.uri);
                            i.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                processed = true;
                break;
            case 13: // Clear download
                // Cancelling needs a bound cache service; without one the entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                processed = true;
                break;
            case 14: // Play
            case 15:
                playTrack(menuItemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case 16: // Pause
                // Pause and stop act only when the entry is the current track of the list the
                // service is playing, so a long-press on another row cannot pause unrelated
                // playback.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    final Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                processed = true;
                break;
            case 17: // Stop
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                processed = true;
                break;
            case 18: // Reset Progress
            {
                // For the service's current track, playback is rewound to 0 and the stored
                // progress cleared. For any other track, only the stored progress is cleared, and
                // only with a bound cache service. The list is redrawn only when something was
                // reset.
                if (audioService != null && playlist != null) {
                    boolean update = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getUri(menuItemIndex), 0);
                        update = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(menuItemIndex), 0);
                        update = true;
                    }
                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                processed = true;
                break;
            }
            case 19: // Delete from cache
                // Deletes the cached file through the bound service, or by a DELETE intent when it
                // is not bound.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.uri);
                        }
                        else {
                            final Intent i;
                            i = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", item.uri);
                            startService(i);
                        }
                    }
                }
                processed = true;
                break;
        }
        if (!processed)
            return super.onContextItemSelected(menuItem);

        return true;
    }

    private void showPermissionDialog(String message, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel and tells them apart by its which argument; back
        // or an outside tap goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void setRingtoneWithPermission(int f, int position) {
        // Records the request, then checks storage permission. If the user must see a rationale, a
        // dialog comes first and OK asks for the permission; otherwise the permission is asked for
        // directly. Either way the type code 1 to 3 is the request code. When permission is
        // already held, the ringtone is set at once and the pending request cleared.
        pendingRingtoneType = f;
        pendingTrackIndex = position;
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int hasPermission = ContextCompat.checkSelfPermission(this, permission);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the recorded pending type as the request code, which equals
                                // f unless another request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Audio272736.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, f);
        }
        else {
            // Maps menu codes to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; any
            // other code sets nothing but still clears the pending request.
            switch (f) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettings(int f, int position) {
        // Records the request first, because the result arrives later in onActivityResult, which
        // reads these fields to continue.
        pendingRingtoneType = f;
        pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens this package's own page of the system write-settings screen.
                        i.setData(Uri.parse("package:com.mivorio.dev341420.app748147"));
                        startActivityForResult(i, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no separate write-settings permission, so writing counts as
        // allowed.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Returns true when no TelephonyManager is available; a device reporting PHONE_TYPE_NONE
        // returns false, which hides the ringtone entry and blocks setting a ringtone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshAnimation() {
        // With a menu item, the spinner replaces its action view and the request is consumed;
        // without one, the request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshAnimating = false;
        }
        else
            refreshAnimating = true;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        refreshAnimating = false;
    }

    private SharedPreferences getAudioPreferences() {
        // Private file holding the shuffle and repeat modes written by setShuffleMode and
        // setRepeatMode.
        return getSharedPreferences("com.mivorio.dev341420.app748147.AudioActivity", MODE_PRIVATE);
    }

    private boolean shouldFetchTrackInfo(String url) {
        // A null url never triggers a fetch, and neither does the url stored in lastBadHtml.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean isServicePlaylist() {
        // True only when the service is connected and holds a list that isSameAs the shown one;
        // playback controls and broadcasts are applied only in that case.
        if (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist()))
            return false;
        return true;
    }

    private boolean isCachedFileAvailable(String path) {
        // The cache file name is turned into a path by the cache service and then checked on disk,
        // so this is false whenever the cache service is not bound.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * Example: title "T", artist "A", year "Y" gives "T (A, Y)". Album "B" alone gives "T (B)",
     * and year alone gives "T (Y)". The URL is appended after a space when the item allows sharing
     * it. Without a title only the URL is used. A non-empty result is formatted with listening_to,
     * and an empty one is returned as is.
     */
    private String getShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    // With artist and album but no year the text is "T (A, B)", and with all three
                    // it is "T (A, B, Y)".
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum)
                            details += ", " + album;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (!hasAlbum) {
                        if (hasYear)
                            details += year;
                    }
                    else {
                        details += album;
                        if (hasYear)
                            details += ", " + year;
                    }
                    title = details + ")";
                }
                // The title is non-empty here, so a remote item always gets "title uri" with
                // exactly one space between them.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    text = item.uri;
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private void setTrackInfo(AudioItem item, StreamMetadata result) {
        String shoutcastText;
        // Empty metadata is recognised by identity with StreamMetadata.empty(), not by contents.
        // Real metadata makes the title the item title, two line separators and then the song
        // title when one is present. The stream block holds five lines: online or offline (a
        // non-zero status counts as online), current and unique listeners, peak, maximum, and
        // bitrate.
        if (result != null && result != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + separator + separator + result.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Streams have no artist, album or year, so those sections are hidden by onPrepareDialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        // The fetch state is cleared at once, while the dialog work is posted to the UI handler,
        // which lets task callbacks call this method. The posted work removes the progress dialog,
        // fills the fields, resets the scroll to 0 and shows the info dialog.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    shouldFetchTrackInfo(item.uri);
                }
            });
        }
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        // The service list is replaced only when the service holds no list, is identical to the
        // shown playlist, or isSameAs the new one. Otherwise the method returns and leaves another
        // list playing. In the matching case the current track is carried over and the service's
        // playback state copied onto the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.checkState();
                if (!audioServicePlaylist.isIdenticalTo((Object) playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist))
                        return;
                    // The service list's own index is kept if it still points at the service's
                    // current item. Otherwise the item is looked up in the new list, first by
                    // equality and then by uri. Example: the index is 2 but the playing item now
                    // sits at position 4, so indexOf gives 4.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem selectedTrack = audioService.getCurrentItem();
                        if (selectedTrack != null) {
                            index = newPlaylist.indexOf(selectedTrack);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(selectedTrack.uri);
                        }
                        else
                            index = -1;
                    }
                    // An index the new list cannot hold, such as -1 when the item is gone, leaves
                    // the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updatePlayerControls() {
        // Looked up again on each call because onStop drops the cached reference; layouts without
        // a seek bar skip the whole update.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        boolean valid = (audioService != null && isServicePlaylist());
        // When the service is not playing this list, the bar is reset to 0:00, no_track and the
        // play button, blinking stops, and the rows are redrawn to clear their playing marks.
        if (!valid) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setStatusText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
        else {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is overwritten only when the title view is not cached, no status is
                // set, or it still reads no_track, so text set by a broadcast, such as an error,
                // survives other refreshes.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setStatusText(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                String timeText = "0:00";
                // A position of -1 means unknown and shows as 0 and "0:00"; the duration uses the
                // same convention.
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                }
                else
                    seekBar.setProgress(0);
                setCurrentTimeText(timeText);
                timeText = "0:00";
                int duration = audioService.getDuration();
                if (duration != -1)
                    timeText = TimeFormatter.format(duration);
                setTotalTimeText(timeText);
                // The first progress tick is scheduled one second out, and the updater keeps
                // re-posting itself while playback continues.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
            else
                seekBar.setProgress(0);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only when the service plays this list; the time
                    // label follows the drag in both cases.
                    if (fromUser && audioService != null) {
                        if (isServicePlaylist())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Runs once per second while the service plays. It stops re-posting when playback
            // stops or onStop has cleared seekBar; a position of -1 shows "0:00".
            if (audioService != null && seekBar != null) {
                int seekTime = audioService.getPosition();
                if (seekTime != -1) {
                    seekBar.setProgress(seekTime);
                    setCurrentTimeText(TimeFormatter.format(seekTime));
                }
                else {
                    seekBar.setProgress(seekTime);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    private void resetSeekBar() {
        // Finds the seek bar again if onStop cleared it, then zeroes it and the time label.
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void setCurrentTimeText(String timeText) {
        // These setters look up their view lazily and cache it; text is dropped without error when
        // the layout lacks the view.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    private void setStatusText(String title) {
        // The text is stored even if the view is missing, so it can be saved and compared later.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while the service plays this list; in every other case play
        // is shown, so exactly one of the two is visible.
        final boolean playing = isPlaying && isServicePlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    private void stopBlinking() {
        // Blinking is stopped only when the time view is known, and the view is left visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void applyIconColors(int color) {
        // -1 means the colour comes from the toolbar theme attribute; if that attribute is 0, the
        // previous primary colour is kept. The secondary colour is derived from the theme when one
        // exists and otherwise equals the primary.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryIconColor = color;
            }
        }
        else
            primaryIconColor = color;
        secondaryIconColor = primaryIconColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            secondaryIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryIconColor);
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(primaryIconColor);
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(primaryIconColor);
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(primaryIconColor);
    }

    @Override
    public void onClick(final View view) {
        if (view == null) return;
        int id = view.getId();

        if (id == R.id.play) {
            // Play hands this playlist to the service and starts at its current index, or at 0
            // without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                final Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int position = (playlist != null) ? playlist.getCurrentIndex() : 0;
                i.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", position);
                i.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
                startService(i);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go to the service when it plays this list. Otherwise they only
            // move the local index and redraw the list, without starting playback.
            if (isServicePlaylist()) {
                final Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isServicePlaylist()) {
                final Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            final Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // SHUFFLE keeps the current drawable and applies the primary tint; every other mode
            // resets the drawable and uses the secondary tint.
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            // ONE_TRACK switches to the repeat-one icon. Both active modes end with the primary
            // tint and OFF uses the secondary tint.
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // The local list is reshuffled when SHUFFLE is chosen. The service list is reshuffled only
        // if its order then differs from the local one, so a list shared with the service, or one
        // already in the same order, is not shuffled twice.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist audioServicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameList = (playlist != null && audioServicePlaylist.hasSameOrder(playlist));
                if (!sameList)
                    audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored under the enum name so getShuffleMode can parse it with valueOf; commit
                // writes synchronously before the toast appears.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The mode goes to the service and the local list before it is persisted under
        // REPEAT_MODE, the key getRepeatMode reads.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // An empty or null text shows nothing.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_" + "event";
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = null;
        // Entries are added only for a valid position, with the position as item id and group ids
        // matching onContextItemSelected. The info entry needs a non-null item, and the ringtone
        // entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneMenuEnabled) {
                if (hasTelephony())
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other tap plays that track.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys here must match those read in onCreate; the scroll offset is taken from the live
        // dialog view only while the info dialog is showing.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that this teardown keeps a non-configuration instance; onPause clears the flag
        // again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Stores the first fully visible row, using 0 when none is fully visible or the list
            // is empty, together with the playback state name and current index.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setRingtone(final int index, final int f) {
        // Needs mounted external storage, a valid non-stream item and, for the ringtone type, a
        // telephony device. Every failure shows a toast naming the type; otherwise
        // SetRingtoneService receives the item, the playlist folder and the type, and replies to
        // SetRingtoneReceiver.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(f)), Toast.LENGTH_LONG).show();
        }
        else {
            if (playlist != null) {
                final AudioItem selectedItem = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(f)), Toast.LENGTH_LONG).show();
                    else {
                        boolean onPhone = hasTelephony();
                        if (!onPhone && f == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            final Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            i.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_TYPE", f);
                            startService(i);
                        }
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int f) {
        switch (f) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        // Only the three RingtoneManager types are named, and every call in this class passes one
        // of them; any other value throws.
        throw new IllegalArgumentException("Invalid type: " + f);
    }

    private void expandPlaylist() {
        // A bare playlist with the saved modes is placed in the manager's static slot before the
        // EXPAND intent is sent. The intent carries the four resource array ids, the file name and
        // save-after-expanding, and the manager's PLAYLIST_EXPANDED broadcast hands the result
        // back.
        final Intent i = new Intent("com.mivorio.dev341420.app748147.Audio272736.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272736_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio272736/playlist_748147_341420_272736";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio272736_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272736_track_files);
        i.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272736_track_titles);
        i.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272736_track_descriptions);
        i.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272736_track_types);
        i.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272736_playlist.json");
        i.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshAnimation();
    }

    private void savePlaylist() {
        final Intent i = new Intent("com.mivorio.dev341420.app748147.Audio272736.PlaylistManager.action.SAVE", null, this, Audio272736_PlaylistManager.class);
        i.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272736_playlist.json");
        // The static slot must be set before startService, since the manager reads the playlist
        // from there instead of from the intent.
        Audio272736_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private void loadPlaylist(final long maxAgeMilliSecs) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the file is
        // missing or older than the max age, and the receiver then starts an expansion.
        final Intent i = new Intent("com.mivorio.dev341420.app748147.Audio272736.PlaylistManager.action.LOAD", null, this, Audio272736_PlaylistManager.class);
        i.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272736_playlist.json");
        i.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(i);
    }

    private void updateAdapter() {
        if (recyclerView == null)
            return;
        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272736));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Scrolls back to the row saved by saveListState, or the top when none was saved.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int restoreIndex = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(restoreIndex);
        }

        if (playlist != null && audioService != null) {
            // Auto-play follows the same rule as onServiceConnected: play only if the service is
            // stopped or paused on another list. Without any auto-play request the method returns
            // early and the flags are left as they are.
            if (autoPlayTrackIndex >= 0) {
                boolean restoredState = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !restoredState))
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayPending) {
                boolean restoredState = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !restoredState))
                    playTrack(0);
            }
            else
                return;
            autoPlayPending = false;
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        // The stored name defaults to OFF and is parsed with valueOf; the playlist, service and
        // OFF fallbacks apply only when no preferences object is returned.
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        // Same scheme as getRepeatMode, with SEQUENTIAL as the default.
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Reconciles the cache service's records with the playlist and the current playback on a
     * background thread, and returns whether any record changed. onPostExecute redraws the list
     * only for a change that was not cancelled. The activity field is read without a null check,
     * so it must be set before execute.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio272736 activity;

        @Override
        protected final void onCancelled() { }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // keepDownloaded lets downloaded files count as available offline; queueDownloads
                // restarts downloads left in the QUEUED state.
                boolean keepDownloaded = CachePrefs.isOfflineEnabled();
                boolean queueDownloads = CachePrefs.isRetryEnabled();
                if (activity.audioService != null) {
                    boolean validPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in so that no row
                    // matches as selected.
                    AudioItem selectedTrack = validPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isSelectedTrack = item.matches(selectedTrack);
                            // A record flagged as cached loses the flag unless offline keeping is
                            // on and its file exists. An unflagged DOWNLOADED record is flagged
                            // when its file is kept, or reset to NONE otherwise.
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheInfo = activity.audioCacheService.getItem(url);
                                if (cacheInfo.cached) {
                                    if (!(keepDownloaded && activity.isCachedFileAvailable(cacheInfo.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloaded && activity.isCachedFileAvailable(cacheInfo.fileName))
                                        activity.audioCacheService.setItemFlag(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheInfo.state;
                                // QUEUED records are restarted when retry is enabled, and PLAYING
                                // or STREAMING marks on any track other than the service's current
                                // one are turned into STOPPED.
                                if (queueDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(item.uri);
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!validPlaylist || !isSelectedTrack)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live playback state, whether or not it already had a cache
                            // record.
                            if (validPlaylist && isSelectedTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only file availability is reconciled; continue skips
                    // records that need no change, so updated is set only for real changes.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheInfo = activity.audioCacheService.getItem(url);
                                if (cacheInfo.cached) {
                                    if (keepDownloaded && activity.isCachedFileAvailable(cacheInfo.fileName))
                                        continue;
                                    activity.audioCacheService.setItemFlag(url, false);
                                }
                                else {
                                    if (cacheInfo.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (keepDownloaded && activity.isCachedFileAvailable(cacheInfo.fileName))
                                        activity.audioCacheService.setItemFlag(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean that doInBackground returned.
            boolean updated = ((Boolean)result).booleanValue();
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }



    //
    //--- Audio Service
    //

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this list, so another
            // list's playback leaves this screen untouched.
            if (!isServicePlaylist()) return;
            if ("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
                // Preparing shows the now-playing title and the pause button with the time zeroed.
                // Playing runs a full refresh, which also restarts the progress updater. Paused
                // shows play and starts blinking. Stopped resets the bar and clears the title
                // unless it reads no_track. Every state then redraws the rows.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null)
                            setStatusText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setStatusText("");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev341420.app748147.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While stopped, any title other than no_track is
                // blanked, so a late text after stop does not bring the old title back.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setStatusText(nowPlayingText);
            }
            else if ("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev341420.app748147.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a missing message changes nothing.
                String error = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.ERROR_MESSAGE");
                if (error != null)
                    setStatusText(error);
            }
        }
    }

    //
    //--- Audio Cache Service
    //

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
        }
    }

    //
    //--- Set Ringtone Service
    //

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev341420.app748147.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    //
    //--- Playlist Manager
    //

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev341420.app748147.Audio272736.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so the check compares the
                // service's list with the old playlist: a service with no list, or on the old
                // list, receives the new one.
                boolean matchedPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio272736_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The loaded list takes the stored repeat and shuffle modes, is synced to the
                    // service and shown, and is saved again through the manager. The controls are
                    // then refreshed and blinking resumes if the service is paused on it.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIndicators();
                    savePlaylist();
                    if (matchedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerControls();
                    if (audioService != null && isServicePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }
            else if ("com.mivorio.dev341420.app748147.Audio272736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale file falls back to a fresh expansion.
                expandPlaylist();
            }
            else if ("com.mivorio.dev341420.app748147.Audio272736.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matchedPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio272736_PlaylistManager.getCurrentPlaylist();
                // Same handover as the loaded case, but without saving (the expand request already
                // asked the manager to save) and without refreshing the controls. The spinner
                // stops even when no playlist came back.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIndicators();
                    if (matchedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev341420.app748147.Audio272736.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev341420.app748147.Audio272736.PlaylistManager.broadcast.ERROR".equals(action)) {
                String nameStatus = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS");
                if (nameStatus != null) {
                    // Only an expansion error stops the spinner; other error statuses are ignored
                    // here.
                    PlaylistStatus status = PlaylistStatus.valueOf(nameStatus);
                    if (status == PlaylistStatus.ERROR_EXPANDING) {
                        stopRefreshAnimation();
                    }
                }
            }
        }
    }

}
